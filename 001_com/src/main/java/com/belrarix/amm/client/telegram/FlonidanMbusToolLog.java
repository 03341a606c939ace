/*
 * Reads an M-Bus tool log in one of two layouts, chosen from its first line. Simple trace lines
 * start with "<" or ">", and GsX tool lines contain "Rx:" or "Tx:". Consecutive hex lines of one
 * direction are joined into one telegram, which addTelegram stores when the direction changes,
 * when the hex ends with the ETX byte or equals the wakeup or OK byte, and once more at end of
 * file. In GsX logs, lines without a direction supply a comment for the pending telegram. Failures
 * throw MBusToolLogException, and telegrams stored before the failure remain in the repository.
 */
package com.belrarix.amm.client.telegram;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.TelegramType;
import com.belrarix.protocol.amm.resources.TransportStatus;
import com.belrarix.protocol.mbus.resources.MbusPhyField;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlonidanMbusToolLog {

  private static Logger log = LoggerFactory.getLogger(FlonidanMbusToolLog.class);

  /**
   * line holds the 1-based file line of the failure, or -1 when the failure happened before any
   * telegram line was processed.
   */
  public static class MBusToolLogException extends Exception {
    int line;
    private MBusToolLogException(int line) {
      this.line = line;
    }
    public String toString() {
      if (line >= 0) {
        return "Import failed in line number " + line;
      }
      return "General failure";
    }
  }

  /** Byte values that mark the end of a telegram */
  private static final String etxByte = Tools.toHexByte(MbusPhyField.STX_ETX.value());
  private static final String okByte = Tools.toHexByte(MbusPhyField.STATUS_OK.value());
  private static final String wakeupByte = Tools.toHexByte(MbusPhyField.WAKEUP.value());

  /**
   * Extract telegrams from an M-Bus tool log file, either a GsX tool log or a simple trace log.
   *
   * @param logFile the log file.
   * @param tgRepos the repository where telegrams shall be imported.
   * @throws MBusToolLogException if the file cannot be read or a telegram cannot be imported.
   */
  public static void importLog(File logFile, ITelegramRepository tgRepos) throws MBusToolLogException {
    if (logFile == null || tgRepos == null) {
      log.error("Invalid file or telegram repository");
      throw new MBusToolLogException(-1);
    }

    String fileName = logFile.getName();
    log.debug("Starting to import Flonidan M-Bus Tool Log file: {}", fileName);


    // Prepare to read the log file, line by line
    FileInputStream fs = null;
    try {
      fs = new FileInputStream(logFile);
    } catch (FileNotFoundException ex) {
      log.warn("Could not find log file: ", ex);
      throw new MBusToolLogException(-1);
    }
    DataInputStream in = new DataInputStream(fs);
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    String strLine;
    int lineNo = 0;
    boolean isSimpleTrace = false;
    try {
      // mark/reset lets the layout be detected from the first line without consuming it, so the
      // main loop reads again from line one.
      br.mark(1000);
      if ( (strLine = br.readLine()) != null) {
        isSimpleTrace = isSimpleTraceLog(strLine);
      }
      br.reset();
    } catch (IOException ex) {
      log.error("Failed to read line: ", ex);
      closeQuietly(br);
      throw new MBusToolLogException(-1);
    }

    try {
      // lineNo is only incremented at the end of each pass. At a flush it therefore equals the
      // 1-based number of the previous line, i.e. the telegram's last line, and lineNo + 1 is the
      // current line.
      int firstTgLineNo = 1;
      String commentLine = null;
      String hexTg = "";
      Date timestamp = null;
      TransportStatus lastStatus = TransportStatus.Unknown;
      while ((strLine = br.readLine()) != null) {
        
        TransportStatus transportStatus = isSimpleTrace ? 
            getRxTxStatusSimpleTrace(strLine) : getRxTxStatusGsXTool(strLine);
        // A comment line with hex pending already differs from the last direction. So the flush
        // below attaches this comment to the telegram just before it and then clears it.
        if (!isSimpleTrace && transportStatus == TransportStatus.Unknown) {
          commentLine = getGsXToolComment(strLine);
        }
        
        // If new telegram (transported in one or more bursts), add current 
        if ( (lastStatus != transportStatus && !hexTg.isEmpty()) 
            || hexTg.endsWith(etxByte) || hexTg.equals(wakeupByte) || hexTg.equals(okByte)) {
          addTelegram(tgRepos, hexTg, timestamp, lastStatus, commentLine,
              firstTgLineNo, lineNo, fileName);
          firstTgLineNo = lineNo + 1;
          hexTg = "";
          commentLine = null;
        }
        
        log.trace("Importing {} data from line: {}", transportStatus, strLine);
        // Lines without a direction change neither timestamp nor lastStatus. A following line of
        // the same direction therefore starts a fresh telegram without a direction-change flush.
        if (transportStatus != TransportStatus.Unknown) { // i.e. if Rx or Tx line
          // Overwritten on each hex line, so a telegram keeps the time of its last line.
          timestamp = getTimestamp(strLine, isSimpleTrace);
          hexTg = appendHex(strLine, hexTg);
          lastStatus = transportStatus;
        }
        lineNo++;
      }
      // Stores the last telegram, which no following line could flush.
      if (!hexTg.isEmpty()) {
        addTelegram(tgRepos, hexTg, timestamp, lastStatus, commentLine, 
            firstTgLineNo, lineNo, fileName);
      }

    } catch (IOException ex) {
      log.error("Failed to read line " + lineNo + ": ", ex);
      throw new MBusToolLogException(lineNo);
    } finally {
      closeQuietly(br);
    }

    log.debug("Flonidan log successfully imported into tool: {}", fileName);
    return;
  }

  private static boolean isSimpleTraceLog(String line) {
    return getRxTxStatusSimpleTrace(line) != TransportStatus.Unknown;
  }

  private static void closeQuietly(BufferedReader br) {
    try {
      br.close();
    } catch (IOException ex) {
      log.warn("Failed to close log file: ", ex);
    }
  }
  
  private static SimpleDateFormat timestampFormatSimpleTrace = 
      new SimpleDateFormat("HH:mm:ss,SSS");
  private static SimpleDateFormat timestampFormatGsXTool = 
      new SimpleDateFormat("HH:mm:ss.SSS");
  
  /** Extract timestamp in one of the two supported formats. */
  private static Date getTimestamp(String line, boolean isSimpleTrace) {
    if (line == null || line.length() < 2) {
      log.debug("Line does not contain timestamp: {}", line );
      return null;
    }
    String splitChars = isSimpleTrace ? ": " : "; ";
    SimpleDateFormat formatter = isSimpleTrace ? 
        timestampFormatSimpleTrace : timestampFormatGsXTool;
    if (isSimpleTrace) {
      // Drops the direction marker and the character after it. For example, "< 10:00:01,234: 68
      // ..." becomes "10:00:01,234: 68 ...", and the split at ": " then isolates the time.
      line = line.substring(2, line.length());
    }
    String[] splittedLine = line.split(splitChars, 2);
    if (splittedLine.length == 2) {
      String timestamp = splittedLine[0].trim();
      try {
        return formatter.parse(timestamp);
      } catch (ParseException ex) {
        // ignore
      }
    }
    log.debug("Line does not contain timestamp: {}", line);
    return null;
  }

  private static TransportStatus getRxTxStatusGsXTool(String line) {
    // Matches anywhere in the line, and "Rx:" is tested before "Tx:".
    if (line.contains("Rx:")) {
      return TransportStatus.Received;
    } else if (line.contains("Tx:")) {
      return TransportStatus.Transmitted;
    }
      
    log.trace("Line contains unknown RX/TX: {}", line);
    return TransportStatus.Unknown;
  }

  private static TransportStatus getRxTxStatusSimpleTrace(String line) {
    if (line.startsWith("<")) {
      return TransportStatus.Received;
    } else if (line.startsWith(">")) {
      return TransportStatus.Transmitted;
    }
      
    log.warn("Line contains unknown RX/TX: {}", line);
    return TransportStatus.Unknown;
  }

  /** Append the hex data following the first ": " of the line to the telegram */
  private static String appendHex(String strLine, String hexTg) {
    String[] split = strLine.split(": ", 2);
    if (split != null && split.length == 2) {
      // Spaces inside the hex are kept here and only removed in addTelegram.
      hexTg += split[1].toUpperCase();
    }
    return hexTg;
  }

  /** Extract the comment following the first ";  " of a GsX tool line */
  private static String getGsXToolComment(String strLine) {
    String[] split = strLine.split(";  ", 2);
    if (split != null && split.length == 2) {
      return split[1];
    }
    return null;
  }


  private static void addTelegram(ITelegramRepository tgRepos,
      String hex, Date timestamp, TransportStatus tgStatus, String comment, 
      int firstLine, int lastLine, String fileName) throws MBusToolLogException {

    hex = hex.replaceAll(" ", "");
    String lineRange;
    if (firstLine == lastLine) {
      lineRange = Integer.toString(firstLine);
    } else {
      lineRange = Integer.toString(firstLine) + "-" + Integer.toString(lastLine);
    }

    // Create a transaction
    GenericTelegramTransportVer01 transport = new GenericTelegramTransportVer01();
    transport.setTransportInitiatorIdentity("");
    transport.setTransactionId((lastLine * 10000) + (timestamp != null ? timestamp.getTime() : 0) );
    if (timestamp != null) {
      transport.setTimestamp(timestamp);
    }
    transport.setConnectionAddressFormat(ConnectionAddressFormat.Win32_COMport);
    transport.setConnectionAddress("Flonidan MBus tool");
    transport.setRemoteHostId("");
    transport.setTransportMetadata("Line number " + lineRange +
        " in log file [" + fileName + "]");
    transport.setStatus(tgStatus);
    // A telegram rejected by setTelegram aborts the whole import, reporting its last line.
    if (!transport.setTelegram(hex, TelegramType.MBus)) {
      throw new MBusToolLogException(lastLine);
    }

    // and add the transaction to the repository
    tgRepos.addTransport(transport);

    if (comment != null && !comment.isEmpty()) {
      // The row id is looked up only after addTransport, so the comment must be set after the
      // transport is stored.
      int rowNo = tgRepos.getTransportRowId(transport);
      tgRepos.setTelegramComment(rowNo, comment, true);
    }
  }
}
