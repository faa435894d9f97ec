/*
 * Builds a TagData from SAX callbacks of a configuration document. onStartTag picks a ParseState
 * from the tag name, onText routes character data by that state, and onEndTag finishes Extra and
 * Channels blocks. The TagData is created only when an Extra element starts, so endDocument
 * returns null for a document without one. Channel elements are collected into the alarm list,
 * then reordered by channel number when the first Channels block closes; later Channels and
 * Channel tags are not processed. End tags never reset the state, so text keeps the last state
 * until another recognised start tag changes it.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import app.util.ConvertUtils;
import model.measure.Measurement;
import xmlparse2.AlarmAttributes;
import xmlparse2.AlarmList;
import xmlparse2.FontSpec;
import xmlparse2.TagData;
import xmlparser.XmlParserBase;

public final class ConfigParser extends XmlParserBase
{
	/**
	 * Result object, which also holds the string stack used to join Item text and to build
	 * FontSpec entries.
	 */
	private TagData config = null;
	private ParseState state = ParseState.eNNone;
	private AlarmAttributes channel = null;
	/**
	 * Largest channel number seen; it sets the size of the reindexed alarm list.
	 */
	private int maxChannelIndex = 0;
	/**
	 * True from a start tag until the first text or end tag after it, so the first chunk of an
	 * Item starts a new stack entry and later chunks are appended to that entry.
	 */
	private boolean textPending = false;
	private boolean channelsDone = false;
	/**
	 * Raw Object texts that wait for the end of the Extra element.
	 */
	private List extraValues = null;
	
	public ConfigParser() throws ParserConfigurationException, SAXException
	{
	}

    @Override
    public void onText(String text, String tagName)
    {
		super.onText(text, tagName);
		switch (state)
		{
		case eNNumber:
			config.addString(text);
			break;

		case eNItem:
			String joined = text;
			// Text delivered in several chunks is joined with the previous chunk
			if (!textPending) {
				joined = ConvertUtils.concat (
					(String)(config.getStack().getLast()), 
					text);
				// The old top is popped before the joined text is pushed, so the stack keeps one
				// entry per Item.
				config.popString();
			}
				
			config.pushString(joined);
			break;

		case eNObject:
			if (extraValues == null)
				extraValues = new ArrayList();
			extraValues.add(text);
			break;

		case eNWork:
		case eNProductive:
		default:
			break;
		}

		textPending = false;
	}
	
	@Override
	public void onEndTag(String tagName)
	{
		super.onEndTag(tagName);
		if (tagName.equals("Extra"))
		{
			if (extraValues == null)
				return;
			for (int i = 0; i < extraValues.size(); i++){
				// Each collected text becomes a FontSpec, and those failing isValid are dropped.
				FontSpec fontSpec = new FontSpec ((String)extraValues.get(i), config.getStack());
				if (fontSpec.isValid())
					config.addSpec(fontSpec);
			}

			extraValues.clear();
			extraValues = null;
		} else
		if (tagName.equals("Channels") && !channelsDone)
		{
			channelsDone = true;
			if (config.getAlarms() == null || config.getAlarms().size() == 0)
				return;
			// Place each channel at the position given by its number
			AlarmList reindexed = new AlarmList();
			// Slots are filled with empty AlarmAttributes first; for example, channel numbers 0
			// and 3 give four slots, with slots 1 and 2 left empty.
			for (int i = 0; i < maxChannelIndex + 1; i++)
				reindexed.add(new AlarmAttributes());

			for (int i = 0; i < config.getAlarms().size(); i++)
			{
				AlarmAttributes alarm = (AlarmAttributes)config.getAlarms().get(i);
				// Negative numbers are dropped, and for duplicate numbers the channel read last
				// wins.
				if (alarm.getNumber() >= 0 && alarm.getNumber() < reindexed.size())
					reindexed.set(alarm.getNumber(), alarm);
			}

			config.setAlarms(reindexed);
		} else
		if (tagName.equals("Channel") && !channelsDone)
		{
			config.addAlarm(channel);
			if (channel.getNumber() > maxChannelIndex)
				maxChannelIndex = channel.getNumber();
			channel = null;
		}
		textPending = false;
	}
	
	@Override
	public void onStartTag(String tagName, Attributes attributes)
	{
		super.onStartTag(tagName, attributes);
		
		if (tagName.equals("Extra"))
		{
			config = new TagData();
		} else
		if (!tagName.equals("Devices"))
		{
			if (tagName.equals("Number"))
				state = ParseState.eNNumber;
			else
			if (!tagName.equals("Times"))
				if (tagName.equals("Work"))
					state = ParseState.eNWork;
				else
				if (tagName.equals("Productive"))
					state = ParseState.eNProductive;
				else
				if (!tagName.equals("Directory"))
				{
					if (tagName.equals("Item"))
						state = ParseState.eNItem;
					else
					if (!tagName.equals("Channels") || channelsDone)
					{
						if (tagName.equals("Channel") && !channelsDone)
						{
							channel = new AlarmAttributes(attributes);
						} else
						if (tagName.equals("High"))
						{
							// High and Low fill the channel opened by the enclosing Channel tag.
							channel.readPrimary(attributes);
						} else
						if (tagName.equals("Low"))
						{
							channel.readAlternate(attributes);
						} else
						if (!tagName.equals("Objects") && tagName.equals("Object"))
							state = ParseState.eNObject;
					}
				}
		}
		textPending = true;
	}
	
	@Override
	public void fatalError(SAXParseException exception)
		throws SAXParseException
	{
		super.fatalError(exception);
		// Rethrown after the base handler so that parsing stops at the first fatal error.
		throw exception;
	}
	
	@Override
	public TagData endDocument()
	{
		super.endDocument();
		return config;
	}
	
	@Override
	public void startDocument()
	{
		super.startDocument();
	}

	/**
	 * Kind of text the parser expects next, set only by start tags.
	 */
	enum ParseState {
		eNNone, eNNumber, eNWork, eNProductive, eNItem, eNObject;
	}
}
