package com.belrarix.amm.sequenceexecutertool;

import com.belrarix.amm.singlegateway.uartconnection.UartFramingMode;

/**
 * Settings for a UART gateway connection. comPort and framingMode are null and baudRate is 0 until
 * they are set or setDefaultSettings runs.
 */
public class UartGatewayConnectionSettings
{
    private String comPort;
    private UartFramingMode framingMode;
    private int baudRate;
    private boolean limitToOneInstance = true;


    /**
     * @return the comPort
     */
    public String getComPort()
    {
        return comPort;
    }


    /**
     * @param comPort the comPort to set
     */
    public void setComPort(String comPort)
    {
        this.comPort = comPort;
    }


    /**
     * @return the framingMode
     */
    public UartFramingMode getFramingMode()
    {
        return framingMode;
    }


    /**
     * @param framingMode the framingMode to set
     */
    public void setFramingMode(UartFramingMode framingMode)
    {
        this.framingMode = framingMode;
    }


    /**
     * @return the baudRate
     */
    public int getBaudRate()
    {
        return baudRate;
    }


    /**
     * @param baudRate the baudRate to set
     */
    public void setBaudRate(int baudRate)
    {
        this.baudRate = baudRate;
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
     * Defaults are an empty port name rather than null, StxLenEtx framing, 9600 baud and a single
     * tool instance.
     */
    public void setDefaultSettings()
    {
        setComPort("");
        setFramingMode(UartFramingMode.StxLenEtx);
        setBaudRate(9600);
        setLimitToOneInstance(true);
    }
}
