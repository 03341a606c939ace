/*
 * Runs a loaded step sequence without a GUI, reporting progress on standard output with a "## "
 * prefix. The constructor routes one telegram list model into the server connection wrapper, the
 * telegram receiver and the sequence handler, and registers this object with the gateway
 * connection manager and the sequence handler. run starts the gateway connection, then polls doRun
 * every 500 ms until a callback or failure clears it, and finally stops the handler and the
 * connection. The sequence handler is started from gateway updates once the server is connected,
 * or directly when the connection manager cannot start.
 */
package com.belrarix.amm.sequenceexecutertool;

import com.belrarix.amm.client.TelegramReceiver;
import com.belrarix.amm.client.scripting.ConsoleSequenceHandler;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.serverAPI.ServerConnectionWrapper;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.client.telegram.TelegramListModel;
import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequenceExecuterToolConsole implements Runnable, GatewayConnectionManager.IGatewayConnectionListener,
		ConsoleSequenceHandler.IConsoleSequenceHandlerListener
{
	private static Logger log = LoggerFactory.getLogger(SequenceExecuterToolConsole.class);

	private static final String PRINTOUT_PRELIMITER = "## ";

	private ConsoleSequenceHandler mySequenceHandler;
	private TelegramListModel myTelegramList = new TelegramListModel();
	private GatewayConnectionManager connectionManager = new GatewayConnectionManager();

	private boolean sequenceHandlerStarted = false;
	/**
	 * Volatile so the polling loop in run sees the false written by stop or listener callbacks.
	 */
	private volatile boolean doRun;
	/**
	 * Limits the "connect the USB Gateway" prompt to once per disconnection; a connected update
	 * resets it.
	 */
	private boolean uartConnectionErrorPrinted = false;

	/**
	 * The tool name is printed only when stored settings exist and hold a non-empty name; if
	 * nothing is stored, default settings are saved and nothing is printed.
	 */
	public SequenceExecuterToolConsole() throws SequenceException
	{
		// Check for tool title
		SequenceExecuterSkin toolConfig = UserSettings.get(SequenceExecuterSkin.class);
		if (toolConfig == null)
		{
			// Use default tool name
			toolConfig = new SequenceExecuterSkin();
			UserSettings.set(toolConfig);
		}
		else if (toolConfig.getToolName() != null && !toolConfig.getToolName().isEmpty())
		{
			log.debug("Using tool title: {}", toolConfig.getToolName());
			printToUser("Running tool: " + toolConfig.getToolName());
		}

		mySequenceHandler = new ConsoleSequenceHandler();
		mySequenceHandler.setConsoleSequenceHandlerListener(this);
		ServerConnectionWrapper.getInstance().addTransportListener(myTelegramList);
		TelegramReceiver.getInstance().setITelegramRepository(myTelegramList);
		mySequenceHandler.setTelegramRepos(myTelegramList);

		connectionManager.setGatewayConnectionListener(this);
	}

	public boolean setSequence(SequenceOfSteps sequenceOfSteps)
	{
		if (mySequenceHandler.setSequence(sequenceOfSteps))
		{
			printToUser("Loaded sequence: " + sequenceOfSteps.getName());
			return true;
		}

		return false;
	}

	/**
	 * doRun is set before the connection starts so that callbacks arriving during startup are not
	 * dropped by their doRun guard.
	 */
	private synchronized void startGatewayConnection()
	{
		doRun = true;
		// Start gateway connection
		if (!connectionManager.startGatewayConnection())
		{
			// Never got connection to serverAPI, lets run sequence handler anyway
			if (sequenceHandlerStarted == false)
			{
				log.debug("Attempting to start sequence handler");
				// The connection manager could not start, so no updateGatewayConnection will
				// arrive to retry. This is the only start attempt; if it fails, the tool stops.
				if (!mySequenceHandler.start())
				{
					log.warn("Failed starting sequence handler. We won't get another chance!");
					doRun = false;
				}
			}
		}
	}

	private synchronized void stopGatewayConnection()
	{
		connectionManager.stopGatewayConnection();
		doRun = false;
	}

	@Override
	public void updateGatewayConnection(boolean serverConnected, RemoteHostInfo gatewayInfo, IProtocolPartTransmitter transmitter)
	{
		log.debug("updateGatewayConnection: serverConnected: {}, gatewayInfo: {}", serverConnected, gatewayInfo);
		// Once stopped, late gateway updates are ignored so they cannot restart the sequence
		// handler.
		if (!doRun)
		{
			log.debug("Ignore updateGatewayConnection info, since doRun = false");
			return;
		}

		// The transmitter is handed over on every update, including the server-failed case.
		mySequenceHandler.setTransmitter(transmitter);
		StringBuilder connectCaption = new StringBuilder();
		if (!serverConnected)
		{
			// Tool failed starting up
			log.warn("Could not connect to server");
			connectCaption.append("Failed to start up gateway connection. Possibly another tool is open");
			// This clears doRun, which ends the loop in run and shuts the tool down.
			stopGatewayConnection();
		}
		else if (gatewayInfo != null)
		{
			// We got an gateway
			if (gatewayInfo.getRemoteHostStatus() == RemoteHostStatus.Connected
					|| gatewayInfo.getRemoteHostStatus() == RemoteHostStatus.AvailableDatagram)
			{
				// Connected gateway
				connectCaption.append("Connected to gateway: ");
			}
			else if (gatewayInfo.getRemoteHostStatus() == RemoteHostStatus.Unknown)
			{
				// Connected and AvailableDatagram both count as connected, Unknown has its own
				// text, and any other status is reported as disconnected.
				connectCaption.append("Unknown connection status for gateway: ");
			}
			else
			{
				// Disconnected gateway
				connectCaption.append("Disconnected from gateway: ");
			}

			connectCaption.append(gatewayInfo.getRemoteHostId());
			// The address is appended only when present, e.g. "Connected to gateway: <id>
			// (<address>)", otherwise just "Connected to gateway: <id>".
			if (Tools.isNullOrEmpty(gatewayInfo.getConnectionAddress()) == false)
			{
				connectCaption.append(" (");
				connectCaption.append(gatewayInfo.getConnectionAddress());
				connectCaption.append(")");
			}
		}
		else
		{
			connectCaption.append("Connecting to gateway...");
		}
		printToUser(connectCaption.toString());

		// Start sequence handler if server is connected and sequence handler is not started
		if (serverConnected)
		{
			if (sequenceHandlerStarted == false)
			{
				log.debug("Attempting to start sequence handler");
				// A failure here is not fatal; sequenceHandlerStarted stays false until the
				// handler reports it started, so the next connected update tries again.
				if (!mySequenceHandler.start())
				{
					log.debug("Failed starting sequence handler. We will try again when next updateGatewayConnection is received, e.g. when gateway connects");
				}
			}
			else
			{
				log.trace("Sequence handler already started. Don't try to start again");
			}
		}
	}

	@Override
	public void updateUartConnection(boolean uartConnected, String comPort)
	{
		log.debug("updateUartConnection: UART Connected: {}, COM Port: {}", uartConnected, comPort);
		if (!doRun)
		{
			log.debug("Ignore updateUartConnection info, since doRun = false");
			return;
		}

		// Example: two disconnected updates in a row print the prompt once; a connected update
		// clears the flag, so the next disconnection prompts again.
		if (!uartConnected && !uartConnectionErrorPrinted)
		{
			printToUser("Please connect the USB Gateway to " + comPort);
			uartConnectionErrorPrinted = true;
		}
		else if (uartConnected)
		{
			uartConnectionErrorPrinted = false;
		}
	}

	private void printToUser(String msg)
	{
		log.debug("printToUser: " + PRINTOUT_PRELIMITER + msg);
		System.out.println(PRINTOUT_PRELIMITER + msg);
	}

	@Override
	public void run()
	{
		log.debug("Starting SequenceExecuterToolConsole");
		startGatewayConnection();

		// Interruptions are swallowed, so only doRun going false ends the loop.
		while (doRun)
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
			}
		}

		// The handler is stopped before the gateway connection it transmits through.
		mySequenceHandler.stop();
		stopGatewayConnection();
		printToUser("Tool stopped");
		log.debug("Stopping SequenceExecuterToolConsole");
	}

	@Override
	public synchronized void consoleSequenceHandlerStarted()
	{
		// Set by the handler's callback, not by start's return value, and never reset, so later
		// updates skip further start attempts.
		sequenceHandlerStarted = true;
	}

	@Override
	public synchronized void consoleSequenceHandlerStopped()
	{
		// Ending the sequence ends the tool: the run loop exits on its next poll.
		doRun = false;
	}

}
