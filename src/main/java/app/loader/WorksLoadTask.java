/*
 * Parses a works directory payload into a MarkerList for the listener that getResult() returns.
 * run calls onLoaded at most once and cancel calls onWorksCancelled at most once. They share only
 * the parser field.
 */
package app.loader;

import java.io.StringReader;

import org.xml.sax.InputSource;

import app.model2.MarkerList;
import app.parsers.MarkerListParser;
import app.tasks.Task;
import app.util.ConvertUtils;
import xmlparser.XmlParserBase;

/**
 * Decodes the bytes as Windows-1251 and parses them into a MarkerList. getResult() must return a
 * WorksListener.
 */
public final class WorksLoadTask extends Task {
	private final byte[] data;
	private MarkerListParser parser = null;
	
	public WorksLoadTask(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Returns early on repeat calls, so onWorksCancelled is called once.
	 */
	@Override
	public final void cancel() {
		if (isCancelled()) {
			return;
		}
		
		// Marked first, so the run whose parse is aborted below sees isCancelled and reports
		// nothing.
		super.cancel();
		
		XmlParserBase current = parser;
		if (current != null) {
			current.abort();
		}
		WorksListener listener = (WorksListener) getResult();
		listener.onWorksCancelled();
	}
	
	@Override
	public void run() {
		String text = null;
		boolean parseError = false;
		MarkerList markers = null;
		try {
			super.run();
			
			if (data != null && data.length != 0) {
				text = ConvertUtils.decodeString(data, "Windows-1251");
				if (text != null && text.length() != 0) {
					try {
						parser = new MarkerListParser();
						parser.parse(new InputSource(new StringReader(text)));
						markers = (MarkerList) parser.getResult();
					} catch (Exception ex) {
						// A throwing MarkerListParser constructor also lands here; markers stays
						// null.
						parseError = true;
					}
				}
			}
		} catch (Throwable t) {
			// Failures outside the inner try, in super.run or decoding, still reach the listener
			// as null and false before propagating.
			if (!isCancelled()) {
				WorksListener listener = (WorksListener) getResult();
				listener.onLoaded(null, false);
			}
			throw t;
		}
		
		// A cancelled task reports nothing here, even if parsing finished.
		if (!isCancelled()) {
			WorksListener listener = (WorksListener) getResult();
			// Empty input reports null and false without parsing.
			if (text == null || text.length() == 0) {
				listener.onLoaded(null, false);
			}
			else {
				listener.onLoaded(markers, !parseError);
			}
		}
	}
}
