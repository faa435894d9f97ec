/*
 * Parses a devices directory payload into an EntryList for the listener that getResult() returns.
 * run calls onLoaded at most once and cancel calls onDevicesCancelled at most once. The parser
 * field is the only state the two methods share.
 */
package app.loader;

import java.io.StringReader;

import org.xml.sax.InputSource;

import app.model2.EntryList;
import app.parsers.EntryListParser;
import app.tasks.Task;
import app.util.ConvertUtils;
import xmlparser.XmlParserBase;

/**
 * Decodes the bytes as Windows-1251 and parses them into an EntryList. getResult() must return a
 * DevicesListener.
 */
public final class DevicesLoadTask extends Task {
	private final byte[] data;
	private EntryListParser parser = null;
	
	public DevicesLoadTask(byte[] data) {
		this.data = data;
	}
	
	/**
	 * A second call returns at once, so onDevicesCancelled fires only once.
	 */
	@Override
	public final void cancel() {
		if (isCancelled()) {
			return;
		}
		
		// The task is marked before abort, so when the aborted parse ends, run already sees
		// isCancelled and skips its report.
		super.cancel();
		
		XmlParserBase current = parser;
		if (current != null) {
			current.abort();
		}
		DevicesListener listener = (DevicesListener) getResult();
		listener.onDevicesCancelled();
	}
	
	@Override
	public void run() {
		String text = null;
		boolean parseError = false;
		EntryList entries = null;
		try {
			super.run();
			
			if (data != null && data.length != 0) {
				text = ConvertUtils.decodeString(data, "Windows-1251");
				if (text != null && text.length() != 0) {
					try {
						parser = new EntryListParser();
						parser.parse(new InputSource(new StringReader(text)));
						entries = (EntryList) parser.getResult();
					} catch (Exception ex) {
						// Also reached when the parser constructor throws; in that case entries
						// stays null.
						parseError = true;
					}
				}
			}
		} catch (Throwable t) {
			// Reached when super.run or decoding throws; the listener still gets null and false
			// before the throwable propagates.
			if (!isCancelled()) {
				DevicesListener listener = (DevicesListener) getResult();
				listener.onLoaded(null, false);
			}
			throw t;
		}
		
		// A cancelled task reports nothing here, even if parsing finished.
		if (!isCancelled()) {
			DevicesListener listener = (DevicesListener) getResult();
			// Empty input reports null and false without parsing.
			if (text == null || text.length() == 0) {
				listener.onLoaded(null, false);
			}
			else {
				listener.onLoaded(entries, !parseError);
			}
		}
	}
}
