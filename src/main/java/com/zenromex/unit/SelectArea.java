/*
 * Mutable result of the city and area picker, built one field at a time through setters; getters
 * exist for city and cityCode.
 */
package com.zenromex.unit;

/**
 * 城市区域选择器的选择结果
 */
public class SelectArea {

	private int cityIndex;
	private String city;
	private String prviceCode;
	private String cityCode;
	private int areaIndex;
	private String area;
	private String areaCode;

	public void setCityIndex(int cityIndex) {
		this.cityIndex = cityIndex;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setPrviceCode(String prviceCode) {
		this.prviceCode = prviceCode;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public void setAreaIndex(int areaIndex) {
		this.areaIndex = areaIndex;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
}
