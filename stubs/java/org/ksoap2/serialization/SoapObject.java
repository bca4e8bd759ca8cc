// Stand-in for the ksoap2-android SDK, which no registry serves (only the unused web-service path of
// DataService uses it): a SOAP call or answer with its properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo p = new PropertyInfo();
		p.name = name;
		p.value = value;
		properties.add(p);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).getValue();
	}

	public void getPropertyInfo(int index, PropertyInfo info) {
		info.name = properties.get(index).name;
		info.value = properties.get(index).value;
	}
}
