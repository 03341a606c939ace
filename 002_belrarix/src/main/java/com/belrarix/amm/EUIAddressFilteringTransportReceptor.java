/*
 * Routes transports from one wrapped receptor to receivers by remote address. The constructor
 * subscribes this object to the wrapped receptor, so every transport and status update that
 * receptor delivers arrives here. A transport whose remote host id unmarshalls to an EUI-64
 * address goes only to the receiver registered under that address. Any other transport goes to
 * each receiver that is not EUI64Identifiable.
 */
package com.belrarix.amm;

import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.EUI64Identifiable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EUIAddressFilteringTransportReceptor implements ITransportReceptor,ITransportReceiver {

	private ITransportReceptor receptor;
	private Map<EUI64Address,ITransportReceiver> euiReceiverMap;
	private Set<ITransportReceiver> otherReceivers;
	
	public EUIAddressFilteringTransportReceptor(ITransportReceptor receptor){
		if(receptor == null)
			throw new IllegalArgumentException("The receptor must be set!");
		
		euiReceiverMap = new HashMap<EUI64Address,ITransportReceiver>();
		otherReceivers = new HashSet<ITransportReceiver>();
		this.receptor = receptor;
		this.receptor.addTransportListener(this);
	}
	
	@Override
	public void addTransportListener(ITransportReceiver receiver) {
		if(receiver == null)
			return;
		
		// Receivers that carry an address are keyed by it, so adding a second receiver with the
		// same address replaces the first.
		if(EUI64Identifiable.class.isAssignableFrom(receiver.getClass()))
			euiReceiverMap.put(EUI64Identifiable.class.cast(receiver).getAddress(),receiver);
		else
			otherReceivers.add(receiver);
	}

	@Override
	public boolean removeTransportListener(ITransportReceiver receiver) {
		if(receiver == null)
			return false;
		
		if(otherReceivers.contains(receiver))
			return otherReceivers.remove(receiver);
		
		if(EUI64Identifiable.class.isAssignableFrom(receiver.getClass()))
			return euiReceiverMap.remove(EUI64Identifiable.class.cast(receiver).getAddress()) != null;
		
		return false;
	}

	@Override
	public void receive(SmartAMMTransport transport) {
		EUI64Address addr = EUI64Address.unmarshall(transport.getRemoteHostId(), false);
		
		if(addr != null){
			ITransportReceiver receiver = euiReceiverMap.get(addr);
			
			// A transport from an address with no registered receiver is dropped.
			if(receiver != null)
				receiver.receive(transport);
		}
		else {
			for(ITransportReceiver receiver:otherReceivers){
				receiver.receive(transport);
			}
		}
	}

	@Override
	public void receiveStatusUpdate(SmartAMMTransport transport) {
		EUI64Address addr = EUI64Address.unmarshall(transport.getRemoteHostId(), false);
		
		if(addr != null){
			ITransportReceiver receiver = euiReceiverMap.get(addr);
			
			if(receiver != null)
				receiver.receiveStatusUpdate(transport);
		}
		else {
			for(ITransportReceiver receiver:otherReceivers){
				receiver.receiveStatusUpdate(transport);
			}
		}
	}

}
