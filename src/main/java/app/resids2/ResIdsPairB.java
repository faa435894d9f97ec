/*
 * Exposes two fixed int constants that are set in a static block.
 */
package app.resids2;

public abstract class ResIdsPairB
{
	static
	{
		firstResId = 2131165326;
		secondResId = 2131165327;
	}

	public static final int firstResId;
	public static final int secondResId;
}
