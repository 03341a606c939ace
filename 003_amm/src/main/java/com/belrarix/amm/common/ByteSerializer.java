package com.belrarix.amm.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A serializable to wrap serializables 
 *
 */
public class ByteSerializer implements IByteSerializable {
	private static final long serialVersionUID = 1L;
	
	private IByteSerializable []objs;
	private int byteCount;
	
	private static Logger log = LoggerFactory.getLogger(ByteSerializer.class);
	
	public ByteSerializer() {
	}
	
	/**
	 * 
	 * @param objs
	 */
	public ByteSerializer(IByteSerializable ...objs) {
		setObjs(objs);
	}

	/**
	 * 
	 * @param objs the objs to set
	 * @return this object
	 */
	public IByteSerializable setObjs(IByteSerializable ...objs) {
		// The total is summed once here, so later size changes inside the wrapped objects are not
		// reflected in byteCount. A null element throws NullPointerException.
		this.objs = objs;
		this.byteCount = 0;
		if (this.objs != null) {
			for(IByteSerializable msg : objs) {
				byteCount += msg.byteCount();
			}
		}
		return this;
	}

	@Override
	public int byteCount() {
		return byteCount;
	}

	@Override
	public boolean insertAsBytes(byte[] bytes, int offset) {
		boolean allInserted = false;
		// The whole block must fit before anything is written. With 10 bytes and offset 4, a total
		// of 6 passes and 7 fails.
		if (bytes == null || objs == null || offset < 0 || offset>=bytes.length
				|| bytes.length < (offset + byteCount)) 
		{
			return allInserted;
		}
		allInserted = true;
		for(IByteSerializable obj : objs) {
			// Objects are written back to back in array order; after a failure, the bytes already
			// written stay in place.
			if (!obj.insertAsBytes(bytes, offset)) {
				allInserted = false;
				break;
			}
			offset += obj.byteCount();
		}
		return allInserted;
	}

	/**
	 * This method is pointless for {@link ByteSerializer} since the single
	 * objects cannot be reconstructed
	 */
	@Override
	public boolean setFromBytes(byte[] bytes, int offset) {
		// Always fails, so unmarshall never yields a ByteSerializer.
		return false;
	}
	
	/**
	 * Converts the specified {@link IByteSerializable} object to a byte array
	 * 
	 * @param msg
	 * @return the message in byte array form
	 */
	public static byte[] marshall(IByteSerializable msg) {
		byte []marshalled = new byte[msg.byteCount()];
		
		// An empty array stands both for a failed conversion and for a message of zero bytes.
		if (!msg.insertAsBytes(marshalled, 0))
			return new byte[0];		// Cannot convert to byte array
		
		return marshalled;
	}
	
	/**
	 * Converts the specified byte array to an {@link IByteSerializable} object where
	 * the default constructor is used to generate the object to return
	 * 
	 * @param bytes
	 * @param offset
	 * @param type
	 * @return the byte array messages in the format T
	 */
	public static <T extends IByteSerializable>T unmarshall(byte []bytes, int offset, Class<T>type) {
		// The cast passes a null array rather than an array holding one null, so the no-argument
		// constructor is used.
		return unmarshall(bytes, offset, type, (Object[]) null);
	}

	/**
	 * Converts the specified byte array to an {@link IByteSerializable} object where
	 * the constructor matching <code>args</code> is used to generate the object to return
	 * 
	 * @param bytes
	 * @param offset
	 * @param type
	 * @return the byte array messages in the format T
	 */
	public static <T extends IByteSerializable>T unmarshall(byte []bytes, int offset, Class<T>type, Object ...args) {
		T byteSerializable = null;

		// Handle the possibility of a custom constructor call using *args
		try {
			if (args != null && args.length != 0) {
			    Class<?>[] argTypes = new Class<?>[args.length];
			    for (int i = 0; i < args.length; i++) {
			        // Lookup uses the arguments' exact runtime classes, so a constructor declared
			        // with a supertype or a primitive such as int is not found. A null argument
			        // also ends in null.
			        argTypes[i] = args[i].getClass();
			    }
			    byteSerializable = type.getConstructor(argTypes).newInstance(args);
			} else {
	    		byteSerializable = type.newInstance();
			}

			// Try to set up the object from the byte array
			if (byteSerializable.setFromBytes(bytes, offset) == false) {
				byteSerializable = null;
			}
		} catch (Exception e) {
			log.error("{} in unmarshall: {}", e.getClass().getSimpleName(), e.getMessage());
			log.debug("{}", e);
			e.printStackTrace();
			byteSerializable = null;	// Just in case...
		}
		return byteSerializable;
	}
}
