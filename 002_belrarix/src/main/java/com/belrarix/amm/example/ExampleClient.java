/*
 * A sample client built on SmartAMMMessageQueueClient, pointed at one broker URI and queue name. A
 * single inner listener object is registered for the connection, message, command-reply and
 * exception roles, and each of its callbacks only prints what it receives. The public methods show
 * three tasks: connecting and then asking for the remote host id list, the subscribe and
 * unsubscribe calls, and sending a telegram wrapped in a transport. The constructor must run
 * first, because it creates the client that every other method uses.
 */
package com.belrarix.amm.example;

import com.belrarix.amm.client.ICommandReplyListener;
import com.belrarix.amm.client.IConnectionListener;
import com.belrarix.amm.client.IMessageListener;
import com.belrarix.amm.client.SmartAMMMessageQueueClient;
import com.belrarix.amm.common.IExceptionListener;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;
import com.belrarix.amm.transport.address.TcpEndpointAddress;

import java.util.List;

public class ExampleClient {
    /**
     * One instance fills all four listener roles that the client constructor takes.
     */
    private MessageQueueClientListener messageQueueClientListener;
    private SmartAMMMessageQueueClient messageQueueClient;
    /**
     * The URI and the queue name are read only in the constructor, so changing them after
     * construction has no effect on the client.
     */
    private String brokerUri = "tcp://server:62000";
    private String queueName = "inbound";
    
    
    public ExampleClient() {
        messageQueueClientListener = new MessageQueueClientListener();
        // The same object is passed in all four listener slots, so the order of those arguments
        // does not matter here; every callback below arrives through it.
        messageQueueClient = new SmartAMMMessageQueueClient(messageQueueClientListener, messageQueueClientListener, messageQueueClientListener, messageQueueClientListener, this.brokerUri, this.queueName);        
    }
    
    public void connectToServer() {
        // The id list is requested only when connect returns true; the return value of
        // getRemoteHostIdList is not used here.
        if (messageQueueClient.connect()) {
            messageQueueClient.getRemoteHostIdList();
        }
    }
    
    /**
     * The four subscription calls run back to back with the remote host id as a plain string, and
     * none of their outcomes is checked here.
     */
    public void subscriptionExamples() {
        messageQueueClient.subscribe("Remote host id");
        messageQueueClient.subscribeAll();
        messageQueueClient.unsubscribe("Remote host id");
        messageQueueClient.unsubscribeAll();
    }
    
    public void sendATelegram() {
        SmartAMMTelegram telegram = new SmartAMMTelegram();
        // The telegram is a Message that asks for an acknowledgement, goes to destination SAP 171
        // and carries a four-byte payload.
        telegram.type(SmartAMMTelegram.TelegramType.Message);
        telegram.ackRequired(true);
        telegram.destinationSAP(171);
        telegram.payload(new byte[] {(byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78});
        
        // The transport wraps the telegram and carries the routing data: the remote host id and a
        // TCP endpoint address.
        SmartAMMTransport transport = new SmartAMMTransport(telegram);
        transport.setRemoteHostId("some remote host id");
        transport.setNetworkAddress(new TcpEndpointAddress());
        messageQueueClient.transmit(transport, true);
    }
    
    /**
     * A non-static inner class that implements all four listener interfaces, so one instance can
     * be registered for every role.
     */
    private class MessageQueueClientListener implements IConnectionListener, IMessageListener, ICommandReplyListener, IExceptionListener {

        @Override
        public void connected(boolean isConnected) {
            // The same callback reports both outcomes, and the boolean picks the text.
            System.out.println(String.format("Connection attempt %s", (isConnected) ? "succeeded!" : "failed!"));
        }

        @Override
        public void disconnected() {
            System.out.println("Disconnected from the server");
        }

        @Override
        public void message(SmartAMMTransport transport) {
            System.out.println(String.format("Incoming message: %s", transport));
        }

        @Override
        public void statusUpdate(SmartAMMTransport transport, String messageId) {
            // The message id comes from the parameter, and the status is read from the transport
            // itself.
            System.out.println(String.format("The transport status for the message with id \"%s\" is now %s", messageId, transport.getStatus()));
        }

        @Override
        public void onException(Throwable throwable) {
            // TODO Here the client application should take some action
            System.out.println("An exception occured in the MessageQueueClient, some action should probably be taken here.");
        }

        @Override
        public void remoteHostsListReply(List<String> remoteHostIdList, List<Boolean> onlineStatus, List<AbstractNetworkAddress<?>> addresses, String commandId) {
            // Only the id list is printed; the online status list, the address list and the
            // command id are ignored.
            System.out.println(String.format("A reply to a request for known remote host ids has been received (containing %s ids):", remoteHostIdList.size()));
            for (String remoteHostId : remoteHostIdList) {
                System.out.println(remoteHostId);
            }
        }

        @Override
        public void subscriptionReply(boolean success, String id) {
            // The id parameter is not used; only the success flag decides the text.
            System.out.println(String.format("An attempt to subscribe to remotehost id was %s ", (success) ? "successful!" : "unsuccessful!"));
        }

        @Override
        public void monitorRemoteHostReply(boolean success, String id) {
            System.out.println(String.format("An attempt to monitor a remotehost was %s ", (success) ? "successful!" : "unsuccessful!"));            
        }

        @Override
        public void addRemoteHostReply(boolean success, String id) {
            System.out.println(String.format("An attempt to add a remotehost was %s ", (success) ? "successful!" : "unsuccessful!"));
        }

		@Override
		public void online(boolean isOnline) {
			// Reports the server's online state as the boolean passed in.
			System.out.println("Server " + (isOnline? "online" : "offline"));
		}
        
        
        
    }
}
