/*
 * Holds one tagged value (a byte array, string, int, list of values or struct of name/value pairs)
 * and writes it in a big-endian binary form led by a one-byte type tag. The static factories set
 * type and value together, and each getter checks the tag before casting. serialize recurses
 * through lists and structs, while encodeList writes a list without its tag. Structs are read and
 * changed by name through get and put, and toHashtable swaps the pair array for a Hashtable that
 * get then looks names up in.
 */
package unnamed;

import com.belvivik.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class TypedValue {
	public static final int TYPE_BINARY = 0;
	public static final int TYPE_STRING = 1;
	public static final int TYPE_INT = 3;
	public static final int TYPE_ARRAY = 4;
	public static final int TYPE_STRUCT = 5;
	
	public int type;
	/**
	 * String, byte[], Integer, TypedValue[] or an Object[] of alternating String names and
	 * TypedValue values, as picked by type; after toHashtable it is a Hashtable.
	 */
	private Object value;
	
	public static TypedValue ofString(String value) {
		TypedValue o = new TypedValue(TYPE_STRING);
		o.value = value;
		return o;
	}
	public static TypedValue ofBytes(byte[] value) {
		TypedValue o = new TypedValue(TYPE_BINARY);
		o.value = value;
		return o;
	}
	public static TypedValue ofInt(int value) {
		TypedValue o = new TypedValue(TYPE_INT);
		o.value = new Integer(value);
		return o;
	}
	public static TypedValue ofList(TypedValue[] value) {
		TypedValue o = new TypedValue(TYPE_ARRAY);
		o.value = value;
		return o;
	}
	/**
	 * pairs alternates names and values: {name0, value0, name1, value1, ...}.
	 */
	public static TypedValue ofPairs(Object[] pairs) {
		TypedValue o = new TypedValue(TYPE_STRUCT);
		o.value = pairs;
		return o;
	}
	
	public String getString() {
		if (type != TYPE_STRING) {
			throw new IllegalArgumentException("778411312");
		}
		return (String)value;
	}
	public byte[] getBytes() {
		if (type != TYPE_BINARY) {
			throw new IllegalArgumentException("50717144");
		}
		return (byte[])value;
	}
	public Object[] getPairs() {
		if (type != TYPE_STRUCT) {
			throw new IllegalArgumentException("554185198");
		}
		return (Object[])value;
	}
	public TypedValue[] getList() {
		if (type != TYPE_ARRAY) {
			throw new IllegalArgumentException("562961714");
		}
		return (TypedValue[])value;
	}
	/**
	 * Reads an int from an int, from a byte array or from a decimal string; other types throw.
	 */
	public int getInt() {
		if (type == TYPE_INT) {
			return ((Integer)value).intValue();
		}
		if (type == TYPE_BINARY) {
			int r = 0;
			byte[] data = (byte[])value;
			// Takes at most the first four bytes, big-endian: {0x01, 0x02} gives 258, and an empty
			// array gives 0.
			for (int a = 0; a < data.length && a < 4; ++a) {
				int next = data[a] & 0xff;
				r = (r << 8) | (next);
			}
			return r;
		}
		if (type == TYPE_STRING) {
			try {
				return Integer.parseInt((String)value);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("777449156");
			}
		}
		throw new IllegalArgumentException("490323913");
	}
	
	/**
	 * Private, so only the factories build instances, which keeps type and value in step.
	 */
	private TypedValue(int type) {
		this.type = type;
	}
	
	/**
	 * Same layout as a serialized list minus the leading tag: a 2-byte element count, then each
	 * element serialized; a null element throws.
	 */
	public byte[] encodeList() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		TypedValue[] list = getList();
		final int length = list.length;
		// The count header keeps only the low 16 bits of the length.
		final int high = 0xff & (length >> 8);
		final int low = 0xff & length;
		
		o.write((byte)high);
		o.write((byte)low);
		for (int a = 0; a < list.length; ++a) {
			if (list[a] == null) { throw new IllegalStateException("$54"); }
			byte[] val = list[a].serialize();
			try {
				o.write(val);
			} catch (IOException e) { }
		}
		return o.toByteArray();
	}

	public byte[] serialize() {
		switch (type) {
			case TYPE_STRING: {
				if (value == null) { throw new IllegalStateException("$65"); }
				byte[] buffer = null;
				try {
					buffer = ((String)value).getBytes(Application.charset);
				} catch (UnsupportedEncodingException e) { }
				// String layout: tag, 2-byte big-endian byte length, then the encoded bytes; "ab"
				// encoded to two bytes gives {1, 0, 2, 'a', 'b'}.
				int length = buffer.length + 1 + 2;
				int dataLength = length - 3;
				byte[] data = new byte[length];
				
				data[0] = TYPE_STRING;
				data[1] = (byte)(0xff & (dataLength >> 8));
				data[2] = (byte)(0xff & dataLength);
				System.arraycopy(buffer, 0, data, 3, dataLength);
				return data;
			}
			case TYPE_BINARY: {
				if (value == null) { throw new IllegalStateException("$64"); }
				byte[] buffer = (byte[])value;
				// Binary layout: tag, 3-byte big-endian length, then the raw bytes.
				int length = buffer.length + 1 + 3;
				int dataLength = length - 4;
				byte[] data = new byte[length];
				
				data[0] = TYPE_BINARY;
				data[1] = (byte)(0xff & (dataLength >> 16));
				data[2] = (byte)(0xff & (dataLength >> 8));
				data[3] = (byte)(0xff & dataLength);
				System.arraycopy(buffer, 0, data, 4, dataLength);
				return data;
			}
			case TYPE_INT: {
				if (value == null) { throw new IllegalStateException("$67"); }
				int val = ((Integer)value).intValue();
				
				// Int layout: tag, then four bytes big-endian, so 258 gives {3, 0, 0, 1, 2}.
				byte[] data = new byte[5];
				data[0] = TYPE_INT;
				data[1] = (byte)(0xff & (val >> 24));
				data[2] = (byte)(0xff & (val >> 16));
				data[3] = (byte)(0xff & (val >> 8));
				data[4] = (byte)(0xff & (val));
				
				return data;
			}
			case TYPE_ARRAY: {
				if (value == null) { throw new IllegalStateException("$68"); }
				
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				o.write(TYPE_ARRAY);
				TypedValue[] list = (TypedValue[])(value);
				final int length = list.length;
				final int high = 0xff & (length >> 8);
				final int low = 0xff & length;
				
				o.write((byte)high);
				o.write((byte)low);
				for (int a = 0; a < list.length; ++a) {
					byte[] val = list[a].serialize();
					try {
						o.write(val);
					} catch (IOException e) { }
				}
				return o.toByteArray();
			}
			case TYPE_STRUCT: {
				if (value == null) { throw new IllegalStateException("$69"); }
				
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				o.write(TYPE_STRUCT);
				Object[] pairs = (Object[])value;
				// Struct layout: tag, 2-byte pair count, then each name written like a string
				// value and followed by its serialized value.
				final int length = pairs.length / 2;
				final int high = 0xff & (length >> 8);
				final int low = 0xff & length;
				
				o.write((byte)high);
				o.write((byte)low);
				for (int a = 0; a < pairs.length; a += 2) {
					byte[] nameData;
					try {
						nameData = ((String)pairs[a]).getBytes(Application.charset);
					} catch (UnsupportedEncodingException e) {
						nameData = ((String)pairs[a]).getBytes();
					}
					final int nameLength = nameData.length;
					o.write(TYPE_STRING);
					o.write((byte)(0xff & (nameLength >> 8)));
					o.write((byte)(0xff & nameLength));
					try {
						o.write(nameData);
						byte[] val = ((TypedValue)pairs[a + 1]).serialize();
						o.write(val);
					} catch (IOException e) { }
				}
				return o.toByteArray();
			}
		}
		throw new IllegalStateException("$12");
	}

	/**
	 * Replaces the pair array with a Hashtable; afterwards get uses the table but put, serialize
	 * and deepCopy still cast to Object[] and fail.
	 */
	public void toHashtable() {
		if (type != TypedValue.TYPE_STRUCT) { throw new IllegalStateException("974864061"); }
		Object[] pairs = (Object[])value;
		final int length = pairs.length / 2;
		Hashtable h = new Hashtable(length);
		for (int i = 0; i < length; ++i) {
			h.put((String)pairs[i << 1], pairs[(i << 1) + 1]);
		}
		this.value = h;
	}
	
	/**
	 * Linear search over the even slots; returns null when no name equals key.
	 */
	public TypedValue get(String key) {
		if (type != TypedValue.TYPE_STRUCT) { throw new IllegalStateException("576947169"); }
		if (value instanceof Hashtable) { return (TypedValue)((Hashtable)value).get(key); }
		Object[] pairs = (Object[])value;
		final int length = pairs.length;
		for (int i = 0; i < length; i += 2) {
			if (key.equals(pairs[i])) {
				return (TypedValue)pairs[i + 1];
			}
		}
		return null;
	}
	
	/**
	 * Replaces the value of an existing name in place; otherwise copies the pairs into an array
	 * two slots longer, with the new pair at the end.
	 */
	public void put(String key, TypedValue value) {
		if (type != TypedValue.TYPE_STRUCT) { throw new IllegalStateException("409397375"); }
		Object[] pairs = (Object[])(this.value);
		
		final int length = pairs.length;
		for (int i = 0; i < length; i += 2) {
			if (key.equals(pairs[i])) {
				pairs[i + 1] = value;
				return;
			}
		}
		Object[] grown = new Object[pairs.length + 2];
		System.arraycopy(pairs, 0, grown, 0, pairs.length);
		grown[grown.length - 2] = key;
		grown[grown.length - 1] = value;
		this.value = grown;
	}
	
	/**
	 * Copies values recursively, while struct names are reused as they are.
	 */
	public TypedValue deepCopy() {
		switch (type) {
			case TYPE_INT: {
				return ofInt(((Integer)value).intValue());
			}
			case TYPE_STRING: {
				return ofString(new String((String)value));
			}
			case TYPE_BINARY: {
				byte[] b = (byte[])value;
				byte[] clone = new byte[b.length];
				System.arraycopy(b, 0, clone, 0, b.length);
				return ofBytes(clone);
			}
			case TYPE_ARRAY: {
				TypedValue[] arr = (TypedValue[])value;
				TypedValue[] clone = new TypedValue[arr.length];
				for (int a = 0; a < arr.length; ++a) {
					clone[a] = arr[a].deepCopy();
				}
				return ofList(clone);
			}
			case TYPE_STRUCT: {
				Object[] data = (Object[])value;
				Object[] clone = new Object[data.length];
				for (int a = 0; a < data.length; a += 2) {
					clone[a] = data[a];
					TypedValue arr = (TypedValue)data[a + 1];
					clone[a + 1] = arr.deepCopy();
				}
				return ofPairs(clone);
			}
		}
		throw new IllegalStateException("90526853");
	}
}
