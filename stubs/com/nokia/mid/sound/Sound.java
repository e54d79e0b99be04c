// Stand-in for the phone's Nokia UI API class com.nokia.mid.sound.Sound,
// which no registry serves: the emulator plays no tones.
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	public Sound(byte[] data, int type)
	{
	}

	public void play(int loop)
	{
	}

	public void stop()
	{
	}
}
