package app.model;

/**
 * Immutable wrapper around one int.
 */
public final class IdWrapper
{
	private final int value;

	public IdWrapper(int v)
	{
		value = v;
	}

	public final int getValue()
	{
		return value;
	}
}
