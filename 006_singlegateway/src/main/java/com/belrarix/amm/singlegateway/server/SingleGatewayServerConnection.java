package com.belrarix.amm.singlegateway.server;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SingleGatewayServerConnection class
 * 
 * Each such class object communicates with a single client from a server.
 * Notably package the frames (frameEncode) and parsing (frameDecode) of a stream of bytes.
 * Handles data exchange between the client and the server, relating to the Single GW Server Protocol
 * 
 * Originates the Subscribtion status (internal to the server)
 */
public class SingleGatewayServerConnection implements Runnable {
	private static Logger log = LoggerFactory.getLogger(SingleGatewayServerConnection.class);

	// Framing constants
	private static final int LENGTH_OFFSET = 1;		// Offset of the length field
	private static final int LENGTH_SIZE = 2;		// # bytes in the length field
	private static final int VERSION_OFFSET = 3;	// Offset of the version field
	private static final int FRAMING_SIZE = 5;		// This is how big all frames are around the main com data
	private static final int PAYLOAD_OFFSET = 4;	// Offset of the start of the payload
	private static final byte STX = 0x02, ETX = 0x03, STANDARD_FRAME_VERSION = 1;

	private static final byte CLIENT_ANNOUNCE_RESULT_ACK = 0;
	
	// Connection and server stuff
	private Socket socket;
	private SingleGatewayServer server; 
	
	// rx low level stuff
	private byte[] rxBuffer = new byte[0];		// Initially end of buffer

	// Output stream
	private OutputStream outputStream;

	// Remote hosts
	private ServerRemoteHosts remoteHosts;
	
	private String clientIdentity;
	
	// Fixed header sizes of the host list and client announce responses
	private final int REMOTE_HOST_SUBSCRIBE_FIXED_HEADER_SIZE = 1;
	private final int CLIENT_ANNOUNCE_RESPONSE_FIXED_HEADER_SIZE = 3;

	/**************************************************************************************
	 * Public interface
	 **************************************************************************************/
	public SingleGatewayServerConnection(Socket socket, SingleGatewayServer server) {
		this.socket = socket;
		this.server = server;
		// Create the remote hosts data object
		remoteHosts = new ServerRemoteHosts();

		// Save the stream for write
		try {
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			log.debug("Error creating output stream");
		}
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	// Generic payload 'framing': STX, length, version, payload, ETX
	// Nothing in here depends on server.
	private byte[] frameEncode(byte[] payloadArray, int offset, int length) {
		byte[] buf = new byte[length + FRAMING_SIZE];

		// Start and stop code
		buf[0] = STX;
		buf[buf.length - 1] = ETX;

		// Length field
		Tools.insertIntAsBytes(length, buf, LENGTH_OFFSET, LENGTH_SIZE, true);

		// Version field
		buf[VERSION_OFFSET] = STANDARD_FRAME_VERSION;

		// No encryption, so just do plain copy
		System.arraycopy(payloadArray, offset, buf, PAYLOAD_OFFSET, length);
		return buf;
	}

	// Remove the parsed part 
	private byte[] flushRxBuffer(byte[] messageBuffer, int parsedBytes) {
		byte[] newArray = new byte[messageBuffer.length-parsedBytes];
		System.arraycopy(messageBuffer, parsedBytes, newArray, 0, messageBuffer.length-parsedBytes);
		return newArray;
	}

	private void frameDecode(byte[] inDataStack, int decodeByteCount) {
		int idx = 0; 		// Offset for parsing
		byte[] payload;

		// Log the bytes received
		log.trace(decodeByteCount+" bytes received");

		// First copy the received data into the receive stack
		byte[] newArr = new byte[rxBuffer.length + decodeByteCount];
		System.arraycopy(rxBuffer, 0, newArr, 0, rxBuffer.length);
		System.arraycopy(inDataStack, 0, newArr, rxBuffer.length, decodeByteCount);
		rxBuffer = newArr;

		log.trace(rxBuffer.length+" bytes in buffer: " + Tools.toHexString(rxBuffer));

		// Parse as long there is something to parse
		while (rxBuffer != null && rxBuffer.length-idx >= FRAMING_SIZE) {
			if (rxBuffer[idx] != STX) {
				idx++;
				continue;
			}
			int payloadSize = Tools.getIntFromBytes(rxBuffer, idx + LENGTH_OFFSET, LENGTH_SIZE, true);

			// Not enough bytes - wait for more data
			log.trace("Telegram length field: " + payloadSize);
			if (rxBuffer.length-idx < (FRAMING_SIZE + payloadSize)) {
				log.trace("Telegram not complete");
				return;
			}

			// Parse the frame
			if (rxBuffer[idx + FRAMING_SIZE + payloadSize - 1] != ETX  ||  rxBuffer[idx+VERSION_OFFSET] > STANDARD_FRAME_VERSION)
			{
				idx++; 
				continue;
			}
			// OK

			// Copy payload
			payload = new byte[payloadSize];
			System.arraycopy(rxBuffer, idx + PAYLOAD_OFFSET, payload, 0, payloadSize);
			handleRxTelegram(payload);
			// Clear the buffer for parsed data
			rxBuffer = flushRxBuffer(rxBuffer, idx + FRAMING_SIZE + payloadSize);

			// Start parsing again from the beginning of the buffer
			idx = 0; 
		}

		// Clean will never be larger than the input buffer (rxBuffer)
		if (idx != 0) {
			log.debug("Not parseble bytes flushed: "+idx);
		    rxBuffer = flushRxBuffer(rxBuffer, idx);
		}
	}

	private void handleRxTelegram(byte[] payload) {
		if (payload.length > 0) {
			int idx = 0, size = payload.length;
			log.trace("Got Telegram (" + size + "): " + Tools.toHexString(payload));

			byte cmd = payload[idx++];
			size--;

			if (cmd == CommandId.COMMAND_ID_GENERIC_TRANSPORT.value()) {
				log.debug("Received from client: Generic Telegram Transport");

				GenericTelegramTransportVer01 transport = new GenericTelegramTransportVer01(IProtocolPart.PayloadInterpretation.NextLevel);
				if (transport.setFromBytes(payload, idx)) {
					try {
						log.debug("RECEIVED: "+transport.getFieldValueText(GenericTelegramTransportVer01.FieldId.TRANSPORT_INITIATOR_IDENTITY)
								 + " initiated transport. Source:" + transport.getFieldValueText(GenericTelegramTransportVer01.FieldId.CONNECTION_ADDRESS)
								 + " Host:" + transport.getRemoteHostId() + ". Status:" + transport.getStatusString());
						// Queue for the gateway and return the transport to the client
						if (server.queueTransportForGateway(transport)) {
							if (!sendGenericTelegramTransport(transport)) {
								log.warn("Failed returning transport to client with status {}",transport.getStatus());
							}
						}
					} catch (ProtocolPartException e) {
						log.error("Generic Telegram Transport: Invalid SmartAMM payload. Skipping",e);
					}
				} else {
					log.warn("Could not set telegram from bytes: {}",Tools.toHexString(payload,idx));
				}

			}
			else if (cmd == CommandId.COMMAND_ID_CLIENT_ANNOUNCE.value()){
				String clientIdentity;
				try {
					clientIdentity = (new String(payload,idx,size,"UTF-8")).split(Character.toString((char) 0))[0];
				} catch (UnsupportedEncodingException e) {
					clientIdentity = "???";
					log.debug("Error parsing Client Announce");
				}
				
				log.debug("Received from client: Client Announce with id {}",clientIdentity); 
				
				this.clientIdentity = clientIdentity;
				
				sendClientAnnounceResponse();
			}
			else if (cmd == CommandId.COMMAND_ID_HOST_LIST_REQ.value()){
				log.debug("Received from client: Remote Host List Request");

				sendRemoteHostList();
			}
			else if (cmd == CommandId.COMMAND_ID_SUBSCRIBE_REQ.value()){
				// Subscribe or cancel subscription using only one command
				log.debug("Received from client: Remote Host Subscribe Request:");

				// First set all to not subscribed
				remoteHosts.deactivateSubscriptions();

				if (0 == size) {
					log.debug(" > Subscribe to all");
					remoteHosts.remoteHostSubscribeAll();

				} else {
					try {
						String[] remoteHostList = (new String(payload,idx,size,"UTF-8")).split(Character.toString((char) 0));
						for (String hostId : remoteHostList) {
							remoteHosts.remoteHostSubscribe(hostId);
							log.debug(" > "+hostId);
						}
					} catch (UnsupportedEncodingException e) {
						log.debug("Error parsing Remote Host Subscribe Request");
					}
				}
				// Now clean the list..
				remoteHosts.deleteNotSubscribedRemoteHosts();

				// This will now send the current subscription list
				sendRemoteHostSubscribeCommand();

			} else {
				log.warn("Received from server: Unknown command: " + cmd);
			}
		}
	}

	private void readReceivedBytes(Socket sock) {
		byte[] dataStack = new byte[500];	// Read chunk size
		int result = 0;

		// The loop continues until the input stream ends or breaks
		try {
			InputStream clientIs = sock.getInputStream();
			
			do 
			{
				// Block here until data avail or input stream broken (e.g. user disconnects)
				result = clientIs.read(dataStack);
				if (result > 0) {
					// Parse here
					frameDecode(dataStack, result);
				}
			} while (result >= 0) ;
		} catch (IOException e) {
			log.debug("readReceivedBytes terminated");
		}
	}

	private boolean write(byte[] pdata) {
		return write(pdata, 0, pdata.length);
	}

	// Synchronized so that frames from different threads are not interleaved
	private synchronized boolean write(byte[] pData, int offset, int length) {
		boolean result = false; 

		if (null != outputStream) {
			try {
				outputStream.write(frameEncode(pData, offset, length));
				result = true;
			} catch (IOException e) {
				log.warn("Could not send. Connection may be closed");
			}
		}
		
		return result;
	}

	@Override
	public void run() {
		// This thread just receives; writes are done directly on the socket output stream
		try {
			readReceivedBytes(socket);
		} finally {
			stop();
		}
	}

	protected synchronized void stop() {
		// Just close the socket thus taking the thread down as well
		if (null != socket && !socket.isClosed()) {
			try {
				log.debug("Closing TCP socket. Port:"+socket.getLocalPort());
				socket.close();
			} catch (IOException e) {
				log.warn("Failed closing socket:",e);
			}
		}
		if (null != server) server.connectionClosed();
	}

	/**************************************************************************************
	 * Server to client commands
	 **************************************************************************************/
	private byte[] toByteArray(String strStuff) {
		byte[] rVal = new byte[0];
		try {
			rVal = strStuff.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return rVal;
	}
	
	/******************************************************************
	 * Remote host list (subscription) response
	 * 
	 *  Multiple gw id each preceded by status and followed by the connection address
	 */
	private void sendRemoteHostList(ArrayList<ServerRemoteHosts.RemoteHostInfo> rhList, CommandId cmdId) {
    	int bIdx = 0;
    	int totalSize = REMOTE_HOST_SUBSCRIBE_FIXED_HEADER_SIZE; // This is the fixed part
    	byte[] gwAddrText = toByteArray(server.getConnectionAddress());
    	
		// First calculate the size of the buffer
    	for (ServerRemoteHosts.RemoteHostInfo rhInfo : rhList) {
    		totalSize += gwAddrText.length +  toByteArray(rhInfo.id).length+4; 
    	}
    	byte[] listArray = new byte[totalSize];
    	
		listArray[bIdx++] = cmdId.value();
		for (ServerRemoteHosts.RemoteHostInfo rhInfo : rhList) {
			log.debug(" > {} State: {}",rhInfo.id,rhInfo.state);
			
			byte[] gw = toByteArray(rhInfo.id);
			listArray[bIdx++] = rhInfo.state.value();
			System.arraycopy(gw, 0, listArray, bIdx,  gw.length);
			bIdx = bIdx + gw.length;
			listArray[bIdx++] = 0;
			// Gateway address
			listArray[bIdx++] = server.getConnectionAddressFormat().value();
			System.arraycopy(gwAddrText, 0, listArray, bIdx,  gwAddrText.length);
			bIdx = bIdx + gwAddrText.length;
			listArray[bIdx++] = 0;
		}
		// Now write the thing
		write(listArray); 
	}

	private void sendRemoteHostList() {
		ArrayList<ServerRemoteHosts.RemoteHostInfo> rhList = remoteHosts.getRemoteHostList();
		log.debug("Sending Remote Host List. GW count:"+rhList.size());
		sendRemoteHostList(rhList, CommandId.COMMAND_ID_HOST_LIST);
	}

	private void sendRemoteHostSubscribeCommand() {
		// Subscribtion change response/status update.
		ArrayList<ServerRemoteHosts.RemoteHostInfo> rhList = remoteHosts.getSubscriptionList();
		log.debug("Sending Remote Host Subscription List. GW count:"+rhList.size());
		sendRemoteHostList(rhList, CommandId.COMMAND_ID_SUBSCRIBE);
	}

	private void sendClientAnnounceResponse() {
		// Build the response
		String clientId = clientIdentity;
		byte[] idStr = toByteArray(clientId);
		byte[] buf = new byte[CLIENT_ANNOUNCE_RESPONSE_FIXED_HEADER_SIZE+idStr.length]; 
		int bidx = 0;

		buf[bidx++] = CommandId.COMMAND_ID_CLIENT_ANNOUNCE_RESP.value();
		System.arraycopy(idStr, 0, buf, bidx, idStr.length);
		bidx += idStr.length;
		buf[bidx++] =  0; 					// Zero separator
		buf[bidx++] =  CLIENT_ANNOUNCE_RESULT_ACK; 		// Result
		write(buf);
	}
	
	public boolean sendGenericTelegramTransport(GenericTelegramTransportVer01 transport) {
		int bIdx = 0;
		
		boolean rVal = false;
		
		// The transport is only sent if the client subscribes to its remote host
		if (transport.getRemoteHostId() != null && !transport.getRemoteHostId().isEmpty()) {
			ServerRemoteHosts.RemoteHostInfo rhInfo = remoteHosts.getRemoteHostSubscription(transport.getRemoteHostId());
			if (null != rhInfo) {
				// Is the host disconnected?
				if (rhInfo.state != RemoteHostConnectionState.REMOTE_HOST_STATE_CONNECTED && !transport.getStatus().isFailure()) {
					// Remote host is not in the connected state, but the transport is not a failure:
					// mark it connected and inform the client
					String remoteHostId = transport.getRemoteHostId();
					
					log.debug("Updating connected status of remote host {} and sending remote host subscribe to client",remoteHostId);
					remoteHosts.setState(remoteHostId, RemoteHostConnectionState.REMOTE_HOST_STATE_CONNECTED);
					sendRemoteHostSubscribeCommand();
				}
				try {
					log.debug("SENDING: "+transport.getFieldValueText(GenericTelegramTransportVer01.FieldId.TRANSPORT_INITIATOR_IDENTITY)
							 + " initiated transport. Source:" + transport.getFieldValueText(GenericTelegramTransportVer01.FieldId.CONNECTION_ADDRESS)
							 + " Host:" + transport.getRemoteHostId() + ". Status:" + transport.getStatusString());
				} catch (ProtocolPartException e) {
					log.warn("ProtocolPartException: ",e);
				}
						
				// Send the protocol part - as is!
				byte[] tmpArr = new byte[1+transport.byteCount()];
				tmpArr[bIdx++] = CommandId.COMMAND_ID_GENERIC_TRANSPORT.value();
				if (transport.insertAsBytes(tmpArr, bIdx)) {
					rVal = write(tmpArr);
				} else {
					log.warn("Failed serializing transport to bytes before sending to client");
				}
			} else {
				log.debug("Skipping telegram transport - no subscription to "+transport.getRemoteHostId());
			}
		} else {
			log.warn("Cannot send telegram transport with no Remote Host ID set"); 
		}
		return rVal;
	}
	
	public void remoteHostChanged(String source) {
		// Send the subscription list if the remote host was changed
		if (remoteHosts.setRemoteHost(source)) {
			log.debug("Sending updated subscription list - remote host changed to {}",source);
			sendRemoteHostSubscribeCommand();
		}
	}
	
	public void remoteHostDisconnected(String remoteHostId) {
		log.debug("Remote host [{}] was disconnected", remoteHostId);
		if (null != remoteHostId && !remoteHostId.isEmpty()) {
			// Update and send subscription list (=status update)
			remoteHosts.setState(remoteHostId, RemoteHostConnectionState.REMOTE_HOST_STATE_DISCONNECTED);
			sendRemoteHostSubscribeCommand();
		}
	}

	public enum CommandId {
		COMMAND_ID_GENERIC_TRANSPORT 	((byte)0),
	    COMMAND_ID_CLIENT_ANNOUNCE 		((byte)1),
	    COMMAND_ID_HOST_LIST_REQ 		((byte)2),
	    COMMAND_ID_SUBSCRIBE_REQ 		((byte)3),
	    COMMAND_ID_CLIENT_ANNOUNCE_RESP	((byte)0x81),
	    COMMAND_ID_HOST_LIST			((byte)0x82),
	    COMMAND_ID_SUBSCRIBE			((byte)0x83);
	    byte value;
	    CommandId(byte value) {this.value = value;}
	    public byte value() {return value;}
	}
	
	public enum GenericTransportType {
		GENERIC_TRANSPORT_SMARTAMM((byte)0);

		byte value;
		GenericTransportType(byte value) {this.value = value;}
		public byte value() {return value;}
	}

	// Remote host - GW
	// Indicates remote host connected/disconnected
	public enum RemoteHostConnectionState {
		REMOTE_HOST_STATE_CONNECTED((byte)0),
		REMOTE_HOST_STATE_DISCONNECTED((byte)1);
		byte value;
		RemoteHostConnectionState(byte value) {this.value = value;}
		public byte value() {return value;}
	}
}
