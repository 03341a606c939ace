package com.belrarix.protocol;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;

/**
 * A protocol part described by its field list. Used as is, it holds raw bytes in one field.
 * <p>
 * A subclass lists its fields in its constructor with {@link #field(IFieldId, String, int, Format)}
 * and, when it carries one, declares the class of its payload with {@link #payload(PayloadFactory)} or
 * {@link #payloadList(Class)}. Decoding, encoding, hex and "Name: value" text, editing by text and
 * field access then work from that list:
 * <ul>
 * <li>a field has a fixed length, a length worked out from the part or the bytes
 * ({@link Field#length(LengthFunction)}), the rest of the bytes (length {@link #REST}) or runs to a
 * zero byte ({@link #TERMINATED});</li>
 * <li>a field may be present only when a condition on the fields before it holds
 * ({@link Field#when(Predicate)}), share a byte with its neighbours ({@link Field#bits(int)}), be
 * worked out when the part is encoded ({@link Field#computed(Computation)}) or follow the payload
 * ({@link Field#afterPayload()}).</li>
 * </ul>
 */
public class DefaultProtocolPart implements IProtocolPart, IByteSerializable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(DefaultProtocolPart.class);

	/** Field length: the rest of the bytes, up to the payload or the fields after it. */
	public static final int REST = -1;
	/** Field length: characters up to a zero byte, which is read and written too. */
	public static final int TERMINATED = -2;

	/** How the bytes of a field read as text. */
	public enum Format {
		/** The bytes as hex, most significant first. */
		HEX,
		/** An unsigned number. */
		UNSIGNED,
		/** A signed number. */
		SIGNED,
		/** Characters, one byte each. */
		TEXT,
		/** Yes or No. */
		BOOLEAN,
		/** The name of an enum constant, found by the constant's value. */
		ENUM
	}

	/** The fields of a part used as is. */
	public enum FieldId implements IFieldId {
		DATA
	}

	/** Works out a field's value from its part when the part is encoded. */
	public interface Computation {
		long compute(DefaultProtocolPart part) throws ProtocolPartException;
	}

	/** Works out the length of a field while decoding. */
	public interface LengthFunction {
		int length(DefaultProtocolPart part, byte[] bytes, int position, int end);
	}

	/** Chooses the class of the part a payload holds. */
	public interface PayloadFactory {
		/**
		 * @param payload the bytes of the payload
		 * @return the class, or null to keep the bytes as a raw part
		 */
		Class<? extends IProtocolPart> payloadClass(DefaultProtocolPart parent, byte[] payload);
	}

	/** One field of a part: its layout and its value. */
	public static final class Field implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final IFieldId id;
		private final String name;
		private final Format format;
		private int length;
		private boolean msbFirst;
		private Class<?> enumType;
		private int mask;
		private boolean afterPayload;
		private transient Predicate<DefaultProtocolPart> condition;
		private transient LengthFunction lengthFunction;
		private transient Computation computation;
		private byte[] value = new byte[0];

		Field(IFieldId id, String name, int length, Format format) {
			this.id = id;
			this.name = name;
			this.length = length;
			this.format = format;
			if (length > 0) {
				value = new byte[length];
			}
		}

		/** The value is sent most significant byte first (the default is least significant first). */
		public Field msb() {
			msbFirst = true;
			return this;
		}

		/** The value is the value of a constant of the enum. */
		public Field enumOf(Class<?> type) {
			enumType = type;
			return this;
		}

		/** The field is there only when the condition holds. */
		public Field when(Predicate<DefaultProtocolPart> condition) {
			this.condition = condition;
			return this;
		}

		/** The length is worked out while decoding, and is that of the value when encoding. */
		public Field length(LengthFunction lengthFunction) {
			this.lengthFunction = lengthFunction;
			return this;
		}

		/** The value is worked out when the part is encoded. */
		public Field computed(Computation computation) {
			this.computation = computation;
			return this;
		}

		/**
		 * The field is the bits of the mask in one byte; consecutive bit fields share the byte.
		 */
		public Field bits(int mask) {
			this.mask = mask;
			this.length = 1;
			this.value = new byte[1];
			return this;
		}

		/** The field follows the payload. */
		public Field afterPayload() {
			afterPayload = true;
			return this;
		}

		/** Sets the starting value. */
		public Field initial(long number) {
			setLong(number);
			return this;
		}

		public IFieldId getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/** @return a copy of the value's bytes, as they are sent */
		public byte[] bytes() {
			return value.clone();
		}

		public boolean isMsbFirst() {
			return msbFirst;
		}

		long getLong() {
			return Tools.getLongFromBytes(value, 0, value.length, msbFirst);
		}

		void setLong(long number) {
			int count = length > 0 ? length : Math.max(1, value.length);
			value = Tools.intToBytes(number, count, msbFirst);
		}

		String rawHex() {
			if (mask != 0) {
				return Tools.toHexByte((int) getLong());
			}
			String hex = Tools.toHexString(value);
			return length == TERMINATED ? hex + "00" : hex;
		}

		String text(String separator) {
			switch (format) {
			case UNSIGNED:
				return Long.toString(getLong());
			case SIGNED:
				long number = getLong();
				int bits = 8 * value.length;
				return Long.toString(bits > 0 && bits < 64 ? (number << (64 - bits)) >> (64 - bits) : number);
			case TEXT:
				return Tools.getTerminatedStringFromBytes(value, 0);
			case BOOLEAN:
				return Tools.booleanToYesNo(getLong() != 0);
			case ENUM:
				Object constant = enumConstant(enumType, getLong());
				String hex = "0x" + Tools.toHexString(getLong(), Math.max(1, value.length), true);
				return constant == null ? "Unknown (" + hex + ")" : constant + " (" + hex + ")";
			default:
				return msbFirst ? Tools.toHexString(value) : Tools.toReversedHexString(value);
			}
		}

		void parse(String text) throws ProtocolPartException {
			String trimmed = text.trim();
			switch (format) {
			case TEXT:
				byte[] chars = Tools.stringToBytes(trimmed);
				value = length > 0 ? java.util.Arrays.copyOf(chars, length) : chars;
				return;
			case HEX:
				byte[] bytes = Tools.hexStringToByteArray(trimmed, true);
				if (bytes == null || (length > 0 && bytes.length != length)) {
					throw invalid(text);
				}
				value = msbFirst ? bytes : Tools.reverseByteArray(bytes);
				return;
			case BOOLEAN:
				setLong(parseBoolean(trimmed) ? 1 : 0);
				return;
			case ENUM:
				// the raw value in brackets, as the text form shows it, also keeps values no constant names
				if (trimmed.contains("(")) {
					setLong(parseNumber(trimmed.substring(trimmed.indexOf('(') + 1).replace(")", "").trim()));
					return;
				}
				Object constant = enumByName(enumType, trimmed);
				setLong(constant != null ? enumValue(constant) : parseNumber(trimmed));
				return;
			default:
				setLong(parseNumber(trimmed));
			}
		}

		private ProtocolPartException invalid(String text) {
			return new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid value [" + text + "] for field " + name);
		}

		private boolean parseBoolean(String text) throws ProtocolPartException {
			switch (text.toLowerCase()) {
			case "yes":
			case "true":
			case "1":
				return true;
			case "no":
			case "false":
			case "0":
				return false;
			default:
				throw invalid(text);
			}
		}

		private long parseNumber(String text) throws ProtocolPartException {
			try {
				return text.toLowerCase().startsWith("0x") ? Long.parseLong(text.substring(2), 16) : Long.parseLong(text);
			} catch (NumberFormatException e) {
				throw invalid(text);
			}
		}
	}

	private final String protocolName;
	private final List<Field> fields = new ArrayList<Field>();
	private transient PayloadFactory payloadFactory;
	private Class<? extends IProtocolPart> payloadListClass;
	private List<IProtocolPart> payloadParts = new ArrayList<IProtocolPart>();
	private PayloadInterpretation payloadInterpretation = PayloadInterpretation.NextLevel;
	private transient boolean refreshing;

	/**
	 * A part of raw bytes.
	 */
	public DefaultProtocolPart() {
		this("Data");
		field(FieldId.DATA, "Data", REST, Format.HEX).msb();
	}

	/**
	 * @param protocolName the title of the part; the subclass lists its fields
	 */
	protected DefaultProtocolPart(String protocolName) {
		this.protocolName = protocolName;
	}

	/**
	 * Adds a field to the layout.
	 * @param length the number of bytes, {@link #REST} or {@link #TERMINATED}
	 */
	protected final Field field(IFieldId id, String name, int length, Format format) {
		Field field = new Field(id, name, length, format);
		fields.add(field);
		return field;
	}

	/**
	 * The bytes after the fields are the payload, decoded by the factory.
	 */
	protected final void payload(PayloadFactory factory) {
		payloadFactory = factory;
	}

	/**
	 * The bytes after the fields are a list of parts of one class.
	 */
	protected final void payloadList(Class<? extends IProtocolPart> partClass) {
		payloadListClass = partClass;
	}

	/**
	 * @param interpretation None keeps the payload as raw bytes
	 */
	public void setPayloadInterpretation(PayloadInterpretation interpretation) {
		payloadInterpretation = interpretation;
	}

	public PayloadInterpretation getPayloadInterpretation() {
		return payloadInterpretation;
	}

	@Override
	public String getProtocolName() {
		return protocolName;
	}

	/*
	 * Fields
	 */

	protected boolean isPresent(Field field) {
		return field.condition == null || field.condition.test(this);
	}

	private List<Field> presentFields() {
		List<Field> present = new ArrayList<Field>(fields.size());
		for (Field field : fields) {
			if (isPresent(field)) {
				present.add(field);
			}
		}
		return present;
	}

	/**
	 * @return the field with this id, or null
	 */
	protected Field getField(IFieldId id) {
		Field found = null;
		for (Field field : fields) {
			if (field.id == id) {
				if (isPresent(field)) {
					return field;
				}
				found = found == null ? field : found;
			}
		}
		return found;
	}

	/**
	 * @return the present field with this name, ignoring case, or null
	 */
	public Field getField(String name) {
		for (Field field : presentFields()) {
			if (field.name.equalsIgnoreCase(name.trim())) {
				return field;
			}
		}
		return null;
	}

	private Field requireField(IFieldId id) throws ProtocolPartException {
		Field field = getField(id);
		if (field == null || !isPresent(field)) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No field " + id + " in " + protocolName);
		}
		return field;
	}

	/**
	 * @return whether the part has this field and the field is present
	 */
	public boolean hasField(IFieldId id) {
		Field field = getField(id);
		return field != null && isPresent(field);
	}

	/**
	 * @return the value of a number, boolean or enum field; 0 for a field that is not there
	 */
	public long getLong(IFieldId id) {
		sync();
		Field field = getField(id);
		return field == null ? 0 : field.getLong();
	}

	public void setLong(IFieldId id, long value) {
		sync();
		getField(id).setLong(value);
		changed();
	}

	/**
	 * @return a copy of the bytes of a field
	 */
	public byte[] getBytes(IFieldId id) {
		sync();
		Field field = getField(id);
		return field == null ? null : field.value.clone();
	}

	public void setBytes(IFieldId id, byte[] value) {
		sync();
		getField(id).value = value == null ? new byte[0] : value.clone();
		changed();
	}

	/**
	 * @return the characters of a text field
	 */
	public String getText(IFieldId id) {
		sync();
		Field field = getField(id);
		return field == null ? null : Tools.getTerminatedStringFromBytes(field.value, 0);
	}

	public void setText(IFieldId id, String text) {
		sync();
		Field field = getField(id);
		byte[] chars = Tools.stringToBytes(text == null ? "" : text);
		field.value = field.length > 0 ? java.util.Arrays.copyOf(chars, field.length) : chars;
		changed();
	}

	/**
	 * @return the constant of an enum field, or null for an unknown value
	 */
	public <E> E getEnum(IFieldId id, Class<E> type) {
		sync();
		Field field = getField(id);
		return field == null ? null : type.cast(enumConstant(type, field.getLong()));
	}

	public void setEnum(IFieldId id, Object constant) {
		setLong(id, enumValue(constant));
	}

	/**
	 * @return the bytes of a field as hex, as they are sent
	 */
	public String getRawHexField(IFieldId id) throws ProtocolPartException {
		return requireField(id).rawHex();
	}

	/**
	 * @return the interpreted value of a field, without its name
	 */
	public String getFieldValueText(IFieldId id) throws ProtocolPartException {
		return requireField(id).text(" ");
	}

	/*
	 * IProtocolPart
	 */

	@Override
	public List<String> getRawHexFields() throws ProtocolPartException {
		update(true);
		List<String> hex = new ArrayList<String>();
		for (Field field : presentFields()) {
			hex.add(field.rawHex());
		}
		return hex;
	}

	@Override
	public List<String> getInterpretedFields(String separator) throws ProtocolPartException {
		update(true);
		List<String> texts = new ArrayList<String>();
		for (Field field : presentFields()) {
			texts.add(field.name + ": " + field.text(separator));
		}
		return texts;
	}

	@Override
	public List<String> getToInterpretedText(String separator) throws ProtocolPartException {
		List<String> lines = new ArrayList<String>();
		lines.add(getProtocolName());
		lines.addAll(getInterpretedFields(separator));
		return lines;
	}

	@Override
	public String getInterpretedField(IFieldId fieldId, String separator) throws ProtocolPartException {
		update(true);
		Field field = requireField(fieldId);
		return field.name + ": " + field.text(separator);
	}

	@Override
	public boolean setInterpretedField(String interpretedText, String separator) throws ProtocolPartException {
		update(true);
		int colon = interpretedText.indexOf(':');
		if (colon < 0) {
			return false;
		}
		Field field = getField(interpretedText.substring(0, colon));
		if (field == null) {
			return false;
		}
		byte[] before = field.value;
		byte[][] values = new byte[fields.size()][];
		for (int i = 0; i < values.length; i++) {
			values[i] = fields.get(i).value;
		}
		List<IProtocolPart> parts = payloadParts;
		try {
			field.parse(interpretedText.substring(colon + 1));
		} catch (ProtocolPartException e) {
			log.debug("Rejected [{}]: {}", interpretedText, e.getMessage());
			return false;
		}
		// the layout may follow the new value: encode and decode again
		try {
			byte[] bytes = toBytes();
			decode(bytes, 0, bytes.length);
			return true;
		} catch (ProtocolPartException e) {
			for (int i = 0; i < values.length; i++) {
				fields.get(i).value = values[i];
			}
			payloadParts = parts;
			field.value = before;
			log.debug("Rejected [{}]: {}", interpretedText, e.getMessage());
			return false;
		}
	}

	@Override
	public List<IProtocolPart> getSubProtocolParts() {
		sync();
		return payloadParts.isEmpty() ? null : Collections.unmodifiableList(payloadParts);
	}

	@Override
	public IProtocolPart getTrailingProtocolPart() throws ProtocolPartException {
		return null;
	}

	@Override
	public IProtocolPart getSinglePayload() {
		sync();
		return payloadParts.size() == 1 ? payloadParts.get(0) : null;
	}

	/**
	 * @return the parts of the payload, in order
	 */
	public List<IProtocolPart> getPayloadParts() {
		sync();
		return Collections.unmodifiableList(payloadParts);
	}

	/**
	 * Sets the part the payload holds; null empties the payload.
	 */
	public void setPayload(IProtocolPart payload) {
		sync();
		payloadParts = new ArrayList<IProtocolPart>();
		if (payload != null) {
			payloadParts.add(payload);
		}
		changed();
	}

	/**
	 * Sets the parts of a payload list.
	 */
	public void setPayloadParts(List<? extends IProtocolPart> parts) {
		sync();
		payloadParts = new ArrayList<IProtocolPart>(parts);
		changed();
	}

	@Override
	public String getToHexString() throws ProtocolPartException {
		return Tools.toHexString(toBytes());
	}

	@Override
	public String toString() {
		try {
			return getProtocolName() + " " + getToHexString();
		} catch (ProtocolPartException e) {
			return getProtocolName();
		}
	}

	/*
	 * Encoding
	 */

	/**
	 * Called before the fields are shown or encoded; a subclass brings fields up to date that
	 * depend on something else.
	 */
	protected void refresh() throws ProtocolPartException {
	}

	/**
	 * Called before the part is read or changed; a part backed by another object takes over what
	 * was changed there.
	 */
	protected void readBack() throws ProtocolPartException {
	}

	private void sync() {
		try {
			update(false);
		} catch (ProtocolPartException e) {
			log.debug("Cannot bring {} up to date: {}", protocolName, e.getMessage());
		}
	}

	/**
	 * Calls {@link #readBack()} and, before showing or encoding, {@link #refresh()}, but not again
	 * from within them.
	 */
	private void update(boolean refreshFields) throws ProtocolPartException {
		if (!refreshing) {
			refreshing = true;
			try {
				readBack();
				if (refreshFields) {
					refresh();
				}
			} finally {
				refreshing = false;
			}
		}
	}

	/**
	 * Called after the part was changed through its own methods or decoded.
	 */
	protected void changed() {
	}

	/**
	 * @return the number of bytes of the payload
	 */
	protected int getPayloadLength() throws ProtocolPartException {
		return payloadBytes().length;
	}

	/**
	 * @return the payload encoded
	 */
	protected byte[] payloadBytes() throws ProtocolPartException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (IProtocolPart part : payloadParts) {
			out.writeBytes(Tools.hexStringToByteArray(part.getToHexString()));
		}
		return out.toByteArray();
	}

	/**
	 * @return the part encoded
	 */
	public byte[] toBytes() throws ProtocolPartException {
		update(true);
		List<Field> present = presentFields();
		for (Field field : present) {
			if (field.computation != null) {
				field.setLong(field.computation.compute(this));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, present, false);
		out.writeBytes(payloadBytes());
		write(out, present, true);
		return out.toByteArray();
	}

	private void write(ByteArrayOutputStream out, List<Field> present, boolean afterPayload) {
		int sharedByte = 0;
		for (int i = 0; i < present.size(); i++) {
			Field field = present.get(i);
			if (field.afterPayload != afterPayload) {
				continue;
			}
			if (field.mask != 0) {
				sharedByte |= (int) (field.getLong() << Integer.numberOfTrailingZeros(field.mask)) & field.mask;
				if (!sharesNextByte(present, i)) {
					out.write(sharedByte);
					sharedByte = 0;
				}
			} else {
				out.writeBytes(field.value);
				if (field.length == TERMINATED) {
					out.write(0);
				}
			}
		}
	}

	private static boolean sharesNextByte(List<Field> present, int index) {
		return index + 1 < present.size() && present.get(index + 1).mask != 0
				&& present.get(index + 1).afterPayload == present.get(index).afterPayload;
	}

	/*
	 * Decoding
	 */

	/**
	 * Decodes the part from bytes.
	 * @param end the index after the last byte of the part
	 * @return the index after the last byte read
	 */
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		if (bytes == null || position < 0 || end > bytes.length || position > end) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No bytes for " + protocolName);
		}
		int pos = position;
		List<Field> after = new ArrayList<Field>();
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			if (!isPresent(field)) {
				continue;
			}
			if (field.afterPayload) {
				after.add(field);
				continue;
			}
			pos = read(field, bytes, pos, fieldEnd(bytes, pos, end, i), sharesNext(i));
		}
		int tailStart = tailStart(after, bytes, end);
		if (tailStart < pos) {
			throw shortInput();
		}
		int payloadEnd = payloadEnd(bytes, pos, tailStart);
		if (payloadFactory != null || payloadListClass != null) {
			decodePayload(bytes, pos, payloadEnd);
			pos = payloadEnd;
		}
		if (!after.isEmpty()) {
			pos = Math.max(pos, tailStart);
		}
		for (int i = 0; i < after.size(); i++) {
			pos = read(after.get(i), bytes, pos, end, i + 1 < after.size() && after.get(i + 1).mask != 0 && after.get(i).mask != 0);
		}
		changed();
		return pos;
	}

	/**
	 * @return where the payload ends; by default it runs up to the fields after it
	 */
	protected int payloadEnd(byte[] bytes, int payloadStart, int tailStart) throws ProtocolPartException {
		return tailStart;
	}

	private boolean sharesNext(int index) {
		if (fields.get(index).mask == 0) {
			return false;
		}
		for (int j = index + 1; j < fields.size(); j++) {
			Field next = fields.get(j);
			if (isPresent(next) && !next.afterPayload) {
				return next.mask != 0;
			}
		}
		return false;
	}

	private int fieldEnd(byte[] bytes, int pos, int end, int index) throws ProtocolPartException {
		if (fields.get(index).length != REST) {
			return end;
		}
		// a field of the rest ends where the payload or the fields after it begin
		List<Field> after = new ArrayList<Field>();
		for (Field field : fields) {
			if (isPresent(field) && field.afterPayload) {
				after.add(field);
			}
		}
		return tailStart(after, bytes, end);
	}

	/** Where the given fields after the payload begin; bit fields that share a byte count once. */
	private int tailStart(List<Field> after, byte[] bytes, int end) throws ProtocolPartException {
		int tail = end;
		Field previous = null;
		for (Field field : after) {
			if (previous == null || field.mask == 0 || previous.mask == 0) {
				tail -= lengthOf(field, bytes, tail, end);
			}
			previous = field;
		}
		return tail;
	}

	private int lengthOf(Field field, byte[] bytes, int pos, int end) throws ProtocolPartException {
		if (field.lengthFunction != null) {
			return field.lengthFunction.length(this, bytes, pos, end);
		}
		if (field.length > 0) {
			return field.length;
		}
		throw new ProtocolPartException(ErrorCode.GENERIC_ERROR, "Field " + field.name + " after the payload needs a length");
	}

	private int read(Field field, byte[] bytes, int pos, int end, boolean sharesNext) throws ProtocolPartException {
		if (field.mask != 0) {
			if (pos >= end) {
				throw shortInput();
			}
			field.value = new byte[] { (byte) ((bytes[pos] & field.mask) >>> Integer.numberOfTrailingZeros(field.mask)) };
			return sharesNext ? pos : pos + 1;
		}
		int count;
		if (field.length == TERMINATED) {
			int zero = pos;
			while (zero < end && bytes[zero] != 0) {
				zero++;
			}
			if (zero >= end) {
				throw shortInput();
			}
			field.value = java.util.Arrays.copyOfRange(bytes, pos, zero);
			return zero + 1;
		} else if (field.lengthFunction != null) {
			count = field.lengthFunction.length(this, bytes, pos, end);
		} else if (field.length == REST) {
			count = end - pos;
		} else {
			count = field.length;
		}
		if (count < 0 || pos + count > end) {
			throw shortInput();
		}
		field.value = java.util.Arrays.copyOfRange(bytes, pos, pos + count);
		return pos + count;
	}

	private void decodePayload(byte[] bytes, int start, int end) throws ProtocolPartException {
		payloadParts = new ArrayList<IProtocolPart>();
		if (start >= end) {
			return;
		}
		byte[] payload = java.util.Arrays.copyOfRange(bytes, start, end);
		if (payloadInterpretation == PayloadInterpretation.None) {
			payloadParts.add(raw(payload));
		} else if (payloadListClass != null) {
			int pos = 0;
			while (pos < payload.length) {
				DefaultProtocolPart part = (DefaultProtocolPart) ProtocolPartSerializer.newInstance(payloadListClass, getDecoderParams());
				pos = part.decode(payload, pos, payload.length);
				payloadParts.add(part);
			}
		} else {
			Class<? extends IProtocolPart> partClass = payloadFactory.payloadClass(this, payload);
			IProtocolPart part = partClass == null ? null : decodeAs(partClass, payload, getDecoderParams());
			payloadParts.add(part != null ? part : raw(payload));
		}
	}

	/**
	 * @return what the payload's parts are built with, besides a context
	 */
	protected Object[] getDecoderParams() {
		return new Object[0];
	}

	/**
	 * Chooses the class of a payload part when the part is built from text.
	 * @param protocolName the name the text gives the part
	 * @return the class, or null if the payload holds no part of that name
	 */
	protected Class<? extends IProtocolPart> payloadClassNamed(String protocolName) throws ProtocolPartException {
		if ("Data".equalsIgnoreCase(protocolName) && (payloadFactory != null || payloadListClass != null)) {
			return DefaultProtocolPart.class;
		}
		Class<? extends IProtocolPart> partClass = payloadListClass != null ? payloadListClass
				: payloadFactory != null ? payloadFactory.payloadClass(this, null) : null;
		if (partClass != null && ProtocolPartSerializer.newInstance(partClass, getDecoderParams()).getProtocolName().equalsIgnoreCase(protocolName)) {
			return partClass;
		}
		return null;
	}

	/**
	 * @return whether the payload is a list of parts
	 */
	protected boolean hasPayloadList() {
		return payloadListClass != null;
	}

	/**
	 * @return a part holding the bytes as they are
	 */
	public static DefaultProtocolPart raw(byte[] bytes) {
		DefaultProtocolPart part = new DefaultProtocolPart();
		part.setBytes(FieldId.DATA, bytes);
		return part;
	}

	/**
	 * Decodes a part of the class from all of the bytes.
	 * @return the part, or null if the bytes do not hold one
	 */
	protected static <T extends IProtocolPart> T decodeAs(Class<T> partClass, byte[] bytes, Object... constructorParams) {
		return partClass.cast(ProtocolPartSerializer.unmarshall(Tools.toHexString(bytes), partClass, constructorParams));
	}

	private ProtocolPartException shortInput() {
		return new ProtocolPartException(ErrorCode.INVALID_INPUT, "Too few bytes for " + protocolName);
	}

	/*
	 * IByteSerializable
	 */

	@Override
	public int byteCount() {
		try {
			return toBytes().length;
		} catch (ProtocolPartException e) {
			return 0;
		}
	}

	@Override
	public boolean insertAsBytes(byte[] bytes, int offset) {
		try {
			byte[] own = toBytes();
			if (bytes == null || offset < 0 || offset + own.length > bytes.length) {
				return false;
			}
			System.arraycopy(own, 0, bytes, offset, own.length);
			return true;
		} catch (ProtocolPartException e) {
			return false;
		}
	}

	@Override
	public boolean setFromBytes(byte[] bytes, int offset) {
		try {
			decode(bytes, offset, bytes.length);
			return true;
		} catch (ProtocolPartException e) {
			log.debug("Failed decoding {}: {}", protocolName, e.getMessage());
			return false;
		}
	}

	/*
	 * Enum values
	 */

	/**
	 * @return the wire value of an enum constant: {@link EnumValue#value()}, else its
	 *         <code>value()</code> method, else its ordinal
	 */
	public static long enumValue(Object constant) {
		if (constant instanceof EnumValue) {
			return ((EnumValue) constant).value();
		}
		try {
			Method method = constant.getClass().getMethod("value");
			Object value = method.invoke(constant);
			if (value instanceof Number) {
				long number = ((Number) value).longValue();
				return value instanceof Byte ? number & 0xFF : value instanceof Short ? number & 0xFFFF : number;
			}
		} catch (ReflectiveOperationException e) {
			// no value method: the ordinal is the value
		}
		return ((Enum<?>) constant).ordinal();
	}

	/**
	 * @return the constant of the enum with this wire value, or null
	 */
	public static Object enumConstant(Class<?> type, long value) {
		if (type == null || type.getEnumConstants() == null) {
			return null;
		}
		for (Object constant : type.getEnumConstants()) {
			if (enumValue(constant) == value) {
				return constant;
			}
		}
		return null;
	}

	private static Object enumByName(Class<?> type, String name) {
		if (type == null || type.getEnumConstants() == null) {
			return null;
		}
		for (Object constant : type.getEnumConstants()) {
			if (((Enum<?>) constant).name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}
}
