/*
 * Carries begin and end times, a rig id, an optional day and a cause for a request. The nested
 * enum has five causes with codes 0 to 4. It resolves codes through a static SparseArray. Any code
 * outside 0 to 4 resolves to the code-0 cause, which is also the field's default.
 */
package app.model;

import android.util.SparseArray;

import java.util.Date;

public final class VideoFragmentsRequest
{
	public enum VideoFragmentsRequestCause
	{
		eVideoFragmentsRequestCauseInitialLoadForSelectedDay(0),
		eVideoFragmentsRequestCauseInitialLoadForLastDayOrToday(1),
		eVideoFragmentsRequestCauseAnotherLoadForSelectedDay(2),
		eVideoFragmentsRequestCauseUpdateForToday(3),
		eVideoFragmentsRequestCauseDateVerification(4);

		/**
		 * Filled once in the static block, keyed by each constant's code.
		 */
		private static final SparseArray causesByCode = new SparseArray();

		static
		{
			for(VideoFragmentsRequestCause cause: values())
			{
				causesByCode.put(cause.code, cause);
			}
		}

		private int code;

		private VideoFragmentsRequestCause(int value)
		{
			code = value;
		}

		public static VideoFragmentsRequestCause fromCode(int code)
		{
			final VideoFragmentsRequestCause result =
				(VideoFragmentsRequestCause)causesByCode.get(code);

			// For example, fromCode(9) returns the code-0 cause rather than null.
			return ((result != null) ?
					result : eVideoFragmentsRequestCauseInitialLoadForSelectedDay);
		}
	}

	public VideoFragmentsRequestCause cause = VideoFragmentsRequestCause.eVideoFragmentsRequestCauseInitialLoadForSelectedDay;
	public int beginTime;
	public int endTime;
	public Date day;
	public int rigId;

	public VideoFragmentsRequest(int beginTime, int endTime, int rigId)
	{
		this.beginTime = beginTime;
		this.endTime = endTime;
		// The day starts as null and stays that way until a caller assigns it.
		day = null;
		this.rigId = rigId;
	}
}
