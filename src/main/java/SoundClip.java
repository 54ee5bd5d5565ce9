/*
 * Wraps one media Player built from an asset path or a byte array, created on first use and shared
 * by a reference count. load raises useCount and builds and realizes the player when none exists,
 * and release lowers it and closes the player at zero. play and stop are a pair: play loads,
 * rewinds and starts the clip as SoundManager.currentSound, and stop clears it, releases once and
 * deallocates.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final public class SoundClip implements PlayerListener
{
	Object	source;
	Player	player;
	String	mimeType;
	/**
	 * Counts load calls not yet matched by release.
	 */
	int		useCount;
	boolean	isEffect;
	
	SoundClip(String source, String mimeType, boolean isEffect)
	{
		this.source = source;
		this.mimeType = mimeType;
		this.isEffect = isEffect;
	}
	
	final void dispose()
	{
		// Acts only when a player exists, then closes it whatever useCount is.
		if (player != null)
		{
			player.close();
			player = null;
			source = null;
			mimeType = null;
		}
	}
	
	final void load()
	{
		useCount++;
		
		if (player == null)
			try
			{
				InputStream s;
				if(source instanceof String)
					s = AssetLoader.openStream((String)source);
				else
					s = new ByteArrayInputStream((byte[])source);
				
				player = Manager.createPlayer(s, mimeType);
				player.addPlayerListener(this);				
				player.realize();				
			}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	final void release()
	{
		if (useCount > 0)
		if (--useCount <= 0 && player != null)
		{
			player.close();
			player = null;
		}
	}
	
	final void play()
	{
		try
		{
			// Only one clip plays at a time. Stopping the previous clip also releases its use.
			if (SoundManager.currentSound != null)
				SoundManager.currentSound.stop();
			
			load();
			
			// If the player could not be built, release undoes the count that load raised.
			if (player != null)
			{
				// Rewinds so that a replay starts from the beginning; a player that cannot seek
				// just continues.
				try { player.setMediaTime(0L); }
				catch (MediaException e) { }
				
				SoundManager.currentSound = this;
				player.start();				
			}
			else
				release();
		}
		catch (Exception e) { SoundManager.currentSound = null; }
	}
	
	final void stop()
	{
		if (SoundManager.currentSound == this)
		{
			SoundManager.currentSound = null;

			release();
			
			try {
				if (player.getState() > Player.REALIZED) player.deallocate();
			} catch (Exception e) {}
		}
	}
	
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// END_OF_MEDIA is a shared constant, so comparing by reference is enough. The stop runs on
		// the queue's thread, which ignores it once the clip is no longer current.
		if (event == PlayerListener.END_OF_MEDIA)
			SoundManager.instance.post(4, player, null);
	}
}
