/*
 * Parses a video fragments payload into a Manifest on a task thread and reports it to the listener
 * from getResult(), tagged with the rig id and cause given at construction. run first calls
 * onStateChanged, then decodes and parses. Its finally block ends every run that was not cancelled
 * with onManifestStateChanged, including the early returns for empty input. cancel stops a parse
 * under way through the shared parser field.
 */
package app.packet;

import app.manifest.Manifest;
import app.tasks.Task;
import app.util.ConvertUtils;
import xml.rig.RigXmlHandler;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * Same flow as the schedule task, but parses an FN_VIDEO_FRAGMENTS payload with RigXmlHandler and
 * reports a Manifest with the rig id (packet param1) and the request cause (tag group) it came with.
 */
public final class PacketTask extends Task
{
	private final byte[] data;
	private final int rigId;
	/**
	 * Passed through unchanged to both listener callbacks and not otherwise read.
	 */
	private final short cause;

	/**
	 * Set by run and read by cancel to abort a parse under way.
	 */
	private RigXmlHandler parser = null;

	public PacketTask(byte[] data, int rigId, short cause)
	{
		this.data = data;
		this.rigId = rigId;
		this.cause = cause;
	}

	public interface PacketListener
	{
		void onStateChanged(int rigId, short cause);

		void onManifestStateChanged(Manifest manifest, int rigId, short cause, boolean status);

		void onManifestCancelled();
	}

	@Override
	public final void cancel()
	{
		// Guards against a second onManifestCancelled call.
		if(isCancelled())
		{
			return;
		}

		// Marked before abort, so the finally block in run already sees the task as cancelled and
		// skips its report.
		super.cancel();

		if((parser != null))
		{
			parser.abort();
		}

		final PacketListener listener = (PacketListener)getResult();
		listener.onManifestCancelled();
	}

	@Override
	public void run()
	{
		Manifest result = null;
		boolean success = true;

		try
		{
			super.run();

			// Reported before parsing, as the storage list task reports its progress.
			((PacketListener)getResult()).onStateChanged(rigId, cause);

			if((data == null) || (data.length == 0))
			{
				// The return still runs the finally block, so the listener gets a null manifest
				// with status false.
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
				parser = new RigXmlHandler();

				parser.parse(new InputSource(new StringReader(text)));

				// If parse throws, result stays null and success is false.
				result = (Manifest)parser.getResult();
			}
			catch(Exception e)
			{
				// Also reached when the RigXmlHandler constructor throws.
				success = false;
			}
		}
		finally
		{
			// The listener is notified exactly once unless the task was cancelled
			if(!isCancelled())
			{
				final PacketListener listener = (PacketListener)getResult();
				listener.onManifestStateChanged(result, rigId, cause, success);
			}
		}
	}
}
