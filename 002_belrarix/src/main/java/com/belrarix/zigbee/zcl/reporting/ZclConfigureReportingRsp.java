/*
 * Decodes a ZCL configure-reporting response into a list of ReportCfgRecord entries. Each record
 * holds a status, a direction and an attribute id. setFromBytes reads fixed four-byte records
 * until fewer than four bytes remain. unmarshall wraps that decode in a new object. Only decoding
 * is implemented here.
 */
package com.belrarix.zigbee.zcl.reporting;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.zcl.AttributeStatus;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZclConfigureReportingRsp implements IByteSerializable {
    private static final long serialVersionUID = 29873916538L;

    private static Logger log = LoggerFactory.getLogger(ZclConfigureReportingRsp.class);

    /**
     * setFromBytes appends to this list without clearing it first.
     */
    private ArrayList<ReportCfgRecord> entries = new ArrayList<ReportCfgRecord>();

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
        try {
            // Each record takes four bytes: status, direction and a two-byte attribute id. The
            // loop runs only while a whole record remains. With 9 bytes from index 0, it reads
            // records at 0 and 4 and ignores byte 8.
            while (replyData.length >= (index+4)) {
                
                ReportCfgRecord entry = new ReportCfgRecord();
                entries.add(entry);
                //status
                entry.setStatus(AttributeStatus.typeof(replyData[index++]));
                //dir
                entry.setDirection(replyData[index++]);
                //attrID
                entry.setAttributeId(Tools.getIntFromBytes(replyData, index, 2, false));
                index += 2;                
            }               
        } catch (NullPointerException e) {
            log.debug("Tried to decode an invalid ConfigureReportingRsp command");
        }
        return true;
    }

    @Override
    public boolean insertAsBytes(byte[] buffer, int index) {
        return false;
    }

    public static ZclConfigureReportingRsp unmarshall(byte[] data, int index) {
        ZclConfigureReportingRsp response = new ZclConfigureReportingRsp();
        // setFromBytes always returns true, so this never returns null.
        return response.setFromBytes(data, index) ? response : null;
    }
}
