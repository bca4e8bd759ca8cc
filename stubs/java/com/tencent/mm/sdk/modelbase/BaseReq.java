// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: a request to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;

	/** 2 = send message, 5 = pay */
	public abstract int getType();
}
