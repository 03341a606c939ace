/*
 * Encodes and decodes an IEEE address request: a two-byte network address of interest, a request
 * type byte and a start index byte. Both directions use the same four-byte layout and map the
 * request type byte onto RequestType.
 */
package com.belrarix.zigbee.zdp;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

public class ZDPIeeeAddrRequest implements IByteSerializable {
    private static final long serialVersionUID = 4963104322142060007L;

    /**
     * Az a címet kéri, amely device-nak ez a NWK adressza megvolt az ieee is kell
     */
    private ZigBeeNetworkAddress nwkOfInterest;
    private RequestType requestType;
    private int startIndex;

    @Override
    public int byteCount() {
        // 2 address bytes, 1 request type byte and 1 start index byte.
        return 4;
    }

    @Override
    public boolean setFromBytes(byte[] replyData, int index) {
        nwkOfInterest = ZigBeeNetworkAddress.unmarshall(replyData, index);

        index += 2;

        requestType = RequestType.SingleDeviceResponse;
        byte rt = replyData[index++];
        // Only the value 1 selects ExtendedResponse. Any other byte, such as 5, is read as
        // SingleDeviceResponse and written back by insertAsBytes as 0.
        if (rt == 1)
            requestType = RequestType.ExtendedResponse;

        startIndex = Tools.getIntFromBytes(replyData, index++, 1, false);

        return true;
    }

    @Override
    public boolean insertAsBytes(byte[] data, int index) {
        // nwkOfInterest must be set before calling, and the buffer needs 4 bytes from index.
        nwkOfInterest.insertAsBytes(data, index);
        index += 2;

        // Anything other than SingleDeviceResponse, null included, is written as 1.
        data[index++] = RequestType.SingleDeviceResponse.equals(requestType) ? (byte) 0 : (byte) 1;

        Tools.insertIntAsBytes(startIndex, data, index, 1, false);

        return true;
    }

    public ZigBeeNetworkAddress getNwkOfInterest() {
        return nwkOfInterest;
    }

    public void setNwkOfInterest(ZigBeeNetworkAddress networkAddress) {
        this.nwkOfInterest = networkAddress;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }
}
