/*
 * Names the one-byte result codes carried by BootloadStatus, 0x00 to 0x0B plus Unknown at 0xFF,
 * and looks them up by code.
 */
package com.belrarix.amm.bootload.msg;

import java.util.HashMap;

public enum BootloadStatusInfo
{
  /*00*/Success(0x00),
  /*01*/WrongMagicNumber(0x01),
  /*02*/CRCError(0x02),
  /*03*/InitNotReceived(0x03),
  /*04*/TooManyDataRetransmissions(0x04),
  /*05*/FlashingNotAllowed(0x05),
  /*06*/FlashWriteError(0x06),
  /*07*/OtaAborted(0x07),
  /*08*/AllocFail(0x08),
  /*09*/FlashLockFailed(0x09),
  /*10*/NoDataTimeout(0x0A),
  /*11*/InvalidSectors(0x0B),
  /*  */Unknown(0xFF);
  
  private int  val;
  private static HashMap<Integer, BootloadStatusInfo> map = null;
  
  private BootloadStatusInfo(int value)
  {
    val = value;
  }
  
  public byte toByte()
  {
    return (byte) val;
  }
  
  public int toInt()
  {
    return val;
  }
  
  /**
   * Builds the code-to-constant map on the first call, under the class lock so it is filled once;
   * codes not listed return null.
   */
  public static synchronized BootloadStatusInfo valueOf(int code)
  {
    if(map == null)
    {
      map = new HashMap<Integer, BootloadStatusInfo>();
      for(BootloadStatusInfo e:BootloadStatusInfo.values())
      {
        map.put(e.val, e);
      }
    }
    return map.get(code);
  }
}
