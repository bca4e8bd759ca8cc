// Stand-in for the ksoap2-android SDK, which no registry serves (only the unused web-service path of
// DataService uses it): a fault answer.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public String faultstring;
}
