/*
 * Describes the start of a bootload run in five bytes after the command byte: first sector, last
 * sector, an options byte and a two-byte start delay. The two booleans given to the constructor
 * are packed into the options bits, and the is/set accessors read or change one bit without
 * touching the other.
 */
package com.belrarix.amm.bootload.msg;

import com.belrarix.amm.common.Tools;

public class BootloadInit extends AbstractBootloadMessage
{
  private static final long serialVersionUID = 1L;
  
  private int firstSector = 0;
  private int lastSector = 0;
  
  /**
   * bit 0: erase the NV memory, bit 1: update the secondary MCU
   */
  private int options = 0;
  
  private int startDelay = 0;
  
  public BootloadInit()
  {
  }
  
  public BootloadInit(int firstSector,int lastSector
      ,boolean eraseNVMemory,boolean updateSecondaryMcu,int startDelay)
  {
    this.firstSector = firstSector;
    this.lastSector  = lastSector;
    // Bit 0 holds the erase flag and bit 1 the secondary MCU flag; with both true this gives 1 +
    // (1 << 1) = 3.
    options = (eraseNVMemory?1:0)+((updateSecondaryMcu?1:0)<<1);
    this.startDelay  = startDelay;
  }
  
  @Override
  public BootloadCommand bootloadCommand()
  {
    return BootloadCommand.Init;
  }

  @Override
  public int lengthWOCommand()
  {
    return 5;
  }

  @Override
  protected boolean insertIntoBufferWOCommand(byte[] buffer, int offset)
  {
    // Each sector and the options are written as one byte, so only values 0 to 255 come back
    // unchanged, since reading treats each byte as unsigned.
    buffer[offset++] = (byte) firstSector;
    buffer[offset++] = (byte) lastSector;
    buffer[offset++] = (byte) options;
    Tools.insertIntAsBytes(startDelay,buffer,offset,2,false);
    return true;
  }

  @Override
  protected boolean setFromBufferWOCommand(byte[] buffer, int offset)
  {
    firstSector = Tools.uByteToInt(buffer[offset++]);
    lastSector  = Tools.uByteToInt(buffer[offset++]);
    options = Tools.uByteToInt(buffer[offset++]); 
    startDelay = Tools.getIntFromBytes(buffer, offset, 2, false);
    return true;
  }

  public int getFirstSector()
  {
    return firstSector;
  }

  public void setFirstSector(int firstSector)
  {
    this.firstSector = firstSector;
  }

  public int getLastSector()
  {
    return lastSector;
  }

  public void setLastSector(int lastSector)
  {
    this.lastSector = lastSector;
  }

  public boolean isEraseNVMemory()
  {
    return (options & 0x01) != 0;
  }

  public void setEraseNVMemory(boolean enable)
  {
    if(enable) options |= 0x01;
    else       options &= ~0x01;
  }
  
  public boolean isUpdateSecondaryMcu()
  {
    return (options & 0x02) != 0;
  }

  public void setUpdateSecondaryMcu(boolean enable)
  {
    if(enable) options |= 0x02;
    else       options &= ~0x02;
  }
  
  public int getStartDelay()
  {
    return startDelay;
  }

  public void setStartDelay(int startDelay)
  {
    this.startDelay = startDelay;
  }
}
