// Stand-in for the AMap search (services) SDK, which no registry serves: a forward geocode request.
package com.amap.api.services.geocoder;

public class GeocodeQuery {
	private final String locationName;

	/** city is ignored by the stand-in */
	public GeocodeQuery(String locationName, String city) {
		this.locationName = locationName;
	}

	public String getLocationName() {
		return locationName;
	}
}
