/*
 * Exposes four fixed int values in resIds, with named positions 0 to 3 pointing into the array.
 */
package app.resids2;

public abstract class IndexedResIds
{
	static
	{
		firstIndex = 0;
		secondIndex = 1;
		thirdIndex = 2;
		fourthIndex = 3;

		resIds =
		new int[] {
				2130903675,
				2130903676,
				2130903677,
				2130903678};
	}

	/**
	 * These constants are the valid indices into resIds.
	 */
	public static final int firstIndex;
	public static final int secondIndex;
	public static final int thirdIndex;
	public static final int fourthIndex;

	public static final int[] resIds;
}
