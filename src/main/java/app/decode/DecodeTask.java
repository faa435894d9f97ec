/*
 * Parses a byte array with ResourceParser and reports to the DecodeListener held in the task's
 * result slot, which must be set before the task runs.
 */
package app.decode;

import app.nortadex.ResourceParser;
import app.tasks.Task;

public final class DecodeTask extends Task {

	private final byte[] data;
	private ResourceParser decoder = null;
	private final boolean strict;

	public DecodeTask (byte[] data, boolean strict) {
		this.data = data;
		this.strict = strict;
	}

	@Override
	public final void cancel() {

		if (isCancelled())
			return;

		super.cancel();

		if (decoder != null) {
			decoder.abort();
		}

		((DecodeListener)getResult()).onCancelled();

	}

	@Override
	public void run() {

		boolean result = false;

		try {

			super.run();

			decoder = new ResourceParser(data, strict);
			result = decoder.parse();

		} finally {

			// Because this is in finally, the listener still hears when parsing throws, with
			// result false.
			if (!isCancelled()) {
				((DecodeListener)getResult()).onDecoded(decoder, result);
			}

		}

	}

}
