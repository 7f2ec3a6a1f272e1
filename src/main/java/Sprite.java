/**
 * Wraps a TextFont as its drawing source; the position and parent arguments are ignored.
 */
public final class Sprite
{
	public TextFont source;

	public Sprite(TextFont source, int x, int y, Sprite parent)
	{
		this.source = source;
	}
}
