/*
 * Plays short sounds from byte arrays through 16 fixed player slots that share two volume groups.
 * load builds and prefetches a player for a slot and tags the slot with a group. play and playLoop
 * first stop the player that was last started, which is held in currentPlayer, then rewind and
 * start the slot's player. release and releaseAll close players. setVolume clamps a group's level
 * and applies it to every loaded player in that group, stopping them when the level is zero.
 * Exceptions from the media API are caught and dropped throughout.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameEvents
{

	private static final String[] MIME_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/x-nokia-rng"};
	/**
	 * Level of each volume group, from 0 to 100. The group index that load stores for a slot
	 * selects an entry, so only groups 0 and 1 exist.
	 */
	private static int[] volumes = {100, 100};
	private static Player[] players = new Player[16];
	private static VolumeControl[] volumeControls = new VolumeControl[16];
	private static int[] channelSounds = new int[16];
	/**
	 * Set after a successful load and cleared when a rewind fails. From then on playLoop starts
	 * that slot without rewinding it.
	 */
	private static boolean[] loaded = new boolean[16];
	private static Player currentPlayer;

	public static final void setVolume(int group, int volume)
	{
		if (volume < 0)
		{
			volume = 0;
		} else if (volume > 100)
		{
			volume = 100;
		}
		// Setting an unchanged level returns at once, so players already stopped by a zero level
		// are not touched again.
		if (volumes[group] != volume)
		{
			volumes[group] = volume;
			for (int i = 0; i < 16; i++)
			{
				if ((players[i] != null)
						&& (channelSounds[i] == group))
				{
					if (volume > 0)
					{
						volumeControls[i].setLevel(volume);
					} else
					{
						stop(i);
					}
				}
			}

		}
	}

	public static final int getVolume(int group)
	{
		return volumes[group];
	}

	public static final void load(int soundIdx, int volIdx, int mimeTypeIdx, byte[] sound)
	{
		// Failures are swallowed; play ignores a slot without a player. The slot's previous player
		// is released first, and a player that fails to load is closed.
		release(soundIdx);
		Player player = null;
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(sound), MIME_TYPES[mimeTypeIdx]);
			player.prefetch();
			VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
			volumeControl.setLevel(volumes[volIdx]);
			players[soundIdx] = player;
			volumeControls[soundIdx] = volumeControl;
			channelSounds[soundIdx] = volIdx;
			loaded[soundIdx] = true;
		} catch (Exception e)
		{
			if (player != null)
			{
				player.close();
			}
		}
	}

	public static final void release(int soundIdx)
	{
		Player player = players[soundIdx];
		if (player != null)
		{
			stop(soundIdx);
			player.close();
			players[soundIdx] = null;
			volumeControls[soundIdx] = null;
			if (player == currentPlayer)
			{
				currentPlayer = null;
			}
		}
	}

	public static final void releaseAll()
	{
		for (int i = 0; i < 16; i++)
		{
			release(i);
		}
	}

	public static final void play(int soundIdx)
	{
		playLoop(soundIdx, 1, true);
	}

	public static final void playLoop(int soundIdx, int repetitionCount, boolean oneShot)
	{
		Player player = players[soundIdx];
		int volume = volumes[channelSounds[soundIdx]];
		// A looping request (oneShot false) is ignored while its player is already started, so
		// repeated calls leave a running loop alone instead of restarting it.
		if ((player != null) && (volume > 0)
				&& ((oneShot) || (player.getState() != Player.STARTED)))
		{
			if ((oneShot)
					|| (player != currentPlayer))
			{
				stopAll();
			}
			if (loaded[soundIdx])
			{
				try
				{
					player.setMediaTime(0L);
				} catch (Exception e)
				{
					loaded[soundIdx] = false;
				}
			}

			try
			{
				// A repetition count of 1 plays the sound once. In the media API, -1 loops it
				// without end.
				player.setLoopCount(repetitionCount);
			} catch (Exception e)
			{
			}
			try
			{
				player.start();
				currentPlayer = player;
			} catch (Exception e)
			{
			}
		}
	}

	public static final void stop(int soundIdx)
	{
		Player player;
		if ((player = players[soundIdx]) != null)
		{
			try
			{
				player.stop();
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Stops only the player last started through playLoop, not every slot.
	 */
	public static final void stopAll()
	{
		if (currentPlayer != null)
		{
			try
			{
				currentPlayer.stop();
			} catch (Exception e)
			{
			}
		}
	}
}
