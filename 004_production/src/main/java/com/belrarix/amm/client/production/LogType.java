/*
 * Names the kinds of production log entries and sorts them into groups through predicate methods,
 * each comparing this constant against a fixed set. ProdDataExport and Other belong to no group,
 * so every predicate returns false for them.
 */
package com.belrarix.amm.client.production;

public enum LogType {
	ProdDataCreate,
	ProdDataEdit,
	ProdDataExport,
	ProdDataBulkCreate,
	LabelIdPrint,
	LabelSecIdPrint,
	LabelInfoPrint,
	LabelProductCommonPrint,
	ProductTypeAdd,
	ProductTypeEdit,
	DeviceProgrammingSuccess,
	DeviceProgrammingFailure,
	DeviceTestSuccess,
	DeviceTestFailure,
	DevicePacked,
	DeviceUnpacked,
	PackageOpened,
	PackageClosed,
	PackagingFailure,
	PackageUnpacked,
	DeviceIdChange,
	Other;
	
	/**
	 * True for the six constants about packing or unpacking devices and opening, closing,
	 * unpacking or failing packages.
	 */
	public boolean isPackagingLog() {
		return 
				this == DevicePacked ||
				this == DeviceUnpacked ||
				this == PackageOpened ||
				this == PackageClosed ||
				this == PackagingFailure ||
				this == PackageUnpacked;
	}
	public boolean isDeviceIdChangeLog() {
		return this == DeviceIdChange;
	}
	public boolean isLabelLog() {
		return	this == LabelIdPrint ||
				this == LabelSecIdPrint ||
				this == LabelInfoPrint ||
				this == LabelProductCommonPrint;
	}
	public boolean isTestLog() {
		return 
				this == DeviceTestSuccess ||
				this == DeviceTestFailure;
	}
	public boolean isProgrammingLog() {
		return	this == DeviceProgrammingSuccess ||
				this == DeviceProgrammingFailure;
	}
	/**
	 * ProdDataExport is left out of this group.
	 */
	public boolean isProdDataLog() {
		return	this == ProdDataCreate ||
				this == ProdDataEdit ||
				this == ProdDataBulkCreate;
	}
	public boolean isProdTypeLog() {
		return	this == ProductTypeAdd ||
				this == ProductTypeEdit;
	}
}
