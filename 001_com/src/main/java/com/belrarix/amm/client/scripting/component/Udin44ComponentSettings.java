package com.belrarix.amm.client.scripting.component;

/**
 * Uart settings used for UDIN-44.
 *
 */
public class Udin44ComponentSettings {

    /**
     * These defaults are stored when no settings exist: 9600 baud, 8 data bits, no parity, 1 stop
     * bit, no flow control.
     */
    String port = "COM104";
    int baudRate = 9600;
    int dataBits = 8;
    int stopBits = 1; //In jSerialComm: StopBits.ONE
    int parity = 0;  //In jSerialComm: No parity is 0
    int flowControl = 0;//In jSerialComm: No flow control is 0

}
