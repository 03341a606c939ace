package com.belrarix.amm.bootload.msg;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wire layout of every bootload message: one command byte, then the payload of the concrete class;
 * byteCount() is always 1 + lengthWOCommand().
 */
public abstract class AbstractBootloadMessage implements IByteSerializable
{
  private static final long serialVersionUID = 1L;
  private final static Logger log = LoggerFactory.getLogger(AbstractBootloadMessage.class);
  
  /**
   * Shared by all bootload messages. Changing it through setBootloadSapId affects every message at
   * once, not a single instance.
   */
  private static GatewaySapId bootloadSapId = GatewaySapId.ZigBeeModem; 
  
  //-------------------------------------------------------------
  //Instance members
  //-------------------------------------------------------------
  private boolean bypassIndirectCache = false;

  //-------------------------------------------------------------
  //Constructors
  //-------------------------------------------------------------
  public AbstractBootloadMessage()
  {
  }

  public AbstractBootloadMessage(byte[] buffer, int offset)
  {
    setFromBytes(buffer, offset);
  }

  //-------------------------------------------------------------
  //Abstract methods
  //-------------------------------------------------------------
  /**
   * This method returns the BootloadCommand that identifies a
   * specific concrete class. Its value is used as the first byte in a
   * serialized message.
   * 
   * @return
   */
  public abstract BootloadCommand bootloadCommand();
  
  /**
   * This method returns the total amount of bytes in a serialized concrete 
   * message without taking the first 'command' byte into account.
   * 
   * In principle a concrete class could always return the same value unless it
   * contains optional or variable length elements, in which case this method
   * has to calculate the necessary amount of bytes.
   * 
   * @return
   */
  public abstract int lengthWOCommand();
  
  /**
   * This method returns whether the server may use the indirect response caching.
   * 
   * @return true if the indirect cache may NOT be used by the server
   */
  public boolean bypassIndirectCache() {
    // This flag is not part of the serialized bytes, so it is lost in a setFromBytes/insertAsBytes
    // round trip.
    return bypassIndirectCache;
  }

  public void setBypassIndirectCache(boolean bypassIndirectCache) {
    this.bypassIndirectCache = bypassIndirectCache;
  }

  //-------------------------------------------------------------
  //Implemented methods
  //-------------------------------------------------------------
  @Override
  public int byteCount()
  {
    // The extra 1 is the leading command byte.
    return 1 + lengthWOCommand();
  }
  
  public int command()
  {
    return bootloadCommand().toInt();
  }
  
  /**
   *<b> Attention!</b><br>
   * Do not call this method from within the methods setFromBufferWOCommand or
   * insertIntoBufferWOCommand. This method calls the methods
   * setFromBufferWOCommand or insertIntoBufferWOCommand indirectly resulting in 
   * an endless recursive call... 
   */
  public static AbstractBootloadMessage getFrombuffer(byte[] buffer, int offset)
  {
    AbstractBootloadMessage retval = null;
    // At least two bytes are needed from offset: the command byte plus at least one payload byte,
    // since every concrete message has lengthWOCommand() >= 1.
    if(buffer == null || buffer.length < offset+2)
    {
      return null;
    }

    // The byte is read unsigned, so 0xFF looks up 255. Unknown codes give null, and the method
    // then returns null.
    final BootloadCommand cmd = BootloadCommand.valueOf(buffer[offset]);
    
    if(cmd != null)
    {
      final Class<? extends AbstractBootloadMessage> msgClass = cmd.getMessageClass();
      // Ping and PingReply have no message class, so they never parse here and yield null.
      if(msgClass != null)
      {
        try
        {
          // Needs a public no-argument constructor in every mapped class. Any exception during
          // creation or parsing is logged and null is returned.
          retval = msgClass.newInstance();
          if(!retval.setFromBytes(buffer,offset))
          {
            retval = null;
          }
        }
        catch(Exception e)
        {
          retval = null;
          log.error("Illegal parameters was passed to setFromBytes: buffer.len: "+(buffer==null?0:buffer.length)+", offset: "+offset+",buffer: "+Tools.toHexString(buffer));
          
        }
      }
    }
    return retval;
  }
  
  @Override
  public final boolean setFromBytes(byte[] buffer,int offset)
  {
    // byteCount() reflects the current state of this instance, not the incoming bytes. For a fresh
    // BootloadData it is 6, whatever payload length the buffer holds.
    if(buffer == null || buffer.length < offset+byteCount())
    {
      return false;
    }
    
    // A wrong command byte rejects the buffer before any payload is parsed. offset++ makes the
    // payload start right after the command byte.
    if(Tools.uByteToInt(buffer[offset++]) != command())
    {
      return false;
    }
    
    return setFromBufferWOCommand(buffer, offset);
  }
  
  @Override
  public final boolean insertAsBytes(byte[] buffer,int offset)
  {
    if(buffer == null || buffer.length < offset+byteCount())
    {
      return false;
    }
    // The command is written as a single byte, and the payload follows at offset + 1.
    Tools.insertIntAsBytes(command(),buffer,offset++,1,true);
    boolean retval = insertIntoBufferWOCommand(buffer, offset);
    return retval;
  }
  
  //-------------------------------------------------------------
  //Internal Methods
  //-------------------------------------------------------------
  protected abstract boolean setFromBufferWOCommand(byte[] buffer,int offset);
  protected abstract boolean insertIntoBufferWOCommand(byte[] buffer,int offset);

  /**
   * Replaces the SAP id for all bootload messages.
   */
  public static void setBootloadSapId(GatewaySapId bootloadSapId)
  {
    AbstractBootloadMessage.bootloadSapId = bootloadSapId;
  }

  public static GatewaySapId getBootloadSapId()
  {
    return bootloadSapId;
  }
}
