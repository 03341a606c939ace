/*
 * Reads a Docklight log file line by line and turns each usable line into one
 * GenericTelegramTransportVer01 that is added to the caller's repository. getTimestamp filters
 * lines first, getRxTxStatus maps the bracketed label to a direction by comparing it with the
 * caller's rx and tx texts, and getHex normalises the payload. The result is false on bad
 * arguments, a missing file or a read error. Telegrams added before a read error stay in the
 * repository. Both date formatters are static and shared by every call.
 */
package com.belrarix.amm.client.telegram;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.TelegramType;
import com.belrarix.protocol.amm.resources.TransportStatus;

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

public class DocklightLogImporter {

  private static Logger log = LoggerFactory.getLogger(DocklightLogImporter.class);

  /**
   * Extract all telegrams from a Docklight log file.
   * @param logFile the Docklight log file.
   * @param tgRepos the repository where telegrams shall be imported.
   * @param tgType the type of the telegrams in the log file.
   * @param rx text in the Rx squared braces. 
   * @param tx text in the Tx squared braces. 
   */
  public static boolean importLog(File logFile, ITelegramRepository tgRepos,
      TelegramType tgType, String rx, String tx) {
    // rx and tx must be non-empty because they are compared with the text between the first "["
    // and "]".
    if (logFile == null || tgRepos == null || tgType == null || rx == null || tx == null ||
        rx.isEmpty() || tx.isEmpty()) {
      log.error("Invalid input data or telegram repository");
      return false;
    }

    String fileName = logFile.getName();
    log.debug("Starting to import Dockligt Log file of type {}: {}", tgType, fileName);

    // Prepare to read the log file, line by line
    FileInputStream fs = null;
    try {
      fs = new FileInputStream(logFile);
    } catch (FileNotFoundException ex) {
      log.warn("Could not find log file: ", ex);
      return false;
    }
    DataInputStream in = new DataInputStream(fs);
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    String strLine;
    int lineNo = 0;
    try {
      // lineNo counts every line, skipped ones too, so the stored line number is the 1-based
      // position in the file.
      while ((strLine = br.readLine()) != null) {
        lineNo++;
        // Preprocessing to see if line contains data to be extracted        
        Date timestamp = getTimestamp(strLine);
        // Header or blank lines without a timestamp are dropped before any status parsing, so they
        // cause no RX/TX warnings.
        if (timestamp == null) {
          continue;
        }
        TransportStatus transportStatus = getRxTxStatus(strLine, rx, tx);
        log.trace("Importing {} data from line: {}", transportStatus, strLine);
        String hex = getHex(strLine);
        if (hex == null) {
          continue;
        }
        
        // Create a transaction
        GenericTelegramTransportVer01 transport = new GenericTelegramTransportVer01();
        transport.setTransportInitiatorIdentity("");
        transport.setTransactionId((lineNo * 10000) + timestamp.getTime() );
        transport.setTimestamp(timestamp);
        transport.setConnectionAddressFormat(ConnectionAddressFormat.Win32_COMport);
        transport.setConnectionAddress("Docklight " + rx + " - " + tx);
        transport.setRemoteHostId("");
        transport.setTransportMetadata("Line number " + Integer.toString(lineNo) +
            " in log file [" + fileName + "]");
        transport.setStatus(transportStatus);
        // Every line of one file is stored with the single telegram type passed in by the caller.
        transport.setTelegram(hex, tgType);
                
        // and add the transaction to the repository
        tgRepos.addTransport(transport);
      }
    } catch (IOException ex) {
      log.error("Failed to read line: ", ex);
      return false;
    } finally {
      try {
        // Closing the reader also closes the wrapped streams; it runs on success and on a read
        // error alike.
        br.close();
      } catch (IOException ex) {
        log.warn("Failed to close log file: ", ex);
      }
    }

    log.debug("Docklight log successfully imported into tool: {}", fileName);
    return true;
  }
   
  /**
   * The full date format is tried first; the reduced one covers logs that print only the time of
   * day.
   */
  private static SimpleDateFormat timestampFormat =
      new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
  private static SimpleDateFormat timestampFormatReduced =
      new SimpleDateFormat("HH:mm:ss.SSS");


  /** Extract timestamp, format "08-03-2018 09:00:14.477 [Rx] - 6810106880116FD0000000032472..." */
  private static Date getTimestamp(String line) {
    // Only the text before the first "[" is parsed as a time; a line with no "[" splits into one
    // part and yields null.
    String[] splittedLine = line.split("\\[", 2);
    if (splittedLine.length == 2) {
      String timestamp = splittedLine[0].trim();
      try {
        return timestampFormat.parse(timestamp);
      } catch (ParseException ex) {
        try {
          // With the time-only pattern, SimpleDateFormat fills the missing date fields from its
          // default of 1 January 1970.
          return timestampFormatReduced.parse(timestamp);
        } catch (ParseException ex1) {
          // ignore
        }
      }
    }
    log.debug("Line does not contain timestamp: {}", line);
    return null;
  }
  
  /** Docklight lines may contain e.g, "[Rx]" or "[[ASCII]" optionally followed by "-" "-" */
  private static TransportStatus getRxTxStatus(String line, String rx, String tx) {
    // Uses the first "[" and the first "]", so "[Rx] - ..." gives "Rx" and "[[ASCII]" gives
    // "[ASCII", which matches neither label.
    int start = line.indexOf('[');
    int end = line.indexOf(']');
    if (start >= 0 && end >= start) {
      String sender = line.substring(start+1, end);
      if (sender.equals(rx)) {
        return TransportStatus.Received;
      } else if (sender.equals(tx)) {
        return TransportStatus.Transmitted;
      } else {
        log.warn("Line contains unknown RX/TX: {}", sender);
        return TransportStatus.Unknown;
      }
    }
    log.warn("Line does not contain valid RX/TX: {}", line);
    return TransportStatus.Unknown;
  }


  /** Extract hex data after "] - " */
  private static String getHex(String line) {
    // Everything after the first "] - " is trimmed and round-tripped through a byte array, so the
    // stored hex is in Tools.toHexString form. A null from Tools.hexStringToByteArray drops the
    // line.
    String[] splittedLine = line.split("] - ", 2);
    if (splittedLine.length == 2) {
      String hexCommentPart = splittedLine[1].trim();
      byte[] hex = Tools.hexStringToByteArray(hexCommentPart, true);
      if (hex != null) {
        return Tools.toHexString(hex);
      }
    }
    log.debug("Line does not contain valid hex: {}", line);
    return null;
  }

}
