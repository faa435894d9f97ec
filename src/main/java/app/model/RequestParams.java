package app.model;

/**
 * Plain mutable holder; constructor arguments map to the fields in declaration order.
 */
public final class RequestParams
{
	public int itemId;
	public int sourceId;
	public int width;
	public int height;
	public int offset;
	public boolean enabled;

	public RequestParams(int any1, int any2, int any3, int any4, int any5, boolean any6)
	{
		itemId = any1;
		sourceId = any2;
		width = any3;
		height = any4;
		offset = any5;
		enabled = any6;
	}
}
