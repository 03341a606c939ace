package com.belrarix.amm.sequenceexecutertool;

/**
 * Settings for a TCP gateway connection. portNo stays 0 until set or until setDefaultSettings
 * runs.
 */
public class TcpGatewayConnectionSettings
{
    private int portNo;
    private boolean limitToOneInstance = true;


    /**
     * @return the portNo
     */
    public int getPortNo()
    {
        return portNo;
    }


    /**
     * @param portNo the portNo to set
     */
    public void setPortNo(int portNo)
    {
        this.portNo = portNo;
    }


    /**
     * @return the limitToOneInstance
     */
    public boolean getLimitToOneInstance()
    {
        return limitToOneInstance;
    }


    /**
     * @param limitToOneInstance the limitToOneInstance to set
     */
    public void setLimitToOneInstance(boolean limitToOneInstance)
    {
        this.limitToOneInstance = limitToOneInstance;
    }

    /**
     * Defaults are TCP port 61001 and a single tool instance.
     */
    public void setDefaultSettings()
    {
        setPortNo(61001);
        setLimitToOneInstance(true);
    }
}
