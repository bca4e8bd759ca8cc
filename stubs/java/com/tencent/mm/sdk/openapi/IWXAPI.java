// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: the WeChat API handle.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	/** Records req in WXAPIFactory.SENT; a PayReq is answered through PayStandIn. */
	boolean sendReq(BaseReq req);

	/** Hands PayStandIn.lastResult, if any, to handler.onResp. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
