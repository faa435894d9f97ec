/*
 * Parses a rig directory payload into an ItemList for the listener that getResult() returns. run
 * calls onLoaded at most once and cancel calls onRigsCancelled at most once. They share only the
 * parser field.
 */
package app.loader;

import java.io.StringReader;

import org.xml.sax.InputSource;

import app.model2.ItemList;
import app.parsers.ItemListParser;
import app.tasks.Task;
import app.util.ConvertUtils;
import xmlparser.XmlParserBase;

/**
 * Decodes the bytes as Windows-1251 and parses them into an ItemList. getResult() must return a
 * RigsListener.
 */
public final class RigsLoadTask extends Task {
	private final byte[] data;
	private ItemListParser parser = null;
	
	public RigsLoadTask(byte[] data) {
		this.data = data;
	}
	
	/**
	 * The already-cancelled check makes onRigsCancelled fire at most once.
	 */
	@Override
	public final void cancel() {
		if (isCancelled()) {
			return;
		}
		
		// The flag is set before abort, so run finds it set when the parse stops and skips its
		// report.
		super.cancel();
		
		XmlParserBase current = parser;
		if (current != null) {
			current.abort();
		}
		RigsListener listener = (RigsListener) getResult();
		listener.onRigsCancelled();
	}
	
	@Override
	public void run() {
		String text = null;
		boolean parseError = false;
		ItemList items = null;
		try {
			super.run();
			
			if (data != null && data.length != 0) {
				text = ConvertUtils.decodeString(data, "Windows-1251");
				if (text != null && text.length() != 0) {
					try {
						parser = new ItemListParser();
						parser.parse(new InputSource(new StringReader(text)));
						items = (ItemList) parser.getResult();
					} catch (Exception ex) {
						// Also reached when the ItemListParser constructor throws; items stays
						// null.
						parseError = true;
					}
				}
			}
		} catch (Throwable t) {
			// When super.run or decoding throws, the listener is told null and false before the
			// throwable propagates.
			if (!isCancelled()) {
				RigsListener listener = (RigsListener) getResult();
				listener.onLoaded(null, false);
			}
			throw t;
		}
		
		// A cancelled task reports nothing here, even if parsing finished.
		if (!isCancelled()) {
			RigsListener listener = (RigsListener) getResult();
			// Empty input reports null and false without parsing.
			if (text == null || text.length() == 0) {
				listener.onLoaded(null, false);
			}
			else {
				listener.onLoaded(items, !parseError);
			}
		}
	}
}
