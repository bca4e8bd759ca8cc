package com.zenromex.unit;

/**
 * 本机安装的版本号和版本名
 */
public class VersionUnit {

	private String versionCode;
	private String versionName;

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}
