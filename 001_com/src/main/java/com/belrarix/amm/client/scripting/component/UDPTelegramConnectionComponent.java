/*
 * Makes the UDP telegram connection the parent step's transmitter, or stops that connection. Every
 * call goes to the object returned by UDPTelegramConnection.getInstance(). runComponent first
 * applies the remote host id and the preshared key. If enable is true, it then sets the listen
 * port, starts the connection when it is not running and installs it as the parent step's
 * transmitter. disable is checked last and stops it.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.UDPTelegramConnection;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.common.Tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Can setup a transmitter to be used as a proxy to an UDP telegram connection.
 *
 * This can be used to setup or disable usage of the UDP connection.
 *
 */
public class UDPTelegramConnectionComponent extends SequenceStepComponent {

    private static Logger log = LoggerFactory.getLogger(UDPTelegramConnectionComponent.class);
    private static final String ENABLE = "enable";
    private static final String DISABLE = "disable";
    private static final String LISTEN_PORT = "listenPort";
    private static final String REMOTE_HOST_ID = "remoteHostId";
    private static final String PSK = "psk";
    protected static final String COMPONENT_NAME = "UDP Telegram Proxy";

    public UDPTelegramConnectionComponent(String inputArgs) throws SequenceException {
        super(inputArgs);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    protected void setupInputArgsMap() {
        // "n/a" and "default" are sentinels that runComponent skips, so an untouched argument
        // leads to no setter call.
        inputArgsMap.put(ENABLE, "false");
        inputArgsMap.put(LISTEN_PORT, "default");
        inputArgsMap.put(DISABLE, "false");
        inputArgsMap.put(REMOTE_HOST_ID, "n/a");
        inputArgsMap.put(PSK, "n/a");
    }

    @Override
    public String getHelpText() {
        return "Can enable/disable UDP telegram connection.\n"
                + "When enabled the UDP connection is used as transmitter.";
    }

    @Override
    protected boolean dependsOnUserInput() {
        return false;
    }

    @Override
    public void runComponent() throws SequenceException {
        String listenPort = getArgText(LISTEN_PORT);
        String remoteHostId = getArgText(REMOTE_HOST_ID);
        String psk = getArgText(PSK);

        // Host id and key are applied before the enable branch, so they are in place before any
        // start call.
        if (!remoteHostId.isEmpty() && !remoteHostId.equals("n/a")) {
            UDPTelegramConnection.getInstance().setRemoteHostId(remoteHostId);
        }
        if (!psk.isEmpty() && !psk.equals("n/a")) {
            // The psk argument is a hex string converted to bytes. If setCryptoInfo returns false,
            // the step fails before anything is started.
            byte[] presharedkey = Tools.hexStringToByteArray(psk);
            if (!UDPTelegramConnection.getInstance().setCryptoInfo(presharedkey)) {
                throw new SequenceException("Failed setting PSK");
            }
        }
        if (getArgBoolean(ENABLE)) {
            //Set listen port before starting
            if (!listenPort.isEmpty() && !listenPort.equals("default")) {
                // Integer.parseInt throws NumberFormatException for a port that is not a plain
                // integer, and that exception is not wrapped in a SequenceException.
                UDPTelegramConnection.getInstance().setListenPort(Integer.
                        parseInt(listenPort));
            }
            // An already running connection is not started again.
            if (!UDPTelegramConnection.getInstance().isRunning()) {
                if (!UDPTelegramConnection.getInstance().start()) {
                    throw new SequenceException("Could not start UDP Telegram Connection");
                }
            }
            if (getParentStep() == null) {
                throw new SequenceException("Parent step not set");
            }
            getParentStep().setTransmitter(UDPTelegramConnection.getInstance());
            log.debug("UDP Telegram Connection started and set as step transmitter");
        }
        // Checked after enable, so with both flags true the connection is started, made the
        // transmitter and then stopped in the same run.
        if (getArgBoolean(DISABLE)) {
            UDPTelegramConnection.getInstance().stop();
            log.debug("UDP Telegram Connection stopped");
        }
    }

    @Override
    public RunCondition getRunCondition() {
        return RunCondition.AfterInit;
    }

}
