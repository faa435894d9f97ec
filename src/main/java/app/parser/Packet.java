/*
 * Holds one outgoing request: a type, three int parameters, an optional tag and an optional
 * payload. Callers build it through the constructors, and each constructor goes through init. The
 * tag is a TagPair of two cyclic counters. next() adds one and wraps through a clamp, so the word
 * counter stays within 0 to 0x0FFE and the group stays within 0 to 14.
 */
package app.parser;

public class Packet {
	/**
	 * Stays -1 only when the no-argument constructor is used.
	 */
	private int type = -1;
	private int param1 = 0;
	private int param2 = 0;
	private int param3 = 0;
	private TagPair tag;
	private byte[] payload;

	public Packet() {}

	public Packet(int type) {
		init(type, 0, 0, 0, null, null);
	}

	public Packet(int type, int param1) {
		init(type, param1, 0, 0, null, null);
	}

	public Packet(int type, int param1, int param2) {
		init(type, param1, param2, 0, null, null);
	}

	public Packet(int type, int param1, int param2, int param3) {
		init(type, param1, param2, param3, null, null);
	}

	public Packet(int type, int param1, int param2, int param3, TagPair tag) {
		init(type, param1, param2, param3, tag, null);
	}

	public Packet(int type, int param1, int param2, int param3, TagPair tag, byte[] payload) {
		init(type, param1, param2, param3, tag, payload);
	}

	public Packet(int type, int param1, int param2, int param3, byte[] payload) {
		init(type, param1, param2, param3, null, payload);
	}

	private void init(int type, int param1, int param2, int param3, TagPair tag, byte[] payload) {
		this.type = type;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.tag = tag;
		this.payload = payload;
	}

	public static class TagPair {
		public WordCounter wordCounter;
		public RangeCounter4 nibbleCounter;

		/**
		 * The constructor clamps both values too, so a starting word of 5000 becomes 0 and its
		 * first next() gives 1.
		 */
		public TagPair(int group, int word) {
			nibbleCounter = new RangeCounter4((short) group);
			wordCounter = new WordCounter((short) word);
		}
	}

	public static class WordCounter extends RangeCounter12 {
		public WordCounter(short value) {
			super(value);
		}
	}

	public static abstract class RangeCounter12 extends CyclicCounter {
		public RangeCounter12(short value) {
			super(clampWord12(value));
		}

		@Override
		public short wrap(int value) {
			return clampWord12(value);
		}
	}

	public static class RangeCounter4 extends CyclicCounter {
		public RangeCounter4(short value) {
			super(clampNibble(value));
		}

		@Override
		public short wrap(int value) {
			return clampNibble(value);
		}
	}

	public static abstract class CyclicCounter {
		protected short value;

		public CyclicCounter(short initialValue) {
			this.value = initialValue;
		}

		public abstract short wrap(int value);

		/**
		 * Adds one before wrapping, so the returned value is never the starting value.
		 */
		public final short next() {
			value = wrap(value + 1);
			return value;
		}

		public final short current() {
			return value;
		}
	}

	private static short clampWord12(int value) {
		// Any value out of range becomes 0 rather than being reduced modulo the range.
		return (short) ((value < 0 || value >= 0x0FFF) ? 0 : value);
	}

	private static short clampNibble(int value) {
		return (short) ((value < 0 || value >= 0x000F) ? 0 : value);
	}

	public byte[] getPayload() {
		// An empty array also gives null here, while getPayloadLength gives 0 for both null and
		// empty.
		if (payload == null || payload.length == 0) return null;
		return payload;
	}

	public int getPayloadLength() {
		return payload == null ? 0 : payload.length;
	}

	public int getType() {
		return type;
	}

	public int getParam1() {
		return param1;
	}

	public int getParam2() {
		return param2;
	}

	public int getParam3() {
		return param3;
	}

	public TagPair getTag() {
		return tag;
	}

	public boolean setPayload(byte[] newPayload) {
		if (newPayload != null) {
			return setPayloadRange(newPayload, 0, newPayload.length);
		}
		return false;
	}

	/**
	 * Copies the range, so later changes to src do not reach the packet; a negative length or a
	 * range outside src throws.
	 */
	public boolean setPayloadRange(byte[] src, int offset, int length) {
		if (src != null) {
			payload = new byte[length];
			System.arraycopy(src, offset, payload, 0, length);
			return true;
		}
		return false;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setParam1(int param1) {
		this.param1 = param1;
	}

	public void setParam2(int param2) {
		this.param2 = param2;
	}

	public void setParam3(int param3) {
		this.param3 = param3;
	}

	/**
	 * Replaces any earlier tag with new counters.
	 */
	public void setTag(byte group, short value) {
		this.tag = new TagPair(group, value);
	}

}
