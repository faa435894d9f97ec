/*
 * Background job that turns the raw connections-profile bytes into a TargetInfoList. run decodes
 * the bytes as Windows-1251 text, parses them with a TargetInfoXmlHandler and, unless cancelled,
 * reports the list and a success flag to the callback; cancel aborts a running parse and reports
 * the cancellation instead.
 */
package app.view;

import app.tasks.Task;
import app.util.ConvertUtils;
import xml.model.TargetInfoList;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * Runs on a Task: decodes the FN_CONNECTIONS_PROFILE payload, parses it with TargetInfoXmlHandler
 * and reports through the ViewCallback that getResult() returns.
 */
public final class ResponseTask extends Task
{
	private final byte[] data;

	/**
	 * Set in run so that cancel, called from another thread, can abort the parse under way; null
	 * until parsing starts.
	 */
	private TargetInfoXmlHandler parser = null;

	public ResponseTask(byte[] data)
	{
		this.data = data;
	}

	@Override
	public final void cancel()
	{
		// Returning early keeps onTargetInfoLoadCancelled from firing twice.
		if(isCancelled())
		{
			return;
		}

		super.cancel();

		if((parser != null))
		{
			parser.abort();
		}

		final ViewCallback listener = (ViewCallback)getResult();
		listener.onTargetInfoLoadCancelled();
	}

	@Override
	public void run()
	{
		TargetInfoList result = null;
		boolean success = true;

		try
		{
			super.run();

			// Empty or missing data still reaches the callback, through the finally block, as a
			// null list with success false.
			if((data == null) || (data.length == 0))
			{
				success = false;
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
				parser = new TargetInfoXmlHandler();

				parser.parse(new InputSource(new StringReader(text)));

				// If parse throws, result stays null and success is false.
				result = (TargetInfoList)parser.getResult();
			}
			catch(Exception e)
			{
				success = false;
			}
		}
		finally
		{
			// The listener is notified exactly once unless the task was cancelled
			if(!isCancelled())
			{
				final ViewCallback listener = (ViewCallback)getResult();
				listener.onTargetInfoLoaded(result, success);
			}
		}
	}
}
