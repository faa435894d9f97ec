/*
 * Exposes one fixed int constant that is set in a static block.
 */
package app.resids2;

public abstract class ResIdsSingle
{
	static
	{
		resId = 2131034290;
	}

	public static final int resId;
}
