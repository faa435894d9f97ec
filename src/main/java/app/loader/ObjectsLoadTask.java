/*
 * Parses an objects directory payload into a NodeSet for the listener that getResult() returns.
 * run calls onLoaded at most once and cancel calls onObjectsCancelled at most once. They share
 * only the parser field.
 */
package app.loader;

import java.io.StringReader;

import org.xml.sax.InputSource;

import app.model2.NodeSet;
import app.parsers.NodeSetParser;
import app.tasks.Task;
import app.util.ConvertUtils;
import xmlparser.XmlParserBase;

/**
 * Decodes the bytes as Windows-1251 and parses them into a NodeSet. getResult() must return a
 * ObjectsListener.
 */
public final class ObjectsLoadTask extends Task {
	private final byte[] data;
	private NodeSetParser parser = null;
	
	public ObjectsLoadTask(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Any call after the first returns at once, so onObjectsCancelled fires once.
	 */
	@Override
	public final void cancel() {
		if (isCancelled()) {
			return;
		}
		
		// Cancelling before abort means run sees isCancelled when the stopped parse returns, and
		// so reports nothing.
		super.cancel();
		
		XmlParserBase current = parser;
		if (current != null) {
			current.abort();
		}
		ObjectsListener listener = (ObjectsListener) getResult();
		listener.onObjectsCancelled();
	}
	
	@Override
	public void run() {
		String text = null;
		boolean parseError = false;
		NodeSet nodes = null;
		try {
			super.run();
			
			if (data != null && data.length != 0) {
				text = ConvertUtils.decodeString(data, "Windows-1251");
				if (text != null && text.length() != 0) {
					try {
						parser = new NodeSetParser();
						parser.parse(new InputSource(new StringReader(text)));
						nodes = (NodeSet) parser.getResult();
					} catch (Exception ex) {
						// A throwing NodeSetParser constructor ends here as well; nodes stays
						// null.
						parseError = true;
					}
				}
			}
		} catch (Throwable t) {
			// Covers throwables from super.run or decoding: the listener receives null and false,
			// and the throwable goes on.
			if (!isCancelled()) {
				ObjectsListener listener = (ObjectsListener) getResult();
				listener.onLoaded(null, false);
			}
			throw t;
		}
		
		// A cancelled task reports nothing here, even if parsing finished.
		if (!isCancelled()) {
			ObjectsListener listener = (ObjectsListener) getResult();
			// Empty input reports null and false without parsing.
			if (text == null || text.length() == 0) {
				listener.onLoaded(null, false);
			}
			else {
				listener.onLoaded(nodes, !parseError);
			}
		}
	}
}
