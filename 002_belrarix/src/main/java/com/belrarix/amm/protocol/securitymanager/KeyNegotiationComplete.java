/*
 * Carries one identifier, held as a hex string, as a security manager message body; writing
 * decodes the string to bytes, and reading takes every byte from the offset to the end of the
 * buffer as the identifier.
 */
package com.belrarix.amm.protocol.securitymanager;

import com.belrarix.amm.common.Tools;

public class KeyNegotiationComplete extends AbstractSecurityManagerMessage{

	private static final long serialVersionUID = 1L;
	private String id;

	public KeyNegotiationComplete(){
		this("");
	}
	public KeyNegotiationComplete(String Id){
		this.setId(Id);
	}

	@Override
	public SecurityManagerCommand securityManagerCommand() {
		return SecurityManagerCommand.KeyNegotiationComplete;
	}
	
	@Override
	public int lengthWOCommand() {
		// The body length is the decoded byte count, the same bytes that insertIntoBufferWOCommand
		// copies.
		return Tools.hexStringToByteArray(this.getId()).length;
	}
	
	@Override
	protected boolean insertIntoBufferWOCommand(byte[] buffer, int offset) {
		byte[] id = Tools.hexStringToByteArray(this.getId());
		
		System.arraycopy(id, 0, buffer, offset, id.length);
		
		return true;
	}

	@Override
	protected boolean setFromBufferWOCommand(byte[] buffer, int offset) {
		try{
			byte[] id = new byte[buffer.length - offset];
			
			System.arraycopy(buffer, offset, id, 0, id.length);

			this.setId(Tools.toHexString(id));
			
			return true;
		}
		catch(Exception ex)
		{
			return true;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
