/*
 * Maps each bootload command code to its enum constant and, for the codes 0x10 to 0x14, to the
 * message class that AbstractBootloadMessage.getFrombuffer creates after reading the first byte of
 * a buffer.
 */
package com.belrarix.amm.bootload.msg;

import com.belrarix.amm.common.Tools;

import java.util.HashMap;

public enum BootloadCommand
{
  /*00*/Init(0x10,BootloadInit.class),
  /*01*/RequestData(0x11,BootloadRequestData.class),
  /*02*/Data(0x12,BootloadData.class),
  /*03*/Status(0x13,BootloadStatus.class),
  /*04*/StartFlashing(0x14,BootloadFlashStart.class),
  
  PingReply(0xFF,null),
  Ping(0xFF,null);
  
  private int  val;
  private Class<? extends AbstractBootloadMessage> msgClass = null;
  private static HashMap<Integer, BootloadCommand> map = null;
  
  private BootloadCommand(int value,Class<? extends AbstractBootloadMessage> msgClass)
  {
    val = value;
    this.msgClass = msgClass;
  }
  
  public byte toByte()
  {
    return (byte) val;
  }
  
  public int toInt()
  {
    return val;
  }
  
  public Class<? extends AbstractBootloadMessage> getMessageClass()
  {
    return msgClass;
  }
  
  public static BootloadCommand valueOf(byte code)
  {
    return valueOf(Tools.uByteToInt(code));
  }
  
  /**
   * Synchronized so the map is filled once; Ping and PingReply share 0xFF, so the later put keeps
   * Ping for that code, and unlisted codes return null.
   */
  public static synchronized BootloadCommand valueOf(int code)
  {
    if(map == null)
    {
      map = new HashMap<Integer, BootloadCommand>();
      for(BootloadCommand e:BootloadCommand.values())
      {
        map.put(e.val, e);
      }
    }
    return map.get(code);
  }
}
