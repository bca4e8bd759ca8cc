package com.zenromex.unit;

/**
 * 用户本地数据的快照，见UserData.getUserInfo/saveData
 */
public class UserInfo {

	private String userCode;
	private String mobile;
	private String city;
	private String cityCode;
	private String isOpening;
	private String ip;

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getIsOpening() {
		return isOpening;
	}

	public void setIsOpening(String isOpening) {
		this.isOpening = isOpening;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}
