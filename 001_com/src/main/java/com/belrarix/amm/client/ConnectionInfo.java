package com.belrarix.amm.client;

import java.util.Date;
import java.util.Objects;

/**
 * Object for storing possible server connections (info objects).
 */
public class ConnectionInfo {
  /**
   * equals and hashCode ignore name and lastUsage, so entries that differ only there are equal.
   */
  private String name;
  private String host;
  /**
   * An Integer, so "not set" (null) can be told apart; getPort reports it as 0.
   */
  private Integer port;
  private String queue;
  private String simulatedGatewayId; 
  private Date lastUsage;
  
  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }
  
  /**
   * Get the name of the connection, default is "".
   * 
   * NEVER returns null!
   * 
   * @return the name.
   */
  public String getName() {
    if (name == null)
      name = "";
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }


  /**
   * Get the port number of the server.
   * 
   * @return the port number, 0 if nothing has been specified.
   */
  public int getPort() {
    return port != null ? port : 0;
  }

  public void setPort(int port) {
    this.port = port;
  }

  /**
   * Get the name of the queue.
   * 
   * The default queue name is "".
   * 
   * NEVER returns null!
   * 
   * @return the name of the queue.
   */
  public String getQueue() {
    // Replaces null with "" in the field. equals compares the raw fields, so calling this can
    // change whether two instances are equal; the hash is unaffected because both give 0.
    if (queue  == null)
      queue = "";
    return queue;
  }
  
  public void setQueue(String queue) {
    this.queue = queue;
  }
  
  /**
   * Get the simulated gatewayid.
   * 
   * The default id is "".
   * 
   * NEVER returns null!
   * 
   * @return the simulated ID.
   */
  public String getSimulatedGatewayId() {
    if (simulatedGatewayId == null)
      simulatedGatewayId = "";
    return simulatedGatewayId;
  }

  public void setSimulatedGatewayId(String simulatedGatewayId) {
    this.simulatedGatewayId = simulatedGatewayId;
  }
  
  /**
   * Get the last time of using this connection info.
   * 
   * @return the last usage timestamp, null if never set.
   */
  public Date getLastUsage() {
    return lastUsage;
  }

  public void setLastUsage(Date lastUsage) {
    this.lastUsage = lastUsage;
  }

  public void setLastUsageNow() {
    setLastUsage(new Date());
  }

  public String getAddress() {
    return String.format("tcp://%1$s:%2$s", getHost(), getPort());
  }

  @Override
  public String toString() {
    // Never null, since getName substitutes "".
    return getName();
  }
 
  @Override
  public boolean equals(Object obj) {
    // instanceof is already false for null, so the null test never decides the result.
    if ((obj instanceof ConnectionInfo) == false || obj==null)
      return false;
    ConnectionInfo o = (ConnectionInfo) obj;
    
    if (host == null && o.host != null || host != null && !host.equals(o.host))
      return false;
    if (port == null && o.port != null || port != null && !port.equals(o.port))
      return false;
    if (queue == null && o.queue != null || queue != null && !queue.equals(o.queue))
      return false;
    if (simulatedGatewayId == null && o.simulatedGatewayId != null || 
        simulatedGatewayId != null && !simulatedGatewayId.equals(o.simulatedGatewayId))
      return false;
    
    
    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal objects get equal hashes.
    int hash = 7;
    hash = 37 * hash + Objects.hashCode(this.host);
    hash = 37 * hash + Objects.hashCode(this.port);
    hash = 37 * hash + Objects.hashCode(this.queue);
    hash = 37 * hash + Objects.hashCode(this.simulatedGatewayId);
    return hash;
  }
  
}
