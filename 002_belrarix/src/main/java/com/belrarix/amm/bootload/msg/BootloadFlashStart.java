/*
 * Carries one flag as a single byte after the command byte: 1 when starting the flash write is
 * allowed, 0 otherwise.
 */
package com.belrarix.amm.bootload.msg;

public class BootloadFlashStart extends AbstractBootloadMessage
{
  private static final long serialVersionUID = 1L;
  
  private boolean startAllowed;  
  
  public BootloadFlashStart()
  {
  }
  
  public BootloadFlashStart(boolean startAllowed)
  {
    this();
    this.startAllowed = startAllowed;
  }

  @Override
  public BootloadCommand bootloadCommand()
  {
    return BootloadCommand.StartFlashing;
  }

  @Override
  public int lengthWOCommand()
  {
    return 1;
  }

  @Override
  protected boolean insertIntoBufferWOCommand(byte[] buffer, int offset)
  {
    buffer[offset] = startAllowed ? (byte) 1 : (byte) 0;
    return true;
  }

  @Override
  protected boolean setFromBufferWOCommand(byte[] buffer, int offset)
  {
    // Only the exact byte 1 reads as allowed; 0 and every other value read as not allowed.
    startAllowed = buffer[offset] == 1 ? true : false;
    return true;
  }

  public boolean isStartAllowed()
  {
    return startAllowed;
  }

  public void setStartAllowed(boolean startAllowed)
  {
    this.startAllowed = startAllowed;
  }
}
