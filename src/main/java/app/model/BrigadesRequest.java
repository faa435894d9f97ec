/*
 * Bundles a period length in days, a pending flag and a cause into a mutable request object. The
 * nested cause enum maps integer codes to values through a static lookup table.
 */
package app.model;

import android.util.SparseArray;

public class BrigadesRequest
{
	public enum BrigadesRequestCause
	{
		eStorageListsForAllBrigadesRequestCauseNone(0),
		eStorageListsForAllBrigadesRequestCauseUpateBecauseOfPeriodChange(1);

		/**
		 * Filled once in the static block from every constant, keyed by its code.
		 */
		private static final SparseArray causesByCode = new SparseArray();

		static
		{
			for(BrigadesRequestCause cause: values())
			{
				causesByCode.put(cause.code, cause);
			}
		}

		private final int code;

		private BrigadesRequestCause(int value)
		{
			code = value;
		}

		public static BrigadesRequestCause fromCode(int code)
		{
			final BrigadesRequestCause result = (BrigadesRequestCause)causesByCode.get(code);
			// An unknown code falls back to the None cause instead of returning null.
			return ((result != null) ? result : eStorageListsForAllBrigadesRequestCauseNone);
		}
	}

	public int periodDays;
	/**
	 * Starts false, and the field is public for callers to change.
	 */
	public boolean pending = false;
	public BrigadesRequestCause cause;

	public BrigadesRequest(int periodDays, BrigadesRequestCause cause)
	{
		this.periodDays = periodDays;
		this.cause = cause;
	}
}
