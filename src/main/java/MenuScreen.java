/*
 * Draws and drives a five-page promotional menu on a 132x176 screen, so 66 and 88 below are its
 * horizontal and vertical centres. The constructor allocates the arrays and must run before init,
 * which loads fonts, images and the text table and resolves one url per page. render is then
 * called each frame to draw the page in selected, read keys and animate the arrows.
 * releaseResources nulls the shared static state, so the constructor and init are needed again
 * before the next render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
	public static Image[] adImages;
	public static Image[] images;

	public static TextFont font;
	public static TextFont background;
	public static TextFont tips;
	
	/**
	 * Indexed by page 0..4; a null entry hides the select hint and highlight, and for page 3 makes
	 * navigation skip the page.
	 */
	public static String[] urls;
	public static String[] texts;

	public static int selected;
	public static int frame;
	public static int tick;
	
	public int offset;
	public boolean reverse;
	
	public MenuScreen()
	{
		adImages = new Image[4];
		images = new Image[3];
		urls = new String[7];
		Engine.offscreenImage = Image.createImage(132, 176);
		background = Engine.loadFont("/iga.f", 0);
	}

	private static void openUrl(String url)
	{
		try
		{
			// Under MIDP a true result means the request is served only after the application
			// exits, so it is destroyed at once; any failure is ignored and the menu stays.
			if ( GloftDIRU.instance.platformRequest(url) )
			{
				GloftDIRU.instance.destroyApp(true);
			}
		}
		catch ( Exception e )
		{
		}
	}

	public static void init()
	{
		font = Engine.fonts[41];
		font.palette = 3;
		tips = Engine.loadFont("/tips.f", 0);

		try
		{
			adImages[0] = Image.createImage("/ad1");
			adImages[1] = Image.createImage("/ad2");
			adImages[2] = Image.createImage("/ad3");
			adImages[3] = Image.createImage("/ad4");
			
			Engine.sprites[0] = new Sprite(Engine.loadFont("/ui.f", 0), 0, 0, null);
		}
		catch ( Exception e )
		{
		}

		// The table survives between inits until releaseResources nulls it, so the formatting
		// below is applied once per load.
		if ( texts == null )
		{
			texts = Engine.loadStrings("/lang_IGA.f", 17);
		
			texts[3] = Engine.formatText(texts[3], 82);
			texts[4] = Engine.formatText(texts[4], 82);
			texts[5] = Engine.formatText(texts[5], 82);
		}
		
		// entries 6..10 of the text table are application property keys holding the ad urls
		for ( int i = 6, j = 0; i <= 10; ++i, ++j )
		{
			urls[j] = GloftDIRU.instance.getAppProperty(texts[i]);
			if ( urls[j] == null || urls[j].compareTo("no") == 0 || urls[j].compareTo("") == 0 )
			{
				urls[j] = null;
			}
		}

		selected = 0;
		Engine.setMode(3);

		GloftDIRU.game.screenCounter++;
	}

	private static void drawHighlight(Graphics g, int fh)
	{
		int h;
		int y;
		int w;
		// Example: frame 27 gives 7, so the box shows; frame 23 gives 3, so it does not.
		int off = frame % 10;
		// blinks: drawn only during the second half of every 10 frames
		if ( urls[selected] == null || off < 5 )
		{
			return;
		}
		String s = selected < 3 ? texts[5] : texts[4];

		font.measure(s);
		w = TextFont.textWidth + 6;

		h = font.getTextHeight(s) + 4;
		// Example with fh 10 on pages 3 and 4: y is 110 and the box is drawn 20 lower, at 130; on
		// pages 0..2 with a box height of 14, y is 88 - 7 + 5 = 86.
		if ( selected >= 3 )
		{
			y = 110 + fh / 2;
			y -= 5;
		}
		else
		{
			y = 88 - (h >> 1);
			y += 5;
		}

		g.setClip(0, 0, 132, 176);
		g.setColor(0xFF0000);
		
		if ( off >= 5 )
		{
			g.fillRect(66 - (w >> 1), y + (selected >= 3 ? 20 : 0), w, h);
			font.drawString(g, s, 66, y + (selected >= 3 ? 21 : 1), Graphics.HCENTER);
		}
	}

	private static void drawBackground(Graphics g)
	{
		int r = 138;
		int b = 189;

		g.setClip(0, 0, 132, 176);

		// Each 12-pixel band sits 88/16 pixels further from the centre than the last, so bands
		// overlap and the outer, darker one wins; colour fades from red 138 blue 189 at i 0 to red
		// 63 blue 69 at i 15, with no green.
		for ( int i = 0; i < 16; i++ )
		{
			g.setColor(r << 16 | b);

			int y = 88 + ((88 * i) / 16);

			g.fillRect(0, y, 132, 12);
			g.fillRect(0, 88 - ((88 * (i + 1)) / 16), 132, 12);
			
			r -= 5;
			b -= 8;
		}
	}

	public final void render(Graphics g)
	{
		int off;
		int h;
		int w;
		drawBackground(g);
		int palette = font.palette;
		font.palette = 3;
		
		if ( selected < 3 )
		{
			// The caption is centred in the space the image leaves: h is 176 minus image height
			// minus 3 and the text centre is 176 - h/2, so a 100-pixel image gives h 73 and y 140.
			w = (132 - adImages[selected].getWidth()) >> 1;
			h = 176 - adImages[selected].getHeight();
			h -= 3;
			g.drawImage(adImages[selected], w, 123, Graphics.BOTTOM | Graphics.LEFT);
			font.drawString(g, texts[selected], 66, 176 - (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
		else if ( selected == 3 )
		{
			g.drawImage(adImages[3], 66, 3, Graphics.TOP | Graphics.HCENTER);
			int spangap = 0;
			font.measure(texts[11]);
			font.drawString(g, texts[11], 66, 50, Graphics.TOP | Graphics.HCENTER);
			spangap = (TextFont.lineHeight + 3);

			font.style = 1;
			font.measure(texts[12]);
			font.drawString(g, texts[12], 66, 50 + spangap, Graphics.TOP | Graphics.HCENTER);

			// texts[12] may span lines, so its newlines are counted to push the next lines down;
			// with lineHeight 10 and one newline, spangap grows from 13 to 39.
			int cnt = 0;
			for ( int i = 0, l = texts[12].length(); i < l; ++i )
			{
				if ( texts[12].charAt(i) == '\n' )
				{
					++cnt;
				}
			}

			spangap += (TextFont.lineHeight + 3) * (1 + cnt);

			font.style = 0;
			font.measure(texts[13]);
			font.drawString(g, texts[13], 66, 50 + spangap, Graphics.TOP | Graphics.HCENTER);
			spangap += (TextFont.lineHeight + 3);

			font.measure(texts[14]);
			font.drawString(g, texts[14], 66, 50 + spangap, Graphics.TOP | Graphics.HCENTER);
			spangap += (TextFont.lineHeight + 3);

			font.measure(texts[15]);
			font.drawString(g, texts[15], 66, 50 + spangap, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			Sprite sprite = Engine.sprites[0];
			sprite.source.drawFrame(g, 0, 66, 3, 0, 0, 0);
			font.style = 2;
			font.measure(texts[16]);
			font.drawString(g, texts[16], 66, 32, Graphics.TOP | Graphics.HCENTER);
			h = 32;
			h += TextFont.lineHeight;
			h += 2;
			
			font.style = 0;
			font.measure(texts[3]);
			
			off = 88;
			off -= TextFont.lineHeight / 2;
			
			// texts[3] starts below the title but no higher than half a line above the centre;
			// with lineHeight 10, h is 44 and off 83, so 83 is used.
			if ( h < off )
			{
				h = off;
			}
			
			font.drawString(g, texts[3], 66, h, Graphics.TOP | Graphics.HCENTER);
		}

		int fh = TextFont.lineHeight;
		
		if ( urls[selected] != null && !Engine.suspended )
		{
			GloftDIRU.game.drawSelectHint();
		}
		
		if ( !Engine.suspended )
		{
			GloftDIRU.game.drawBackHint();
		}

		// While suspended nothing below runs: no highlight, key handling or arrow animation.
		if ( Engine.suspended )
		{
			return;
		}
		
		if ( urls[selected] != null )
		{
			drawHighlight(g, fh);
		}

		font.palette = palette;
		
		if ( Engine.isKeyPressed(16388) )
		{
			selected--;
			
			if ( selected < 0 )
			{
				selected = 4;
			}

			// Only page 3 is skipped when it has no url, so going back from 4 lands on 2.
			if ( urls[selected] == null && selected == 3 )
			{
				selected--;
			}
		}
		else if ( Engine.isKeyPressed(65544) )
		{
			selected++;
			
			selected %= 5;

			// Example: forward from 2 reaches 3 and, with no url, moves on to 4; from 4 it wraps
			// to 0.
			if ( urls[selected] == null && selected == 3 )
			{
				selected++;
				selected %= 5;
			}
		}

		else if ( Engine.isKeyPressed(32784) )
		{
			openUrl(urls[selected]);
		}
		else if ( Engine.isKeyPressed(64) )
		{
			openUrl(urls[selected]);
		}
		else if ( Engine.isKeyPressed(32) )
		{
			// Leaving frees everything and returns before the arrows are drawn, as the fonts are
			// now null.
			releaseResources();
			GloftDIRU.game.setState(0);
			Engine.nextState = 9;
			GloftDIRU.game.screenCounter = 0;
			Engine.pressedKeys = 0;
			Engine.suspended = false;
			return;
		} 
			
		tips.drawAnimationFrame(g, Engine.isKeyPressed(16388) ? 2 : 0, frame % tips.getFrameCount(0), 15 + offset, 88 + 6, 0, 0, 0);
		tips.drawAnimationFrame(g, Engine.isKeyPressed(65544) ? 3 : 1, frame % tips.getFrameCount(1), 117 - offset, 88 + 6, 0, 0, 0);

		offset += reverse ? -1 : 1;
			
		// Starting at 0 the offset runs 1, 2, 3, 4, flips, runs 3, 2, 1, 0, flips again, and
		// repeats.
		if ( offset > 3 || offset < 1 )
		{
			reverse = !reverse;
		}
		
		
		Engine.pressedKeys = 0;
	}

	/**
	 * Elements are cleared before each array is dropped; with texts null, the next init reloads
	 * and reformats the table.
	 */
	public static void releaseResources()
	{
		int i;
		int l;
		l = adImages.length;
		i = 0;
		while ( i < l )
		{
			adImages[i] = null;
			i++;
		}
		adImages = null;
		
		l = images.length;
		i = 0;
		while ( i < l )
		{
			images[i] = null;
			i++;
		}
		images = null;
		
		l = urls.length;
		i = 0;
		while ( i < l )
		{
			urls[i] = null;
			i++;
		}
		urls = null;
		
		l = texts.length;
		i = 0;
		while ( i < l )
		{
			texts[i] = null;
			i++;
		}
		texts = null;
		
		font = null;
		background = null;
		tips = null;

		tick = 0;
		System.gc();
	}
}
