package com.belrarix.amm.v2.telegram;

import com.belrarix.amm.common.Timestamp;

/**
 * <p>
 * Factory for making different types og V2 telegrams
 * </p>
 */
public abstract class AMRTelegramFactory {

    /**
     * Static factory only; the private constructor and abstract modifier keep it from being
     * instantiated.
     */
    private AMRTelegramFactory() {
    }

    /**
     * Return a new reply telegram with the same message id as the input.
     * 
     * @param srcTlg
     * @return
     */
    public static AMRTelegram getReplyTelegram(AMRTelegram srcTlg) {
        if (srcTlg == null) {
            return null;
        }
        // The clone keeps the message id of the source. A null clone is passed back as null.
        AMRTelegram res = srcTlg.clone();
        if (res != null) {
            // The reply goes back to the source of the request.
            res.setDestinationAddress(srcTlg.getSourceAddress());
            res.setSourceAddress(null);
            res.setTimestamp(new Timestamp());
            res.setType(AMRTelegram.V2TelegramType.Reply);
        }
        return res;
    }

    /**
     * @return new 'ping' telegram.
     */
    public static AMRTelegram getPingTelegram() {
        // Both addresses are left null.
        return getPingTelegram(null, null);
    }

    /**
     * @param srcAddress
     * @param dstAddress
     * @return A new 'ping' type telegram.
     */
    public static AMRTelegram getPingTelegram(AbstractAMRAddress srcAddress, AbstractAMRAddress dstAddress) {
        AMRTelegram res = new AMRTelegram();
        res.setType(AMRTelegram.V2TelegramType.Ping);
        res.setDestinationAddress(dstAddress);
        res.setSourceAddress(srcAddress);
        return res;
    }
}
