// Stand-in for the ksoap2-android SDK, which no registry serves (only the unused web-service path of
// DataService uses it): a SOAP envelope.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;

	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
