/*
 * Carries one chunk of image data: after the command byte come four offset bytes, one length byte
 * and the data bytes, with the length byte sizing the data array on read.
 */
package com.belrarix.amm.bootload.msg;

import com.belrarix.amm.common.Tools;

public class BootloadData extends AbstractBootloadMessage
{
  private static final long serialVersionUID = 1L;
  
  private long offset;
  
  private byte[] data;
  
  public BootloadData()
  {
  }
  
  public BootloadData(long offset)
  {
    this.offset = offset;
  }
  
  @Override
  public BootloadCommand bootloadCommand()
  {
    return BootloadCommand.Data;
  }

  @Override
  public int lengthWOCommand()
  {
    // For 3 data bytes this gives 4 + 1 + 3 = 8, and byteCount adds the command byte for 9.
    return 4+1+getDataLength();
  }

  public int getDataLength()
  {
    return data == null? 0 : data.length;
  }

  @Override
  protected boolean insertIntoBufferWOCommand(byte[] buffer, int offset)
  {
    Tools.insertLongAsBytes(this.offset, buffer, offset, 4,false);
    offset+=4;
    
    buffer[offset++] = (byte) getDataLength();
    
    if(getDataLength() >0)
    {
      System.arraycopy(data, 0, buffer, offset,getDataLength());
    }
    return true;
  }

  @Override
  protected boolean setFromBufferWOCommand(byte[] buffer, int offset)
  {
    // The parameter offset is the position in buffer, while this.offset is the field holding the
    // image offset.
    this.offset = Tools.getIntFromBytes(buffer, offset,4,false);
    offset+=4;
    int dataLen = Tools.uByteToInt(buffer[offset++]);
    if(dataLen>0)
    {
      data = new byte[dataLen];
      System.arraycopy(buffer, offset, data, 0, dataLen);
    }
    else
    {
      data = null;
    }
    return true;
  }

  public long getOffset()
  {
    return offset;
  }

  public void setOffset(long offset)
  {
    this.offset = offset;
  }

  public byte[] getData()
  {
    return data;
  }

  public void setData(byte[] data)
  {
    this.data = data;
  }
  
  /**
   * A null or too short buffer leaves data unchanged; length zero yields an empty array, which
   * still gives a data length of zero.
   */
  public void setData(byte[] buffer,int offset,int length)
  {
    if(buffer == null || buffer.length < offset+length){
      return;
    }
    data = new byte[length];
    if(length > 0)
    {
      System.arraycopy(buffer,offset,data,0,length);
    }
  }

}
