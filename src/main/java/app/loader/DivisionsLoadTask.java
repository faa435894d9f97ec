/*
 * Parses a divisions payload into a SourceList for the listener that getResult() returns. run
 * calls onLoaded at most once and cancel calls onDivisionsCancelled at most once. The parser field
 * is the only state the two methods share.
 */
package app.loader;

import java.io.StringReader;

import org.xml.sax.InputSource;

import app.model2.SourceList;
import app.parsers.SourceListParser;
import app.tasks.Task;
import app.util.ConvertUtils;
import xmlparser.XmlParserBase;

/**
 * Decodes the bytes as Windows-1251 and parses them into a SourceList. getResult() must return a
 * DivisionsListener.
 */
public final class DivisionsLoadTask extends Task {
	private final byte[] data;
	private SourceListParser parser = null;
	
	public DivisionsLoadTask(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Returns early when the task is already cancelled, so onDivisionsCancelled fires only once.
	 */
	@Override
	public final void cancel() {
		if (isCancelled()) {
			return;
		}
		
		// The task is marked before the parser is aborted, so run sees isCancelled once the parse
		// stops and reports nothing.
		super.cancel();
		
		XmlParserBase current = parser;
		if (current != null) {
			current.abort();
		}
		DivisionsListener listener = (DivisionsListener) getResult();
		listener.onDivisionsCancelled();
	}
	
	@Override
	public void run() {
		String text = null;
		boolean parseError = false;
		SourceList list = null;
		try {
			super.run();
			
			if (data != null && data.length != 0) {
				text = ConvertUtils.decodeString(data, "Windows-1251");
				if (text != null && text.length() != 0) {
					try {
						parser = new SourceListParser();
						parser.parse(new InputSource(new StringReader(text)));
						list = (SourceList) parser.getResult();
					} catch (Exception ex) {
						// The SourceListParser constructor can throw too, and it lands here; list
						// then stays null.
						parseError = true;
					}
				}
			}
		} catch (Throwable t) {
			// Handles throwables from outside the inner try, such as super.run or decoding: the
			// listener hears null and false, then the throwable propagates.
			if (!isCancelled()) {
				DivisionsListener listener = (DivisionsListener) getResult();
				listener.onLoaded(null, false);
			}
			throw t;
		}
		
		// A cancelled task reports nothing here, even if parsing finished.
		if (!isCancelled()) {
			DivisionsListener listener = (DivisionsListener) getResult();
			// Empty input reports null and false without parsing.
			if (text == null || text.length() == 0) {
				listener.onLoaded(null, false);
			}
			else {
				listener.onLoaded(list, !parseError);
			}
		}
	}
}
