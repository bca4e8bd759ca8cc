// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: WeChat's answer.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
	}

	/** ErrCode: 0 ok, -1 error, -2 user cancelled */
	public int errCode;
	public String transaction;

	/** 2 = send message, 5 = pay */
	public abstract int getType();
}
