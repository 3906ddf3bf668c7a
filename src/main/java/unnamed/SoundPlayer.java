/*
 * Wraps one MMAPI Player built from an in-memory byte array, where type 0 means WAV and type 1
 * means MIDI. Any other type passes a null content type to Manager.createPlayer. Call play to
 * realize, prefetch and start the player, stop to rewind it, and release once when done. After
 * release, play and stop only hit caught exceptions.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer{
	public String mimeType;
	private Player player;
	public ByteArrayInputStream dataStream;

	public SoundPlayer(byte[] inData, int type){
		String errorText = "XPlayer init error: ";
		mimeType = null;

		if(type == 0){
			mimeType = "audio/x-wav";
		}else if (type == 1){
			mimeType = "audio/midi";			
		}
		try{
			dataStream = new ByteArrayInputStream(inData);
			// Any failure here, including a MediaException or IOException, is rethrown as a
			// RuntimeException with the error prefix.
			player = Manager.createPlayer(dataStream, mimeType); // wav or midi
			dataStream.close();
			dataStream = null;
			System.gc();
		}catch(NullPointerException ex){
			throw new RuntimeException(errorText+ex.getMessage());
		}catch(ArithmeticException ex){
			throw new RuntimeException(errorText+ex.getMessage());
		}catch(Exception ex){
			throw new RuntimeException(errorText+ex.getMessage());
		}
	}

	public final void play(int loopCount){
		try{
			if(loopCount == 0)	// 0 means loop forever
				loopCount = -1;
			player.realize();
			player.prefetch(); //used to make sure everything goes smoothly

			// The loop count is set and playback starts only if prefetch left the player
			// PREFETCHED. Otherwise play does nothing more.
			if (player.getState() == Player.PREFETCHED) {
				player.setLoopCount(loopCount);
				player.start();// starts the playing of sound
			}	
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}catch(ArithmeticException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public final void stop(){
		try{
			player.stop();
			// Rewinding to zero makes the next play start from the beginning instead of resuming.
			player.setMediaTime(0);
		}catch(Exception ex){
		}
	}

	public final void release() //this function should be called whenever the player is done being used
	{
		try{
			player.stop();
			player.deallocate();
			player.close();
			player = null;
			System.gc();
		}catch(MediaException ex){
			ex.printStackTrace();
		}catch(Exception ex){
		}
	}
}
