/*
 * Part of the backend stand-in: the user's addresses (add, modify, delete, default, list), the
 * region table, and whether a place or an address lies in a served city.
 */
package com.zenromex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class AddressApi {
	/** Code, ParentCode ("0" for a province), Name. */
	static final String[][] REGIONS = { { "110000", "0", "北京市" }, { "110100", "110000", "北京市" },
			{ "110101", "110100", "东城区" }, { "110105", "110100", "朝阳区" }, { "110108", "110100", "海淀区" },
			{ "310000", "0", "上海市" }, { "310100", "310000", "上海市" }, { "310101", "310100", "黄浦区" },
			{ "310104", "310100", "徐汇区" }, { "310115", "310100", "浦东新区" }, { "440000", "0", "广东省" },
			{ "440100", "440000", "广州市" }, { "440106", "440100", "天河区" }, { "440300", "440000", "深圳市" },
			{ "440305", "440300", "南山区" } };

	/** The address fields the app sends and the list returns, besides AddressId. */
	static final String[] FIELDS = { "ReceiveName", "Mobile", "AreaCode", "LocateAddress", "Address", "Longitude",
			"Latitude", "IsDefault" };

	private static String[] region(String code) {
		for (String[] g : REGIONS)
			if (g[0].equals(code))
				return g;
		return null;
	}

	/** The city code of a district code (an AMap adcode), e.g. 110105 gives 110100. */
	static String cityOf(String areaCode) {
		return areaCode != null && areaCode.length() == 6 ? areaCode.substring(0, 4) + "00" : "";
	}

	/** Province + city + district text; a city named like its province is not repeated. */
	static String pca(String areaCode) {
		String[] d = region(areaCode), c = region(cityOf(areaCode));
		String[] p = c == null ? null : region(c[1]);
		if (p == null)
			return "";
		return p[2] + (c[2].equals(p[2]) ? "" : c[2]) + (d == null || d == c ? "" : d[2]);
	}

	/** The address as order screens show it. */
	static String rAddress(JSONObject a) {
		String locate = a.optString("LocateAddress");
		return (locate.length() >= 10 ? "" : a.optString("PCAAddress")) + locate + a.optString("Address");
	}

	static List<JSONObject> addresses(Store st, String userCode) {
		List<JSONObject> l = st.addresses.get(userCode);
		if (l == null)
			st.addresses.put(userCode, l = new ArrayList<JSONObject>());
		return l;
	}

	/** The user's address with that id, or null. */
	static JSONObject address(Store st, String userCode, String id) {
		if (st.addresses.containsKey(userCode))
			for (JSONObject a : st.addresses.get(userCode))
				if (a.optString("AddressId").equals(id))
					return a;
		return null;
	}

	static void register(final StubServer s) {
		final Store st = s.store;
		// Path: /{type}/{parent code}: the regions under that code (provinces with none).
		s.route(StubServer.pathOf("URL_Address_PCA"), r -> {
			String parent = r.arg(1) == null ? "0" : r.arg(1);
			JSONArray a = new JSONArray();
			for (String[] g : REGIONS)
				if (g[1].equals(parent))
					a.put(new JSONObject().put("Code", Crypto.enc(g[0])).put("ParentCode", Crypto.enc(g[1]))
							.put("Name", Crypto.enc(g[2])));
			return StubServer.ok(a);
		});
		s.route(StubServer.pathOf("URL_User_AddAddr"), r -> save(st, r.json().optJSONObject("m_UserAddr"), true));
		s.route(StubServer.pathOf("URL_User_ModAddr"), r -> save(st, r.json().optJSONObject("m_UserAddr"), false));
		// UserCode and AddressId come plain here.
		s.route(StubServer.pathOf("URL_User_DelAddr"), r -> {
			JSONObject b = r.json();
			JSONObject a = address(st, b.optString("UserCode"), b.optString("AddressId"));
			if (a == null)
				return StubServer.fail("地址不存在");
			addresses(st, b.optString("UserCode")).remove(a);
			return StubServer.ok(null);
		});
		// Path: {uc}/MORE/{city} (all) or {uc}/DEFAULT/{city} (the default one, else the first).
		s.route(StubServer.pathOf("URL_User_UserAddr"), r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			if (st.addresses.containsKey(r.arg(0)))
				rows.addAll(st.addresses.get(r.arg(0)));
			if ("DEFAULT".equals(r.arg(1)) && !rows.isEmpty()) {
				JSONObject pick = rows.get(0);
				for (JSONObject a : rows)
					if ("1".equals(a.optString("IsDefault")))
						pick = a;
				rows.clear();
				rows.add(pick);
			}
			JSONArray out = new JSONArray();
			for (JSONObject a : rows) {
				JSONObject o = new JSONObject().put("AddressId", a.getString("AddressId"));
				for (String f : FIELDS)
					o.put(f, Crypto.enc(a.optString(f)));
				o.put("PCAAddress", Crypto.enc(a.optString("PCAAddress")));
				boolean here = cityOf(a.optString("AreaCode")).equals(r.arg(2)) && CityApi.serves(r.arg(2), null);
				o.put("Available", Crypto.enc(here ? "1" : "0"));
				out.put(o);
			}
			return StubServer.ok(out);
		});
		s.route(StubServer.pathOf("URL_Common_IsServiceArea"), r -> {
			if (!CityApi.serves(cityOf(Crypto.dec(r.json().opt("Areacode"))), null))
				return StubServer.fail("该地址暂不在服务范围内");
			return StubServer.ok(null);
		});
		// An address picked for an order: in the current city, which offers the order's category.
		s.route(StubServer.pathOf("URL_Common_IsServiceAreaV2"), r -> {
			JSONObject b = r.json();
			String city = Crypto.dec(b.opt("CityCode")), id = Crypto.dec(b.opt("AddressId"));
			JSONObject found = null;
			for (String uc : st.addresses.keySet())
				if (address(st, uc, id) != null)
					found = address(st, uc, id);
			if (found == null)
				return StubServer.fail("地址不存在");
			if (!cityOf(found.optString("AreaCode")).equals(city))
				return StubServer.fail("该地址不在当前城市，请选择其他地址");
			if (!CityApi.serves(city, Crypto.dec(b.opt("CategoryID"))))
				return StubServer.fail("该地址暂不支持此项服务");
			return StubServer.ok(null);
		});
	}

	/** Adds or modifies an address from the encrypted m_UserAddr fields; absent ones stay as they were. */
	private static String save(Store st, JSONObject m, boolean add) throws Exception {
		if (m == null)
			return StubServer.fail("参数错误");
		String uc = Crypto.dec(m.opt("UserCode"));
		if (!st.users.containsKey(uc))
			return StubServer.fail("用户不存在，请重新登录");
		JSONObject old = add ? null : address(st, uc, Crypto.dec(m.opt("AddressId")));
		if (!add && old == null)
			return StubServer.fail("地址不存在");
		JSONObject a = add ? new JSONObject().put("AddressId", st.newId("")).put("IsDefault", "0")
				: new JSONObject(old.toString());
		for (String f : FIELDS) {
			String v = Crypto.dec(m.opt(f));
			if (v != null)
				a.put(f, v);
		}
		if (a.optString("ReceiveName").isEmpty() || a.optString("Mobile").isEmpty())
			return StubServer.fail("请填写收货人和手机号码");
		a.put("PCAAddress", pca(a.optString("AreaCode")));
		List<JSONObject> list = addresses(st, uc);
		if ("1".equals(a.optString("IsDefault")))
			for (JSONObject o : list)
				o.put("IsDefault", "0");
		if (add)
			list.add(a);
		else
			list.set(list.indexOf(old), a);
		return StubServer.ok(null);
	}
}
