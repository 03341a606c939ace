/*
 * Base for objects identified by an EUI64 address; equality and hash follow that address.
 */
package com.belrarix.zigbee;

public class EUI64Identifiable
{
	private EUI64Address address;
	public EUI64Identifiable()
	{
		
	}
	
	public EUI64Identifiable(EUI64Address deviceAddress)
	{
		this.address = deviceAddress;
	}
	
	public EUI64Address getAddress()
	{
		return address;
	}
	
	public void setAddress(EUI64Address address)
	{
		this.address = address;
	}
	
	@Override
	public String toString()
	{
		// When no address is set, toString stores an all-zero address, so getAddress returns it
		// afterwards.
		if (this.address == null)
			this.address = new EUI64Address();
		
		return this.address.toString();
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Any subclass instance with an equal address matches; an object with no address equals
		// nothing, not even another without one.
		if (o != null && EUI64Identifiable.class.isAssignableFrom(o.getClass())) {
			
			EUI64Identifiable eui64Identifiable = EUI64Identifiable.class.cast(o);
			
			if (this.address != null)
				return this.address.equals(eui64Identifiable.address);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.address == null ? 0 : this.address.hashCode();
	}
}
