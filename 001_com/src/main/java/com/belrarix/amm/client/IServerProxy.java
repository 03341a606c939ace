/*
 * Client-side contract for a server connection, layered on ITransportTransceptor. It covers
 * connecting and disconnecting, paired registration of listeners, subscribing to remote host ids,
 * and requests about remote hosts. Callers can swap the ConnectionInfo and the
 * AsyncServerConnector it uses.
 */
package com.belrarix.amm.client;

import com.belrarix.amm.ITransportReceiver;
import com.belrarix.amm.ITransportTransceptor;
import com.belrarix.amm.common.IExceptionListener;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;

import java.util.List;

public interface IServerProxy extends ITransportTransceptor {
	public void addCommandReplyListener(ICommandReplyListener listener);
	public void addConnectionChangedListener(IConnectionChangedListener listener);
	public void addConnectionListener(IConnectionListener listener);
	public void addRemoteHostMonitorListener(IRemoteHostMonitorListener addRemoteHostMonitorListener);
	public void addExceptionListener(IExceptionListener listener);
	/**
	 * There are two message listener types, but only IMessageListener has a matching remove
	 * method.
	 */
	public void addMessageListener(IMessageListener listener);
	public void addMessageListener(ITransportReceiver listener);
	public boolean isConnected();
	/**
	 * The overload without arguments takes no target, so the connection details come from the
	 * implementation, for example from a ConnectionInfo set earlier.
	 */
	public boolean connect(ConnectionInfo connectionInfo);
	public boolean connect();
	public void disconnect();
	public ConnectionInfo getConnectionInfo();
	/**
	 * Returns nothing, so callers get no list from the call itself.
	 */
	public void getRemoteHostIdList();
	public void getRemoteHostStatusUpdate(String destinationId);
	public void addRemoteHostSession(String destinationId, AbstractNetworkAddress<?> address);
	public AsyncServerConnector getServerConnector();
	/**
	 * The remove methods return a boolean; the add methods return nothing.
	 */
	public boolean removeCommandReplyListener(ICommandReplyListener listener);
	public boolean removeConnectionChangedListener(IConnectionChangedListener listener);
	public boolean removeConnectionListener(IConnectionListener listener);
	public boolean removeRemoteHostMonitorListener(IRemoteHostMonitorListener removeListener);
	public boolean removeExceptionListener(IExceptionListener listener);
	public boolean removeMessageListener(IMessageListener listener);
	public void setConnectionInfo(ConnectionInfo connectionInfo);
	public void setServerConnector(AsyncServerConnector aServerConnector);
	public void subscribe(String id);
	public void subscribeAll();
	public void subscribeIDs(List<String> ids);
	public void unsubscribeAll();
	public void unsubscribeIDs(List<String> ids);
}
