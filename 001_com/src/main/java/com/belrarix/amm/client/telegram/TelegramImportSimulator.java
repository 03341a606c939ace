/*
 * Replays a saved telegram log into the shared server connection wrapper, pacing the transports
 * either at a fixed 20 ms gap or by the gaps between their recorded timestamps. runImportSimulator
 * asks the user for a file and a timing mode through Swing dialogs, then starts the simulator on
 * its own thread. run loads the whole log into a TelegramListModel before sending anything. It
 * then walks the transports in list order, sending each one to receive or receiveStatusUpdate, and
 * finally reports the outcome to the optional listener.
 */
package com.belrarix.amm.client.telegram;

import com.belrarix.amm.client.serverAPI.ServerConnectionWrapper;
import com.belrarix.amm.transport.IGenericTelegramTransport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramImportSimulator implements Runnable {

	private static Logger log = LoggerFactory.getLogger(TelegramImportSimulator.class);

	/**
	 * Used as the fixed gap in non-real-time mode and as the lower bound on every real-time gap.
	 */
	private static int nonRealTimeInterval = 20; // milliseconds

	private File tgLogToSimulate;
	private boolean realTime;
	
	private SimulationListener myListener;
	
	/**
	 * Called from run, so the callbacks execute on whatever thread runs the simulator, not on the
	 * Swing event thread.
	 */
	public static interface SimulationListener {
		public void simulationDone(File logFile);
		public void simulationFailed(File logFile);
	}
	
	public TelegramImportSimulator(File tgLogToSimulate, boolean realTime) {
		this.tgLogToSimulate = tgLogToSimulate;
		this.realTime = realTime;
	}
	
	public void setSimulationListener(SimulationListener myListener) {
		this.myListener = myListener;
	}

	@Override
	public void run() {
		// try loading the tg list to keep whole loaded in memory while simulating - since otherwise the timing of simulated tgs will be messed up (would not be exactly as original - depending on loading time for each transport)
		
		TelegramListModel tgList = new TelegramListModel();
		// Stays false if the file is missing or the import throws, which later routes to
		// simulationFailed.
		boolean result = false;
		// A null file returns here before the listener is told anything, so neither callback
		// fires.
		if(tgLogToSimulate == null) {
			log.warn("Cannot simulate null file");
			return;
		}
		log.debug("Attempting to loading log from file [{}] to simulate telegrams", tgLogToSimulate.getPath());
		try {
			FileInputStream fs = new FileInputStream(tgLogToSimulate);
			result = tgList.importTable(fs, true);
			fs = null;
		} catch (FileNotFoundException e) {
			log.warn("File to import not found", e);
		} catch (IOException e) {
			log.warn("IO exception when importing file", e);
		}

		if(result) {
			// Zero means no transport has been sent yet, so the first transport waits only the
			// fixed interval.
			long lastTgTime = 0;
			List<IGenericTelegramTransport> transports = tgList.getAllTransports();
			log.debug("Simulating {} transports loading from file [{}]", transports.size(), tgLogToSimulate.getPath());
			for(IGenericTelegramTransport transport : transports) {
				simulateTransport(transport, lastTgTime);
				// Hands the previous timestamp to the next call. For example, in real time,
				// timestamps 1000, 1500 and 1510 give waits of 20, 500 and 20 ms; the third wait
				// is 10 ms raised to the minimum.
				lastTgTime = transport.getTimestampLong();
			}
			log.debug("Done simulating {} transports loading from file [{}]", transports.size(), tgLogToSimulate.getPath());
		}
		else {
			log.info("Failed loading telegram log to simulate from file [{}]", tgLogToSimulate.getPath());
		}
		
		if(myListener != null) {
			if(result) {
				myListener.simulationDone(tgLogToSimulate);
			}
			else {
				myListener.simulationFailed(tgLogToSimulate);
			}
		}

	}

	private void simulateTransport(IGenericTelegramTransport transport, long lastTgTime) {
		long sleepTime = nonRealTimeInterval;
		// Negative or small gaps from out-of-order timestamps are clamped up to the fixed
		// interval.
		if(realTime && lastTgTime != 0) {
			sleepTime = transport.getTimestampLong() - lastTgTime;
			if(sleepTime < nonRealTimeInterval) {
				sleepTime = nonRealTimeInterval;
			}
			log.trace("Simulating transport with timestamp [{}] in real time (waiting {} msec before simulating)", transport.getTimestampString(), sleepTime);
		}
		else {
			log.trace("Simulating transport with timestamp [{}] in non-real time (waiting only {} msec before simulating)", transport.getTimestampString(), nonRealTimeInterval);
		}
		
		try {
			// An interrupt only cuts the wait short, and the transport is still delivered below.
			Thread.sleep(sleepTime);
		} catch (InterruptedException ex) {
			log.debug("Sleep was interrupted while simulating transport interval");
		}
		// Received telegrams go to the wrapper's receive path, and all other transports are
		// treated as status updates.
		if(transport.isTelegramRx()) {
			receive(transport);
		}
		else {
			receiveStatusUpdate(transport);
		}
	}

	private void receive(IGenericTelegramTransport transport) {
		ServerConnectionWrapper.getInstance().receive(transport);
	}

	private void receiveStatusUpdate(IGenericTelegramTransport transport) {
		ServerConnectionWrapper.getInstance().receiveStatusUpdate(transport);
	}

	public static void runImportSimulator() {
		JFileChooser jfc = new JFileChooser();
		int dialogResult = jfc.showOpenDialog(jfc);
		if(dialogResult != JFileChooser.APPROVE_OPTION) {
			log.debug("Import cancelled by user");
			return;
		}
		File fileToImport = jfc.getSelectedFile();
		log.debug("File to import set to: {}", fileToImport.getAbsolutePath());
		
		dialogResult = JOptionPane.showConfirmDialog(jfc, "Should import be simulated using real time?", "Telegram Import Simulator", JOptionPane.YES_NO_OPTION);
		// Any answer other than Yes, including closing the dialog, selects fixed-interval mode.
		boolean useRealTime = (dialogResult == JOptionPane.YES_OPTION);

		TelegramImportSimulator mySimulator = new TelegramImportSimulator(fileToImport, useRealTime);
		mySimulator.setSimulationListener(new SimulationResultGUIHandler());
		// Runs on a separate thread so the per-transport sleeps do not block the caller, which is
		// typically the GUI.
		new Thread(mySimulator, "TelegramImportSimulator").start();
	}

	private static class SimulationResultGUIHandler implements SimulationListener {

		@Override
		public void simulationDone(File tgLogToSimulate) {
			String file = tgLogToSimulate.getName();
			JOptionPane.showMessageDialog(null, "Simulated import of log file [" + file + "] successfully done");
		}

		@Override
		public void simulationFailed(File tgLogToSimulate) {
			String file = tgLogToSimulate.getName();
			JOptionPane.showMessageDialog(null, "Simulated import of log file [" + file + "] failed", "Telegram Import Simulator", JOptionPane.ERROR_MESSAGE);
		}
		
	}
}
