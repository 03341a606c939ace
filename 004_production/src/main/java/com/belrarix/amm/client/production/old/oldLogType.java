/*
 * Lists the kinds of production log events and sorts them into categories through boolean
 * predicates; each constant matches at most one predicate, and ProdDataExport and Other match
 * none.
 */
package com.belrarix.amm.client.production.old;

public enum oldLogType {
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
	 * True for the six packing and package events, including both success and PackagingFailure.
	 */
	public boolean isPackagingLog() {
		return  this == DevicePacked ||
				this == DeviceUnpacked ||
				this == PackageOpened ||
				this == PackageClosed ||
				this == PackagingFailure ||
				this == PackageUnpacked;
	}
	
	public boolean isDeviceIdChangeLog() {
		return  this == DeviceIdChange;
	}
	
	public boolean isLabelLog() {
		return  this == LabelIdPrint ||
				this == LabelSecIdPrint ||
				this == LabelInfoPrint ||
				this == LabelProductCommonPrint;
	}
	
	public boolean isTestLog() {
		return  this == DeviceTestSuccess ||
				this == DeviceTestFailure;
	}
	
	public boolean isProgrammingLog() {
		return  this == DeviceProgrammingSuccess ||
				this == DeviceProgrammingFailure;
	}
	
	/**
	 * ProdDataExport is left out here, so exports are not counted as production-data logs.
	 */
	public boolean isProdDataLog() {
		return  this == ProdDataCreate ||
				this == ProdDataEdit ||
				this == ProdDataBulkCreate;
	}
	
	public boolean isProdTypeLog() {
		return  this == ProductTypeAdd ||
				this == ProductTypeEdit;
	}
}
