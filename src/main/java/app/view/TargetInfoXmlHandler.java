/*
 * SAX handler that turns the connections-profile XML into a TargetInfoList. It keeps the currently
 * open Target, Kernel and Device in fields: start tags create or fill them, end tags close them,
 * and text is routed by the current tag name to the open Module, Queue or Report part. A Target
 * joins the list only at its end tag, and endDocument returns that list.
 */
package app.view;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import xml.model.DeviceInfo;
import xml.model.KernelInfo;
import xml.model.Report;
import xml.model.TargetInfo;
import xml.model.TargetInfoList;
import xmlparser.XmlParserBase;

/**
 * Builds a TargetInfoList from the connections profile: Targets / Target / Kernel / Device with
 * Type, Queue and Report (Cluster, Field, Well) inside a Device, and Module inside a Target. Each
 * element attaches to the one opened last above it, so misnested elements are dropped.
 */
public class TargetInfoXmlHandler extends XmlParserBase
{
	private TargetInfoList targets;
	private TargetInfo target;
	private KernelInfo kernel;
	private DeviceInfo device;

	public TargetInfoXmlHandler() throws ParserConfigurationException, SAXException {
	}

	@Override
	public void startDocument()
	{
		super.startDocument();
	}

	@Override
	public TargetInfoList endDocument()
	{
		super.endDocument();

		// Null when the document had no Targets element.
		return targets;
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXParseException
	{
		super.fatalError(exception);

		// Rethrown after the base handling so that parsing stops.
		throw exception;
	}

	@Override
	public void onStartTag(String tagName, Attributes attributes)
	{
		super.onStartTag(tagName, attributes);

		// A second Targets element replaces the list, dropping the targets already added.
		if(tagName.equals("Targets"))
		{
			targets = new TargetInfoList();
		}
		else if(tagName.equals("Target"))
		{
			// Created even outside Targets; it is then discarded at its end tag.
			target = new TargetInfo(attributes);
		}
		else if(tagName.equals("Kernel"))
		{
			if(target != null)
			{
				target.parseKernel(attributes);
				kernel = target.getKernel();
			}
		}
		else if(tagName.equals("Module"))
		{
			if(target != null)
				target.parseModule(attributes);
		}
		else if(tagName.equals("Device"))
		{
			// A Device outside an open Kernel is ignored, and so are its Type, Queue and Report
			// children.
			if(kernel != null)
			{
				device = new DeviceInfo(attributes);
				kernel.addDeviceInfo(device);
			}
		}
		else if(device != null)
		{
			if(tagName.equals("Type"))
				device.addType(attributes);
			else if(tagName.equals("Queue"))
				device.setStatus(attributes);
			else if(tagName.equals("Report"))
				device.setReport(attributes);
		}
	}

	@Override
	public void onEndTag(String tagName)
	{
		super.onEndTag(tagName);

		if(tagName.equals("Device"))
		{
			// Cleared so that later Type, Queue and Report elements cannot reach a closed device.
			device = null;
		}
		else if(tagName.equals("Kernel"))
		{
			kernel = null;
		}
		else if(tagName.equals("Target"))
		{
			if(targets != null && target != null)
				targets.add(target);
			target = null;
		}
	}

	@Override
	public void onText(String ch, String currentTag)
	{
		super.onText(ch, currentTag);
		// It could be more than just one line
		if(currentTag.equals("Module") && target != null && target.getModule() != null)
		{
			target.getModule().appendText(ch);
		}
		else if(device != null)
		{
			// Module text is checked before device text; Queue text needs a Queue seen before, and
			// Cluster, Field and Well text needs a Report.
			if(currentTag.equals("Queue") && device.getStatus() != null)
				device.getStatus().appendText(ch);
			else if(device.getReport() != null)
			{
				final Report report = device.getReport();
				if(currentTag.equals("Cluster"))
					report.appendCluster(ch);
				else if(currentTag.equals("Field"))
					report.appendField(ch);
				else if(currentTag.equals("Well"))
					report.appendWell(ch);
			}
		}
	}
}
