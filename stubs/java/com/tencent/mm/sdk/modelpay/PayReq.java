// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: a payment request.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public String appId;
	public String prepayId;
	public String timeStamp;
	public String packageValue;
	public String extData;

	public int getType() {
		return 5;
	}
}
