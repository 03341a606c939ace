/*
 * Decodes a ZCL read-reporting-configuration response into a list of ReportCfgRecord entries. Each
 * record opens with a status byte, a direction byte and a two-byte attribute id. A record ends
 * there when the status is not 0. Otherwise it continues like a configure-reporting record: a
 * timeout for direction 1, or else a type, two intervals and, for analog types, a reportable
 * change. unmarshall wraps the decode in a new object.
 */
package com.belrarix.zigbee.zcl.reporting;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.zcl.AttributeStatus;
import com.belrarix.zigbee.zcl.ZclDataType;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZclReadReportingConfigurationRsp implements IByteSerializable {
    private static final long serialVersionUID = 29873916538L;

    /**
     * setFromBytes appends to this list without clearing it first.
     */
    private ArrayList<ReportCfgRecord> entries = new ArrayList<ReportCfgRecord>();
    private static Logger log = LoggerFactory.getLogger(ZclReadReportingConfigurationRsp.class);


    public ArrayList<ReportCfgRecord> getEntries() {
        return entries;
    }

    public void setEntries(ArrayList<ReportCfgRecord> entries) {
        this.entries = entries;
    }

    @Override
    public int byteCount() {
        return 0;
    }

    @Override
    public boolean setFromBytes(byte[] replyData, int index) {
        int i= 0;
        try {
            // The guard checks for three bytes from index. Any read past the end of the array,
            // here or later in a record, raises ArrayIndexOutOfBoundsException. That ends decoding
            // and keeps the records already in the list.
            while (replyData.length >= (index+3)) {
                ReportCfgRecord entry = new ReportCfgRecord();
                // The entry is listed before its fields are read, so a truncated record stays in
                // the list partly filled.
                entries.add(entry);
                //status
                byte status = replyData[index++];
                entry.setStatus(AttributeStatus.typeof(status));
                //dir
                entry.setDirection(replyData[index++]);
                //attrID
                entry.setAttributeId(Tools.getIntFromBytes(replyData, index, 2, false));
                index += 2;
                // A record with a non-success status ends after the attribute id.
                if(status != 0) continue;

                // With status 0 and direction 1, the record is six bytes and ends in a two-byte
                // timeout period.
                if(entry.getDirection() == 1) {
                    entry.setTimeoutPeriod(Tools.getIntFromBytes(replyData, index, 2, false));
                    index += 2;
                    continue;
                }
                
                //datatype
                ZclDataType dt = ZclDataType.typeof(replyData[index++]);
                entry.setDataType(dt);
                //min
                entry.setMinReportInterval(Tools.getIntFromBytes(replyData, index, 2, false));
                index += 2;
                //max
                entry.setMaxReportInterval(Tools.getIntFromBytes(replyData, index, 2, false));
                index += 2;
                //reportable change
                if(! dt.isAnalog()) continue;
                byte[] reportableChange = new byte[dt.length()];
                System.arraycopy(replyData, index, reportableChange, 0, reportableChange.length);
                index += reportableChange.length;
                entry.setReportableChange(reportableChange);
            }               
        } catch (ArrayIndexOutOfBoundsException e) {
            log.debug("Tried to decode an invalid or incomplete ConfigureReporting command");
        }
        return true;
    }

    @Override
    public boolean insertAsBytes(byte[] buffer, int index) {
        return false;
    }


    /**
     * setFromBytes returns true on every path, so this never returns null.
     */
    public static ZclReadReportingConfigurationRsp unmarshall(byte[] data, int index) {
        ZclReadReportingConfigurationRsp response = new ZclReadReportingConfigurationRsp();
        return response.setFromBytes(data, index) ? response : null;
    }
}
