/*
 * Tests the sound bank loaded from /snd.f. The setup repeats the loading steps of startApp without
 * starting the thread, and the tests check which ids are held as prefetched players and which as
 * byte streams, loading from a stream that returns few bytes per read, the priority rules of
 * playSound, what endOfMedia does and what release frees.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SoundPlayerTest
{
	SoundPlayer sound = new SoundPlayer();

	@Before
	public void loadBank()
	{
		sound.load();
		for ( int id = 0; id < 15; id++ )
		{
			sound.loadSound(id);
		}
		sound.closeStream();
		sound.soundEnabled = true;
	}

	@Test
	public void bankKeepsPlayersForPreloadedIdsAndBytesForTheRest()
	{
		for ( int id = 0, preloaded = 0; id < 15; id++ )
		{
			if ( preloaded < Constants.preloadedSoundIds.length && Constants.preloadedSoundIds[preloaded] == id )
			{
				// soundPlayers is indexed by position in preloadedSoundIds, not by sound id.
				assertEquals(Player.PREFETCHED, sound.soundPlayers[preloaded++].getState());
				assertNull(sound.soundStreams[id]);
			}
			else
			{
				// Every other id keeps a stream whose available byte count matches the block
				// loadResourceData reads for that id.
				assertEquals(Engine.loadResourceData("/snd.f", id).length, sound.soundStreams[id].available());
			}
		}
	}

	@Test
	public void bankLoadsFromAStreamThatGivesFewBytesPerRead() throws Exception
	{
		SoundPlayer trickled = new SoundPlayer();
		trickled.load();
		trickled.dataStream.close();
		// Returns at most 7 bytes per read, so loadSound must keep reading until each block is
		// full.
		trickled.dataStream = new FilterInputStream(getClass().getResourceAsStream("/snd.f"))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 7));
			}
		};
		trickled.dataStream.skip(121);
		for ( int id = 0; id < 15; id++ )
		{
			trickled.loadSound(id);
		}
		byte[] expected = Engine.loadResourceData("/snd.f", 14);
		byte[] loaded = new byte[expected.length];
		trickled.soundStreams[14].read(loaded);
		assertArrayEquals(expected, loaded);
		assertNotNull(trickled.soundPlayers[2]);
		trickled.release();
	}

	@Test
	public void playSoundKeepsThePriorityRules()
	{
		// low is the player for id 5 and mid the player for id 0.
		Player low = sound.soundPlayers[1];
		Player mid = sound.soundPlayers[0];
		// Id 5 starts, 14 makes no music player, 0 stops 5 and starts itself, 15 stops 0 and
		// starts music, and 21 leaves that music in place.
		sound.playSound(5);
		assertEquals(Player.STARTED, low.getState());
		sound.playSound(14);
		assertNull(sound.musicPlayer);
		sound.playSound(0);
		assertEquals(Player.PREFETCHED, low.getState());
		assertEquals(Player.STARTED, mid.getState());
		sound.playSound(15);
		assertEquals(Player.PREFETCHED, mid.getState());
		Player music = sound.musicPlayer;
		assertEquals(Player.STARTED, music.getState());
		sound.playSound(21);
		assertSame(music, sound.musicPlayer);

		sound.stopAll();
		sound.soundEnabled = false;
		// With sound disabled, the prefetched player for id 0 must stay idle.
		sound.playSound(0);
		assertEquals(Player.PREFETCHED, mid.getState());
	}

	@Test
	public void endOfMediaFreesThePriority()
	{
		sound.playSound(16);
		Player music = sound.musicPlayer;
		// endOfMedia closes the music player and frees its priority, so sound 3 can start a new
		// one.
		sound.playerUpdate(music, "endOfMedia", null);
		assertEquals(Player.CLOSED, music.getState());
		sound.playSound(3);
		assertNotNull(sound.musicPlayer);
		assertNotSame(music, sound.musicPlayer);
	}

	@Test
	public void releaseFreesThePlayers()
	{
		Player player = sound.soundPlayers[0];
		sound.startThread();
		// Release must close the players, drop both arrays and stop the thread started just
		// before.
		sound.release();
		assertEquals(Player.CLOSED, player.getState());
		assertNull(sound.soundPlayers);
		assertNull(sound.soundStreams);
		assertTrue(sound.stopped);
	}
}
