/*
 * Part of the backend stand-in: the start-up calls (server address, interface table, version).
 */
package com.zenromex.server;

import org.json.JSONArray;
import org.json.JSONObject;

class StartApi {
	/** Every interface key the app reads, each answered at pathOf(key) by some endpoint group. */
	static final String[] KEYS = { "URL_Order_SubmitOrder", "URL_Product_ProInfo", "URL_Address_PCA",
			"URL_Order_CollDateAPP", "URL_User_AddAddr", "URL_User_DelAddr", "URL_User_ModAddr",
			"URL_User_UserAddr", "URL_Address_CityIsOpen", "URL_User_Tracking", "URL_User_MyOrder",
			"URL_User_LoginReCode", "URL_User_LoginCheckCode", "URL_User_MyOrderDetail", "URL_User_BasketCount",
			"URL_User_MyOrderMonth", "URL_Order_SubmitOrderService", "URL_Order_SubmitOrderMonth",
			"URL_Order_SubmitBasket", "URL_User_MyCoupon", "URL_User_BindCoupon", "URL_User_PaymentDetails",
			"URL_User_RechargeCard", "URL_User_RechargeOnline", "URL_User_MyAccount", "URL_User_CheckPaymentMonth",
			"URL_User_CancelOrder", "URL_User_GiftOrder", "URL_User_GiftOrderInfo", "URL_User_PaymentInfo",
			"URL_ACT_HomeAct", "URL_User_Feedback", "URL_City_CityInfo", "URL_City_SubscribeCity",
			"URL_Order_CollDateMonth", "URL_User_UsableCouponCardCount", "URL_User_AvailableCoupon",
			"URL_User_PayMethod", "URL_User_PayOrderConfirm", "URL_User_PaySuccessReturn",
			"URL_User_RechargeOnlineReturn", "URL_Order_DefectConfirm", "URL_Common_QuestionList",
			"URL_Common_Answer", "URL_User_GiftShareOrderMonth", "URL_User_RechargeOnlinePic",
			"URL_Product_ProClassList", "URL_City_CityChange", "URL_Common_Storage", "URL_Common_IsServiceArea",
			"URL_Common_IsServiceAreaV2", "URL_Product_ProDetailList", "URL_Order_CollTimeSpanApp",
			"URL_Common_NoticeMsgList" };

	/** The server's other addresses, listed too: the app checks that the table holds at least 63 keys. */
	static final String[][] OTHER = { { "URL_Common_ServiceIp", "service/GetServiceIp.ashx" },
			{ "URL_Common_InterfaceUrl", "selKnowledge/InterfaceUrl/android_user" },
			{ "URL_Common_Version", "selCommon/Version/ANDROID" }, { "URL_Common_Image", "img" },
			{ "URL_Common_Page", "page" }, { "URL_Common_Apk", "download/app.apk" },
			{ "URL_Common_BankList", "page/banklist" }, { "URL_Common_Share", "page/share" },
			{ "URL_Common_Notice", "page/notice" } };

	static void register(final StubServer s) {
		final Store st = s.store;
		s.route("service/GetServiceIp.ashx", r -> Crypto.enc(st.base));
		s.route("selKnowledge/InterfaceUrl/android_user", r -> {
			JSONArray a = new JSONArray();
			for (String k : KEYS)
				a.put(new JSONObject().put("InterfaceKey", k).put("InterfaceUrl", Crypto.enc(StubServer.pathOf(k))));
			for (String[] k : OTHER)
				a.put(new JSONObject().put("InterfaceKey", k[0]).put("InterfaceUrl", Crypto.enc(k[1])));
			return a;
		});
		s.route("selCommon/Version", r -> StubServer.ok(new JSONObject().put("VerNumber", st.versionCode)
				.put("UpdateContent", st.updateContent)));
	}
}
