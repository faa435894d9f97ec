/*
 * Carries a brigade id with start and end integers, plus a cause that defaults to None. The nested
 * enum turns integer codes back into causes through a static table. Any code it does not know
 * gives None.
 */
package app.model;

import android.util.SparseArray;

public final class StorageListsRequest
{
	public enum StorageListsRequestCause
	{
		eStorageListsRequestCauseNone(0),
		eStorageListsRequestCauseFirstLoad(1);

		/**
		 * Built once in the static block from every constant, keyed by its code.
		 */
		private static final SparseArray causesByCode = new SparseArray();

		static
		{
			for(StorageListsRequestCause cause: values())
			{
				causesByCode.put(cause.code, cause);
			}
		}

		private final int code;

		private StorageListsRequestCause(int value)
		{
			code = value;
		}

		public static StorageListsRequestCause fromCode(int code)
		{
			final StorageListsRequestCause result =
				(StorageListsRequestCause)causesByCode.get(code);

			// Codes other than 0 and 1 fall back to None.
			return ((result != null) ? result : eStorageListsRequestCauseNone);
		}
	}

	public int brigadeId;
	public int startDate;
	public int endDate;
	/**
	 * The constructor leaves this field alone, so a cause must be assigned after construction.
	 */
	public StorageListsRequestCause cause = StorageListsRequestCause.eStorageListsRequestCauseNone;

	public StorageListsRequest(int brigadeId, int startDate, int endDate)
	{
		this.brigadeId = brigadeId;
		this.startDate = startDate;
		this.endDate = endDate;
	}
}
