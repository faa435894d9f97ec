/*
 * Builds a RigSchedule from SAX-style callbacks. A Days start tag creates daysInfo. Each Rig start
 * tag opens a rigInfo, its text is appended, and its end tag parses the row and adds it to
 * daysInfo. endDocument returns daysInfo, or null if no Days element arrived.
 */
package app.parse2;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import app.schedule.DaySchedule;
import app.schedule.RigSchedule;
import xmlparser.XmlParserBase;

public class DaysRigXmlHandler extends XmlParserBase
{
	private DaySchedule rigInfo;
	private RigSchedule daysInfo;

	@Override
	public void onText(String what, String where)
	{
		super.onText(what, where);

		if (rigInfo!=null && what!=null)
		{
			// текст элемента добавляется к текущей строке графика
			rigInfo.appendDays(what);
		}
	}

	@Override
	public void onEndTag(String tagName)
	{
		super.onEndTag(tagName);

		if (tagName.equals("Days"))
		{
			// конец графика
		}
		else if (tagName.equals("Rig"))
		{
			if (rigInfo!=null)
			{
				// строка графика завершена
				rigInfo.parseDays();

				daysInfo.addSchedule(rigInfo);

				// Clearing rigInfo stops later text, outside any Rig, from being appended to a
				// finished row.
				rigInfo = null;
			}
		}
	}

	@Override
	public void onStartTag(String tagName, Attributes attrs)
	{
		super.onStartTag(tagName, attrs);

		if (tagName.equals("Days"))
		{
			// начало графика
			daysInfo = new RigSchedule(attrs);
		}
		else if (tagName.equals("Rig"))
		{
			// одна строка графика
			rigInfo = new DaySchedule(attrs);
		}
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXParseException
	{
		super.fatalError(e);

		// Rethrown after base handling so the parse stops and the caller gets the error.
		throw e;
	}

	@Override
	public RigSchedule endDocument()
	{
		super.endDocument();

		return daysInfo;
	}

	@Override
	public void startDocument()
	{
		super.startDocument();
	}

	public DaysRigXmlHandler() throws ParserConfigurationException, SAXException
	{
	}
}
