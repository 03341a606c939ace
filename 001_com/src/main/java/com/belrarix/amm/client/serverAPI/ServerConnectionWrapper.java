/*
 * Gives client code one server API and routes each call by connection mode. ActiveMQ mode goes to
 * the ServerConnection singleton; simulator mode goes to GatewaySimulatorHandler; every other mode
 * goes to GenericServerHandler. The singleton registers itself as a listener on those backends and
 * relays their connection, remote-host and telegram events to its own listener lists, so callers
 * see one event stream. setConnectionInfo picks the mode from the ConnectionInfo contents. In
 * ActiveMQ mode, subscribing to a remote host is a callback-driven sequence: unsubscribeAll, then
 * up to three subscribe attempts, tracked in the pending* fields. Incoming ActiveMQ messages get
 * an initiator id, a transaction id and a timestamp before they are passed on.
 */
package com.belrarix.amm.client.serverAPI;

import com.belrarix.amm.ITransportReceiver;
import com.belrarix.amm.ITransportTransceptor;
import com.belrarix.amm.client.ConnectionInfo;
import com.belrarix.amm.client.ICommandReplyListener;
import com.belrarix.amm.client.IConnectionChangedListener;
import com.belrarix.amm.client.IConnectionListener;
import com.belrarix.amm.client.IMessageListener;
import com.belrarix.amm.client.IRemoteHostMonitorListener;
import com.belrarix.amm.client.ITelegramDecrypter;
import com.belrarix.amm.client.ServerConnection;
import com.belrarix.amm.client.logging.ToolUserUtil;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.client.version.UpgradeAndVersionTool;
import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;
import com.belrarix.zigbee.modem.interpan.InterPANEncryptionSession;
import com.belrarix.zigbee.EUI64Address;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction layer for different APIs used when communication with servers.
 *
 */
public final class ServerConnectionWrapper  implements IGenericServerProxy, 
      ICommandReplyListener, IConnectionListener, IMessageListener, 
      IConnectionChangedListener, ITransportTransceptor, ITelegramDecrypter, 
      IGenericTransportReceiver, IRemoteHostListener, IServerConnectionListener, 
      IRemoteHostMonitorListener {
   private static Logger log = LoggerFactory.getLogger(ServerConnectionWrapper.class);

   /**
    * Cap on subscribe attempts per pending host. The counter is incremented before the test with
    * '>', so with 3, attempts 1 to 3 are sent and the fourth call drops the pending host.
    */
   private static int maxRemoteHostSubscriptionAttempts = 3;

   /**
    * Only GatewaySimulator changes the proxy; NotSet, SocketAPI and ActiveMQ all get
    * GenericServerHandler in setServerConnectionMode, and ActiveMQ calls bypass that proxy for
    * ServerConnection.
    */
   public enum ServerConnectionMode {NotSet, ActiveMQ, SocketAPI, GatewaySimulator};

   /**
    * Created on the first getInstance call and kept for the life of the process; shutdown does not
    * clear it.
    */
   private static ServerConnectionWrapper instance = null;
   /**
    * Read by addListeners during construction, so it must be set before the first getInstance call
    * for this wrapper to be registered on GatewaySimulatorHandler; setConnectionInfo also checks
    * it before it will switch to simulator mode.
    */
   private static boolean supportGatewaySimulator = false;

   private ServerConnectionMode connectionMode;
   /**
    * Target of every non-ActiveMQ call; replaced only in setServerConnectionMode, so it always
    * matches connectionMode.
    */
   private IGenericServerProxy currentServerProxy = null;
   // Generic listeners
   private List<IServerConnectionListener> connectionListeners = new CopyOnWriteArrayList<IServerConnectionListener>();
   /**
    * Copy-on-write lists: the fan-out loops below iterate over a snapshot, so a listener may add
    * or remove listeners during a callback without a ConcurrentModificationException.
    */
   private List<IRemoteHostListener> remoteHostListeners = new CopyOnWriteArrayList<IRemoteHostListener>();
   private List<IGenericTransportReceiver> transportReceivers = new CopyOnWriteArrayList<IGenericTransportReceiver>();

   // ActiveMQ specific
   private boolean pendingUnsubscribe = false;
   /**
    * Host to subscribe to once the unsubscribeAll reply arrives, or an all-hosts entry for
    * subscribeAll; null means no subscription sequence is in progress. It is cleared on success or
    * when the attempts run out.
    */
   private RemoteHostInfo pendingRemoteHostSubscriptionId = null;
   /**
    * Counts subscribe calls for the current pending host; reset to 0 only on success or when the
    * cap is exceeded.
    */
   private int remoteHostSubscriptionAttemptCounter = 0;

   /**
    * Loaded from UserSettings by getInstance; transmit, message and statusUpdate read its
    * timestamp flags without a null check.
    */
   private ServerConnectionSettings settings;

   /** Fallback IDs/counters when transactionId etc may not be available */
   private long fallbackTransactionNo = 0L;
   /** ID of this tool instance, i.e. which tool originated commands/telegrams */
   private String myInitiatorId = "";
   /** Initiator ID set for received telegrams etc based on currently connected server */
   private String serverInitiatorId = "";

   /** Crypto data for InterPAN messages*/
   private InterPANEncryptionSession interPanCryptoSession = null;
   
   /**
    * Private so that getInstance is the only creator; it registers on the backends before
    * getInstance sets mode and settings.
    */
   private ServerConnectionWrapper() {
      addListeners();
   }

   //==================== Listener handling ======================================================================
   
   private void addListeners() {
      // ActiveMQ callbacks arrive through the five ServerConnection interfaces;
      // GenericServerHandler and the simulator call the IServerConnectionListener,
      // IRemoteHostListener and IGenericTransportReceiver methods of this class directly, so both
      // routes end in the same fan-out methods.
      ServerConnection.instance().addConnectionListener(this);
      ServerConnection.instance().addCommandReplyListener(this);
      ServerConnection.instance().addMessageListener(this);
      ServerConnection.instance().addConnectionChangedListener(this);
      ServerConnection.instance().addRemoteHostMonitorListener(this);

      GenericServerHandler.getInstance().addConnectionListener(this); 
      GenericServerHandler.getInstance().addRemoteHostListener(this);
      GenericServerHandler.getInstance().addTransportListener(this);

      // Simulator registration depends on the flag value at construction time.
      if (supportGatewaySimulator) {
         GatewaySimulatorHandler.getInstance().addConnectionListener(this);
         GatewaySimulatorHandler.getInstance().addRemoteHostListener(this);
         GatewaySimulatorHandler.getInstance().addTransportListener(this);
      }
   }

   /**
    * Mirror of addListeners, called only from shutdown; the simulator branch checks the flag at
    * call time.
    */
   private void removeListeners() {
      ServerConnection.instance().removeConnectionListener(this);
      ServerConnection.instance().removeCommandReplyListener(this);
      ServerConnection.instance().removeMessageListener(this);
      ServerConnection.instance().removeConnectionChangedListener(this);
      ServerConnection.instance().removeRemoteHostMonitorListener(this);

      GenericServerHandler.getInstance().removeConnectionListener(this);
      GenericServerHandler.getInstance().removeRemoteHostListener(this);
      GenericServerHandler.getInstance().removeTransportListener(this);

      if (supportGatewaySimulator) {
         GatewaySimulatorHandler.getInstance().removeConnectionListener(this);
         GatewaySimulatorHandler.getInstance().removeRemoteHostListener(this);
         GatewaySimulatorHandler.getInstance().removeTransportListener(this);
      }
   }

   //==================== Known user methods =====================================================================

   public static void supportGatewaySimulator(boolean support) {
      supportGatewaySimulator = support;
   }

   /**
    * Lazy singleton setup: construct (which registers listeners), select NotSet mode (which makes
    * GenericServerHandler the proxy), then load stored settings.
    */
   public static ServerConnectionWrapper getInstance() {
      if (instance == null) {
         instance = new ServerConnectionWrapper();
         instance.setServerConnectionMode(ServerConnectionMode.NotSet);
         instance.setSettings(null);

         // Seeds the fallback transaction counter with the current time in milliseconds. If that
         // is M, message() hands out M, M+1, and so on to telegrams that carry no CorrelationId.
         instance.fallbackTransactionNo = System.currentTimeMillis();
         // Identity of this tool, host name plus ":PID-" plus process id; transmit tags outgoing
         // telegrams with it and statusUpdate compares against it to tell its own telegrams apart.
         instance.myInitiatorId = ToolUserUtil.getHost() + ":PID-" + UpgradeAndVersionTool.getProcessId();
      }
      return instance;
   }

   public ServerConnectionMode getServerConnectionMode() {
      return this.connectionMode;
   }

   /** Set new settings permanently, or load existing settings permanently if settings == null. */
   public void setSettings(ServerConnectionSettings settings) {
      // A null argument means reload the stored settings; a non-null argument is stored through
      // UserSettings.set before it becomes current.
      if (settings == null) {
         settings = UserSettings.get(ServerConnectionSettings.class, true);
      } else {
         UserSettings.set(settings);
      }
      this.settings = settings;
   }

   public ServerConnectionSettings getSettings() {
      return this.settings;
   }

   /**
    * Keeps connectionMode and currentServerProxy in step. Only setConnectionInfo and getInstance
    * call it, so the mode changes only while disconnected or at startup.
    */
   private void setServerConnectionMode(ServerConnectionMode connectionMode) {
      this.connectionMode = connectionMode;
      if (connectionMode == ServerConnectionMode.GatewaySimulator) {
         currentServerProxy = GatewaySimulatorHandler.getInstance();
      } else {
         // All other modes use the generic server handler as proxy
         currentServerProxy = GenericServerHandler.getInstance();
      }
   }

   /**
    * Add a RemoteHostSession connection. Only supported with ActiveMQ so far
    * @param hostId The ID for the session
    * @param address Host address to use for connecting
    * @return true if the session could be added successfully
    */
   public boolean addRemoteHostSession(String hostId, AbstractNetworkAddress<?> address) {
      // Only ActiveMQ supports sessions; in any other mode this returns false without contacting a
      // backend.
      boolean res = false;
      if (connectionMode == ServerConnectionMode.ActiveMQ) {
         ServerConnection.instance().addRemoteHostSession(hostId, address);
         res = true;
      }
      return res;
   }

   /** Set InterPAN transport decryption data */
   @Override
   public synchronized void setInterPANDecryptionData(InterPANEncryptionSession encryptionSession) {
      // The stored session is passed to each GenericTelegramTransportVer01 built from ActiveMQ
      // messages. It is also forwarded to GenericServerHandler in every mode, but not to
      // GatewaySimulatorHandler.
      interPanCryptoSession = encryptionSession;
      GenericServerHandler.getInstance().setInterPANDecryptionData(encryptionSession);
   }
   
   //==================== Common methods =========================================================================

   @Override
   public void addConnectionListener(IServerConnectionListener connectionListener) {
      // getClass() is called before the add, so a null listener throws NullPointerException and is
      // never stored.
      log.debug("Added connection listener of {}", connectionListener.getClass());
      connectionListeners.add(connectionListener);
   }
   @Override
   public boolean removeConnectionListener(IServerConnectionListener connectionListener) {
      log.debug("Removed connection listener of {}", connectionListener.getClass());
      return connectionListeners.remove(connectionListener);
   }
   @Override
   public boolean isConnected() {
      // Same dispatch pattern as connect, disconnect and getConnectionInfo: ActiveMQ goes to the
      // ServerConnection singleton, every other mode to currentServerProxy.
      if (connectionMode == ServerConnectionMode.ActiveMQ) {
         return ServerConnection.instance().isConnected();
      } else {
         return currentServerProxy.isConnected();
      }
   }
   @Override
   public boolean connect() {
      if (connectionMode == ServerConnectionMode.ActiveMQ) {
         return ServerConnection.instance().connect();
      } else {
         return currentServerProxy.connect();
      }
   }
   @Override
   public void disconnect() {
      if (connectionMode == ServerConnectionMode.ActiveMQ) {
         ServerConnection.instance().disconnect();
      } else {
         currentServerProxy.disconnect();
      }
   }
   @Override
   public void shutdown() {
      // Deregisters from every backend before tearing down. addListeners runs only in the
      // constructor, so after this the singleton receives no backend callbacks. In ActiveMQ mode
      // the connection is closed only if it is still open; other modes hand the whole shutdown to
      // the proxy.
      removeListeners();
      if (connectionMode == ServerConnectionMode.ActiveMQ) {
         if (ServerConnection.instance().isConnected()) {
            ServerConnection.instance().disconnect();
         }
      } else {
         currentServerProxy.shutdown();
      }
   }
   @Override
   public ConnectionInfo getConnectionInfo() {
      if (connectionMode == ServerConnectionMode.ActiveMQ) {
         return ServerConnection.instance().getConnectionInfo();
      } else {
         return currentServerProxy.getConnectionInfo();
      }
   }
   @Override
   public boolean setConnectionInfo(ConnectionInfo connectionInfo) {
      boolean res = false;
      // Mode and connection data are changed only while disconnected; otherwise this returns false
      // and nothing changes.
      if (isConnected()) {
         log.info("Connection info cannot be changed while connection is established");
      } else {

         // A null connectionInfo keeps the current mode and is still passed on to that mode's
         // backend.
         if (connectionInfo != null) {
            // Mode precedence: a non-empty simulated gateway id wins, then a non-empty queue, else
            // SocketAPI. Example: an info with queue "q" and no simulated id selects ActiveMQ, is
            // given to ServerConnection, and returns true.
            if ((connectionInfo.getSimulatedGatewayId() != null) && !connectionInfo.getSimulatedGatewayId().isEmpty()) {
               if (!supportGatewaySimulator) {
                  // Thrown before the mode changes, so the previous mode and connection info stay
                  // in place.
                  throw new IllegalArgumentException("Gateway simulator not supported");
               }
               log.debug("ConnectionInfo has a simulated gateway id - hence it must be using GatewaySimulator. Changing connectionMode");
               setServerConnectionMode(ServerConnectionMode.GatewaySimulator);
            } else {
               if ((connectionInfo.getQueue() != null) && !connectionInfo.getQueue().isEmpty()) {
                  log.debug("ConnectionInfo does have a queue - hence it must be using ActiveMQ. Changing connectionMode");
                  setServerConnectionMode(ServerConnectionMode.ActiveMQ);
               } else {
                  log.debug("ConnectionInfo does not have a queue - hence it must be using SocketAPI. Changing connectionMode");
                  setServerConnectionMode(ServerConnectionMode.SocketAPI);
               }
            }
         }

         // ServerConnection.setConnectionInfo returns nothing, so ActiveMQ always reports true;
         // other modes return the proxy's own result.
         if (connectionMode == ServerConnectionMode.ActiveMQ) {
            ServerConnection.instance().setConnectionInfo(connectionInfo);
            res = true;
         } else {
            res = currentServerProxy.setConnectionInfo(connectionInfo);
         }
      }
      return res;
   }

   //==================== RemoteHostList methods =================================================================

   @Override
   public void addRemoteHostListener(IRemoteHostListener remoteHostListener) {
      log.debug("Added remote host listener of {}", remoteHostListener.getClass());
      remoteHostListeners.add(remoteHostListener);
   }

   @Override
   public boolean removeRemoteHostListener(IRemoteHostListener remoteHostListener) {
      log.debug("Removed remote host listener of {}", remoteHostListener.getClass());
      return remoteHostListeners.remove(remoteHostListener);
   }

   @Override
   public boolean requestRemoteHostIdList() {
      // In ActiveMQ mode, true only means the request went out; the list arrives later via
      // remoteHostsListReply. An IllegalStateException from ServerConnection yields false.
      boolean res = false;
      if (connectionMode == ServerConnectionMode.ActiveMQ) {
         try{
            ServerConnection.instance().getRemoteHostIdList();
            res = true;
         }catch (IllegalStateException ex) {
            log.warn("Failed getting remote host id list from ServerConnection:", ex);
         }
      } else {
         res = currentServerProxy.requestRemoteHostIdList();
      }
      return res;
   }

   @Override
   public synchronized boolean requestRemoteHostSubscribe(String remoteHostId) {
      // Wraps the id in a RemoteHostInfo with Unknown status and reuses the object overload;
      // synchronized methods are reentrant, so the nested call does not block on this monitor.
      boolean res = false;
      if (connectionMode == ServerConnectionMode.ActiveMQ) {
         res = requestRemoteHostSubscribe(new RemoteHostInfo(remoteHostId, RemoteHostStatus.Unknown));
      } else {
         res = currentServerProxy.requestRemoteHostSubscribe(remoteHostId);
      }
      return res;
   }

   @Override
   public synchronized boolean requestRemoteHostSubscribe(RemoteHostInfo remoteHostInfo) {
      // A null info returns false in every mode. In ActiveMQ mode, true only means unsubscribeAll
      // was sent; the actual subscribe follows in subscriptionReply. The attempt counter is not
      // reset here.
      boolean res = false;
      if (remoteHostInfo == null) {
         log.warn("Cannot request subscription for null remoteHostInfo");
      } else {
         if (connectionMode == ServerConnectionMode.ActiveMQ) {
            log.debug("requestRemoteHostSubscribe: {}", remoteHostInfo);

            // Start procedure with unsubscribing from all
            pendingUnsubscribe = true;
            // Both pending fields are set before unsubscribeAll is called, so subscriptionReply
            // sees the pending state whenever the reply arrives. They stay set if unsubscribeAll
            // throws.
            pendingRemoteHostSubscriptionId = remoteHostInfo;

            try{
               ServerConnection.instance().unsubscribeAll();
               res = true;
            } catch (IllegalStateException ex) {
               log.warn("Failed unsubscribeAll() from ServerConnection:", ex);
            }
         } else {
            res = currentServerProxy.requestRemoteHostSubscribe(remoteHostInfo);
         }
      }
      return res;
   }

   @Override
   public synchronized boolean requestRemoteHostSubscribeAll() {
      boolean res = false;
      if (connectionMode == ServerConnectionMode.ActiveMQ) {
         log.debug("requestRemoteHostSubscribeAll");

         // Start procedure with unsubscribing from all
         pendingUnsubscribe = true;
         // The pending entry is a RemoteHostInfo built with true; subscribeToPendingRemoteHost and
         // informRemoteHostSubscription test it with isAllRemoteHost() and choose subscribeAll.
         pendingRemoteHostSubscriptionId = new RemoteHostInfo(true);

         try{
            ServerConnection.instance().unsubscribeAll();
            res = true;
         } catch(IllegalStateException ex) {
            log.warn("Failed unsubscribeAll() from ServerConnection:", ex);
         }
      } else {
         res = currentServerProxy.requestRemoteHostSubscribeAll();
      }
      return res;
   }

   //==================== TransportReceiver/Transceptor methods ==================================================

   @Override
   public void addTransportListener(IGenericTransportReceiver listener) {
      log.debug("Added transport listener of {}", listener.getClass());
      transportReceivers.add(listener);
   }

   @Override
   public boolean removeTransportListener(IGenericTransportReceiver listener) {
      log.debug("Removed transport listener of {}", listener.getClass());
      return transportReceivers.remove(listener);
   }

   @Override
   public boolean transmit(IGenericTelegramTransport transport) {
      // ActiveMQ accepts only SmartAMMTransport; any other class is logged and false is returned
      // without sending.
      boolean res = false;
      if (connectionMode == ServerConnectionMode.ActiveMQ) {
         if (transport instanceof SmartAMMTransport) {
            SmartAMMTransport smartAMMTransport = (SmartAMMTransport)transport;
            // Force OriginatorID as current tools ID
            smartAMMTransport.addTag("OriginatorId", myInitiatorId);
            // Set timestamp to 0 unless user selected to use the tool's own tx timestamp
            if (!settings.useToolTxTelegramTimestamp) {
               // A zero timestamp leaves stamping to the server; statusUpdate replaces a zero
               // timestamp on an echoed telegram with the local receive time.
               smartAMMTransport.setTimestamp(new Timestamp(0L));
            } else {
               smartAMMTransport.setTimestamp(new Timestamp());
            }
            try {
               // An IllegalStateException is turned into false so callers always get a boolean.
               res = ServerConnection.instance().transmit(smartAMMTransport);
            } catch (IllegalStateException ex) {
               log.warn("Failed transmit() from ServerConnection:", ex);
               res = false;
            }
         } else {
            log.error("Transport of class [{}] cannot be transmitted", transport.getClass());
         }
      } else {
         res = currentServerProxy.transmit(transport);
      }
      return res;
   }

   //==================== IRemoteHostListener messages ===========================================================

   @Override
   public void remoteHostsListReply(List<String> remoteHostIds, List<Boolean> onlineStatus, 
                                    List<AbstractNetworkAddress<?>> addresses, String requestId) {
      // The three lists are zipped by position and the loop stops at the shortest. For ids [a, b],
      // online [true] and addresses [x, y], only one entry is built. If ids or online flags are
      // null or empty, listeners receive null rather than an empty list.
      List<RemoteHostInfo> remoteHostList = null;
      if (remoteHostIds == null || remoteHostIds.isEmpty() || onlineStatus == null || onlineStatus.isEmpty()) {
         log.debug("Received remoteHostIds list is null/empty");
      } else {
         remoteHostList = new ArrayList<RemoteHostInfo>(remoteHostIds.size());
         Iterator<String> idIterator = remoteHostIds.iterator();
         Iterator<Boolean> onlineStatusIterator = onlineStatus.iterator();
         Iterator<AbstractNetworkAddress<?>> addressIterator = addresses.iterator();
         while (idIterator.hasNext() && onlineStatusIterator.hasNext() && addressIterator.hasNext()) {
            String id = idIterator.next();
            boolean online = onlineStatusIterator.next();
            AbstractNetworkAddress<?> address = addressIterator.next();

            // Normalise the id via EUI64 address when it parses as one
            if (id == null || id.isEmpty()) {
               // Entries with a null or empty id are skipped, so the list passed on can be shorter
               // than the input.
               log.warn("Id remoteHostIds is null/empty");
            } else {
               // An id that parses as an EUI64 address is replaced by that address's toString()
               // form; an id that does not parse is kept as it is.
               EUI64Address gwIEEE = EUI64Address.unmarshall(id, true);
               if (gwIEEE == null) {
                  log.warn("Remote host id is not an EUI64 address: {}", id);
                  remoteHostList.add(new RemoteHostInfo(id, online, address));
               } else {
                  log.debug("Added GW IEEE to remote host list: {}", gwIEEE.toString());
                  remoteHostList.add(new RemoteHostInfo(gwIEEE.toString(), online, address));
               }
            }
         }
      }
      // Called in both branches, so listeners always hear of a reply, possibly with null.
      receiveRemoteHostList(remoteHostList);
   }
   @Override
   public synchronized void subscriptionReply(boolean success, String requestId) {
      // The replies drive the subscribe sequence. Example for host X: the unsubscribe reply
      // (either result) triggers subscribe attempt 1; failures trigger attempts 2 and 3; a fourth
      // failure drops X. A success at any attempt reaches informRemoteHostSubscription.
      log.debug("Subcription reply ok {} with requestId {}", success, requestId);
      if (pendingUnsubscribe) {
         pendingUnsubscribe = false;
         if (success) {
            log.debug("Succesfully unsubscribed from all remote hosts");
         } else {
            log.debug("Unsubscribing from all remote hosts failed - apparently there were no remote hosts to unsubscribe from");
         }
         // A failed unsubscribeAll still proceeds to subscribe, so one failed unsubscribe does not
         // block the subscription.
         subscribeToPendingRemoteHost();
      } else {
         if (success) {
            informRemoteHostSubscription();
         } else {
            // Once the pending host is cleared, after success or exhaustion, a further failure
            // reply only logs.
            if (pendingRemoteHostSubscriptionId != null) {
               // Failed to subscribe to the new ID, retry
               log.debug("Failed subscribing to remote host {}. Sending subscribe again", pendingRemoteHostSubscriptionId);
               subscribeToPendingRemoteHost();
            } else {
               log.warn("Failed subscribing to unknown remote host - doing nothing further");
            }
         }
      }
   }
   /**
    * Called only from subscriptionReply. If ServerConnection throws, the exception is logged and
    * the pending host and counter are left as they are; no further call is made here.
    */
   private synchronized void subscribeToPendingRemoteHost() {
      if (pendingRemoteHostSubscriptionId != null) {
         // Limit the number of subscription attempts
         remoteHostSubscriptionAttemptCounter++;
         if (remoteHostSubscriptionAttemptCounter > maxRemoteHostSubscriptionAttempts) {
            log.info("Not allowed to make any more attempt to subscribe to RemoteHost {}", pendingRemoteHostSubscriptionId);
            // Dropping the pending host ends the sequence. Later failure replies hit the warning
            // branch in subscriptionReply, and success replies are ignored by
            // informRemoteHostSubscription.
            pendingRemoteHostSubscriptionId = null;
            remoteHostSubscriptionAttemptCounter = 0;
         } else {

            if (pendingRemoteHostSubscriptionId.isAllRemoteHost()) {
               log.trace("Pending remote host subscription set. Initiating subscribe to all remote hosts");
               try{
                  ServerConnection.instance().subscribeAll();
               }catch(IllegalStateException ex) {
                  log.warn("Failed subscribeAll() from ServerConnection:", ex);
               }
            } else {
               log.trace("Pending remote host subscription set. Initiating subscribe to : {}", pendingRemoteHostSubscriptionId);
               try{
                  ServerConnection.instance().subscribe(pendingRemoteHostSubscriptionId.getRemoteHostId());
               }catch(IllegalStateException ex) {
                  log.warn("Failed subscribe() to " + pendingRemoteHostSubscriptionId + " from ServerConnection:", ex);
               }
            }
         }
      }
   }
   /**
    * A success reply with no pending host forwards nothing.
    */
   private synchronized void informRemoteHostSubscription() {
      if (pendingRemoteHostSubscriptionId == null) {
         log.debug("No pendingRemoteHostSubscriptionId set. Nothing to forward. Subscription must have been retransmitted");
      } else {
         ArrayList<RemoteHostInfo> remoteHostList = null;
         if (!pendingRemoteHostSubscriptionId.isAllRemoteHost()) {
            log.debug("Successfully subscribed to remote host [{}]", pendingRemoteHostSubscriptionId);
            // A single host is reported as a one-element list, and a fresh status update is
            // requested for it. All-hosts subscriptions are reported to listeners with a null
            // list.
            remoteHostList = new ArrayList<RemoteHostInfo>();
            remoteHostList.add(pendingRemoteHostSubscriptionId);
            // Get status update
            ServerConnection.instance().getRemoteHostStatusUpdate(pendingRemoteHostSubscriptionId.getRemoteHostId());
         } else {
            log.debug("Successfully subscribed to all remote hosts");
         }
         remoteHostSubscriptionUpdated(remoteHostList);
         // Clearing here ends the sequence, so a repeated success reply finds nothing pending.
         pendingRemoteHostSubscriptionId = null;
         remoteHostSubscriptionAttemptCounter = 0;
      }
   }
   @Override
   public void monitorRemoteHostReply(boolean success, String requestId) {
      log.debug("Remote host monitoring ok {} with requestId {}", success, requestId);
   }
   @Override
   public void addRemoteHostReply(boolean success, String requestId) {
      log.debug("Add Remote host ok {} with requestId {}. Requesting updated list", success, requestId);
      // The list is refreshed whatever the reply's success flag; in ActiveMQ mode the result again
      // arrives through remoteHostsListReply.
      requestRemoteHostIdList();
   }
  
   //==================== Remote host monitoring messages ========================================================
  
   @Override
   public void onRemoteHostOnline(String remoteHostId, AbstractNetworkAddress<?> address) {
      // Just push update directly
      updateSubscribedRemoteHostStatus(new RemoteHostInfo(remoteHostId, true, address));
   }
   @Override
   public void onRemoteHostOffline(String remoteHostId, AbstractNetworkAddress<?> address) {
      // Just push update directly
      updateSubscribedRemoteHostStatus(new RemoteHostInfo(remoteHostId, false, address));
   }
   /**
    * The id is always compared with ServerConnection's current remote host, whatever the mode.
    * Only a match is forwarded, as a one-element list through remoteHostSubscriptionUpdated; other
    * hosts are only logged.
    */
   private void updateSubscribedRemoteHostStatus(RemoteHostInfo hostInfo) {
      // Only forward status updates for the currently subscribed remote host
      if (!hostInfo.getRemoteHostId().equals(ServerConnection.instance().getCurrentRemoteHostId()) ) {
         log.debug("Got updated status for unsubcribed remote host {}: {}", hostInfo, hostInfo.getRemoteHostStatus());
      } else {
         log.debug("Got updated status for subscribed remote host {}: {}", hostInfo, hostInfo.getRemoteHostStatus());
         ArrayList<RemoteHostInfo> remoteHostList = new ArrayList<RemoteHostInfo>();
         remoteHostList.add(hostInfo);
         remoteHostSubscriptionUpdated(remoteHostList);
      }
   }
   
   //==================== Connection methods (received from underlying connections) ======================
  
   @Override
   public void disconnected() {
      // These three callbacks translate ServerConnection's connection events into
      // IServerConnectionListener events. getConnectionInfo runs first, so listeners get the info
      // for the current mode.
      ConnectionInfo info = getConnectionInfo();
      disconnectedFromServer(info);
   }
   @Override
   public void connected(boolean yes) {
      ConnectionInfo info = getConnectionInfo();
      if (yes) {
         connectedToServer(info);
      } else {
         // A refused connection is reported as a failure with a null exception.
         connectToServerFailed(info, null);
      }
   }
   @Override
   public void online(boolean yes) {
      ConnectionInfo info = getConnectionInfo();
      if (yes) {
         serverOnline(info);
      } else {
         serverOffline(info);
      }
   }
   
   //==================== ActiveMQ method  ===============================================================
   
   @Override
   public void message(SmartAMMTransport message) {
      try {
         // Converts an ActiveMQ message using the stored InterPAN session. A ProtocolPartException
         // drops the message with an error log and nothing reaches the receivers.
         GenericTelegramTransportVer01 transport = new GenericTelegramTransportVer01(message, new Object[]{interPanCryptoSession});
         // Let's set initiator Id if message contains originator tag
         String originatorId = (String) Tools.cast(message.getTag("OriginatorId"));
         if (originatorId != null) {
            transport.setTransportInitiatorIdentity(originatorId);
         } else {
            // Without an OriginatorId tag, the initiator is the connected server's address, or an
            // empty string when disconnected, as kept by updateConnectionInfo.
            transport.setTransportInitiatorIdentity(serverInitiatorId);
         }

         // Let's set transaction Id it was included as correlation Id from server
         String correlationId = (String) Tools.cast(message.getTag("CorrelationId"));
         if (correlationId != null) {
            transport.setTransactionId(correlationId);
         } else {
            // Providing fallback unique ID
            transport.setTransactionId(fallbackTransactionNo++);
         }

         // With the receive-timestamp setting on, the time from the message is replaced by the
         // local receive time.
         if (settings.useToolRxTelegramTimestamp) {
            transport.setTimestampNow();
         }
         receive(transport);
      } catch (ProtocolPartException ex) {
         log.error("Failed converting SmartAMMTranport to GenericTelegramTransportVer01", ex);
      }
   }

   @Override
   public void statusUpdate(SmartAMMTransport message, String messageId) {
      try {
         // Status updates differ from message(): the fallback initiator is this tool's id rather
         // than the server's, and the transaction id always comes from messageId.
         GenericTelegramTransportVer01 transport = new GenericTelegramTransportVer01(message, new Object[]{interPanCryptoSession});
         // Let's set initiator Id if message contains originator tag
         String originatorId = (String) Tools.cast(message.getTag("OriginatorId"));
         if (originatorId != null) {
            transport.setTransportInitiatorIdentity(originatorId);
         } else {
            transport.setTransportInitiatorIdentity(myInitiatorId);
         }
         // Set transaction ID to message Id
         transport.setTransactionId(messageId);

         // Covers telegrams this tool sent with a zero timestamp (see transmit) that came back
         // unstamped by the server.
         if (transport.getTimestampLong() == 0L) {
            log.debug("Telegram transport not timestamped from server. Setting timestamp to now");
            transport.setTimestampNow();
         }
         // myInitiatorId.equals(null) is false, so an untagged telegram also gets the local time.
         // With the setting on, this tool's own echoes keep their transmit timestamp while
         // telegrams from other tools get the receive time.
         if (settings.useToolTxTelegramTimestamp && !myInitiatorId.equals(originatorId)) {
            log.trace("Telegram transport not transmitted by this tool, and setting set to override tx timestamp. Setting timestamp to now");
            transport.setTimestampNow();
         }
         receiveStatusUpdate(transport);
      } catch (ProtocolPartException ex) {
         log.error("Failed converting SmartAMMTranport to GenericTelegramTransportVer01", ex);
      }
   }
   /**
    * These overloads register directly with the ServerConnection singleton rather than in
    * transportReceivers, so receive() and receiveStatusUpdate here never call them.
    */
   public void addTransportListener(ITransportReceiver listener) {
      ServerConnection.instance().addTransportListener(listener);
   }
   public boolean removeTransportListener(ITransportReceiver listener) {
      return ServerConnection.instance().removeTransportListener(listener);
   }
   public boolean transmit(SmartAMMTransport msg) {
      // The cast selects the IGenericTelegramTransport overload; without it, overload resolution
      // would pick this same method and recurse without end.
      return transmit((IGenericTelegramTransport)msg);
   }
   @Override
   public void serverChanged(ConnectionInfo oldServer, ConnectionInfo newServer) {
      // Routes ServerConnection's server-change callback into the common handler, which also
      // updates serverInitiatorId.
      serverConnectionInfoChanged(oldServer, newServer);
   }

   //==================== Methods for sending received messages to registered listeners ==========================

   @Override
   public void receive(IGenericTelegramTransport transport) {
      // Listeners run in registration order on the caller's thread; an exception from one stops
      // delivery to the ones after it.
      for (IGenericTransportReceiver listener : transportReceivers) {
         listener.receive(transport);
      }
   }
   @Override
   public void receiveStatusUpdate(IGenericTelegramTransport transport) {
      for (IGenericTransportReceiver listener : transportReceivers) {
         listener.receiveStatusUpdate(transport);
      }
   }
   @Override
   public void receiveRemoteHostList(List<RemoteHostInfo> remoteHostList) {
      for (IRemoteHostListener listener : remoteHostListeners) {
         listener.receiveRemoteHostList(remoteHostList);
      }
   }
   @Override
   public void remoteHostSubscriptionUpdated(List<RemoteHostInfo> remoteHostList) {
      for (IRemoteHostListener listener : remoteHostListeners) {
         listener.remoteHostSubscriptionUpdated(remoteHostList);
      }
   }
  
   //==================== IServerConnectionListener methods ======================================================
   
   @Override
   public void serverConnectionInfoChanged(ConnectionInfo oldServer, ConnectionInfo newServer) {
      // The initiator id is updated before listeners run, so messages handled from then on carry
      // the new server's address.
      updateConnectionInfo(newServer);

      for (IServerConnectionListener listener : connectionListeners) {
         listener.serverConnectionInfoChanged(oldServer, newServer);
      }
   }
   @Override
   public void disconnectedFromServer(ConnectionInfo connectionInfo) {
      // Disconnects and failed connects both clear the server initiator id to an empty string;
      // online and offline events leave it unchanged.
      updateConnectionInfo(null);
      for (IServerConnectionListener listener : connectionListeners) {
         listener.disconnectedFromServer(connectionInfo);
      }
   }
   @Override
   public void connectedToServer(ConnectionInfo connectionInfo) {
      updateConnectionInfo(connectionInfo);
      for (IServerConnectionListener listener : connectionListeners) {
         listener.connectedToServer(connectionInfo);
      }
   }
   @Override
   public void connectToServerFailed(ConnectionInfo connectionInfo, ServerProxyException ex) {
      updateConnectionInfo(null);
      for (IServerConnectionListener listener : connectionListeners) {
         listener.connectToServerFailed(connectionInfo, ex);
      }
   }
   @Override
   public void serverOffline(ConnectionInfo connectionInfo) {
      for (IServerConnectionListener listener : connectionListeners) {
         listener.serverOffline(connectionInfo);
      }
   }
   @Override
   public void serverOnline(ConnectionInfo connectionInfo) {
      for (IServerConnectionListener listener : connectionListeners) {
         listener.serverOnline(connectionInfo);
      }
   }
   
   //==================== Help methods ===========================================================================
   private void updateConnectionInfo(ConnectionInfo info) {
      // The stored value is the server address used by message() for telegrams without an
      // OriginatorId tag.
      if (info != null) {
         serverInitiatorId = info.getAddress();
      } else {
         serverInitiatorId = "";
      }
   }
}
