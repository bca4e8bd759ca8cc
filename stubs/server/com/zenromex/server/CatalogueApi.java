/*
 * Part of the backend stand-in: the products of each service, storage terms for car liners, and
 * the pick-up calendar (dates from today, time slots).
 */
package com.zenromex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class CatalogueApi {
	/** ProOrderCategoryCode, home CategoryID, name, price, old price, remark, items (comma list). */
	static final String[][] PRODUCTS = {
			{ "001", "1", "衬衫/T恤", "10", "15", "衬衫、T恤、POLO衫", "衬衫,T恤,POLO衫,背心" },
			{ "002", "1", "外套/裤子", "15", "20", "夹克、风衣、各类长裤", "夹克,风衣,西裤,牛仔裤" },
			{ "003", "1", "羽绒服/大衣", "30", "40", "羽绒服、呢大衣、棉服", "羽绒服,大衣,棉服" },
			{ "004", "2", "包月洗", "199", "299", "一个月6次上门取送", "" },
			{ "005", "3", "四季脚垫", "40", "60", "四季通用脚垫，深度清洗", "" },
			{ "006", "3", "其他脚垫", "30", "45", "丝圈、橡胶等脚垫", "" },
			{ "007", "3", "拆装服务", "10", "15", "上门拆装脚垫", "" },
			{ "008", "4", "运动鞋", "25", "35", "网面、帆布、皮面运动鞋", "跑步鞋,篮球鞋,帆布鞋" },
			{ "009", "4", "皮鞋", "30", "40", "男女皮鞋清洗护理", "男士皮鞋,女士皮鞋" },
			{ "010", "4", "靴子", "45", "60", "短靴、长靴清洗护理", "短靴,长靴,雪地靴" } };

	/** Storage of car liners: fee per month and the most months. */
	static final double STORAGE_FEE = 10;
	static final int MONTH_NUMS = 6;

	static final String[][] SLOTS = { { "1", "09:00-11:00" }, { "2", "11:00-13:00" }, { "3", "14:00-16:00" },
			{ "4", "16:00-18:00" }, { "5", "19:00-21:00" } };

	static String[] product(String code) {
		for (String[] p : PRODUCTS)
			if (p[0].equals(code))
				return p;
		return null;
	}

	static void register(final StubServer s) {
		final Store st = s.store;
		// Top-level array, no envelope: the products of one home category.
		s.route(StubServer.pathOf("URL_Product_ProInfo"), r -> {
			JSONArray a = new JSONArray();
			for (String[] p : PRODUCTS) {
				if (!p[1].equals(r.arg(0)))
					continue;
				JSONObject o = new JSONObject().put("ProOrderCategoryCode", p[0]).put("ProOrderCategoryName", p[2])
						.put("Price", Double.parseDouble(p[3])).put("OldPrice", Double.parseDouble(p[4]))
						.put("Remark", p[5]).put("ImgUrl", st.base + "img/pro_" + p[0] + ".png");
				if ("1".equals(p[1])) {
					JSONArray items = new JSONArray();
					for (String n : p[6].split(","))
						items.put(new JSONObject().put("ItemName", n));
					o.put("ProList", items);
				} else if ("2".equals(p[1])) {
					// The package price as text with one decimal; the app shows it with two.
					o.put("Price", String.format("%.1f", Double.parseDouble(p[3])));
					o.put("OldPrice", String.format("%.1f", Double.parseDouble(p[4])));
				} else if ("4".equals(p[1])) {
					o.put("ProNames", p[6].replace(",", "、"));
				}
				a.put(o);
			}
			return a;
		});
		s.route(StubServer.pathOf("URL_Product_ProDetailList"), r -> {
			JSONArray a = new JSONArray();
			String[] p = product(r.arg(0));
			String[] items = p == null || p[6].isEmpty() ? new String[0] : p[6].split(",");
			for (int i = 0; i < items.length; i++)
				a.put(new JSONObject().put("ItemName", items[i]).put("Intro", items[i] + "：清洗、除味、护理")
						.put("ImageUrl", st.base + "img/item_" + p[0] + "_" + i + ".png"));
			return StubServer.ok(a);
		});
		s.route(StubServer.pathOf("URL_Common_Storage"), r -> StubServer.ok(new JSONObject()
				.put("StorageFee", STORAGE_FEE).put("MonthNums", MONTH_NUMS).put("CurrentDateTime", OrderApi.now())));
		// {1|2|MOrderID}/{city} and {MOrderID}/{city}: the next seven days.
		s.route(StubServer.pathOf("URL_Order_CollDateAPP"), r -> StubServer.ok(dates()));
		s.route(StubServer.pathOf("URL_Order_CollDateMonth"), r -> StubServer.ok(dates()));
		s.route(StubServer.pathOf("URL_Order_CollTimeSpanApp"), r -> {
			JSONArray a = new JSONArray();
			for (String[] t : SLOTS)
				a.put(new JSONObject().put("TimeGroupID", t[0]).put("TimeGroupName", t[1]));
			return StubServer.ok(a);
		});
	}

	private static JSONArray dates() throws Exception {
		String[] names = { "今天", "明天", "后天" }, week = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
		JSONArray a = new JSONArray();
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < 7; i++) {
			a.put(new JSONObject().put("CollDate", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()))
					.put("DayName", i < 3 ? names[i] : week[c.get(Calendar.DAY_OF_WEEK) - 1]));
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return a;
	}
}
