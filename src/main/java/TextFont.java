/*
 * Draws text in a small system font and draws frames cut from a sprite-sheet image. The private
 * lines walker splits text on newlines, records the widest line in the shared static textWidth and
 * the font height in lineHeight, and draws each line only when given a Graphics, so measure and
 * getTextHeight reuse it without drawing. Both statics are overwritten by each call on any
 * instance, so callers read them straight after measuring.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFont
{
	public static int textWidth;
	public static int lineHeight;

	public int palette;
	public int style;
	public int[] colors;
	public short[] frames;
	public byte[][] animations;
	public Image image;

	/**
	 * Walks the lines of s, drawing each when g is given, and returns how many there are.
	 */
	private int lines(Graphics g, String s, int x, int y, int anchor)
	{
		// The style field picks the font style, and the text colour is the palette entry in
		// colors.
		Font font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
		int count = 0;
		int start = 0;
		textWidth = 0;
		lineHeight = font.getHeight();
		if ( g != null )
		{
			g.setFont(font);
			g.setColor(colors[palette]);
		}
		// With <=, text ending in a newline counts an empty last line, and an empty string counts
		// as one line.
		while ( start <= s.length() )
		{
			int end = s.indexOf('\n', start);
			if ( end < 0 )
			{
				end = s.length();
			}
			String line = s.substring(start, end);
			textWidth = Math.max(textWidth, font.stringWidth(line));
			if ( g != null )
			{
				// Only horizontal centring is honoured per line; vertical centring is done by
				// drawString moving y.
				g.drawString(line, x, y + count * lineHeight, (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP);
			}
			count++;
			start = end + 1;
		}
		return count;
	}

	public void measure(String s)
	{
		lines(null, s, 0, 0, 0);
	}

	public int getTextHeight(String s)
	{
		return lines(null, s, 0, 0, 0) * lineHeight;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		if ( (anchor & Graphics.VCENTER) != 0 )
		{
			// Moves up by half the block height: two lines of height 14 drawn at y 40 start at 26.
			y -= getTextHeight(s) / 2;
		}
		lines(g, s, x, y, anchor);
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int transform, int dx, int dy)
	{
		// Each frame takes six shorts in frames, so frame 2 starts at index 12.
		int i = frame * 6;
		g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], transform, x + dx + frames[i + 4], y + dy + frames[i + 5], Graphics.TOP | Graphics.LEFT);
	}

	public void drawAnimationFrame(Graphics g, int animation, int index, int x, int y, int transform, int dx, int dy)
	{
		drawFrame(g, animations[animation][index], x, y, transform, dx, dy);
	}

	public int getFrameCount(int animation)
	{
		return animations[animation].length;
	}
}
