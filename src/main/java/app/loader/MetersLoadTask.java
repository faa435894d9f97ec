/*
 * Parses a meters payload into a TrackList for the listener that getResult() returns. run calls
 * onLoaded at most once and cancel calls onMetersCancelled at most once. They share only the
 * parser field.
 */
package app.loader;

import java.io.StringReader;

import org.xml.sax.InputSource;

import app.model2.TrackList;
import app.parsers.TrackListParser;
import app.tasks.Task;
import app.util.ConvertUtils;
import xmlparser.XmlParserBase;

/**
 * Decodes the bytes as Windows-1251 and parses them into a TrackList. getResult() must return a
 * MetersListener.
 */
public final class MetersLoadTask extends Task {
	private final byte[] data;
	private TrackListParser parser = null;
	
	public MetersLoadTask(byte[] data) {
		this.data = data;
	}
	
	/**
	 * The early return keeps onMetersCancelled to a single call.
	 */
	@Override
	public final void cancel() {
		if (isCancelled()) {
			return;
		}
		
		// Marking comes first, so the run whose parse this abort ends already finds isCancelled
		// true and stays silent.
		super.cancel();
		
		XmlParserBase current = parser;
		if (current != null) {
			current.abort();
		}
		MetersListener listener = (MetersListener) getResult();
		listener.onMetersCancelled();
	}
	
	@Override
	public void run() {
		String text = null;
		boolean parseError = false;
		TrackList tracks = null;
		try {
			super.run();
			
			if (data != null && data.length != 0) {
				text = ConvertUtils.decodeString(data, "Windows-1251");
				if (text != null && text.length() != 0) {
					try {
						parser = new TrackListParser();
						parser.parse(new InputSource(new StringReader(text)));
						tracks = (TrackList) parser.getResult();
					} catch (Exception ex) {
						// Also taken when constructing the TrackListParser throws; tracks stays
						// null.
						parseError = true;
					}
				}
			}
		} catch (Throwable t) {
			// For failures outside the inner try, such as super.run or decoding, the listener gets
			// null and false before the throwable goes on.
			if (!isCancelled()) {
				MetersListener listener = (MetersListener) getResult();
				listener.onLoaded(null, false);
			}
			throw t;
		}
		
		// A cancelled task reports nothing here, even if parsing finished.
		if (!isCancelled()) {
			MetersListener listener = (MetersListener) getResult();
			// Empty input reports null and false without parsing.
			if (text == null || text.length() == 0) {
				listener.onLoaded(null, false);
			}
			else {
				listener.onLoaded(tracks, !parseError);
			}
		}
	}
}
