// Stand-in for the ksoap2-android SDK, which no registry serves (only the unused web-service path of
// DataService uses it): a named value.
package org.ksoap2.serialization;

public class PropertyInfo {
	public String name;
	public Object value;

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
