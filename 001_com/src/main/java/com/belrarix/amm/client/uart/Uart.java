package com.belrarix.amm.client.uart;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uart Implementing Gnu.io.rxtx
 */
public class Uart
{
	private static Logger log = LoggerFactory.getLogger(Uart.class);

	private String port;
	private int baudRate;
	private int dataBits;
	private int stopBits;
	private int parity;
	private int flowControl;

	private boolean isConnected = false;

	private SerialPort serialPort = null;
	private InputStream inputStream = null;
	private BufferedReader inputReader = null;
	private OutputStream outputStream = null;

	private String txTerminator = "";

	private static final int DEFAULT_MAX_TRANSMISSIONS = 5;

	public Uart(String port, int baudRate, int dataBits, int stopBits, int parity, int flowControl)
	{
		//Set the parameters
		setSettings(port, baudRate, dataBits, stopBits, parity, flowControl);
	}

	private void setSettings(String port, int baudRate, int dataBits, int stopBits, int parity, int flowControl)
	{
		this.port = port;
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
		this.flowControl = flowControl;
	}

	/**
	 * Set the termination to be used after any command is sent (characters after
	 * the "normal" command to terminate the command on UART level)
	 * Example "\n"
	 * @param txTerminator Terminator string
	 */
	public void setTxTerminator(String txTerminator){
		this.txTerminator = txTerminator;
	}

	/**
	 * Open port
	 * @return true if port was successfully opened.
	 */
	public boolean open()
	{
		isConnected = false;
		CommPortIdentifier portIdentifier;
		try {
			portIdentifier = CommPortIdentifier.getPortIdentifier(port);
		}catch(NoSuchPortException ex) {
			log.error("Can't open port: " + port + ". "+ "NoSuchPort.");
			return false;
		}catch (UnsatisfiedLinkError ex) {
			log.error("Can't find native RXTXComm", ex);
			return false;
		}
		if(portIdentifier.isCurrentlyOwned()){
			log.error("Port is currently in use: " + port);
			return false;
		}else{
			try {    
				serialPort = portIdentifier.open("ComPort", 2000);
			} catch (PortInUseException ex) {
				log.error("Port is currently in use: " + port, ex);
				return false;
			}
			try
			{
				serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
				serialPort.setFlowControlMode(flowControl);
			}
			catch(UnsupportedCommOperationException ex) {
				log.error("Can't configure serial port ["+port+"] with parameters: "+
						"BaudRate: ["+baudRate+"], "+
						"DataBits: ["+dataBits+"], "+
						"StopBits: ["+stopBits+"], "+
						"Parity: ["+parity+"], "+
						"FlowControl: ["+flowControl+"]", ex);
				serialPort.close();
				return false;
			}

			try{
				inputStream = serialPort.getInputStream();
				InputStreamReader rd = new InputStreamReader(inputStream);
				inputReader = new BufferedReader(rd);
				
				outputStream = serialPort.getOutputStream();
			}catch(IOException ex) {
				log.error("Can't open input and output stream", ex);
				serialPort.close();
				return false;
			}
			log.debug("Com Port {} successfully opened", port);
			isConnected = true;
			return true;
		}
	}

	/**
	 * Close port. Will attempt all actions and should not stop on first error.
	 * @return True if successful, false on any error
	 */
	public boolean close()
	{
		boolean res = true;
		try{
			//Close the streams before the serial port
			if(inputReader != null) inputReader.close();
		}catch(IOException ex){
			log.error("Failed closing inputStream", ex);
			res = false;
		}
		try{
			if(outputStream != null) outputStream.close();
		}catch(IOException ex){
			log.error("Failed closing outputStream", ex);
			res = false;
		}
		if (serialPort != null) serialPort.close();
		if(res) log.debug("Com Port {} closed", port);
		isConnected = false;
		return res;
	}

	@Override
	protected void finalize() throws Throwable
	{
		if(isConnected()) {
			log.warn("Closing connection from finalize()");
			close();
		}
		super.finalize();
	}

	/**
	 * Check for open connection
	 * @return True if connection is open, false otherwise
	 */
	public boolean isConnected(){
		return isConnected;
	}
	
	private boolean waitForRspReady(){
		final int WAIT_SLEEP_INTERVAL_ms=5;
		final int WAIT_FOR_DATA_TIMEOUT_ms=1000;
		
		final int WAIT_FOR_DATA_TRIES=WAIT_FOR_DATA_TIMEOUT_ms/WAIT_SLEEP_INTERVAL_ms;
		
		try {
			for(int i=0;i<WAIT_FOR_DATA_TRIES;i++) {
				Thread.sleep(WAIT_SLEEP_INTERVAL_ms);
				if(inputReader.ready()) {return true;}
			}
			return false;
		}catch(IOException ex) {
			log.error("Failure when waiting for available data", ex);
			return false;
		}catch(InterruptedException ex) {
			log.error("Thread interrupted", ex);
			Thread.currentThread().interrupt();
			return false;
		}
	}
	
	/**
	 * Get line from UART read buffer  
	 * @return String from UART. <code>null</code> if not connected, no data arrived in time or reading failed
	 */
	public String getLine(){
		String rsp = null;
		
		if(!isConnected()){
			return rsp;
		}
		
		if(!waitForRspReady()){
			return rsp;
		}
		
		try{
			rsp = inputReader.readLine();
			log.debug("Got response: [{}]", rsp);
		}catch(IOException ex){
			log.error("Did not receive a response", ex);
			return rsp;
		}
		return rsp;
	}

	/* Sends the command once and checks that it is echoed back.
	 */
	private boolean transmitCommand(String cmd)
	{
		if(!isConnected()){
			return false;
		}
		
		String terminatedCmd = cmd+txTerminator;
		
		try
		{
			log.trace("Sending command [{}]", cmd);
			outputStream.write(terminatedCmd.getBytes());
		}
		catch(IOException ex)
		{
			log.error("Failed sending command", ex);
			return false;
		}
		
		if(!cmd.equals(getLine())) {
			log.error("Command not echo'ed");
			return false;
		}		
		return true;
	}
	
	private boolean sendCommand(String cmd, int maxTransmissions)
	{
		for (int i=0;i<maxTransmissions;i++) {
			if(i>0){
				log.debug("Retransmitting command [{}]",cmd);	
			}
			clearInputStream();
			if(transmitCommand(cmd)) return true;				
		}
		return false;
	}

	public boolean sendCommand(String cmd)
	{
		// use default cmd retransmission trigger
		return sendCommand(cmd,DEFAULT_MAX_TRANSMISSIONS);
	}
	
	private String sendRspCommand(String cmd, int maxTransmissions)
	{
		if(sendCommand(cmd,maxTransmissions)){
			return getLine();
		}

		return null;
	}

	public String sendRspCommand(String cmd)
	{
		// use default cmd retransmission trigger
		return sendRspCommand(cmd,DEFAULT_MAX_TRANSMISSIONS);
	}

	/**
	 * Clear UART input buffer
	 */
	private void clearInputStream()
	{
		if(inputReader == null) {
			return;
		}
		try
		{
			while(inputReader.ready())
			{
				log.trace("InputReader not empty, discarding data.");
				inputReader.read();
			}
		}
		catch(IOException ex)
		{
			log.error("Failed emptying inputReader", ex);
		}
	}
}
