/*
 * Reports a bootload result as one byte after the command byte, holding the code of a
 * BootloadStatusInfo constant.
 */
package com.belrarix.amm.bootload.msg;

import com.belrarix.amm.common.Tools;

public class BootloadStatus extends AbstractBootloadMessage
{
  private static final long serialVersionUID = 1L;
  
  private BootloadStatusInfo status;
  
  public BootloadStatus()
  {
    status = BootloadStatusInfo.Unknown;
  }
  
  public BootloadStatus(BootloadStatusInfo status)
  {
    this.status = status;
  }

  @Override
  public BootloadCommand bootloadCommand()
  {
    return BootloadCommand.Status;
  }

  @Override
  public int lengthWOCommand()
  {
    return 1;
  }

  @Override
  protected boolean insertIntoBufferWOCommand(byte[] buffer, int offset)
  {
    buffer[offset] = status.toByte();
    return true;
  }

  @Override
  protected boolean setFromBufferWOCommand(byte[] buffer, int offset)
  {
    // valueOf returns null for a code with no matching constant, and setStatus turns that null
    // into Unknown, so an unlisted byte such as 0x0C still decodes and returns true.
    setStatus(BootloadStatusInfo.valueOf(Tools.uByteToInt(buffer[offset])));
    return true;
  }

  public BootloadStatusInfo getStatus()
  {
    return status;
  }

  public void setStatus(BootloadStatusInfo status)
  {
    this.status = status == null ? BootloadStatusInfo.Unknown : status;
  }
}
