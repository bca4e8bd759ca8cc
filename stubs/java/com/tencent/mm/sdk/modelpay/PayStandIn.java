// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: how the stand-in
// answers a payment. No money moves and no WeChat app is reached.
//
// IWXAPI.sendReq(PayReq) answers at once and stores the answer in PayStandIn.lastResult (a PayResp
// with the request's prepayId, extData and transaction): always errCode -2 (user cancelled), unpaid.
// A payer reads lastResult right after sendReq. IWXAPI.handleIntent(intent, handler) also hands
// lastResult, if any, to handler.onResp.
package com.tencent.mm.sdk.modelpay;

public class PayStandIn {
	public static volatile PayResp lastResult;

	/** Called by IWXAPI.sendReq for a PayReq. */
	public static PayResp answer(PayReq req) {
		PayResp resp = new PayResp();
		resp.errCode = -2;
		resp.prepayId = req.prepayId;
		resp.extData = req.extData;
		resp.transaction = req.transaction;
		lastResult = resp;
		return resp;
	}
}
