package app.model;

/**
 * Immutable; the getters return the constructor arguments in the same order, first to fourth.
 */
public final class IntQuad
{
	private final int first;
	private final int second;
	private final int third;
	private final int fourth;

	public IntQuad(int any1, int any2, int any3, int any4)
	{
		first = any1;
		second = any2;
		third = any3;
		fourth = any4;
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
