package com.zenromex.http;

import android.content.Context;

import com.zenromex.dao.HttpUrlSQL;
import com.zenromex.tool.encryption.AES;
import com.zenromex.unit.UserData;

import java.util.HashMap;

/**
 * 该类用作数据解密的地方
 *
 */
public class HttpUrlUnit {
	/**
	 * Root address, from the setting "zenromex.server" when given; BASE_IP below is built from it,
	 * so changing the root changes both.
	 */
	public static final String BASE_WEB_IP = System.getProperty("zenromex.server", "http://webapi.shoecare.example/");

	public static final String BASE_IP = BASE_WEB_IP + "service/GetServiceIp.ashx";

	/** 安卓下载用户的url */
	public static String HTTP_URL_DOWNLOAD = "selKnowledge/InterfaceUrl/android_user";

	/**
	 * Shared instance created on the first getInstance call and kept for the life of the process
	 * once it has loaded every endpoint.
	 */
	public static HttpUrlUnit httpUrl = null;

	private HttpUrlSQL sql = null;

	/**
	 * Encrypted endpoint strings keyed by name, loaded from HttpUrlSQL. Each public field below is
	 * AES.Decrypt of one entry, trimmed.
	 */
	HashMap<String, String> https = new HashMap<String, String>();

	/**
	 * Loads every endpoint once, in the order written. Some entries get "/" appended after trim,
	 * so that slash survives trimming. Callers rely on each field's exact form, so keep the slash
	 * or its absence when changing a key.
	 */
	public HttpUrlUnit(Context context) {
		if (null == sql) {
			sql = new HttpUrlSQL(context);
		}
		try {
			// The map must be loaded before any decrypt, since every assignment below reads from
			// it.
			https = sql.findUrlByKey();

			// 订单接口
			creat_PIECE_ORDER = AES.Decrypt(
					https.get("URL_Order_SubmitOrder"))
					.trim();

			//商品详情
			ProductInfo_url = AES.Decrypt(
					https.get("URL_Product_ProInfo"))
					.trim();
			// 省市区地址
			address_PCA = AES.Decrypt(
					https.get("URL_Address_PCA"))
					.trim();
			// 时间选择
			pick_DATA = AES.Decrypt(
					https.get("URL_Order_CollDateAPP"))
					.trim();
			// 添加地址
			add_ADDR = AES.Decrypt(
					https.get("URL_User_AddAddr"))
					.trim();
			// 删除地址
			del_ADDR = AES.Decrypt(
					https.get("URL_User_DelAddr"))
					.trim();
			// 修改地址
			update_ADDR = AES.Decrypt(
					https.get("URL_User_ModAddr"))
					.trim();
			// 我的地址
			my_ADDR = AES.Decrypt(
					https.get("URL_User_UserAddr"))
					.trim() + "/";
			// 获取开通城市列表
			get_ADDRESS = AES.Decrypt(
					https.get("URL_Address_CityIsOpen"))
					.trim() + "/";
			// 物流信息
			logistics_STATE = AES.Decrypt(
					https.get("URL_User_Tracking"))
					.trim() + "/";
			// 我的订单
			my_ORDER = AES.Decrypt(
					https.get("URL_User_MyOrder"))
					.trim() + "/";
			// 获取验证码
			get_CODE = AES.Decrypt(
					https.get("URL_User_LoginReCode"))
					.trim();
			// 用户登陆
			user_LOGIN = AES.Decrypt(
					https.get("URL_User_LoginCheckCode"))
					.trim();

			// 获取订单详情
			order_DETAILS = AES.Decrypt(
					https.get("URL_User_MyOrderDetail"))
					.trim() + "/";

			// 获取购物车中数量
			basket_COUNT = AES.Decrypt(
					https.get("URL_User_BasketCount"))
					.trim() + "/";

			// 获取包月服务
			order_SERVICE = AES.Decrypt(
					https.get("URL_User_MyOrderMonth"))
					.trim() + "/";
			// 提交购物车
			sumbit_MONTH_SERVICE = AES.Decrypt(
					https.get("URL_Order_SubmitOrderService"))
					.trim();
			// 提交包月订单
			sumbit_MONTH_ORDER = AES.Decrypt(
					https.get("URL_Order_SubmitOrderMonth"))
					.trim();
			// 获取购物车信息
			get_BASKET = AES.Decrypt(
					https.get("URL_Order_SubmitBasket"))
					.trim();
			// 获取优惠券
			get_ALL_COUPONS = AES.Decrypt(
					https.get("URL_User_MyCoupon"))
					.trim() + "/";
			// 绑定优惠券
			binding_COUPON = AES.Decrypt(
					https.get("URL_User_BindCoupon"))
					.trim();
			// 账单明细
			balance_DETIAL = AES.Decrypt(
					https.get("URL_User_PaymentDetails"))
					.trim() + "/";
			// 卡密充值
			pay_CARD = AES.Decrypt(
					https.get("URL_User_RechargeCard"))
					.trim();
			// 在线充值
			pay_ONLINE = AES.Decrypt(
					https.get("URL_User_RechargeOnline"))
					.trim();
            // 我的账户
            my_ACCOUNT = AES.Decrypt(
                    https.get("URL_User_MyAccount"))
                    .trim() + "/";
			// 包月订单支付确认
			check_MONTH_SERVICE = AES.Decrypt(
					https.get("URL_User_CheckPaymentMonth"))
					.trim();
			// 取消订单
			cancel_ORDER = AES.Decrypt(
					https.get("URL_User_CancelOrder"))
					.trim();
			// 提交送洗订单
			send_ON_ORDER = AES.Decrypt(
					https.get("URL_User_GiftOrder"))
					.trim();
			// 可赠次数
			get_SEND_COUNT = AES.Decrypt(
					https.get("URL_User_GiftOrderInfo"))
					.trim() + "/";
			// 支付订单
			get_ORDER_PAY_INFO = AES.Decrypt(
					https.get("URL_User_PaymentInfo"))
					.trim();
			// 活动
			home_ACTIVTY = AES.Decrypt(
					https.get("URL_ACT_HomeAct"))
					.trim();
			// 意见反馈
			sumbit_SUGESST = AES.Decrypt(
					https.get("URL_User_Feedback"))
					.trim();
			// 取得当前IP所属城市信息
			city_CITY_INFO = AES.Decrypt(
					https.get("URL_City_CityInfo"))
					.trim();
			// 订阅新城市
			subscribe_CITY = AES.Decrypt(
					https.get("URL_City_SubscribeCity"))
					.trim();
			// 时间选择(包月)
			month_PICK_DATE = AES.Decrypt(
					https.get("URL_Order_CollDateMonth"))
					.trim() + "/";
			// 获取可以使用的优惠券数量和折扣
			get_Available_COUPON_COUNT = AES.Decrypt(
					https.get("URL_User_UsableCouponCardCount"))
					.trim();
			// 获取可以使用的优惠券列表
			get_Available_COUPONS = AES.Decrypt(
					https.get("URL_User_AvailableCoupon"))
					.trim();
			// 获取支持的支付方式
			pay_WAYS = AES.Decrypt(
					https.get("URL_User_PayMethod"))
					.trim();
			// 支付确认
			Confirm_PAYMENT = AES.Decrypt(
					https.get("URL_User_PayOrderConfirm"))
					.trim();
			// 支付成功确认
			pay_RESULT = AES.Decrypt(
					https.get("URL_User_PaySuccessReturn"))
					.trim();
			// 余额充值成功确认
			pay_BLANCE_RESULT = AES.Decrypt(
					https.get("URL_User_RechargeOnlineReturn"))
					.trim()
					+ "/";
			// 提交缺陷订单确认
			order_DEFECTCONFIRM = AES.Decrypt(
					https.get("URL_Order_DefectConfirm"))
					.trim();
			// 备注列表
			common_QUESTION = AES.Decrypt(
					https.get("URL_Common_QuestionList"))
					.trim();
			// 获取备注信息答案
			common_ANSWER = AES.Decrypt(
					https.get("URL_Common_Answer"))
					.trim() + "/";
			// 分享购洗单
			send_ORDER = AES.Decrypt(
					https.get("URL_User_GiftShareOrderMonth"))
					.trim();
			// 充值赠送活动
			pay_ACTIVITY = AES.Decrypt(
					https.get("URL_User_RechargeOnlinePic"))
					.trim();
			//获取支付方式URL_User_PayMethod
			pay_METHOD = AES.Decrypt(
					https.get("URL_User_PayMethod"))
					.trim()+ "/";
			//获取单件鞋子列表
			product_CALSEE_LIST = AES.Decrypt(
					https.get("URL_Product_ProClassList"))
					.trim()+ "/";
			//洗鞋页面修改城市
			update_CITY = AES.Decrypt(
					https.get("URL_City_CityChange"))
					.trim();
			//保存包月订单
			save_MONTH = AES.Decrypt(
					https.get("URL_Common_Storage"))
					.trim();
			//判断城市是否开通
			check_AREA =AES.Decrypt(
					https.get("URL_Common_IsServiceArea"))
					.trim();
			//判断地址是否在服务范围
			check_ADDRESS =AES.Decrypt(
					https.get("URL_Common_IsServiceAreaV2"))
					.trim();
			//所有洗鞋服务的详情
			wash_SHOES_DEATILS =  AES.Decrypt(
					https.get("URL_Product_ProDetailList"))
					.trim()+ "/";
			//获取时间段
			time_SPAN = AES.Decrypt(
					https.get("URL_Order_CollTimeSpanApp"))
					.trim()+ "/";
            //获取系统公告消息和活动消息
            msg_LIST = AES.Decrypt(
                    https.get("URL_Common_NoticeMsgList"))
                    .trim()+ "/";
		} catch (Exception e) {
			// A missing key or failed decrypt stops loading at that point. That field and every
			// later one stay null, and only a stack trace is printed. https is cleared so that
			// getInstance does not keep this instance and loads again on the next call.
			e.printStackTrace();
			https = null;
		}
	}

	/**
	 * The Context is used only when the instance is loaded. Later calls return the cached
	 * instance, except one whose loading failed part way, which is loaded again.
	 */
	public static HttpUrlUnit getInstance(Context context) {
		if (null == httpUrl || null == httpUrl.https) {
			httpUrl = new HttpUrlUnit(context);
		}
		return httpUrl;
	}

	/**
	 * Not cached here; it reads UserData on every call.
	 */
	public static String getCityIp(Context context){
		return UserData.getIp(context);
	}
	
	/*************** url 接口 ********************/

	public String creat_PIECE_ORDER; 			// 创建单件订单
	public String ProductInfo_url;              //商品详情
	public String address_PCA;   				// 省市区地址
	public String pick_DATA;		            // 订单时间
	public String add_ADDR;						// 添加地址
	public String del_ADDR;						// 删除地址
	public String update_ADDR;					// 修改地址
	public String my_ADDR;					    // 我的地址
	public String get_ADDRESS;				    // 获取开通城市列表
	public String logistics_STATE;			    // 物流信息
	public String my_ORDER;					    // 我的订单
	public String get_CODE;					    // 获取验证码
	public String user_LOGIN;					// 用户登录验证
	public String order_DETAILS;				// 订单详情
	public String basket_COUNT;				    // 获取购物车中数量
	public String order_SERVICE;				// 获取包月服务
	public String sumbit_MONTH_SERVICE;		    // 提交购物车
	public String sumbit_MONTH_ORDER;			// 提交包月订单
	public String get_BASKET;					// 获取购物车信息
	public String get_ALL_COUPONS;				// 获取优惠券
	public String binding_COUPON;				// 绑定优惠券
	public String balance_DETIAL;				// 账单明细
	public String pay_CARD;					    // 卡密充值
	public String pay_ONLINE;					// 在线充值
    public String my_ACCOUNT;                   // 我的账户
	public String check_MONTH_SERVICE;			// 订单支付确认
	public String cancel_ORDER;				    // 取消订单
	public String send_ON_ORDER;				// 送洗订单
	public String get_SEND_COUNT;				// 可赠次数
	public String get_ORDER_PAY_INFO;			// 支付订单
	public String home_ACTIVTY;				    // 获取活动信息
	public String sumbit_SUGESST;				// 意见反馈
	public String city_CITY_INFO;				// 当前IP所属城市信息
	public String subscribe_CITY;				// 订阅新城市
	public String month_PICK_DATE;				// 时间选择(包月)
	public String get_Available_COUPON_COUNT;	// 获取可以使用的优惠券数量和折扣
	public String get_Available_COUPONS;		// 获取可以使用的优惠券列表
	/**
	 * Same key as pay_METHOD, but without the trailing slash.
	 */
	public String pay_WAYS;					    // 获取支持的支付方式
	public String Confirm_PAYMENT;				// 支付确认
	public String pay_RESULT;                   // 支付成功确认
	public String pay_BLANCE_RESULT;            // 余额充值成功确认
	public String order_DEFECTCONFIRM;			// 缺陷提交订单确认
	public String common_QUESTION;				// 备注信息
	public String common_ANSWER;				// 获取备注信息答案
	/**
	 * Decrypted from URL_User_GiftShareOrderMonth.
	 */
	public String send_ORDER;
	public String pay_ACTIVITY;					// 充值赠送活动
	/**
	 * Same key as pay_WAYS, with a trailing "/" added.
	 */
	public String pay_METHOD;					//获取支付方式
	public String product_CALSEE_LIST;			//获取单件鞋子列表
	public String update_CITY;					//修改城市
	public String save_MONTH;					//保存包月服务
	public String check_AREA;					//判断城市是否开通
    /**
     * Decrypted from URL_Common_IsServiceAreaV2, a different key from check_AREA.
     */
    public String check_ADDRESS;                //判断地址是否在服务范围
	public String wash_SHOES_DEATILS;			//洗鞋服务的详情
	public String time_SPAN;					//获取时间段
	public String msg_LIST;                     //获取系统公告消息和活动消息

}
