/*
 * Asks for a block of image data: after the command byte, four bytes give the offset and one byte
 * the requested length, five bytes in all.
 */
package com.belrarix.amm.bootload.msg;

import com.belrarix.amm.common.Tools;

public class BootloadRequestData extends AbstractBootloadMessage
{
  private static final long serialVersionUID = 1L;

  private long offset;
  private int length;
  
  @Override
  public BootloadCommand bootloadCommand()
  {
    return BootloadCommand.RequestData;
  }

  @Override
  public int lengthWOCommand()
  {
    return 5;
  }

  @Override
  protected boolean insertIntoBufferWOCommand(byte[] buffer, int offset)
  {
    Tools.insertLongAsBytes(this.offset, buffer, offset, 4,false);
    offset+=4;
    buffer[offset] = (byte) length;
    return true;
  }

  @Override
  protected boolean setFromBufferWOCommand(byte[] buffer, int offset)
  {
    // this.offset is the field for the image offset, while offset is the position in buffer; the
    // length is read unsigned, so it ranges 0 to 255.
    this.offset = Tools.getIntFromBytes(buffer, offset,4,false);
    offset+=4;
    length = Tools.uByteToInt(buffer[offset++]);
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

  public int getLength()
  {
    return length;
  }

  public void setLength(int length)
  {
    this.length = length;
  }
}
