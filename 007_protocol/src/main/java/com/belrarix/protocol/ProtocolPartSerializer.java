package com.belrarix.protocol;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;

/**
 * Turns protocol parts into hex or text and back.
 * <p>
 * The text form, which XML sequence steps store, is the tree of parts, depth first: a line with
 * the protocol name of a part, then one "Name: value" line per field, then the parts of its
 * payload.
 */
public class ProtocolPartSerializer {
	private static final Logger log = LoggerFactory.getLogger(ProtocolPartSerializer.class);

	private ProtocolPartSerializer() {
	}

	/**
	 * @return the part encoded, as hex
	 */
	public static String marshall(IProtocolPart part) throws ProtocolPartException {
		return part.getToHexString();
	}

	/**
	 * Decodes a part from hex.
	 * @param constructorParams handed to the constructor of the class
	 * @return the part, or null if the hex does not hold one
	 */
	public static IProtocolPart unmarshall(String hex, Class<? extends IProtocolPart> partClass, Object... constructorParams) {
		byte[] bytes = Tools.hexStringToByteArray(hex == null ? null : hex.trim());
		if (bytes == null) {
			log.debug("Invalid hex [{}] for {}", hex, partClass == null ? null : partClass.getSimpleName());
			return null;
		}
		try {
			IProtocolPart part = newInstance(partClass, constructorParams);
			if (((DefaultProtocolPart) part).decode(bytes, 0, bytes.length) != bytes.length) {
				throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Bytes left after " + part.getProtocolName());
			}
			return part;
		} catch (ProtocolPartException | RuntimeException e) {
			log.debug("Failed unmarshalling [{}] as {}: {}", hex, partClass.getSimpleName(), e.toString());
			return null;
		}
	}

	/**
	 * Decodes a part from hex, handing the context to its constructor before the other params.
	 */
	public static IProtocolPart unmarshall(String hex, Class<? extends IProtocolPart> partClass, ProtocolPartContext context,
			Object[] constructorParams) {
		return unmarshall(hex, partClass, withContext(context, constructorParams));
	}

	/**
	 * @return the text form of the part and the parts it holds
	 */
	public static String exportToText(IProtocolPart part) throws ProtocolPartException {
		List<String> lines = new ArrayList<String>();
		addLines(part, lines);
		return String.join("\n", lines);
	}

	private static void addLines(IProtocolPart part, List<String> lines) throws ProtocolPartException {
		lines.addAll(part.getToInterpretedText(" "));
		List<IProtocolPart> subParts = part.getSubProtocolParts();
		if (subParts != null) {
			for (IProtocolPart subPart : subParts) {
				addLines(subPart, lines);
			}
		}
		if (part.getTrailingProtocolPart() != null) {
			addLines(part.getTrailingProtocolPart(), lines);
		}
	}

	/**
	 * Builds a part from its text form.
	 * @param partClass the class of the part
	 * @param contextAndParams a {@link ProtocolPartContext} (or null) and an Object[] of constructor
	 *            params (or null)
	 * @return the part, or null if the text does not describe one
	 */
	public static IProtocolPart importFromText(String text, Object partClass, Object[] contextAndParams) {
		if (text == null) {
			return null;
		}
		List<String> lines = new ArrayList<String>(Arrays.asList(text.split("\n")));
		try {
			return unmarshallInterpretedText(lines, " ", partClass, contextAndParams);
		} catch (ProtocolPartException | RuntimeException e) {
			log.debug("Failed importing text as {}: {}", partClass, e.toString());
			return null;
		}
	}

	/**
	 * Builds a part from the lines of its text form: protocol names and "Name: value" lines.
	 * @param constructorParams a {@link ProtocolPartContext} and an Object[] of constructor params,
	 *            or the constructor params themselves
	 * @return the part
	 */
	public static IProtocolPart unmarshallInterpretedText(List<String> lines, String separator, Object partClass,
			Object[] constructorParams) throws ProtocolPartException {
		if (!(partClass instanceof Class)) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No class given for " + partClass);
		}
		@SuppressWarnings("unchecked")
		Class<? extends IProtocolPart> mainClass = (Class<? extends IProtocolPart>) partClass;
		List<String> cleaned = new ArrayList<String>();
		for (String line : lines) {
			if (line != null && !line.trim().isEmpty()) {
				cleaned.add(line.trim());
			}
		}
		IProtocolPart part = newInstance(mainClass, constructorParams(constructorParams));
		ListIterator<String> it = cleaned.listIterator();
		apply(part, it, separator);
		if (it.hasNext()) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Text left over at [" + it.next() + "]");
		}
		// read the result back, so that the payload parts follow the fields
		byte[] bytes = Tools.hexStringToByteArray(part.getToHexString());
		DefaultProtocolPart result = (DefaultProtocolPart) newInstance(mainClass, constructorParams(constructorParams));
		result.decode(bytes, 0, bytes.length);
		return result;
	}

	/**
	 * Applies the lines of one part, then those of the parts of its payload, which the part holds
	 * once its own fields are set.
	 */
	private static void apply(IProtocolPart part, ListIterator<String> lines, String separator) throws ProtocolPartException {
		String header = lines.hasNext() ? lines.next() : "";
		if (!header.equalsIgnoreCase(part.getProtocolName())) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Expected " + part.getProtocolName() + " at [" + header + "]");
		}
		while (lines.hasNext()) {
			String line = lines.next();
			if (line.indexOf(':') < 0) {
				lines.previous();
				break;
			}
			if (!part.setInterpretedField(line, separator)) {
				throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid field [" + line + "] in " + part.getProtocolName());
			}
		}
		List<IProtocolPart> payload = new ArrayList<IProtocolPart>();
		List<IProtocolPart> subParts = part.getSubProtocolParts();
		if (subParts != null) {
			for (IProtocolPart subPart : subParts) {
				if (lines.hasNext()) {
					apply(subPart, lines, separator);
				}
				payload.add(subPart);
			}
		}
		// payload parts the part does not hold yet, as the text names them
		DefaultProtocolPart parent = (DefaultProtocolPart) part;
		while (lines.hasNext() && (payload.isEmpty() || parent.hasPayloadList())) {
			Class<? extends IProtocolPart> partClass = parent.payloadClassNamed(lines.next());
			lines.previous();
			if (partClass == null) {
				break;
			}
			IProtocolPart subPart = newInstance(partClass, parent.getDecoderParams());
			apply(subPart, lines, separator);
			payload.add(subPart);
		}
		parent.setPayloadParts(payload);
	}

	private static Object[] constructorParams(Object[] params) {
		if (params != null && params.length == 2 && (params[0] == null || params[0] instanceof ProtocolPartContext)
				&& (params[1] == null || params[1] instanceof Object[])) {
			return withContext((ProtocolPartContext) params[0], (Object[]) params[1]);
		}
		return params;
	}

	private static Object[] withContext(ProtocolPartContext context, Object[] params) {
		List<Object> all = new ArrayList<Object>();
		if (context != null) {
			all.add(context);
		}
		if (params != null) {
			all.addAll(Arrays.asList(params));
		}
		return all.toArray();
	}

	/**
	 * Creates a part with the constructor that takes the params; params the class takes no
	 * constructor for are left out from the end, a context first.
	 */
	static IProtocolPart newInstance(Class<? extends IProtocolPart> partClass, Object... params) throws ProtocolPartException {
		Object[] args = params == null ? new Object[0] : params;
		while (true) {
			for (Constructor<?> constructor : partClass.getConstructors()) {
				if (accepts(constructor.getParameterTypes(), args)) {
					try {
						return (IProtocolPart) constructor.newInstance(args);
					} catch (ReflectiveOperationException e) {
						throw new ProtocolPartException(ErrorCode.GENERIC_ERROR, "Cannot create " + partClass.getSimpleName() + ": " + e);
					}
				}
			}
			if (args.length == 0) {
				throw new ProtocolPartException(ErrorCode.GENERIC_ERROR, "No constructor of " + partClass.getSimpleName() + " fits");
			}
			args = args[0] instanceof ProtocolPartContext ? Arrays.copyOfRange(args, 1, args.length)
					: Arrays.copyOf(args, args.length - 1);
		}
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null) {
				if (types[i].isPrimitive()) {
					return false;
				}
			} else if (!wrap(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == boolean.class) {
			return Boolean.class;
		} else if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == byte.class) {
			return Byte.class;
		}
		return Object.class;
	}
}
