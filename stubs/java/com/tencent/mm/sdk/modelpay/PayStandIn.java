// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: how the stand-in
// answers a payment. No money moves and no WeChat app is reached.
//
// IWXAPI.sendReq(PayReq) answers at once and stores the answer in PayStandIn.lastResult (a PayResp
// with the request's prepayId, extData and transaction):
//   errCode 0 (BaseResp.ErrCode.ERR_OK)          only after a test's own call answerPaid(true);
//   errCode -2 (BaseResp.ErrCode.ERR_USER_CANCEL) otherwise: unpaid is the default.
// A payer reads lastResult right after sendReq. IWXAPI.handleIntent(intent, handler) also hands
// lastResult, if any, to handler.onResp.
package com.tencent.mm.sdk.modelpay;

public class PayStandIn {
	private static volatile boolean paid;
	public static volatile PayResp lastResult;

	/** For tests only: whether later payments are answered as paid. */
	public static void answerPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** Called by IWXAPI.sendReq for a PayReq. */
	public static PayResp answer(PayReq req) {
		PayResp resp = new PayResp();
		resp.errCode = paid ? 0 : -2;
		resp.prepayId = req.prepayId;
		resp.extData = req.extData;
		resp.transaction = req.transaction;
		lastResult = resp;
		return resp;
	}
}
