/*
 * Mutable public-field bundle of ids, dimensions, an offset and an enabled flag, all set through
 * the constructor.
 */
package app.model;

public final class RequestParams
{
	public int itemId;
	public int sourceId;
	public int width;
	public int height;
	public int offset;
	public boolean enabled;

	public RequestParams(int itemId, int sourceId, int width, int height, int offset, boolean enabled)
	{
		this.itemId = itemId;
		this.sourceId = sourceId;
		this.width = width;
		this.height = height;
		this.offset = offset;
		this.enabled = enabled;
	}
}
