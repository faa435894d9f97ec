package app.nortadex;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.InputSource;

import app.collections2.FirstLastArrayList;
import app.config.ConfigParser;
import app.util.ConvertUtils;
import app.util.InflateUtils;
import app.util.XmlAttributes;
import xmlparse2.TagData;
import xmlparser.XmlParserBase;

public final class ResourceParser {
	
	/**
	 * Fields filled by readHeader from the first 64 bytes of the data, all little-endian; the
	 * trailing comments give byte offsets. recordsLength is the byte length of the record area.
	 */
	public final static class Header {
		public int magic = 0;			// +0
		public int type = 0;			// +4
		public int recordsLength = 0;		// +6
		public int dataOffset = 0;		// +10
		public short encoding = 0;		// +14
		public int reserved1 = 0;		// +15
		public int reserved2 = 0;		// +19
		public int reserved3 = 0;		// +23
		public int reserved4 = 0;		// +27
		public byte[] keyBytes = new byte[23]; 	// +31
		public int flags = 0;			// +54
		public int checksum = 0;		// +56
		public int payloadLength = 0; 	// +60
		// From the text header before the first '>': the Brigade, Day and DataType of the query
		// answered; 0 when absent.
		public int rigId = 0;
		public int dayKey = 0;
		public int descriptorId = 0;
	}
	
	/**
	 * One 64-byte record; its entries come from bytes 32..63 plus any extra entries that follow
	 * it.
	 */
	public final static class Record {
		/*
		 * Record size
		 */
		private final static byte GRID_RECORD_LENGTH = 0x40;		// 64 bytes
		
		private final static byte SHORT_ENTRY = 0x2;				// 2 bytes
		private final static byte INT_ENTRY = 0x4;					// 4 bytes
		
		/*
		 * Common fields. 
		 */
		public int id;			
		public int column;			
		public int row;				
		public int parentId;		
		public int typeId;
		public RecordExtra extra;
		public int size;			
		public int nextOffset;	
		public short extraEntryCount;		
		public short kindB;		
		public int flags;			
		
		/*
		 * Raw entry bytes, taken from offset +32 of the record
		 */
		public byte[] payload;
		
		/**
		 * Flag 0x200 selects 4-byte entries; otherwise entries are 2 bytes.
		 */
		private byte getEntrySize() {
			byte entrySize = 0;
			if ((flags & 0x200) > 0) {
				entrySize = INT_ENTRY;
			}
			else {
				entrySize = SHORT_ENTRY;
			}
			return entrySize;
		}
		
		/**
		 * Returns 0x7FFFFFFF for a negative offset, for an invalid record and for the reserved
		 * 16-bit values. With flag 0x1000 a 16-bit entry is signed and 0x7FFF is reserved;
		 * otherwise it is unsigned and 0xFFFF is reserved. For example, bytes FF FF read unsigned
		 * give 65535, which becomes 0x7FFFFFFF.
		 */
		private int readEntry(int offset, byte[] buffer) {
			int badValue = 0x7FFFFFFF;
			int value = 0;
			if ((offset < 0) || isEmpty()) {
				return badValue;
			}
			if ((flags & 0x200) > 0) {
				// entry is 32-bits long
				value = ConvertUtils.readIntLittleEndian(buffer, offset);
			}
			else {
				// entry is a 16-bits long
				value = ConvertUtils.readShortLittleEndian(buffer, offset);
				if ((flags & 0x1000) > 0) {
					if (value == 0x7FFF) {
						// invalid entry, 0x7FFF
						value = badValue;
					}
				}
				else {
					value = ConvertUtils.unsignedShort((short) value);
					if (value == 0xFFFF) {
						// invalid entry, 0xFFFF
						value = badValue;
					}
				}
			}
			return value;
		}
		
		/**
		 * With flag 0x8000, extraEntryCount more entries follow the record. For example, a count of 10 with
		 * 4-byte entries gives 64 + 40 = 104.
		 */
		private int getPayloadLength() {
			if (isValid() && ((flags & 0x8000) > 0)) {
				// return header (64 bytes) + payload
				return GRID_RECORD_LENGTH + (extraEntryCount * getEntrySize());
			}
			
			return GRID_RECORD_LENGTH;
		}
		
		/**
		 * Only flags equal to exactly 0xFFFF make a record invalid.
		 */
		public final boolean isValid() {
			if (flags != 0xFFFF) {
				return true;
			}
			
			return false;
		}
		
		public final boolean isEmpty() {
			return !isValid();
		}
	}
	
	/**
	 * Holds the union at record offset +14; flag 0x2000 decides which fields are set.
	 */
	private final static class RecordExtra {
		private short left;
		private short top;
		private int right;
		private int bottom;
		private int tag;
	}
		
	/**
	 * Pairs a Record with its decoded entries. The value is the Record itself, with its payload
	 * cleared.
	 */
	public final static class RecordEntry {
		private Object value;
		private int[] indices;
		
		RecordEntry(Object value, int[] indices) {
			this.value = value;
			this.indices = indices; 
		}
		
		public final Object getValue() {
			return value;
		}
		
		public final int[] getIndices() {
			return indices;
		}
		
	}
	
	public final static class RecordList extends FirstLastArrayList {
	}
	
	private Header header = null;
	private java.util.Map textHeader = null;
	private TagData document = null;
	private RecordList records = null;
	
	private byte[] data = null;
	private volatile boolean aborted = false;
	
	/**
	 * With skipHeader, everything up to and including the first '>' is dropped. If there is no '>'
	 * or nothing follows it, data stays null and parse() returns false. The input is copied
	 * because parse() XORs data in place.
	 */
	public ResourceParser(byte[] data, boolean skipHeader) {
		if ((data == null) || (data.length == 0)) {
			return;
		}
		
		int offset = 0;
		if (skipHeader) {
			while (true) {
				if (data[offset] == '>') {
					if (offset + 1 == data.length) {
						// no data left
						return;
					}			
					// header parsed
					offset++;
					break;
				}
				offset++;
				if (offset == data.length) {
					// nothing to parse
					return;
				}
			}
			
			this.data = Arrays.copyOfRange(data, offset, data.length);
			textHeader = XmlAttributes.findAttributes(ConvertUtils.decodeString(Arrays.copyOfRange(data, 0, offset), "Windows-1251"),
					Arrays.asList("Brigade", "Day", "DataType"));
		}
		else {
			this.data = data.clone();
		}
	}
	
	/*
	 * Repairs markup where "<Object=", "<Number=" or "<Item=" stand for opening tags:
	 * anonymous "</>" closing tags get the name of the last opened tag, a tag that closes
	 * itself keeps its "/>", and unquoted attribute values get quotes.
	 */
	private String sanitizeMarkup(String s) {
		// Null or empty text gives null, which parse() treats as failure.
		if (s == null || s.length() == 0) {
			return null;
		}
		
		boolean fixApplied = false;
		// fix first problem with corrupted markup
		String sanitized = s;
		if (sanitized.contains("<Object=")) {
			sanitized = sanitized.replaceAll("(?i)<Object=", "<Object>");
			fixApplied = true;
		}
		if (sanitized.contains("<Number=")) {
			sanitized = sanitized.replaceAll("(?i)<Number=", "<Number>");
			fixApplied = true;
		}
		if (sanitized.contains("<Item=")) {
			sanitized = sanitized.replaceAll("(?i)<Item=", "<Item>");
			fixApplied = true;
		}
		// Text without any of the three markers is returned unchanged.
		if (!fixApplied) {
			return sanitized;
		}
		
		// Every "/>" becomes "</>" so that the loop below can name it like any other anonymous
		// closing tag; one that ends a tag the loop has not pushed gets its "/>" back.
		sanitized = sanitized.replaceAll("/>", "</>").replaceAll("<<", "<");
		
		List<String> tagNamesStack = new ArrayList<String>();

		int pos = 0;
		int tagStartPos = 0;
		while (pos < (sanitized.length() - 2)) {
			String c = ConvertUtils.substringRange(sanitized, pos, 1);
			String next = ConvertUtils.substringRange(sanitized, pos + 1, 2);
			if (c.equals("<")) {
				if (next.equals("/>") && (tagStartPos >= 0)) {
					// The tag still open here closes itself, e.g. "<Devices</>" or "<Scale Min=0</>"
					sanitized = ConvertUtils.replaceRange(sanitized, "</>", "/>", false, pos, 3);
					tagStartPos = -1;
				}
				else if (next.equals("/>")) {
					/*
					 * Anonymous closing tag: name it after the last opened tag
					 */
					// Replaces "</>" with "</Name>" and skips past the inserted name. The stack
					// must not be empty here.
					sanitized = ConvertUtils.replaceRange(sanitized, "</>", 
							String.format("</%s>", tagNamesStack.get(tagNamesStack.size() - 1)), 
							false, 
							pos, 3);
					pos += (2 + tagNamesStack.get(tagNamesStack.size() - 1).length());

					tagNamesStack.remove(tagNamesStack.size() - 1);
				}
				else {
					tagStartPos = pos;
				}
			}
			if (tagStartPos >= 0 && c.equals(" ")) {
				int len = (pos - tagStartPos) - 1;
				String tagName = ConvertUtils.substringRange(sanitized, tagStartPos + 1, len);
				// These names are pushed at the first space, so attributes are not taken into the
				// name.
				if (tagName.equals("Channels") || tagName.equals("Channel") || tagName.equals("High") || tagName.equals("Low")) {
					tagNamesStack.add(tagName);
					tagStartPos = -1;
				}
			}
			// Other tags are pushed when their '>' is reached, and a named closing tag such as
			// "</A>" pops the tag it closes.
			if (tagStartPos >= 0 && c.equals(">")) {
				String tagName = ConvertUtils.substringRange(sanitized, tagStartPos + 1, (pos - tagStartPos) - 1);
				if (!tagName.startsWith("/")) {
					tagNamesStack.add(tagName);
				}
				else if (tagNamesStack.size() > 0) {
					tagNamesStack.remove(tagNamesStack.size() - 1);
				}
				tagStartPos = -1;
			}
			pos++;
		}
		
		// High and Low are put back into self-closing form, and quotes that wrap markup are
		// dropped.
		sanitized = sanitized.replaceAll("(?i)</High>", "/>").replaceAll("(?i)</Low>", "/>")
				.replaceAll("\"<", "<").replaceAll(">\"", ">");
		
		// An '=' not followed by a quote gets an opening quote, and the next '/', '>' or space
		// gets the closing quote. For example, a=1> becomes a="1">.
		boolean fixParameter = false;
		pos = 0;
		while (pos < (sanitized.length() - 1)) {
			String c = ConvertUtils.substringRange(sanitized, pos, 1);
			String next = ConvertUtils.substringRange(sanitized, pos + 1, 1);
			if (c.equals("=") && (!next.equals("\""))) {
				fixParameter = true;
				sanitized = ConvertUtils.replaceRange(sanitized, "=", "=\"", false, pos, 1);
				pos += 2;
				continue;
			}
			if (fixParameter && (c.equals("/") || c.equals(">") || c.equals(" "))) {
				fixParameter = false;
				sanitized = ConvertUtils.replaceRange(sanitized, c, String.format("\"%s", c), true, pos, 1);
				pos += 2;
				continue;
			}
			pos++;
		}
		
		return sanitized;
	}
	
	private int textAttribute(String name) {
		String value = (String) textHeader.get(name);
		return value != null ? ConvertUtils.parseIntSafe(value) : 0;
	}

	/**
	 * Needs at least 64 bytes, which parse() checks before calling this. Encoding is the only
	 * single-byte field.
	 */
	private void readHeader() {
		header = new Header();
		if (textHeader != null) {
			header.rigId = textAttribute("Brigade");
			header.dayKey = textAttribute("Day");
			header.descriptorId = textAttribute("DataType");
		}
		
		header.magic = ConvertUtils.readIntLittleEndian(data, 0);
		header.type = ConvertUtils.unsignedShort(ConvertUtils.readShortLittleEndian(data, 4));
		header.recordsLength = ConvertUtils.readIntLittleEndian(data, 6);
		header.dataOffset = ConvertUtils.readIntLittleEndian(data, 10);
		header.encoding = ConvertUtils.unsignedByte(data[14]);
		header.reserved1 = ConvertUtils.readIntLittleEndian(data, 15);
		header.reserved2 = ConvertUtils.readIntLittleEndian(data, 19);
		header.reserved3 = ConvertUtils.readIntLittleEndian(data, 23);
		header.reserved4 = ConvertUtils.readIntLittleEndian(data, 27);
		
		int offset = 31;
		for (int i = 0; i < 23; i++) {
			header.keyBytes[i] = data[offset];
			offset++; 
		}
			
		header.flags = ConvertUtils.unsignedShort(ConvertUtils.readShortLittleEndian(data, 54));
		header.checksum = ConvertUtils.readIntLittleEndian(data, 56);
		header.payloadLength = ConvertUtils.readIntLittleEndian(data, 60);
	}
	
	/**
	 * Expects a 64-byte slice and reads its flags at +30. Returns null when the flags equal
	 * 0xFFFF.
	 */
	private Record readRecord(byte[] data) {
		int flag = ConvertUtils.unsignedShort(ConvertUtils.readShortLittleEndian(data, 30));
		if (flag == 0xFFFF) {
			// corrupted or deleted record, ignore it
			return null;
		}
		Record record = new Record();
		record.id = ConvertUtils.unsignedShort(ConvertUtils.readShortLittleEndian(data, 0));
		record.column = ConvertUtils.readIntLittleEndian(data, 2);
		record.row = ConvertUtils.readIntLittleEndian(data, 6);
		record.parentId = ConvertUtils.unsignedShort(ConvertUtils.readShortLittleEndian(data, 10));
		record.typeId = ConvertUtils.unsignedShort(ConvertUtils.readShortLittleEndian(data, 12));
		record.size = ConvertUtils.readIntLittleEndian(data, 22);
		record.nextOffset = ConvertUtils.unsignedShort(ConvertUtils.readShortLittleEndian(data, 26));
		record.extraEntryCount = ConvertUtils.unsignedByte(data[28]);
		record.kindB = ConvertUtils.unsignedByte(data[29]);
		record.flags = flag;
		record.payload = Arrays.copyOfRange(data, 32, 64);
		
		// read extra data from the union at offset +14
		RecordExtra extra = null;
		// Flag 0x2000 selects the 32-bit bottom and tag fields over the 16-bit left, top and right
		// fields.
		if ((flag & 0x2000) > 0) {
			extra = new RecordExtra();
			extra.bottom = ConvertUtils.readIntLittleEndian(data, 14);
			extra.tag = ConvertUtils.readIntLittleEndian(data, 18);
		}
		else {
			extra = new RecordExtra();
			extra.left = ConvertUtils.readShortLittleEndian(data, 14);
			extra.top = ConvertUtils.readShortLittleEndian(data, 16);
			extra.right = ConvertUtils.readShortLittleEndian(data, 18);
		}
		record.extra = extra;
		
		return record;
	}
	
	/**
	 * Returns null both before parse() and when no records were read.
	 */
	public final RecordList getRecords() {
		if ((records != null) && (records.size() == 0)) {
			return null;
		}
		
		return records;
	}
	
	public final Header getHeader() {
		return header;
	}
	
	public final TagData getDocument() {
		return document;
	}
	
	/**
	 * Layout is a 64-byte header, then payloadLength bytes of deflated Windows-1251 XML, then the
	 * record area. Header and XML errors return false. Once record reading starts, the result is
	 * true even if it stops on an exception. A second call returns false because data is cleared.
	 */
	public final boolean parse() {
		if ((data == null) || (data.length < Record.GRID_RECORD_LENGTH)) {
			return false;
		}
		
		readHeader();
		if ((header.magic != 0x20435341) || (header.type != 0x0200)) {
			return false;
		}
		// Rejects a negative payloadLength, or one that does not fit after the header, before
		// anything is copied.
		if ((header.payloadLength < 0) || (header.payloadLength > data.length - Record.GRID_RECORD_LENGTH)) {
			return false;
		}
		
		int offset = 0;
		if (header.payloadLength > 0) {
			// read Win1251-encoded XML text
			byte[] xmlData = Arrays.copyOfRange(data, Record.GRID_RECORD_LENGTH, 
					Record.GRID_RECORD_LENGTH + header.payloadLength);
			try {
				xmlData = InflateUtils.inflate(xmlData);
			} catch (Exception ex) {
				return false;
			}
			
			String xmlText = ConvertUtils.decodeString(xmlData, "Windows-1251");
			String sanitizedText = sanitizeMarkup(xmlText);
			if (sanitizedText == null) {
				return false;
			}
			
			try {
				XmlParserBase parser = new ConfigParser();
				parser.parse(new InputSource(new StringReader(sanitizedText)));
				document = (TagData)parser.getResult();
			} catch (Exception ex) {
				document = null;
				return false;
			}
		}

		offset = Record.GRID_RECORD_LENGTH + header.payloadLength;
		
		// Must run before the record area is copied below, because it changes this.data in place.
		if ((header.flags & 0x2) > 0) {
			// XOR the first 4 data bytes with the checksum bytes
			byte[] key = ConvertUtils.intToBytes(header.checksum);
			int p = 0;
			for (int i = offset; (i < offset + 4) && (i < data.length); i++) {
				data[i] ^= key[p];
				++p;
			}
		}
		
		byte[] rawData = Arrays.copyOfRange(data, offset, data.length);
		// With flag 0x1 the record area is deflated, and its inflated length must equal
		// recordsLength.
		if ((header.flags & 0x1) > 0) {
			try {
				rawData = InflateUtils.inflate(rawData);
				if (rawData.length != header.recordsLength) {
					return false;
				}
			} catch (Exception ex) {
				return false;
			}
		}
		
		try {
			records = new RecordList();
			offset = 0;
			// offset counts bytes; each record takes 64 bytes plus its extra entries. abort() is
			// checked once per record.
			while (offset < header.recordsLength) {
				if (aborted) {
					break;
				}
				int recordStart = offset;
				offset += Record.GRID_RECORD_LENGTH;
				
				// copyOfRange pads with zeros past the end, so a short tail still yields a 64-byte
				// slice.
				byte[] rawRecordData = Arrays.copyOfRange(rawData, recordStart, offset);
				Record rawRecord = readRecord(rawRecordData);
				if (rawRecord != null) {
					ByteBuffer buffer = null;
					// Extra entries are appended to the 32 payload bytes. If rawData is too short,
					// put throws and the method returns false.
					int payloadSize = rawRecord.getPayloadLength() - Record.GRID_RECORD_LENGTH;
					if (payloadSize > 0) {
						try {
							buffer = ByteBuffer.allocate(rawRecord.payload.length + payloadSize);
							buffer.put(rawRecord.payload);
							buffer.put(rawData, offset, payloadSize);
						} catch (Exception ex) {
							return false;
						}
					}
					else {
						buffer = ByteBuffer.wrap(rawRecord.payload);
					}
					
					// compute number of rows
					int rows = 0;
					// rows is the buffer length divided by the entry size, rounded up. For
					// example, 32 bytes give 16 two-byte entries, and 72 bytes give 18 four-byte
					// entries.
					for (int i = 0; i < buffer.array().length; i += rawRecord.getEntrySize()) {
						rows += 1;
					}
					
					if (rows != 0) {
						int[] entries = new int[rows];
						int index = 0;
						for (int i = 0; i < buffer.array().length; i += rawRecord.getEntrySize()) {
							entries[index] = rawRecord.readEntry(i, buffer.array());
							index++;
						}
						rawRecord.payload = null;
						RecordEntry entry = new RecordEntry(rawRecord, entries);
						records.add(entry);
						if (payloadSize > 0) {
							offset += payloadSize;
						}
					}
				}
			}
		}
		catch (Exception ex) {
			data = null;
			return true;
		}
		
		data = null;
		return true;
	}
	
	/**
	 * Takes effect at the next record boundary only.
	 */
	public final void abort() {
		aborted = true;
	}
}
