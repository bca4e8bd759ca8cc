/*
 * Part of the backend stand-in: login by SMS code. The SMS gateway is an outside service, so the
 * code is printed to the console instead of being sent.
 */
package com.zenromex.server;

import org.json.JSONObject;

import java.util.Random;

class LoginApi {
	private static final Random RANDOM = new Random();

	static void register(final StubServer s) {
		final Store st = s.store;
		s.route(StubServer.pathOf("URL_User_LoginReCode"), r -> {
			String mobile = Crypto.dec(r.json().opt("Mobile"));
			if (mobile == null || !mobile.matches("1\\d{10}"))
				return StubServer.fail("手机号码有误");
			String code = String.format("%04d", RANDOM.nextInt(10000));
			st.smsCodes.put(mobile, code);
			System.out.println("SMS to " + mobile + ": code " + code);
			return StubServer.ok(null);
		});
		s.route(StubServer.pathOf("URL_User_LoginCheckCode"), r -> {
			JSONObject b = r.json();
			String mobile = Crypto.dec(b.opt("Mobile")), city = Crypto.dec(b.opt("CityCode"));
			String code = st.smsCodes.get(mobile);
			if (code == null || !code.equals(b.optString("Code")))
				return StubServer.fail("验证码错误");
			st.smsCodes.remove(mobile);
			JSONObject user = st.userByMobile(mobile);
			if (user == null) {
				user = new JSONObject().put("UserCode", st.newId("U")).put("Mobile", mobile).put("Balance", 0.0);
				st.users.put(user.getString("UserCode"), user);
			}
			if (CityApi.city(city) != null)
				user.put("CityCode", city);
			return StubServer.ok(new JSONObject().put("UserCode", user.getString("UserCode")).put("Mobile", mobile));
		});
	}
}
