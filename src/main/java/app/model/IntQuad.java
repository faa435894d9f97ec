/*
 * Immutable holder for four int values, each exposed by its own getter.
 */
package app.model;

public final class IntQuad
{
	private final int first;
	private final int second;
	private final int third;
	private final int fourth;

	public IntQuad(int first, int second, int third, int fourth)
	{
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}

	public final int getFirst()
	{
		return first;
	}

	public final int getSecond()
	{
		return second;
	}

	public final int getFourth()
	{
		return fourth;
	}

	public final int getThird()
	{
		return third;
	}
}
