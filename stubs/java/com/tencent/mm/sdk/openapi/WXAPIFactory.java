// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: reaches no WeChat app.
// registerApp succeeds, and sendReq records each request in SENT (for tests) and returns true.
// Payments: see modelpay.PayStandIn.
package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayStandIn;

public class WXAPIFactory {
	public static final List<BaseReq> SENT = Collections.synchronizedList(new ArrayList<BaseReq>());

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				SENT.add(req);
				if (req instanceof PayReq) PayStandIn.answer((PayReq) req);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (PayStandIn.lastResult == null) return false;
				handler.onResp(PayStandIn.lastResult);
				return true;
			}
		};
	}
}
