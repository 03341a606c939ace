/*
 * Stores facts about the running machine in substitute texts once the sequence has been
 * initialised. Each of four arguments names a substitution id, and an empty value (the default)
 * leaves that item out. runComponent handles them in the order IP address, host name, user name,
 * current time. A failure to resolve the local host throws a SequenceException, and the items
 * after it are not stored.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * System specific information that can be extracted at runtime such as user
 * name, host name and ip address.
 */
public class StoreSystemDataComponent extends SequenceStepComponent {

    /**
     * Argument keys whose values are the substitution ids to write; getHelpText names them to the
     * user.
     */
    private static final String IP_ADDRESS_SUB_ID = "ipAddressSubId";
    private static final String USER_NAME_SUB_ID = "userNameSubId";
    private static final String HOST_NAME_SUB_ID = "hostNameSubId";
    private static final String CURRENT_TIME_SUB_ID = "currentTimeSubId";
    protected static final String COMPONENT_NAME = "Store System Data in Substitute Text";

    public StoreSystemDataComponent(String inputArgs) throws SequenceException {
        super(inputArgs);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    protected void setupInputArgsMap() {
        inputArgsMap.put(IP_ADDRESS_SUB_ID, "");
        inputArgsMap.put(USER_NAME_SUB_ID, "");
        inputArgsMap.put(HOST_NAME_SUB_ID, "");
        inputArgsMap.put(CURRENT_TIME_SUB_ID, "");
    }

    @Override
    public String getHelpText() {
        return "If set, the local IP address is stored in ["
                + IP_ADDRESS_SUB_ID + "].\n"
                + "If set, the user name is stored in ["
                + USER_NAME_SUB_ID + "].\n"
                + "If set, the host name is stored in ["
                + HOST_NAME_SUB_ID + "].\n"
                + "If set, the current time is stored in ["
                + CURRENT_TIME_SUB_ID + "] as a long.\n";
    }

    @Override
    protected boolean dependsOnUserInput() {
        return true;
    }

    @Override
    public void runComponent() throws SequenceException {
        // The ids are read from inputArgsMap as written. The null checks below also cover a key
        // that is absent from the map.
        String ipAddressSub = inputArgsMap.get(IP_ADDRESS_SUB_ID);
        String userNameSub = inputArgsMap.get(USER_NAME_SUB_ID);
        String hostNameSub = inputArgsMap.get(HOST_NAME_SUB_ID);
        String currentTimeSub = inputArgsMap.get(CURRENT_TIME_SUB_ID);

        if (ipAddressSub != null && !ipAddressSub.isEmpty()) {
            try {
                // getLocalHost is called here and again for the host name, so each item resolves
                // the local host on its own.
                setSubstitute(ipAddressSub, InetAddress.getLocalHost().getHostAddress());
            } catch (UnknownHostException ex) {
                throw new SequenceException("Could not derive local IP address");
            }
        }

        if (hostNameSub != null && !hostNameSub.isEmpty()) {
            try {
                setSubstitute(hostNameSub, InetAddress.getLocalHost().getHostName());
            } catch (UnknownHostException ex) {
                throw new SequenceException("Could not derive local host name");
            }
        }

        if (userNameSub != null && !userNameSub.isEmpty()) {
            setSubstitute(userNameSub, System.getProperty("user.name"));
        }

        if (currentTimeSub != null && !currentTimeSub.isEmpty()) {
            // Milliseconds since the epoch as a decimal string, matching the help text's "as a
            // long".
            setSubstitute(currentTimeSub, Long.toString(System.currentTimeMillis()));
        }

    }

    @Override
    public RunCondition getRunCondition() {
        return RunCondition.AfterInit;
    }

}
