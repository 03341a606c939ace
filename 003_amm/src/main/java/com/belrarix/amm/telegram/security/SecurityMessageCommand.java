/*
 * Lists the security message command codes, where each response code is its request code plus
 * 0x80, with Unknown at 0xFF.
 */
package com.belrarix.amm.telegram.security;

import java.util.HashMap;

public enum SecurityMessageCommand
{
	ChangePSKRequest(0),
	ChangePSKResponse(0x80),
	DefaultPSKRequest(1),
	DefaultPSKResponse(0x81),
	AlternativeDefaultPSKRequest(2),
	AlternativeDefaultPSKResponse(0x82),

	Unknown(0xFF);


	private int val;
		
	private SecurityMessageCommand(int val)
	{
		this.val = val;
	}

	public int value()
	{
		return val;
	}

	/**
	 * For example, DefaultPSKRequest (1) maps to 0x81, DefaultPSKResponse. Called on a response or
	 * on Unknown, the sum is 0x100 or more, which matches nothing and gives Unknown.
	 */
	public SecurityMessageCommand getResponseCommand()
	{
		return valueOf(val + 0x80);
	}


	private static HashMap<Integer, SecurityMessageCommand> map = null; 

	public synchronized static SecurityMessageCommand valueOf(int code)
	{
		if (map == null)
		{
			map = new HashMap<Integer, SecurityMessageCommand>();
			for (SecurityMessageCommand e : SecurityMessageCommand.values())
				map.put(e.val, e);
		}
		SecurityMessageCommand t = map.get(code);
		return ((t != null) ? t : Unknown);
	}
}
