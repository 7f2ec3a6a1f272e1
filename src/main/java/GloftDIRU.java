/*
 * Starts the MIDlet only once: it creates and shows the full-screen Engine canvas, loads font 41,
 * loads the 15 sound bank entries and starts the sound thread, then sets state 0 with nextState 9
 * and starts the game loop thread. destroyApp stops that loop and releases the sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDIRU
	extends MIDlet
{
	public static GloftDIRU instance;
	public static Engine game;

	protected void startApp()
	{
		// A later startApp, for example after a pause, returns here so nothing is built twice.
		if ( game != null )
		{
			return;
		}
		instance = this;
		game = new Engine();
		game.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(game);
		Engine.fonts[41] = Engine.loadFont("/font.f", 0);

		Engine.soundPlayer = new SoundPlayer();
		Engine.soundPlayer.load();
		for ( int id = 0; id < 15; id++ )
		{
			Engine.soundPlayer.loadSound(id);
		}
		// Closed only after all 15 entries have been read from it.
		Engine.soundPlayer.closeStream();
		Engine.soundPlayer.startThread();
		Engine.soundPlayer.soundEnabled = true;

		game.setState(0);
		Engine.nextState = 9;
		new Thread(game).start();
	}

	protected void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		game.running = false;
		Engine.soundPlayer.release();
		notifyDestroyed();
	}
}
