/*
 * Mutable holder for one area row, filled through setters. parentCode holds another area's code,
 * so the rows can form a parent and child hierarchy.
 */
package com.zenromex.unit;

/**
 * 城市或区域：areaId为Code，parentCode为ParentCode，areaName为Name
 */
public class Area {

	private String areaId;
	private String parentCode;
	private String areaName;

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
}
