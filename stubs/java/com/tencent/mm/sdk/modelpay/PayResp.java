// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: a payment answer.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
	public String prepayId;
	public String extData;

	public int getType() {
		return 5;
	}
}
