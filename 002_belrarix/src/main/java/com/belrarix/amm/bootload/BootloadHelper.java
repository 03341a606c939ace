/*
 * Static helpers that append a bootload message to a telegram payload and fill a data message with
 * a slice of a firmware image.
 */
package com.belrarix.amm.bootload;

import com.belrarix.amm.bootload.msg.AbstractBootloadMessage;
import com.belrarix.amm.bootload.msg.BootloadData;
import com.belrarix.amm.bootload.msg.BootloadRequestData;

public class BootloadHelper {
	public static byte[] getPayloadForTelegram(byte[] originalPayload, AbstractBootloadMessage blmsg){
		// Example: a 10-byte payload and a message of 6 bytes give 16 bytes, with the message
		// written from index 10.
		byte[] payload = new byte[originalPayload.length + blmsg.byteCount()];
	
		System.arraycopy(originalPayload, 0, payload, 0, originalPayload.length);
		blmsg.insertAsBytes(payload, originalPayload.length);
		
		return payload;
	}
	
	public static boolean populateDataMessage(BootloadRequestData request, BootloadData msg, byte[] fileArray){
		boolean ok = request != null && msg != null && fileArray != null
				&& request.getOffset() >= 0 && request.getLength() >= 0 && request.getOffset() < fileArray.length;
		
		if(ok){
			// The slice is clipped at the end of the image: offset 90 and length 64 in a 100-byte
			// image copy 10 bytes.
			byte[] buffer = new byte[(int)Math.min(request.getLength(), fileArray.length - request.getOffset())];
			System.arraycopy(fileArray, (int)request.getOffset(), buffer, 0, buffer.length);
			msg.setOffset(request.getOffset());
			msg.setData(buffer);
			ok = true;
		}
		
		return ok;
	}
}
