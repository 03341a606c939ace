/*
 * Start-of-text and end-of-text marker bytes used by the UART framing codecs.
 */
package com.belrarix.amm.singlegateway.filters;

public class StxLenEtxConstants {

   public  final static byte STX = 0x02;
   public  final static byte ETX = 0x03;

}
