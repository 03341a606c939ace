/*
 * Reads a hub log line by line and turns each write or read line into a
 * GenericTelegramTransportVer01 with a decoded SmartAMM telegram, which is added to the
 * repository. Other lines that start with the ZIGBEE prefix are buffered, and the last one becomes
 * the comment of the next added transport. The method returns false for null arguments, a missing
 * file or a read error. Otherwise it returns true, even when some lines could not be decoded.
 */
package com.belrarix.amm.client.telegram;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.TransportStatus;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YogaLogImporter {

	/* define logger */
	private static Logger log = LoggerFactory.getLogger(YogaLogImporter.class);

	/**
	 * Marks where the timestamp prefix ends and the message begins.
	 */
	private static String INFO = " INFO ";
	private static String TX = "ZIGBEE WRITE";
	private static String RX = "ZIGBEE READ";
	/**
	 * Also a prefix of TX and RX, so the write and read checks must come before the comment check.
	 */
	private static String COMMENT = "ZIGBEE";
	private static String separator = ":";
	/**
	 * Removed from the end of write lines only, before decoding.
	 */
	private static String UART_ETX = "03";

	public static boolean importYogaHubLog(File logFile, ITelegramRepository tgRepos) {
		if (logFile != null && tgRepos != null) {
			log.debug("Starting to import Yoga HUB Log file: {}", logFile.getName());
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(logFile);
			} catch (FileNotFoundException ex) {
				log.warn("Could not find log file: ", ex);
				return false;
			}
			String fileName = logFile.getName();
			DataInputStream in = new DataInputStream(fs);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			String commentLine = null;
			int lineNo = 0;
      
			/* Read log file line by line */
			try {
				while ((strLine = br.readLine()) != null) {
					lineNo++;

					Timestamp timestamp = null;
					// The split must give exactly two pieces. The timestamp's comma becomes a
					// colon before parsing, e.g. "12:00:01,250" becomes "12:00:01:250", and the
					// rest of the line goes on to the prefix checks.
					if (strLine.contains(INFO)) {
						String[] split = strLine.split(INFO);
						if (split != null && split.length == 2) {
							String timestampStr = split[0].replace(',',':');
							timestamp = Timestamp.getFromString(timestampStr);
							strLine = split[1];
						}
					}
					if (strLine.startsWith(TX) || strLine.startsWith(RX)) {
						String[] splitLine = strLine.split(separator);
						// Exactly one colon is required, so a line with extra colons is logged and
						// skipped. "ZIGBEE WRITE: 01 02 03" gives hex "010203", and being a write
						// ending in "03" it is decoded as "0102".
						if (splitLine != null && splitLine.length == 2) {
							String hexData = splitLine[1].replaceAll(" ", "");
							if (strLine.startsWith(TX) && hexData.endsWith(UART_ETX)) {
								hexData = hexData.substring(0, hexData.length() - UART_ETX.length());
							}

							/* construct transport */
							GenericTelegramTransportVer01 transport = new GenericTelegramTransportVer01();
							transport.setTransportInitiatorIdentity("");
							// The transaction id is the 1-based line number in the file.
							transport.setTransactionId(lineNo);
							if (timestamp != null) {
								transport.setTimestamp(timestamp.getTimeInMillis());
							}
							transport.setConnectionAddressFormat(ConnectionAddressFormat.NotSet);
							transport.setRemoteHostId("Yoga Pandora HUB");
							transport.setTransportMetadata("Line number " + Integer.toString(lineNo) + " in log file [" + fileName + "]");

							SmartAMMTelegramProtocol tg = (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(hexData, SmartAMMTelegramProtocol.class);
							if (splitLine[0].startsWith(TX)) {
								log.trace("Importing TX data from line: {}", strLine);
								transport.setStatus(TransportStatus.Transmitted);
								// A write that fails to decode, or whose header FCS is wrong, is
								// decoded again without its first four hex digits; that second
								// result is kept even if it is null.
								if ((tg == null || !tg.isHeaderFCSCorrect()) && hexData.length() >= 4) {
									tg = (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(hexData.substring(4), SmartAMMTelegramProtocol.class);
								}
							}
							else {
								log.trace("Importing RX data from line: {}", strLine);
								transport.setStatus(TransportStatus.Received);
							}
							
							transport.setTelegram(tg);
							tgRepos.addTransport(transport);
							// The buffered comment goes to this transport's row and is then
							// dropped, so it applies only once; an undecodable write or read line
							// leaves it buffered.
							if (commentLine != null) {
								int rowNo = tgRepos.getTransportRowId(transport);
								tgRepos.setTelegramComment(rowNo, commentLine, true);
							}
							commentLine = null;
						}
						else {
							log.warn("Cannot decode line: {}", strLine);
						}
					}
					else if (strLine.startsWith(COMMENT)){
						log.trace("Buffering line as comment: {}", strLine);
						commentLine = strLine;
					}
					else {
						log.trace("Ignoring line: {}", strLine);
					}
				}
			} catch (IOException ex) {
				log.error("Failed to read line: ", ex);
				return false;
			} finally {
				try {
					// Closing the reader also closes the wrapped streams and file, on success and
					// on error alike.
					br.close();
				} catch (IOException ex) {
					log.warn("Could not close log file: ", ex);
				}
			}
			log.debug("Yoga HUB log successfully imported into tool: {}", logFile.getName());
			return true;
		}
		log.error("Invalid input data or telegram repository");
		return false;
	}
}
