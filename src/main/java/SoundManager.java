/*
 * Loads each tone resource once into a static Sound and plays one sound at a time. Every play
 * method stops the current sound first. Unless sound is disabled, it then plays its own sound once
 * and remembers it as currentSound, so the next play or a disable can stop it.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager
{
	private static boolean soundEnabled = true;
	
	private static Sound titleSound;
	private static Sound menuSound;
	private static Sound finishSound;
	private static Sound lossSound;
	private static Sound winSound;
	private static Sound passSound;
	private static Sound startSound;
	
	/**
	 * Reads up to buffer.length bytes through the shared scratch buffer and copies exactly the
	 * bytes read into the new Sound; a longer resource is cut off at the buffer size.
	 */
	public static Sound loadSound(MIDlet midlet, String name, byte buffer[]) throws java.io.IOException
	{
		DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(name));
		int length = 0, read;
		// read returns -1 at end of stream, which ends the loop, and so does a full buffer.
		while (length < buffer.length && (read = stream.read(buffer, length, buffer.length - length)) > 0)
			length += read;
		byte soundData[] = new byte[length];
		System.arraycopy(buffer, 0, soundData, 0, soundData.length);
		Sound sound = new Sound(soundData, Sound.FORMAT_TONE);
		stream.close();
		return sound;
	}
	
	public static void loadSounds(MIDlet midlet)
	{
		try
		{
			// One 1000-byte buffer serves every load, since loadSound copies out what it read. An
			// exception stops loading at that file and is printed.
			byte buffer[] = new byte[1000];
			titleSound = loadSound(midlet, "/title.ott", buffer);
			menuSound = loadSound(midlet, "/menu.ott", buffer);
			finishSound = loadSound(midlet,"/finish.ott",buffer);
			winSound = loadSound(midlet,"/win.ott",buffer);
			lossSound = loadSound(midlet,"/loss.ott",buffer);
			passSound = loadSound(midlet,"/pass.ott",buffer);
			startSound = loadSound(midlet,"/start.ott",buffer);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void setSoundEnabled(boolean soundEnabled)
	{
		SoundManager.soundEnabled = soundEnabled;
		// Disabling stops the playing sound at once; enabling plays nothing until the next play
		// call.
		if (!soundEnabled && currentSound != null)
		{
			currentSound.stop();
		}
	}
	
	public static void stopCurrent()
	{
		if (currentSound != null)
		{
			currentSound.stop();
			currentSound = null;
		}
	}
	
	public static void playTitle()
	{
		stopCurrent();
		// When sound is disabled the previous sound is still stopped, and currentSound stays null.
		if (!soundEnabled)
		{
			return;
		}
		titleSound.play(1);
		currentSound = titleSound;
	}

	public static void clearSound() {
		
	}
	
	public static void playMenu()
	{
		stopCurrent();
		if (!soundEnabled)
		{
			return;
		}
		menuSound.play(1);
		currentSound = menuSound;
	}
	
	public static void playWin()
	{
		stopCurrent();
		if (!soundEnabled)
		{
			return;
		}
		winSound.play(1);
		currentSound = winSound;
	}
	
	public static void playFinish()
	{
		stopCurrent();
		if (!soundEnabled)
		{
			return;
		}
		finishSound.play(1);
		currentSound = finishSound;
	}
	
	public static void playStart()
	{
		stopCurrent();
		if (!soundEnabled)
		{
			return;
		}
		startSound.play(1);
		currentSound = startSound;
	}
	
	public static void playLoss()
	{
		stopCurrent();
		if (!soundEnabled)
		{
			return;
		}
		lossSound.play(1);
		currentSound = lossSound;
	}
	
	public static void playPass()
	{
		stopCurrent();
		if (!soundEnabled)
		{
			return;
		}
		passSound.play(1);
		currentSound = passSound;
	}
	
	private static Sound currentSound = null;
}
