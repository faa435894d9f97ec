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

/**
 * Builds one TagData from SAX events; state records the last element that changes where text goes,
 * and it stays set across later end tags.
 */
public final class ConfigParser extends XmlParserBase
{
	private TagData config = null;
	private ParseState state = ParseState.eNNone;
	private AlarmAttributes channel = null;
	private int maxChannelIndex = 0;
	private boolean textPending = false;
	private boolean channelsDone = false;
	private List extraValues = null;
	
	public ConfigParser() throws ParserConfigurationException, SAXException
	{
	}

    @Override
    public void onText(String s, String s1)
    {
		super.onText(s, s1);
		switch (state)
		{
		case eNNumber:
			config.addString(s);
			break;

		case eNItem:
			String t = s;
			// Text delivered in several chunks is joined with the previous chunk
			if (!textPending) {
				t = ConvertUtils.concat (
					(String)(config.getStack().getLast()), 
					s);
				// The partial string is popped before the joined one is pushed, so each Item
				// leaves one stack entry.
				config.popString();
			}
				
			config.pushString(t);
			break;

		case eNObject:
			if (extraValues == null)
				extraValues = new ArrayList();
			extraValues.add(s);
			break;

		case eNWork:
		case eNProductive:
		default:
			break;
		}

		// Cleared after each chunk, so further text for the same element counts as a continuation.
		textPending = false;
	}
	
	@Override
	public void onEndTag(String s)
	{
		super.onEndTag(s);
		if (s.equals("Extra"))
		{
			if (extraValues == null)
				return;
			for (int i = 0; i < extraValues.size(); i++){
				// Each Object text collected inside Extra is parsed against the config stack, and
				// invalid specs are dropped.
				FontSpec fontspec = new FontSpec ((String)extraValues.get(i), config.getStack());
				if (fontspec.isValid())
					config.addSpec(fontspec);
			}

			extraValues.clear();
			extraValues = null;
		} else
		if (s.equals("Channels") && !channelsDone)
		{
			// Only the first Channels block is reindexed; after it, Channel elements are no longer
			// collected.
			channelsDone = true;
			if (config.getAlarms() == null || config.getAlarms().size() == 0)
				return;
			// Place each channel at the position given by its number
			AlarmList newalarms = new AlarmList();
			// Channels numbered 0 and 3 give four slots, with 1 and 2 left as default
			// AlarmAttributes. With duplicate numbers the later channel wins, and negative numbers
			// are dropped.
			for (int i = 0; i < maxChannelIndex + 1; i++)
				newalarms.add(new AlarmAttributes());

			for (int i = 0; i < config.getAlarms().size(); i++)
			{
				AlarmAttributes tagmeasure = (AlarmAttributes)config.getAlarms().get(i);
				if (tagmeasure.getNumber() >= 0 && tagmeasure.getNumber() < newalarms.size())
					newalarms.set(tagmeasure.getNumber(), tagmeasure);
			}

			config.setAlarms(newalarms);
		} else
		if (s.equals("Channel") && !channelsDone)
		{
			config.addAlarm(channel);
			if (channel.getNumber() > maxChannelIndex)
				maxChannelIndex = channel.getNumber();
			channel = null;
		}
		textPending = false;
	}
	
	@Override
	public void onStartTag(String s, Attributes attributes)
	{
		super.onStartTag(s, attributes);
		
		if (s.equals("Extra"))
		{
			// Each Extra start tag replaces config, so endDocument returns only the last one
			// built.
			config = new TagData();
		} else
		if (!s.equals("Devices"))
		{
			if (s.equals("Number"))
				state = ParseState.eNNumber;
			else
			if (!s.equals("Times"))
				if (s.equals("Work"))
					state = ParseState.eNWork;
				else
				if (s.equals("Productive"))
					state = ParseState.eNProductive;
				else
				if (!s.equals("Directory"))
				{
					if (s.equals("Item"))
						state = ParseState.eNItem;
					else
					if (!s.equals("Channels") || channelsDone)
					{
						if (s.equals("Channel") && !channelsDone)
						{
							channel = new AlarmAttributes(attributes);
						} else
						if (s.equals("High"))
						{
							// channel is set only between Channel start and end, so High and Low
							// must be nested in a Channel.
							channel.readPrimary(attributes);
						} else
						if (s.equals("Low"))
						{
							channel.readAlternate(attributes);
						} else
						if (!s.equals("Objects") && s.equals("Object"))
							state = ParseState.eNObject;
					}
				}
		}
		// Marks the next text chunk as the first one for this element.
		textPending = true;
	}
	
	@Override
	public void fatalError(SAXParseException saxparseexception)
		throws SAXParseException
	{
		super.fatalError(saxparseexception);
		// Rethrown so parsing stops after the base handler has seen the error.
		throw saxparseexception;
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

	enum ParseState {
		eNNone, eNNumber, eNWork, eNProductive, eNItem, eNObject;
	}
}
