/*
 * Runs all sound work on one message-queue thread. The static methods look up a clip by name and
 * post a typed message, and handleMessage carries it out on the queue, so Player calls come from
 * that thread. The constructor sets instance, creates players and starts the queue, and it must
 * run before any static method. currentSound is shared with SoundClip, which sets and clears it.
 */
import java.util.Hashtable;

final public class SoundManager extends MessageQueue
{
	static SoundManager		instance;
	
	static boolean			musicEnabled;
	static boolean			effectsEnabled;
	static boolean			vibrationEnabled;
	static Hashtable		players;
	public static SoundClip			currentSound;
	
	public SoundManager()
	{
		instance = this;
		players = new Hashtable();
		startQueue();
	}
	
	public final void resume()
	{
		resumeQueue();
	}
	
	public final void suspend()
	{
		// The playing clip is stopped directly on the calling thread, not through a message,
		// before the queue is suspended.
		if (currentSound != null)currentSound.stop();
		suspendQueue();
	}

	public static final void load(String name, String source, String mimeType, boolean isEffect)
	{
		SoundClip s = new SoundClip(source, mimeType, isEffect);
		instance.post(5, s, null);
		// The name maps to the new clip at once, before the posted message is handled.
		players.put(name, s);
	}
	
	public static final void unload(String name)
	{
		SoundClip s = (SoundClip)players.get(name);
		
		if (s != null)
		{
			instance.post(6, s, null);
			// The name is removed at once; the clip is disposed later on the queue.
			players.remove(name);
		}
	}
	
	public static final void prepare(String name)
	{
		SoundClip s = (SoundClip)players.get(name);
		
		if (s != null)
			instance.post(1, s, null);
	}
	
	public static final void release(String name)
	{
		SoundClip s = (SoundClip)players.get(name);
		
		if (s != null)
			instance.post(2, s, null);
	}
	
	public static final void play(String name)
	{
		SoundClip s = (SoundClip)players.get(name);
		
		if (s != null)
			if (s.isEffect ? effectsEnabled : musicEnabled)
				instance.post(3, s, null);
	}
	
	public static final void stopAll()
	{
		instance.post(4, null, null);
	}
	
	public static final void setMusicEnabled(boolean enable)
	{
		musicEnabled = enable;
	}
	
	public static final boolean isMusicEnabled()
	{
		return musicEnabled;
	}
	
	public static final boolean isPlaying()
	{
		return currentSound != null;
	}
	
	public static final void setEffectsEnabled(boolean enable)
	{
		effectsEnabled = enable;
	}
	
	public static final void setVibrationEnabled(boolean enable)
	{
		vibrationEnabled = enable;
	}
	
	public static final boolean isVibrationEnabled()
	{
		return vibrationEnabled;
	}
	
	public static final void vibrate(int duration)
	{
		if (vibrationEnabled)
			instance.post(10, new Integer(duration), null);
	}
	
	/**
	 * Runs on the queue thread. source is the SoundClip, or an Integer duration for 10; for 4 it is
	 * null, or the Player that reached its end: then the current clip stops only if it plays it.
	 */
	final void handleMessage(int type, Object source, Object context)
	{
		switch (type)
		{
			case 1:
				((SoundClip)source).load();
				break;
				
			case 2:
				((SoundClip)source).release();
				break;
				
			case 3:
				((SoundClip)source).play();
				break;
				
			case 4:
				if (currentSound != null && (source == null || source == currentSound.player))
					currentSound.stop();
				break;
				
			case 5:
			case 6:
			{
				SoundClip s = (SoundClip)source;
				// A playing clip is stopped first, so currentSound does not keep a disposed clip.
				if (s == currentSound) currentSound.stop();
				s.dispose();
				break;
			}
			
			case 10:
			{
				int duration = ((Integer)source).intValue();
				kor.display.vibrate(duration);
				break;
			}
		}
	}	
}
