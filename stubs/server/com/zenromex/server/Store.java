/*
 * Part of the backend stand-in: the server's whole state, in memory. Rows are JSONObjects in the
 * shapes the app reads, so an endpoint can hand a row (or a copy of it) straight back.
 * Endpoint groups add the fields they need; requests are served one at a time (StubServer locks this).
 */
package com.zenromex.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
	/** This server's own address, ending in "/". */
	public String base;

	/** The newest app version this server offers, and what it brings. */
	public int versionCode = 1;
	public String updateContent = "";

	/** Users by UserCode: {UserCode, Mobile, CityCode, Balance, ...}. */
	public final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();

	/** The last login code sent to each mobile. */
	public final Map<String, String> smsCodes = new LinkedHashMap<String, String>();

	/** Each user's addresses by UserCode, rows as the address list returns them (plain text here). */
	public final Map<String, List<JSONObject>> addresses = new LinkedHashMap<String, List<JSONObject>>();

	/**
	 * Every order of every user, oldest first. An order row: OrderID, UserCode, OrderCategoryID
	 * ("1" piece, "2" monthly package, "3" car liner, or the shoe category), CategoryName,
	 * Status (1 waiting for payment, 2 in service, 3 completed, -1 cancelled), RealPrice (double),
	 * PaidMoney, AppendMoney, Items [{CategoryID, CategoryName, ProductCode, ProductName, Count, Price}],
	 * AddressId, ReceiveName, Mobile, RAddress, CollDate, CollTimeGroupID, CollTimeGroup,
	 * StorageMonth, CreateTime, PayTime, MOrderID (a call on a monthly package), Tracking [...].
	 */
	public final List<JSONObject> orders = new ArrayList<JSONObject>();

	/**
	 * Monthly packages (MonthApi): MOrderID (the purchase OrderID, or a gift id), UserCode, TypeID ("1" bought,
	 * "2" gifted), Total calls, Used, StartDate, EndDate, Calls [{OrderID, Gift}].
	 */
	public final List<JSONObject> packages = new ArrayList<JSONObject>();

	/** Coupon catalogue by code, and each user's bound coupons {CouponCode, Used} (CouponApi). */
	public final Map<String, JSONObject> coupons = new LinkedHashMap<String, JSONObject>();
	public final Map<String, List<JSONObject>> userCoupons = new LinkedHashMap<String, List<JSONObject>>();

	/** Recharge cards by password {Amount, Used}; each user's ledger, oldest first (PayApi). */
	public final Map<String, JSONObject> cards = new LinkedHashMap<String, JSONObject>();
	public final Map<String, List<JSONObject>> ledger = new LinkedHashMap<String, List<JSONObject>>();

	/** Pay orders for an order's remainder (PayOrderID) and recharge orders (ReOrderID), waiting for a channel (PayApi). */
	public final Map<String, JSONObject> payOrders = new LinkedHashMap<String, JSONObject>();

	/** City subscriptions: {UserCode, CityCode, Mobile}. */
	public final List<JSONObject> subscriptions = new ArrayList<JSONObject>();

	/** Feedback sent from the app: {UserCode, Mobile, Info, CreateTime}. */
	public final List<JSONObject> feedbacks = new ArrayList<JSONObject>();

	private int nextId = 1000;

	/** A new id, unique on this server. */
	public synchronized String newId(String prefix) {
		return prefix + (nextId++);
	}

	public JSONObject userByMobile(String mobile) {
		for (JSONObject u : users.values())
			if (mobile != null && mobile.equals(u.optString("Mobile")))
				return u;
		return null;
	}

	public JSONObject order(String orderId) {
		for (JSONObject o : orders)
			if (o.optString("OrderID").equals(orderId))
				return o;
		return null;
	}
}
