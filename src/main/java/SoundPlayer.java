/*
 * Plays MIDI sounds unpacked from bundled resources under a simple priority rule. load opens
 * /snd.f and reads its header, loadSound is then called per id to read that sound's bytes from the
 * current stream position, and closeStream ends loading. Preloaded ids become prefetched players,
 * others stay as byte streams, and ids from 15 up are read from /osnd.f when played. playSound
 * starts a sound only when it outranks the one playing; stopAll, also triggered at end of media,
 * clears that rank.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
	implements Runnable, PlayerListener
{
	public Thread thread;
	public boolean stopped;
	public ByteArrayInputStream[] soundStreams;
	public InputStream dataStream;
	public byte[] header;
	public Player musicPlayer = null;
	public Player[] soundPlayers = null;
	public int endCount = 0;

	public boolean soundEnabled;
	/**
	 * Rank of the sound now playing; Integer.MIN_VALUE means none.
	 */
	public int currentPriority;

	public SoundPlayer()
	{
	}

	public final void startThread()
	{
		stopped = false;

		thread = new Thread(this);
		// Priority 1 is Thread.MIN_PRIORITY; the thread only yields until stopped is set.
		thread.setPriority(1);
		thread.start();
	}

	public final void run()
	{
		while ( !stopped )
		{
			Thread.yield();
		}
	}

	/**
	 * Three ranks, 30 above 20 above 10, with unlisted ids at 0; a playing rank-20 sound blocks a
	 * rank-10 or another rank-20 sound but is cut off by a rank-30 one.
	 */
	private static int getPriority(int i)
	{
		switch ( i )
		{
			case 1:
			case 2:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				return 30;

			case 5:
			case 6:
			case 10:
			case 14:
				return 10;

			case 0:
			case 3:
			case 4:
			case 7:
			case 8:
			case 11:
			case 12:
			case 13:
				return 20;
		}
		
		return 0;
	}

	private static int indexOfSound(int i)
	{
		for ( int j = 0; j < Constants.preloadedSoundIds.length; j++ )
		{
			if ( i == Constants.preloadedSoundIds[j] )
			{
				return j;
			}
		}

		return -1;
	}

	public final void load()
	{
		if ( soundStreams != null )
		{
			return;
		}

		try
		{
			soundStreams = new ByteArrayInputStream[15];
			dataStream = getClass().getResourceAsStream("/snd.f");
			// Skips the file's first byte; the 120-byte header then holds 15 entries of 8 bytes.
			dataStream.skip(1L);
			header = new byte[120];
			new DataInputStream(dataStream).readFully(header);
			soundPlayers = new Player[Constants.preloadedSoundIds.length];
		}
		catch ( Exception exception )
		{
		}
	}

	public final void loadSound(int id)
	{
		try
		{
			if ( id > 15 )
			{
				return;
			}
			// Length is the int at byte 4 of the id's 8-byte entry, e.g. offset 20 for id 2; bytes
			// are read from wherever the stream stands, so calls follow the order of sounds in the
			// file.
			byte[] data = new byte[Engine.readInt(header, 4 + id * 8)];
			// A stream that ends before the sound does counts as failure: the exception is
			// swallowed and the id stays unloaded.
			new DataInputStream(dataStream).readFully(data);
			
			int index = indexOfSound(id);
			if ( index != -1 )
			{
				soundPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
				soundPlayers[index].addPlayerListener(this);
				soundPlayers[index].realize();
				soundPlayers[index].prefetch();
				return;
			}
			
			soundStreams[id] = new ByteArrayInputStream(data);
		}
		catch ( Exception e )
		{
		}
	}

	public final void closeStream()
	{
		try
		{
			// The lowest priority lets the next sound of any priority play.
			currentPriority = Integer.MIN_VALUE;
			dataStream.close();
			dataStream = null;
			header = null;
		}
		catch ( Exception ex )
		{
		}
	}

	public final void release()
	{
		// Stopping first means no player is running when deallocate and close run; setting stopped
		// lets run return.
		stopAll();
		if ( soundPlayers != null )
		{
			for ( int i = 0; i < Constants.preloadedSoundIds.length; i++ )
			{
				if ( soundPlayers[i] != null )
				{
					soundPlayers[i].deallocate();
					soundPlayers[i].close();
					soundPlayers[i] = null;
				}
			}

			soundPlayers = null;
		}
		soundStreams = null;
		stopped = true;
	}

	private void playResource(int i)
	{
		try
		{
			musicPlayer = Manager.createPlayer(new ByteArrayInputStream(Engine.loadResourceData("/osnd.f", i)), "audio/midi");
			musicPlayer.addPlayerListener(this);
			musicPlayer.prefetch();
			musicPlayer.start();
			((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(15);			
		}
		catch ( Exception e )
		{
			stopAll();
		}
	}

	private final void playStored(int id)
	{
		try
		{
			// Rewinds the stored bytes to their start so the same sound can be replayed.
			soundStreams[id].reset();
			musicPlayer = Manager.createPlayer(soundStreams[id], "audio/midi");
			musicPlayer.addPlayerListener(this);
			musicPlayer.prefetch();
			musicPlayer.start();
			
			((VolumeControl)musicPlayer.getControl("VolumeControl")).setLevel(15);
		}
		catch ( Exception e )
		{
			stopAll();
		}
	}
	
	public final void playSound(int id)
	{
		try
		{
			if ( id > 21 || !soundEnabled )
			{
				return;
			}
			
			int priority = getPriority(id);
			// Equal rank also returns, so a sound cannot restart itself while playing.
			if ( currentPriority >= priority )
			{
				return;
			}
			
			stopAll();
			currentPriority = priority;
			
			if ( id >= 15 )
			{
				// Ids 15..21 map to entries 0..6 of /osnd.f, e.g. id 17 to entry 2.
				playResource(id - 15);
			}
			else
			{
				int index = indexOfSound(id);
				if ( index == -1 )
				{
					playStored(id);
					return;
				}
				
				if ( soundPlayers != null && soundPlayers[index] != null )
				{
					soundPlayers[index].start();
					((VolumeControl)soundPlayers[index].getControl("VolumeControl")).setLevel(15);
				}
			}
		}
		catch ( Exception ex )
		{
			stopAll();
		}
	}

	public final void stopAll()
	{
		try
		{
			if ( soundPlayers != null )
			{
				for ( int i = 0; i < Constants.preloadedSoundIds.length; i++ )
				{
					if ( soundPlayers[i] != null )
					{
						// Preloaded players are stopped but kept, while the music player is freed
						// and closed each time.
						if ( soundPlayers[i].getState() == Player.STARTED )
						{
							soundPlayers[i].stop();
						}
					}
				}
			}
			
			if ( musicPlayer != null )
			{
				if ( musicPlayer.getState() == Player.STARTED )
				{
					musicPlayer.stop();
				}

				if ( musicPlayer.getState() == Player.PREFETCHED )
				{
					musicPlayer.deallocate();
				}

				musicPlayer.close();
			}
		}
		catch ( Exception ex )
		{
		}

		musicPlayer = null;
		currentPriority = Integer.MIN_VALUE;
	}

	public final void playerUpdate(Player play, String state, Object obj)
	{
		if ( state.equals(END_OF_MEDIA) )
		{
			// Counts finished sounds; stopAll then lets the next sound of any rank play.
			endCount++;
			stopAll();
		}
	}
}
