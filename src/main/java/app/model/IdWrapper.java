/*
 * Immutable holder for a single int value.
 */
package app.model;

public final class IdWrapper
{
	private final int value;

	public IdWrapper(int value)
	{
		this.value = value;
	}

	public final int getValue()
	{
		return value;
	}
}
