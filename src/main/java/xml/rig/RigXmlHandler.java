/*
 * Builds a Manifest from nested Fragments, Rig, Channel, Stream and Fragment elements as SAX-style
 * callbacks arrive. Each start tag creates the matching object in its own field. Each end tag
 * sorts that object's children, attaches it to the open parent and clears the field, so an element
 * outside its expected parent is dropped. Text goes to whichever of these elements is currently
 * open. endDocument returns the manifest, which is null if no Fragments element was seen.
 */
package xml.rig;

import app.manifest.AdaptationSet;
import app.manifest.Manifest;
import app.manifest.Period;
import app.manifest.Representation;
import app.manifest.Segment;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import xmlparser.XmlParserBase;

public class RigXmlHandler extends XmlParserBase
{
	private Manifest fragments;
	private Period rig;
	private AdaptationSet channel;
	private Representation stream;
	private Segment fragment;

    public RigXmlHandler() throws ParserConfigurationException, SAXException {
	}
	
	@Override
	public void startDocument()
	{
		super.startDocument();
	}

	@Override
	public Manifest endDocument()
	{
		super.endDocument();

		return fragments;
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXParseException
	{
		// After the base handling, the exception is rethrown so that parsing stops and the caller
		// receives it.
		super.fatalError(exception);

		throw exception;
	}

	@Override
	public void onStartTag(String tagName, Attributes attributes)
	{
		super.onStartTag(tagName, attributes);

		if(tagName.equals("Fragments"))
		{
			fragments = new Manifest(attributes);
		}
		else if(tagName.equals("Rig"))
		{
			rig = new Period(attributes);
		}
		else if(tagName.equals("Channel"))
		{
			channel = new AdaptationSet(attributes);
		}
		else if(tagName.equals("Stream"))
		{
			stream = new Representation(attributes);
		}
		else if(tagName.equals("Fragment"))
		{
			fragment = new Segment(attributes);
		}
	}

	@Override
	public void onEndTag(String tagName)
	{
		super.onEndTag(tagName);

		if(tagName.equals("Fragment"))
		{
			if(stream != null && fragment != null)
			{
				stream.addSegment(fragment);
				// The stream's selection state is raised to each longer fragment duration, so
				// after fragments lasting 4 and 6 it is at least 6.
				if (fragment.getDuration() > stream.getSelectionState()) {
					stream.setSelectionState(fragment.getDuration());
				}
			}
			// Cleared even when the fragment is not attached, so later text is not appended to a
			// closed fragment.
			fragment = null;
		}
		else if(tagName.equals("Stream"))
		{
			if(channel != null && stream != null)
			{
				stream.sortSegments();
				channel.addRepresentation(stream);
			}
			stream = null;
		}
		else if(tagName.equals("Channel"))
		{
			if(rig != null && channel != null)
			{
				channel.sortRepresentations();
				rig.addAdaptationSet(channel);
			}
			channel = null;
		}
		else if(tagName.equals("Rig"))
		{
			if(fragments != null && rig != null)
			{
				rig.sortAdaptationSets();
				fragments.addPeriod(rig);
			}
			rig = null;
		}
		else if(tagName.equals("Fragments"))
		{
		}
	}

	@Override
	public void onText(String text, String currentTag)
	{
		// Text for the same element can arrive in several calls, so each part is appended rather
		// than assigned.
		super.onText(text, currentTag);
		// It could be more than just one line
		if(currentTag.equals("Channel") && channel != null)
			channel.appendText(text);
		else if(currentTag.equals("Stream") && stream != null)
			stream.appendText(text);
		else if(currentTag.equals("Fragment") && fragment != null)
			fragment.appendText(text);
	}
}
