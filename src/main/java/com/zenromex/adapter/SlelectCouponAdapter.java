package com.zenromex.adapter;

/**
 * 选择优惠券列表（MyCouponsActivity 只声明了这个类型的字段，选择时实际用的是 MyCouponAdapter）。
 */
public class SlelectCouponAdapter {
}
