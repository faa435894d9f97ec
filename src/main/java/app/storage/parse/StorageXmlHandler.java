/*
 * Builds a list of storage records from parsed XML. Each Storage start tag begins a new record,
 * and Kernel and DataBase tags inside it fill the record's kernel and its database. A Storage end
 * tag commits the record only if both parts were filled. endDocument sorts the collected records
 * when there is more than one and returns them.
 */
package app.storage.parse;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import app.storage.BrigadeInfo;
import storageinfo.DataBaseInfo;
import storageinfo.KernelInfo;
import app.storage.ParseResult;
import xmlparser.XmlParserBase;

public final class StorageXmlHandler extends XmlParserBase {
	private final ParseResult storages = new ParseResult();

	/**
	 * Record being filled between a Storage start tag and its end tag. Each new Storage start tag
	 * replaces it, including one that was never committed.
	 */
	private BrigadeInfo currentStorage = null;

	public StorageXmlHandler() throws ParserConfigurationException, SAXException {
		super();
	}

	@Override
	public void onEndTag(String tag) {
		super.onEndTag(tag);

		if (tag.equals("Storages")) {
			return;
		}

		if (tag.equals("Storage")) {
			if (currentStorage != null) {
				// only storages with kernel and database info are kept
				if ((currentStorage.kernel == null) || (currentStorage.kernel.dataBase == null)) {
					return;
				}
				storages.add(currentStorage);
				currentStorage = null;
			}
		}
	}

	@Override
	public void onStartTag(String tag, Attributes att) {
		super.onStartTag(tag, att);
		
		if (tag.equals("Storages")) {
			return;
		}

		if (tag.equals("Storage")) {
			currentStorage = new BrigadeInfo(att);
		} else if (tag.equals("Kernel")) {
			// Repeated Kernel tags within one Storage merge their attributes into the same
			// KernelInfo instead of replacing it; DataBase tags below do the same.
			if (currentStorage.kernel == null) {
				currentStorage.kernel = new KernelInfo();
			}
			currentStorage.kernel.parse(att);
		} else if (tag.equals("DataBase")) {
			if (currentStorage.kernel.dataBase == null) {
				currentStorage.kernel.dataBase = new DataBaseInfo();
			}
			currentStorage.kernel.dataBase.parse(att);
		}
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXParseException {
		super.fatalError(e);
		// The parse error is rethrown after the base handling, so parsing stops at the first fatal
		// error.
		throw e;
	}

	@Override
	public void startDocument() {
		super.startDocument();
	}

	@Override
	public ParseResult endDocument() {
		super.endDocument();
		// The same ParseResult instance is returned on every call.
		if (storages != null && storages.size() > 1) {
			storages.sortItems();
		}
		return storages;
	}

}
