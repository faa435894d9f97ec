/*
 * Exposes two fixed int constants that are set in a static block.
 */
package app.resids2;

public abstract class ResIdsPairA
{
	static
	{
		firstResId = 2131099907;
		secondResId = 2131099908;
	}

	public static final int firstResId;
	public static final int secondResId;
}
