package com.belrarix.zigbee.zcl.reporting;

import java.io.Serializable;

import com.belrarix.zigbee.zcl.AttributeStatus;
import com.belrarix.zigbee.zcl.ZclDataType;

/**
 * One attribute reporting configuration record of a ZCL configure reporting command, its response
 * or a read reporting configuration response. Direction 0 records carry the data type, the report
 * intervals and the reportable change; direction 1 records carry the timeout period.
 */
public class ReportCfgRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private AttributeStatus status;
	private byte direction;
	private int attributeId;
	private ZclDataType dataType;
	private int minReportInterval;
	private int maxReportInterval;
	private byte[] reportableChange;
	private int timeoutPeriod;

	public AttributeStatus getStatus() {
		return status;
	}

	public void setStatus(AttributeStatus status) {
		this.status = status;
	}

	public byte getDirection() {
		return direction;
	}

	public void setDirection(byte direction) {
		this.direction = direction;
	}

	public int getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(int attributeId) {
		this.attributeId = attributeId;
	}

	public ZclDataType getDataType() {
		return dataType;
	}

	public void setDataType(ZclDataType dataType) {
		this.dataType = dataType;
	}

	public int getMinReportInterval() {
		return minReportInterval;
	}

	public void setMinReportInterval(int minReportInterval) {
		this.minReportInterval = minReportInterval;
	}

	public int getMaxReportInterval() {
		return maxReportInterval;
	}

	public void setMaxReportInterval(int maxReportInterval) {
		this.maxReportInterval = maxReportInterval;
	}

	public byte[] getReportableChange() {
		return reportableChange;
	}

	public void setReportableChange(byte[] reportableChange) {
		this.reportableChange = reportableChange;
	}

	public int getTimeoutPeriod() {
		return timeoutPeriod;
	}

	public void setTimeoutPeriod(int timeoutPeriod) {
		this.timeoutPeriod = timeoutPeriod;
	}
}
