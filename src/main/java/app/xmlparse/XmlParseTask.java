/*
 * Runs as a Task that decodes bytes as Windows-1251 text and parses them with DaysRigXmlHandler
 * into a RigSchedule. It reports to a ParseListener, taken from getResult(). On success the
 * listener gets onParsed. If cancel() runs first, it aborts the running parser and calls
 * onCancelled instead. Both cancel() and the final report synchronize on the task.
 */
package app.xmlparse;

import app.parse2.DaysRigXmlHandler;
import app.schedule.RigSchedule;
import app.tasks.Task;
import app.util.ConvertUtils;

import java.io.StringReader;

import org.xml.sax.InputSource;

public final class XmlParseTask extends Task
{
	private final byte[] data;

	/**
	 * This is volatile because cancel() may run on another thread and must see the parser created
	 * in run().
	 */
	private volatile DaysRigXmlHandler parser = null;

	public XmlParseTask(byte[] data)
	{
		this.data = data;
	}

	public interface ParseListener
	{
		void onCancelled();

		void onParsed(RigSchedule result, boolean status);
	}

	@Override
	public final synchronized void cancel()
	{
		if(isCancelled())
		{
			return;
		}

		super.cancel();

		// The parser is null if cancel comes before parsing starts.
		if((parser != null))
		{
			parser.abort();
		}

		final ParseListener listener = (ParseListener)getResult();
		listener.onCancelled();
	}

	@Override
	public void run()
	{
		RigSchedule result = null;
		boolean success = true;

		try
		{
			super.run();

			if((data == null) || (data.length == 0))
			{
				success = false;
				// The finally block still runs after this return, so the listener gets
				// onParsed(null, false).
				return;
			}

			final String text = ConvertUtils.decodeString(data, "Windows-1251");
			if((text == null) || (text.length() == 0))
			{
				success = false;
				return;
			}

			try
			{
				parser = new DaysRigXmlHandler();

				final InputSource source = new InputSource(new StringReader(text));
				parser.parse(source);

				result = (RigSchedule)parser.getResult();
			}
			catch(Exception e)
			{
				// Any exception counts as failure, including one caused by abort(); the result
				// then stays null or partial.
				success = false;
			}
		}
		finally
		{
			// The listener is notified exactly once unless the task was cancelled; cancel() waits
			// for it, so onCancelled and onParsed never both fire
			synchronized(this)
			{
				if(!isCancelled())
				{
					final ParseListener listener = (ParseListener)getResult();
					listener.onParsed(result, success);
				}
			}
		}
	}
}
