package app.xmlresponse;

import app.media.StreamHolder;
import app.parser2.MediaListParser;
import app.tasks.Task;
import app.util.ConvertUtils;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * Same flow as the schedule task, but parses with MediaListParser and reports a StreamHolder.
 */
public final class XmlResponseParseTask extends Task
{
	private final byte[] data;

	private volatile MediaListParser parser = null;

	public XmlResponseParseTask(byte[] data)
	{
		this.data = data;
	}

	public interface ResponseListener
	{
		void onMediaListCancelled();

		void onMediaListParsed(StreamHolder holder, boolean success);
	}

	@Override
	public final synchronized void cancel()
	{
		// Guards against a second onMediaListCancelled call.
		if(isCancelled())
		{
			return;
		}

		super.cancel();

		// Null until run() creates the parser, so an early cancel aborts nothing.
		if((parser != null))
		{
			parser.abort();
		}

		final ResponseListener listener = (ResponseListener)getResult();
		listener.onMediaListCancelled();
	}

	@Override
	public void run()
	{
		StreamHolder result = null;
		boolean success = true;

		try
		{
			super.run();

			if((data == null) || (data.length == 0))
			{
				success = false;
				return;
			}

			// The SAX parser gets characters, so an encoding declared in the XML is not used.
			final String text = ConvertUtils.decodeString(data, "Windows-1251");
			if((text == null) || (text.length() == 0))
			{
				success = false;
				return;
			}

			try
			{
				parser = new MediaListParser();

				final InputSource source = new InputSource(new StringReader(text));
				parser.parse(source);

				// Not reached when parse throws, so result stays null on failure.
				result = (StreamHolder)parser.getResult();
			}
			catch(Exception e)
			{
				success = false;
			}
		}
		finally
		{
			// The listener is notified exactly once unless the task was cancelled; cancel() waits
			// for it, so onMediaListCancelled and onMediaListParsed never both fire
			synchronized(this)
			{
				if(!isCancelled())
				{
					// Also reached after the empty-input returns, giving onMediaListParsed(null, false).
					final ResponseListener listener = (ResponseListener)getResult();
					listener.onMediaListParsed(result, success);
				}
			}
		}
	}
}
