package com.belrarix.zigbee.asdu;

import com.belrarix.amm.common.IByteSerializable;

/**
 * Fields shared by incoming and outgoing ASDU headers. Subclasses define the byte layout and
 * byteCount.
 */
public abstract class AbstractASDUHeader implements IByteSerializable
{

    private static final long serialVersionUID = -4092342738277758204L;
    /**
     * Profile and cluster occupy two bytes on the wire in both layouts, endpoints one byte.
     */
    private int profileId;
    private int destinationEndpoint;
    private int clusterId;
    private int sourceEndpoint;
    /**
     * Both header layouts carry this in one byte, so 0 to 255 is the usable range. Frames set it
     * from the payload size.
     */
    private int dataLength;
    private ProfileIDs profile;

    /**
     * Default ASDU Header constructor.
     * 
     * Created a default ASDU Header instance. The header fields should be
     * explicitly set using setters.
     */
    public AbstractASDUHeader()
    {
    }

    /**
     * Constructor initializing the ASDU header with values
     * 
     * @param profileId
     * @param destinationEndpoint
     * @param clusterId
     * @param sourceEndpoint
     * @param dataLength
     */
    public AbstractASDUHeader(int profileId, int destinationEndpoint, int clusterId, int sourceEndpoint,
            int dataLength)
    {
        super();
        this.profileId = profileId;
        this.destinationEndpoint = destinationEndpoint;
        this.clusterId = clusterId;
        this.sourceEndpoint = sourceEndpoint;
        this.dataLength = dataLength;
    }

    /**
     * @return the clusterId
     */
    public int getClusterId()
    {
        return clusterId;
    }

    /**
     * @return the dataLength
     */
    public int getDataLength()
    {
        return dataLength;
    }

    /**
     * @return the destinationEndpoint
     */
    public int getDestinationEndpoint()
    {
        return destinationEndpoint;
    }

    /**
     * @return the profileId
     */
    public int getProfileId()
    {
        return profileId;
    }

    /**
     * @return The profile given by the profile id
     */
    public ProfileIDs getProfile()
    {
        // Looked up on every call, so the result follows later setProfileId calls.
        profile = ProfileIDs.getByValue(profileId);
        return profile;
    }

    /**
     * @return the sourceEndpoint
     */
    public int getSourceEndpoint()
    {
        return sourceEndpoint;
    }

    /**
     * @param clusterId
     *            the clusterId to set
     */
    public void setClusterId(int clusterId)
    {
        this.clusterId = clusterId;
    }

    /**
     * @param dataLength
     *            the dataLength to set
     */
    public void setDataLength(int dataLength)
    {
        this.dataLength = dataLength;
    }

    /**
     * @param destinationEndpoint
     *            the destinationEndpoint to set
     */
    public void setDestinationEndpoint(int destinationEndpoint)
    {
        this.destinationEndpoint = destinationEndpoint;
    }

    /**
     * @param profileId
     *            the profileId to set
     */
    public void setProfileId(int profileId)
    {
        this.profileId = profileId;
    }

    /**
     * @param sourceEndpoint
     *            the sourceEndpoint to set
     */
    public void setSourceEndpoint(int sourceEndpoint)
    {
        this.sourceEndpoint = sourceEndpoint;
    }

}
