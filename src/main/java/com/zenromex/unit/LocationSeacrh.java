/*
 * Immutable record of one chosen place, set once in the constructor and exposed only through
 * getters. Coordinates are kept as strings, exactly as passed in, with no parsing or range check.
 */
package com.zenromex.unit;

/**
 * 搜索选中的楼宇：名称、区域、区域编码和经纬度
 */
public class LocationSeacrh {

	private String name;
	private String district;
	private String adCode;
	private String longitudeX;
	private String latitudeY;

	public LocationSeacrh(String name, String district, String adCode, String longitudeX,
			String latitudeY) {
		this.name = name;
		this.district = district;
		this.adCode = adCode;
		this.longitudeX = longitudeX;
		this.latitudeY = latitudeY;
	}

	public String getName() {
		return name;
	}

	public String getDistrict() {
		return district;
	}

	public String getAdCode() {
		return adCode;
	}

	public String getLongitudeX() {
		return longitudeX;
	}

	public String getLatitudeY() {
		return latitudeY;
	}
}
