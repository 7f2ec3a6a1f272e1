/*
 * Runs the game canvas from one thread loop that, in state 0, moves to the pending nextState,
 * builds the menu when that is 9, renders the menu while mode is 3, advances the menu frame
 * counter and repaints every 100 ms from one offscreen image. Key presses are ORed into the static
 * pressedKeys mask that isKeyPressed tests. Static loaders read fonts, string tables and indexed
 * data blocks from bundled resources, and formatText wraps text with the font in slot 41, which
 * must be loaded before it is called.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine
	extends Canvas
	implements Runnable
{
	public static Image offscreenImage;
	public static TextFont[] fonts = new TextFont[42];
	public static Sprite[] sprites = new Sprite[1];
	public static SoundPlayer soundPlayer;

	public static int nextState;
	public static int pressedKeys;
	public static boolean suspended;
	public static int mode;

	// pairs of a game action or key code and the bit it sets in pressedKeys; -7 and -6 are the
	// right and left soft keys
	private static final int[] ACTION_BITS = { UP, 0x4, DOWN, 0x8, FIRE, 0x10 };
	private static final int[] KEY_BITS = { KEY_NUM2, 0x4000, KEY_NUM8, 0x10000, KEY_NUM5, 0x8000, -7, 0x20, -6, 0x40 };

	public volatile boolean running = true;
	public int state;
	public int screenCounter;
	public MenuScreen menu;
	public Graphics graphics;

	public final void setState(int s)
	{
		state = s;
	}

	public static void setMode(int m)
	{
		mode = m;
	}

	public final void run()
	{
		// The loop ends only when running turns false, which destroyApp sets; an iteration already
		// under way still finishes.
		while ( running )
		{
			if ( state == 0 )
			{
				// The menu is built only on the move to state 9, and offscreenImage must exist by
				// then to supply the drawing Graphics.
				if ( nextState == 9 )
				{
					menu = new MenuScreen();
					graphics = offscreenImage.getGraphics();
					MenuScreen.init();
					soundPlayer.playSound(15);
				}
				state = nextState;
			}

			if ( mode == 3 )
			{
				menu.render(graphics);
			}
			// Counts every pass, whether or not the menu was rendered.
			MenuScreen.frame++;
			repaint();

			try
			{
				Thread.sleep(100);
			}
			catch ( InterruptedException e )
			{
			}
		}
	}

	protected final void paint(Graphics g)
	{
		if ( offscreenImage != null )
		{
			g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected final void keyPressed(int key)
	{
		int action = getGameAction(key);
		// ACTION_BITS and KEY_BITS are read as pairs, hence the step of 2.
		for ( int i = 0; i < ACTION_BITS.length; i += 2 )
		{
			if ( action == ACTION_BITS[i] )
			{
				// Bits are only ever set here, so a key stays pressed until something else clears
				// pressedKeys.
				pressedKeys |= ACTION_BITS[i + 1];
			}
		}
		for ( int i = 0; i < KEY_BITS.length; i += 2 )
		{
			if ( key == KEY_BITS[i] )
			{
				pressedKeys |= KEY_BITS[i + 1];
			}
		}
	}

	public static boolean isKeyPressed(int mask)
	{
		return (pressedKeys & mask) != 0;
	}

	protected final void hideNotify()
	{
		suspended = true;
	}

	protected final void showNotify()
	{
		suspended = false;
	}

	public final void drawSelectHint()
	{
		sprites[0].source.drawFrame(graphics, 1, 0, 176, 0, 0, 0);
	}

	public final void drawBackHint()
	{
		sprites[0].source.drawFrame(graphics, 2, 132, 176, 0, 0, 0);
	}

	private static DataInputStream open(String name)
	{
		// A missing resource is not caught here; the first read on the stream fails instead, and
		// each caller catches that.
		return new DataInputStream(Engine.class.getResourceAsStream(name));
	}

	/**
	 * Layout: a colour-count byte and that many ints, a frame-count byte and six shorts per frame,
	 * an animation-count byte and, for each animation, a length byte and that many frame indexes,
	 * then a PNG image only if there are any frames; any failure returns null.
	 */
	public static TextFont loadFont(String name, int palette)
	{
		TextFont font = new TextFont();
		font.palette = palette;
		try
		{
			DataInputStream in = open(name);
			font.colors = new int[in.readUnsignedByte()];
			for ( int i = 0; i < font.colors.length; i++ )
			{
				font.colors[i] = in.readInt();
			}
			// The six shorts are the source x, y, width and height and the draw x and y offsets
			// that drawFrame uses.
			font.frames = new short[in.readUnsignedByte() * 6];
			for ( int i = 0; i < font.frames.length; i++ )
			{
				font.frames[i] = in.readShort();
			}
			font.animations = new byte[in.readUnsignedByte()][];
			for ( int i = 0; i < font.animations.length; i++ )
			{
				font.animations[i] = new byte[in.readUnsignedByte()];
				in.readFully(font.animations[i]);
			}
			if ( font.frames.length > 0 )
			{
				font.image = Image.createImage(in);
			}
			in.close();
		}
		catch ( Exception e )
		{
			return null;
		}
		return font;
	}

	/**
	 * If reading fails part way, the strings read so far are kept and the rest stay null.
	 */
	public static String[] loadStrings(String name, int n)
	{
		String[] strings = new String[n];
		try
		{
			DataInputStream in = open(name);
			for ( int i = 0; i < n; i++ )
			{
				strings[i] = in.readUTF();
			}
			in.close();
		}
		catch ( Exception e )
		{
		}
		return strings;
	}

	public static byte[] loadResourceData(String name, int index)
	{
		try
		{
			DataInputStream in = open(name);
			// The table has 8-byte entries, each a big-endian offset past the table and a length;
			// for index 2, bytes 16 to 19 give the skip and bytes 20 to 23 give the size.
			byte[] table = new byte[in.readUnsignedByte() * 8];
			in.readFully(table);
			in.skipBytes(readInt(table, index * 8));
			byte[] data = new byte[readInt(table, index * 8 + 4)];
			in.readFully(data);
			in.close();
			return data;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	public static int readInt(byte[] bytes, int pos)
	{
		// Only the first byte is left unmasked, because shifting it by 24 drops any sign
		// extension; 0x82, 0xF0, 0xFF, 0x90 give 0x82F0FF90.
		return bytes[pos] << 24 | (bytes[pos + 1] & 0xFF) << 16 | (bytes[pos + 2] & 0xFF) << 8 | bytes[pos + 3] & 0xFF;
	}

	/**
	 * Greedy word wrap that keeps adding words while the joined line measures no wider than width;
	 * a word wider than width still gets a line of its own.
	 */
	public static String formatText(String text, int width)
	{
		StringBuffer out = new StringBuffer();
		String line = null;
		int start = 0;
		// Using <= lets the last word after the final space be taken; after it, start becomes
		// length + 1 and the loop stops.
		while ( start <= text.length() )
		{
			int end = text.indexOf(' ', start);
			if ( end < 0 )
			{
				end = text.length();
			}
			String word = text.substring(start, end);
			if ( line == null )
			{
				line = word;
			}
			else
			{
				String joined = line + " " + word;
				fonts[41].measure(joined);
				// measure leaves its result in the static TextFont.textWidth, which is read here.
				if ( TextFont.textWidth > width )
				{
					out.append(line).append('\n');
					line = word;
				}
				else
				{
					line = joined;
				}
			}
			start = end + 1;
		}
		return out.append(line).toString();
	}
}
