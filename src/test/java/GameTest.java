import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

public class GameTest
{
	/**
	 * A Vector, because the message listener can add entries from another thread while the tests
	 * read them.
	 */
	static final List<String> messages = new Vector<>();
	static Engine game;

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, then asserts, so a condition that never
	 * comes true fails the test.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for ( int i = 0; i < 100 && !condition.getAsBoolean(); i++ )
		{
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void press(int key, int expected) throws InterruptedException
	{
		game.keyPressed(key);
		// Also waits for pressedKeys to return to 0, so that the key has been consumed before the
		// next press.
		waitFor(() -> MenuScreen.selected == expected && Engine.pressedKeys == 0);
	}

	/**
	 * All tests share one running game, and each test that moves the selection brings it back to 0
	 * for the next.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(new File("target/GloftDIRU.jad").toPath()), "UTF-8");
		// The JAD copy swaps one URL value for "no", so that entry is left without a link.
		Files.write(jad.toPath(), text.replace("http://localhost/more", "no").getBytes("UTF-8"));
		Message.addListener((level, title, message, error) -> messages.add(message));
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "GloftDIRU" });
		// Waits for the menu to be shown once before any test runs.
		waitFor(() -> GloftDIRU.game != null && GloftDIRU.game.screenCounter == 1);
		game = GloftDIRU.game;
	}

	@Test
	public void menuLoadsTextsUrlsAndMusic()
	{
		assertEquals(17, MenuScreen.texts.length);
		assertTrue(MenuScreen.texts[3].indexOf('\n') > 0);
		// Entries 3, 5 and 6 have no URL.
		assertArrayEquals(new String[] { "http://localhost/ad1", "http://localhost/ad2", "http://localhost/ad3", null, "http://localhost/promo", null, null }, MenuScreen.urls);
		// the menu music plays, or has already ended where there is a sound device
		assertTrue(Engine.soundPlayer.currentPriority == 30 || Engine.soundPlayer.endCount > 0);
	}

	@Test
	public void upAndDownWrapAndSkipEntryWithoutUrl() throws Exception
	{
		// Expects down to skip entry 3 and the entries 5 and 6 without URLs, and to wrap from 4 to
		// 0 and from 0 back to 4.
		int down = game.getKeyCode(Canvas.DOWN);
		press(down, 1);
		press(Canvas.KEY_NUM8, 2);
		press(down, 4);
		press(down, 0);
		press(Canvas.KEY_NUM2, 4);
		press(game.getKeyCode(Canvas.UP), 2);
		press(Canvas.KEY_NUM2, 1);
		press(Canvas.KEY_NUM2, 0);
	}

	@Test
	public void selectHandsTheUrlToThePlatform() throws Exception
	{
		press(Canvas.KEY_NUM8, 1);
		// FIRE and the left soft key, -6, both open the selected URL, which shows up as a platform
		// message.
		game.keyPressed(game.getKeyCode(Canvas.FIRE));
		waitFor(() -> messages.toString().contains("http://localhost/ad2"));
		press(Canvas.KEY_NUM8, 2);
		game.keyPressed(-6);
		waitFor(() -> messages.toString().contains("http://localhost/ad3"));
		press(Canvas.KEY_NUM2, 1);
		press(Canvas.KEY_NUM2, 0);
	}

	@Test
	public void backReleasesTheScreenAndTheMenuComesBackAfresh() throws Exception
	{
		press(Canvas.KEY_NUM8, 1);
		String[] texts = MenuScreen.texts;
		// The right soft key, -7, leaves the menu; it must come back with a new texts array and
		// the selection reset to 0.
		game.keyPressed(-7);
		waitFor(() -> MenuScreen.texts != texts && MenuScreen.texts != null && game.screenCounter == 1);
		assertNotSame(texts, MenuScreen.texts);
		assertEquals(0, MenuScreen.selected);
	}

	@Test
	public void keysWaitWhileSuspended() throws Exception
	{
		game.hideNotify();
		// The press is recorded in pressedKeys but must not move the selection until the canvas is
		// shown again.
		game.keyPressed(Canvas.KEY_NUM8);
		Thread.sleep(300);
		assertEquals(0, MenuScreen.selected);
		game.showNotify();
		waitFor(() -> MenuScreen.selected == 1);
		press(Canvas.KEY_NUM2, 0);
	}

	@AfterClass
	public static void destroyEndsTheLoopAndReleasesTheSound() throws Exception
	{
		GloftDIRU.instance.destroyApp(true);
		int frame = MenuScreen.frame;
		Thread.sleep(300);
		// One more frame is allowed because the loop may have been inside an iteration when
		// running was cleared.
		assertTrue(MenuScreen.frame - frame <= 1);
		assertTrue(Engine.soundPlayer.stopped);
	}

	@Test
	public void loadersReadTheirFormats()
	{
		// Reads from offset 1, so the leading 9 is ignored.
		assertEquals(0x82F0FF90, Engine.readInt(new byte[] { 9, (byte) 0x82, (byte) 0xF0, (byte) 0xFF, (byte) 0x90 }, 1));
		byte[] first = Engine.loadResourceData("/osnd.f", 0);
		byte[] last = Engine.loadResourceData("/osnd.f", 6);
		// Both blocks start with a MIDI file header yet hold different data, which shows the
		// offsets select distinct entries.
		assertEquals("MThd", new String(first, 0, 4));
		assertEquals("MThd", new String(last, 0, 4));
		assertFalse(Arrays.equals(first, last));
		assertNull(Engine.loadResourceData("/none.f", 0));

		TextFont tips = Engine.loadFont("/tips.f", 0);
		assertEquals(4, tips.animations.length);
		assertEquals(tips.getFrameCount(0), tips.getFrameCount(2));
		assertEquals(12, tips.image.getHeight());
	}

	@Test
	public void drawStringCentresItsLinesOnTheAnchor()
	{
		Image image = Image.createImage(132, 80);
		Graphics g = image.getGraphics();
		g.fillRect(0, 0, 132, 80);
		// Anchor 3 is HCENTER | VCENTER; on the black fill, the box around all non-black pixels
		// must be centred on 66, 40.
		Engine.fonts[41].drawString(g, "HH\nHH", 66, 40, 3);
		int[] rgb = new int[132 * 80];
		image.getRGB(rgb, 0, 132, 0, 0, 132, 80);
		int top = 80, bottom = 0, left = 132, right = 0;
		for ( int i = 0; i < rgb.length; i++ )
		{
			if ( (rgb[i] & 0xFFFFFF) != 0 )
			{
				top = Math.min(top, i / 132);
				bottom = Math.max(bottom, i / 132);
				left = Math.min(left, i % 132);
				right = Math.max(right, i % 132);
			}
		}
		// Two lines are drawn, so the ink must span more than one line height.
		assertTrue(bottom - top > TextFont.lineHeight);
		assertEquals(66, (left + right) / 2, 2);
		assertEquals(40, (top + bottom) / 2, TextFont.lineHeight / 3);
	}

	@Test
	public void formatTextWrapsBetweenWords()
	{
		TextFont font = Engine.fonts[41];
		String text = Engine.formatText("one two three four five six seven eight", 40);
		assertEquals("one two three four five six seven eight", text.replace('\n', ' '));
		String[] lines = text.split("\n");
		for ( int i = 0; i < lines.length; i++ )
		{
			font.measure(lines[i]);
			assertTrue(TextFont.textWidth <= 40);
		}
		assertTrue(lines.length > 1);
		// getTextHeight must agree with the line count of the wrapped text.
		assertEquals(lines.length * TextFont.lineHeight, font.getTextHeight(text));
	}
}
