package com.belrarix.zigbee.trustcenter;

import com.belrarix.amm.common.Tools;

/**
 * Information on when the permit join is allowed between On, Off and for how long; if duration type is Timed, the duration is applied.
 */
public class TrustCenterJoinPermitDurationInfo {
    public static final int MIN_DURATION_SECS = 1;
    public static final int MAX_DURATION_SECS = 254;

    public enum DurationType {
        On,
        Off,
        Timed
    }

    private DurationType durationType;
    //In seconds
    private int duration;

    /**
     * Defaults to On with 10 seconds; the duration is only used when the type is Timed.
     */
    public TrustCenterJoinPermitDurationInfo() {
        this(DurationType.On);
    }

    public TrustCenterJoinPermitDurationInfo(DurationType type) {
        this(type, 10);
    }

    public TrustCenterJoinPermitDurationInfo(DurationType durationType, int duration) {
        this.durationType = durationType;
        this.duration = duration;
    }

    /**
     * @return the duration
     */
    public int getDuration() {
        return this.duration;
    }

    /**
     * @param duration the duration to set
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * @return the durationType
     */
    public DurationType getDurationType() {
        return this.durationType;
    }

    /**
     * The the duration type of the permit join duration info
     *
     * @param durationType the durationType to set
     */
    public void setDurationType(DurationType durationType) {
        this.durationType = durationType;
    }

    public void setFromByte(byte value) {
        switch (value) {
            // 0x00 is Off and 0xFF is On. Any other byte is Timed with its unsigned value, e.g.
            // 0x3C gives 60 seconds. Off and On leave duration unchanged.
            case (byte)0x00: this.durationType = DurationType.Off; break;
            case (byte)0xFF: this.durationType = DurationType.On; break;
            default: this.durationType = DurationType.Timed; this.duration = Tools.uByteToInt(value); break;
        }
    }

    public byte marshall() {
        byte result = 0x00;
        // A null durationType throws NullPointerException here.
        switch (this.durationType) {
            case Off:
                result = 0x00;
                break;
            case On:
                result = (byte)0xFF;
                break;
            case Timed:
                // The clamp writes back into duration, so marshall changes the object: 300 becomes
                // 254 and 0 becomes 1. Timed therefore never produces the Off (0x00) or On (0xFF)
                // byte.
                if (this.duration < MIN_DURATION_SECS) {
                    this.duration = MIN_DURATION_SECS;
                } else if (this.duration > MAX_DURATION_SECS) {
                    this.duration = MAX_DURATION_SECS;
                }
                result = (byte) this.duration;
                break;
        }
        return result;
    }
}
