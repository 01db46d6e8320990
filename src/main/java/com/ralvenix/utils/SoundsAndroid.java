/*
 * Plays short sound effects from the app's raw resources and runs a music queue built from the
 * device media store, through one shared instance whose static methods forward to it. Effects use
 * `mp` and music uses `mpMusic`; each effect can chain one follow-up sound, and each finished
 * track advances the queue and calls the native `musicChanged`. A broadcast receiver records
 * artist, album and track from another player's broadcasts. One of the set methods must fill
 * `playingQueue` before next, previous, track info or art lookup find anything; `currentPlaying`
 * indexes that queue and `hasFocus` tracks music audio focus.
 */
package com.ralvenix.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.ralvenix.common.running.running;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class SoundsAndroid {
	/**
	 * Created when the class is first used, so `running.getContext()` must already return a usable
	 * context by then. Both the constructor and the `audioManager` initializer call it.
	 */
	static private final  SoundsAndroid instance = new SoundsAndroid();
	static public SoundsAndroid getInstance(){
		return instance;
	}
	/**
	 * Instance field initializers run before this body, so `mp`, `mpMusic`, `mReceiver` and
	 * `audioManager` already exist here.
	 */
	private SoundsAndroid(){
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer player) {
				// Focus is held only while an effect plays, so it is released before any follow-up
				// sound asks for it again.
				audioManager.abandonAudioFocus(afChangeEffect);
				// The follow-up is played with a null second path, so a chain stops after one
				// extra sound. It reuses the volume of the first call.
				if (soundPath2 != null)
					playSoundAndroid(soundPath2, null, volumeLevel);
			}
		});
		mpMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer player) {
				// Passing true makes the next track start even though `isPlaying` is already false
				// once the track has completed. At the end of the queue it wraps to the first
				// track without starting it.
				proceedToNextSong(true);
				musicChanged();
			}
		});

		// Each of the three actions triggers the receiver. Only the meta change updates the stored
		// names.
		final IntentFilter filter= new IntentFilter();
        filter.addAction("com.android.music.metachanged");
        filter.addAction("com.android.music.playstatechanged");
        filter.addAction("com.android.music.playbackcomplete");
        
        running.getContext().registerReceiver(mReceiver, filter);
	}
	/**
	 * Top of the 0..100 volume scale used by `playSoundAndroid`.
	 */
	private static final int MAX_VOLUME = 100;
	/**
	 * Saved so a chained second sound plays at the same level as the first.
	 */
	private int volumeLevel;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The command extra is read only for the log line.
                String cmd = intent.getStringExtra("command");
                Log.d("mIntentReceiver.onReceive ", action + " / " + cmd);
                // Play-state and playback-complete broadcasts skip this block, so they report the
                // names from the last meta change. Names can be null until then, or when an extra
                // is absent.
                if (action.equalsIgnoreCase("com.android.music.metachanged")) {
                	playerArtist = intent.getStringExtra("artist");
            		playerAlbum = intent.getStringExtra("album");
            		playerSong = intent.getStringExtra("track"); 	
                }
                 
        		Log.d("Music", playerArtist+":"+playerAlbum+":"+playerSong);
            	musicChanged();
        }
};
	
	 /**
	  * Index in `playingQueue` of the track loaded into `mpMusic`. Each set method resets it to 0,
	  * and next and previous wrap it back to 0 when it leaves the queue.
	  */
	 int currentPlaying = 0;
	 MediaPlayer mp = new MediaPlayer();
	 MediaPlayer mpMusic = new MediaPlayer();
	 /**
	  * True only after a music focus request was granted. It is cleared when focus is abandoned
	  * here or lost for good.
	  */
	 private boolean hasFocus = false;
	 /**
	  * File paths taken from the media store DATA column, in query order or shuffled.
	  */
	 ArrayList<String> playingQueue = new ArrayList<String>();
	 
	 /**
	  * Sound to play after the current effect finishes; null means none.
	  */
	 private String soundPath2;
	 AudioManager audioManager = (AudioManager)running.getContext().getSystemService(Context.AUDIO_SERVICE);
	 /**
	  * Effects ignore focus changes, so a short sound keeps playing even if focus moves away.
	  */
	 AudioManager.OnAudioFocusChangeListener afChangeEffect =
		        new AudioManager.OnAudioFocusChangeListener() {
		            public void onAudioFocusChange(int focusChange) {
		                }
		            };
		 AudioManager.OnAudioFocusChangeListener afChangeMusic =
			        new AudioManager.OnAudioFocusChangeListener () {
			            public void onAudioFocusChange(int focusChange) {
			            	// While ducked, music drops to 20% volume and a gain restores full
			            	// volume. A permanent loss only clears the flag and does not pause
			            	// `mpMusic`.
			            	if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			            		mpMusic.setVolume(0.2f, 0.2f);
			            	} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			            		mpMusic.setVolume(1, 1);
			            	} else if(focusChange ==
			            	            AudioManager.AUDIOFOCUS_LOSS) {
			            		hasFocus = false;
			            	}
			                }
			            };
	/**
	 * Resets `mp` first, so a new call cuts off any effect still playing. The resource is looked
	 * up by name; if none matches, the id is 0 and nothing plays. In that case no focus is
	 * requested, but the follow-up path and volume have already been overwritten.
	 */
	public void playSoundAndroid(String soundPath1, String soundPath2, int volume){
		this.soundPath2 = soundPath2;
		this.volumeLevel = volume;
		mp.reset();
		int result = running.getContext().getResources().getIdentifier(soundPath1, "raw", running.getContext().getPackageName());  
		if (result != 0){
			// map the linear 0..100 level onto a logarithmic volume curve; 99 and 100 are both full
			float logVol = (float)(1.0 - Math.log(Math.max(MAX_VOLUME-volume, 1))/Math.log(100.0));
			try {
				// Transient may-duck focus lets other audio keep playing at lower volume. If the
				// request is refused, the effect is skipped without an error.
				int requestResult = audioManager.requestAudioFocus(afChangeEffect,
				                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
				if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					AssetFileDescriptor afd = running.getContext().getResources().openRawResourceFd(result);
					try {
						mp.setDataSource( 
											afd.getFileDescriptor(), 
											afd.getStartOffset(), 
											afd.getLength());
					} finally {
						// The descriptor can be closed once `setDataSource` returns, and the
						// finally block closes it even if that call throws.
						afd.close();
					}
					mp.setVolume(logVol, logVol);
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// Prepares synchronously on the calling thread, which the static `playSound`
					// arranges to be the UI thread.
					mp.prepare();
					mp.start();
				}
			} catch (IllegalStateException e) {
				// Focus is given back on failure, so other audio is not left ducked with no effect
				// playing.
				audioManager.abandonAudioFocus(afChangeEffect);
				e.printStackTrace();
			}catch (IOException e) {
				audioManager.abandonAudioFocus(afChangeEffect);
				e.printStackTrace();
			}
		}
	}
	
	public boolean checkIfOtherMusicPlaying(){
		// Reports music-stream playback by any app, including this class's own `mpMusic`.
		return audioManager.isMusicActive();
	}
	static public boolean isMusicPlaying(){
		return getInstance().checkIfOtherMusicPlaying();
	}
	static public void playSound(final String soundPath1, final String soundPath2, final int volume){
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
		    public void run() {
		    	getInstance().playSoundAndroid(soundPath1, soundPath2, volume);
		    }
		});
		
	}
	/**
	 * The outcome depends on whether any music is active. With the flag true, active music leads
	 * to a transient focus request and no music means focus is released. With the flag false,
	 * active music pauses `mpMusic`; otherwise focus is requested and `mpMusic` starts at full
	 * volume. `pause` and `start` errors are ignored, for example when no track is prepared.
	 */
	public void startPauseMusicAndroid(boolean start){
		// The GL view gets focus back asynchronously on the UI thread.
		requestGLFocus();
		if (checkIfOtherMusicPlaying()){
			if (start){
				if(!hasFocus){
				      // The request is skipped when focus is already held, so repeated calls do
				      // not stack requests.
				      int result = audioManager.requestAudioFocus(afChangeMusic, AudioManager.STREAM_MUSIC,
				                      AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				      if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
				                  hasFocus = true;
				      }
				}
			}
			else {
				try {
					mpMusic.pause();
				} catch (Exception e) {
				}
			}
		}
		else {
			if (start) {
				if (hasFocus) {
					audioManager.abandonAudioFocus(afChangeMusic);
					hasFocus = false;
				}
			} else {
				if (!hasFocus) {
					int result = audioManager.requestAudioFocus(afChangeMusic, AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						hasFocus = true;
					}
				}
				try {
					// Full volume undoes any earlier ducking before playback resumes.
					mpMusic.setVolume(1, 1);
					mpMusic.start();
				} catch (Exception e) {
				}
			}
		}
	}
	static public void requestGLFocus() {
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
		    public void run() {
		    	// Runs later on the UI thread, so the caller does not wait for the view to take
		    	// focus.
		    	Cocos2dxGLSurfaceView.getInstance().requestFocus();
		    }
		});
	}
	static public void startPauseMusic(boolean start){
		getInstance().startPauseMusicAndroid(start);
	}
	/**
	 * Queues every track whose ARTIST_KEY equals the id (as returned by `getArtists`), sorted by
	 * title unless shuffled. Only the first track is loaded, with `prepareAsync`, and playback is
	 * not started here. If no rows match, `mpMusic` keeps its old source, but the now-empty queue
	 * makes `getPlayingInfo` return an empty map.
	 */
	public void setArtistAndroid(String artistId, boolean shuffle){
		playingQueue.clear();
		 String[] whereVal = { artistId };
		 String[] proj = { MediaStore.Audio.Media.DATA };
		 Cursor aCursor = running.getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Audio.Media.ARTIST_KEY + "=?", whereVal, MediaStore.Audio.Media.TITLE);
		 if (aCursor.moveToFirst()) {
		    do {
		    	String fila = aCursor.getString(aCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		    	playingQueue.add(fila);
		    } while (aCursor.moveToNext());
		    if(shuffle)
		    	Collections.shuffle(playingQueue, new Random(System.nanoTime()));
		    mpMusic.reset();
		    if (playingQueue.size() >0){
		    	final String trackPath = playingQueue.get(0);
		    	// Resetting the index keeps it in step with the freshly loaded first track.
		    	currentPlaying = 0;
		    	try {
					mpMusic.setDataSource(trackPath);
					mpMusic.prepareAsync();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		 }
		 aCursor.close();
	}
	static public void setArtist(String artistId, boolean shuffle){
		getInstance().setArtistAndroid(artistId, shuffle);
	}
	/**
	 * Same flow as `setArtistAndroid`, but it filters on ALBUM_KEY, the id returned by
	 * `getAlbumsForArtist`.
	 */
	public void setAlbumAndroid(String albumId, boolean shuffle){
		playingQueue.clear();
		 String[] whereVal = { albumId };
		 String[] proj = { MediaStore.Audio.Media.DATA };
		 Cursor aCursor = running.getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Audio.Media.ALBUM_KEY + "=?", whereVal, MediaStore.Audio.Media.TITLE);
		 if (aCursor.moveToFirst()) {
		    do {
		    	String fila = aCursor.getString(aCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		    	playingQueue.add(fila);
		    } while (aCursor.moveToNext());
		    if(shuffle)
		    	Collections.shuffle(playingQueue, new Random(System.nanoTime()));
		    mpMusic.reset();
		    if (playingQueue.size() >0){
		    	final String trackPath = playingQueue.get(0);
		    	currentPlaying = 0;
		    	try {
					mpMusic.setDataSource(trackPath);
					mpMusic.prepareAsync();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		 }
		 aCursor.close();
	}
	static public void setAlbum(String albumId, boolean shuffle){
		getInstance().setAlbumAndroid(albumId, shuffle);
	}
	/**
	 * Queues the members of the playlist whose numeric id (as returned by `getPlaylists`) is
	 * given, in the playlist's default order. A non-numeric id makes `Long.valueOf` throw
	 * `NumberFormatException` to the caller.
	 */
	public void setPlaylistAndroid(String playlistId, boolean shuffle){
		playingQueue.clear();
		String[] proj = { MediaStore.Audio.Playlists.Members.DATA };
		Cursor aCursor = running.getContext().getContentResolver()
		.query(
		MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistId)),
		proj, null, null,
		MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
		if (aCursor.moveToFirst()) {
		    do {
		    	String fila = aCursor.getString(aCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
		    	playingQueue.add(fila);
		    } while (aCursor.moveToNext());
		    if(shuffle)
		    	Collections.shuffle(playingQueue, new Random(System.nanoTime()));
		    mpMusic.reset();
		    if (playingQueue.size() >0){
		    	final String trackPath = playingQueue.get(0);
		    	currentPlaying = 0;
		    	try {
					mpMusic.setDataSource(trackPath);
					mpMusic.prepareAsync();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		 }
		 aCursor.close();
	}
	static public void setPlaylist(String playlistId, boolean shuffle){
		getInstance().setPlaylistAndroid(playlistId, shuffle);
	}
	/**
	 * Queues the whole external audio library with no filter and always shuffles it. The first
	 * track is then loaded but not started.
	 */
	public void shuffleAllAndroid(){
		playingQueue.clear();
		 String[] proj = { MediaStore.Audio.Media.DATA };
		 Cursor aCursor = running.getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
		 if (aCursor.moveToFirst()) {
		    do {
		    	String fila = aCursor.getString(aCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		    	playingQueue.add(fila);
		    } while (aCursor.moveToNext());
		    Collections.shuffle(playingQueue, new Random(System.nanoTime()));
		    mpMusic.reset();
		    if (playingQueue.size() >0){
		    	final String trackPath = playingQueue.get(0);
		    	currentPlaying = 0;
		    	try {
					mpMusic.setDataSource(trackPath);
					mpMusic.prepareAsync();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		 }
		 aCursor.close();
	}
	static public void setShuffleAll(){
		getInstance().shuffleAllAndroid();
	}
	/**
	 * Looks up metadata for the queued path at `currentPlaying`. It returns ARTIST_NAME and
	 * SONG_NAME, plus SONG_ART when an album row with the same key exists. The map is empty when
	 * the queue is empty or the file is no longer in the media store.
	 */
	public HashMap<String, Object> getPlayingInfo() {
		HashMap<String, Object> result = new HashMap<String, Object>();
		if (currentPlaying >= playingQueue.size())
			return result;
		String currentPath = playingQueue.get(currentPlaying);

		 String whereVal[] = { currentPath };
		 String[] proj = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_KEY };
		 Cursor aCursor = running.getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Audio.Media.DATA + "=?", whereVal, null);
		 if (aCursor.moveToFirst()) {
		    	String songName = aCursor.getString(aCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
		    	String artistName = aCursor.getString(aCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		    	result.put("ARTIST_NAME", artistName);
		    	result.put("SONG_NAME", songName);
		    	
		    	String albumKey = aCursor.getString(aCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY));
		    	if (albumKey!=null) {
		    		String[] artProj = {MediaStore.Audio.Albums.ALBUM_ART};
			        Cursor artCursor = running.getContext().getContentResolver().query(
			                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
			                artProj, 
			                MediaStore.Audio.Albums.ALBUM_KEY + "=?", 
			                new String[] {albumKey},
			                null);
			        
			        // Only the first matching album row supplies the art path, which may itself be
			        // null.
			        if (artCursor.moveToNext()){
			            String songArt = artCursor.getString(artCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
			            result.put("SONG_ART",songArt);
			        }
			        artCursor.close(); 
		    	}
		 }
		 aCursor.close();
		return result;
	}
	/**
	 * Returns null rather than an empty array when there are no artists. Each "id" is an
	 * ARTIST_KEY usable with `setArtist` and `getAlbumsForArtist`, and results are sorted by
	 * artist name.
	 */
	static public HashMap<String, String>[] getArtists(){
		String[] proj = {MediaStore.Audio.Artists.ARTIST_KEY, MediaStore.Audio.Artists.ARTIST};
		Cursor cursor = running.getContext().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Audio.Artists.ARTIST);
		if (cursor.getCount()<1){
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		// Generic arrays cannot be created directly, so this is an unchecked raw array of the
		// cursor's size.
		HashMap<String, String>[] results = new HashMap[cursor.getCount()];
		int i = 0;
		do {
			HashMap<String, String> value = new HashMap<String, String>();
			String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
			String artistKey = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST_KEY));
			value.put("id", artistKey);
			value.put("name", artist);
			results[i] = value;
			i++;
		}while(cursor.moveToNext());
		cursor.close();
		return results;
	}
	static public HashMap<String, String>[] getAlbumsForArtist(String artistKey){
		
		String[] artistProj = {MediaStore.Audio.Artists.ARTIST};
		Cursor artistCursor = running.getContext().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistProj, MediaStore.Audio.Artists.ARTIST_KEY + "=?", new String[] {artistKey}, null);
		// Zero or several artists with this key both give null.
		if (artistCursor.getCount()!=1) {
			artistCursor.close();
			return null;
		}
		artistCursor.moveToFirst();
		String artistName = artistCursor.getString(artistCursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
	
		String[] albumProj = {MediaStore.Audio.Albums.ALBUM_KEY, MediaStore.Audio.Albums.ALBUM};
		// Albums are matched on the artist's display name, not its key, so any album credited to
		// that exact name is included.
		Cursor albumCursor = running.getContext().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumProj, MediaStore.Audio.Albums.ARTIST + "=?", new String[] {artistName}, MediaStore.Audio.Albums.ALBUM);
		if (albumCursor.getCount()<1){
			artistCursor.close();
			albumCursor.close();
			return null;
		}
		albumCursor.moveToFirst();
		HashMap<String, String>[] results = new HashMap[albumCursor.getCount()];
		int i = 0;
		do {
			HashMap<String, String> value = new HashMap<String, String>();
			// "id" is the ALBUM_KEY that setAlbum expects.
			String album = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
			String albumKey = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_KEY));
			value.put("id", albumKey);
			value.put("name", album);
			results[i] = value;
			i++;
		}while(albumCursor.moveToNext());
		artistCursor.close();
		albumCursor.close();
		return results;
	}
	/**
	 * Each "id" is the playlist's numeric _ID as a string, which `setPlaylistAndroid` parses back
	 * with `Long.valueOf`. Returns null when there are no playlists.
	 */
	static public HashMap<String, String>[] getPlaylists(){
		String[] proj = {MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists._ID};
		Cursor cursor = running.getContext().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Audio.Playlists.NAME);
		if (cursor.getCount()<1){
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		HashMap<String, String>[] results = new HashMap[cursor.getCount()];
		int i = 0;
		do {
			HashMap<String, String> value = new HashMap<String, String>();
			String playListName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
			long playListId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
			value.put("id", String.valueOf(playListId));
			value.put("name", playListName);
			results[i] = value;
			i++;
		}while(cursor.moveToNext());
		cursor.close();
		return results;
	}
	/**
	 * With true, returns the artist from the last music broadcast, which is null before any
	 * arrives. With false, returns the artist of the queued track, or null when nothing is queued.
	 */
	public String getCurrentArtist(boolean fromPlayer){
		String artistName = fromPlayer?playerArtist:null;
		if (fromPlayer) {
			return artistName;
		}
		try {
			HashMap<String, Object> info = getPlayingInfo();
			artistName = (String)info.get("ARTIST_NAME");
		} catch (Exception e) {}
		return artistName;
	}
	static public String getArtistName(boolean fromPlayer){
		return getInstance().getCurrentArtist(fromPlayer);
	}
	/**
	 * Same choice as `getCurrentArtist`, but for the song title.
	 */
	public String getCurrentSong(boolean fromPlayer){
		String songName = fromPlayer?playerSong:null;
		if (fromPlayer) {
			return songName;
		}
		try {
			HashMap<String, Object> info = getPlayingInfo();
			songName = (String)info.get("SONG_NAME");
		} catch (Exception e) {}
		return songName;
	}
	static public String getSongName(boolean fromPlayer){
		return getInstance().getCurrentSong(fromPlayer);
	}
	/**
	 * The playing state is read before `reset`, which would clear it. Past the last track the
	 * index wraps to 0 and the first track is loaded but never started, so the queue stops. For
	 * example, with 3 tracks, index 2 becomes 3, fails the size check, and resets to 0. Any
	 * failure is swallowed, which can leave the index advanced and `mpMusic` reset with no source.
	 */
	public void proceedToNextSong(boolean start){
		boolean playing = false;
		try {
			// `isPlaying` can throw when the player is in its error state, so that case counts as
			// not playing.
			playing = mpMusic.isPlaying();
		} catch (Exception e) {
		}
		try {
			currentPlaying+=1;
			if (currentPlaying < playingQueue.size()){
				mpMusic.reset();
				final String trackPath = playingQueue.get(currentPlaying);
				mpMusic.setDataSource(trackPath);
				// A synchronous prepare makes the track ready before `start` is called.
				mpMusic.prepare();
				if (playing || start) {
					requestGLFocus();
					mpMusic.start();
				}
			} else {
				// With an empty queue the index goes 0 to 1 and back to 0, and nothing is loaded.
				currentPlaying = 0;
				if (currentPlaying < playingQueue.size()){
					mpMusic.reset();
					final String trackPath = playingQueue.get(currentPlaying);
					mpMusic.setDataSource(trackPath);
					mpMusic.prepare();
				}
			}
		} catch (Exception e) {
		}
	}
	public static void toNextSong(){
		// Passing false keeps playback going only if a track was already playing.
		getInstance().proceedToNextSong(false);
	}
	/**
	 * Stepping back from index 0 gives -1, which takes the else branch. The first track is then
	 * reloaded but not restarted, even if it was playing.
	 */
	public void proceedToPreviousSong(){
		requestGLFocus();
		boolean playing = false;
		try {
			playing = mpMusic.isPlaying();
		} catch (Exception e) {
		}
		try {
			currentPlaying-=1;
			if (currentPlaying >=0 && currentPlaying < playingQueue.size()){
				mpMusic.reset();
				final String trackPath = playingQueue.get(currentPlaying);
				mpMusic.setDataSource(trackPath);
				mpMusic.prepare();
				if (playing) {
					mpMusic.start();
				}
			} else {
				currentPlaying = 0;
				if (currentPlaying < playingQueue.size()){
					mpMusic.reset();
					final String trackPath = playingQueue.get(currentPlaying);
					mpMusic.setDataSource(trackPath);
					mpMusic.prepare();
				}
			}
		} catch (Exception e) {
		}
	}
	public static void toPreviousSong(){
		getInstance().proceedToPreviousSong();
	}
	/**
	 * Set only by the broadcast receiver from another player's meta-change broadcasts.
	 */
	private String playerArtist;
	private String playerAlbum;
	private String playerSong;
	
	/**
	 * Returns the album-art path stored for the album that matches both broadcast names. It is
	 * null when either name is missing or no album row matches.
	 */
	public String getCurrentPathFromMusicPlayer() {
	    String art = null;
	    if (playerArtist != null && playerAlbum != null)
	    {
		    String[] artProj = {MediaStore.Audio.Albums.ALBUM_ART};
		    Cursor artCursor = running.getContext().getContentResolver().query(
	                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
	                artProj, 
	                MediaStore.Audio.Albums.ALBUM + "=? AND " + MediaStore.Audio.Albums.ARTIST +"=?", 
	                new String[] {playerAlbum, playerArtist},
	                null);
	        
	        if (artCursor.moveToNext()){
	            art = artCursor.getString(artCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
	        }
	        artCursor.close();
	    }
	    return art;
	}
	/**
	 * Resolves an art file path, decodes it, scales it to exactly width by height, and returns the
	 * raw pixel bytes. It returns null whenever no path exists, the file cannot be read, or the
	 * image cannot be decoded.
	 */
	public byte[] getCurrentAlbumImage(boolean onlyFromPlayer, int width, int height) {
		String imagePath = null;
		if (onlyFromPlayer)
		{
			// `getInstance()` is this same object, as there is only one instance.
			imagePath = getInstance().getCurrentPathFromMusicPlayer();
			
		} else {
			try {
				HashMap<String, Object> info = getPlayingInfo();
				imagePath = (String)info.get("SONG_ART");
				if (imagePath == null){
					Log.d("sounds android", "null return");
					return null;
				}
			} catch (Exception e) {
				Log.d("sounds android", "null return");
				return null;
			}
		}
		if (imagePath!=null){
			Uri.parse(imagePath);
			FileInputStream fis;
			try {
				// The path is opened as a local file, so a missing file lands in the
				// `FileNotFoundException` catch and the method ends with null.
				fis = new FileInputStream(imagePath);
				Bitmap bm = BitmapFactory.decodeStream(fis);
				fis.close();
				if (bm == null) {
					Log.d("sounds android", "null return");
					return null;
				}
				// Filtering smooths the result when the size changes, at the cost of exact pixel
				// copies.
				Bitmap bitmap = Bitmap.createScaledBitmap(bm, width, height, true);
				// Width times height times 4 bytes per pixel
				int bytes = bitmap.getWidth() * bitmap.getHeight() * 4;
				ByteBuffer buffer = ByteBuffer.allocate(bytes); // Create a new buffer
				bitmap.copyPixelsToBuffer(buffer); // Move the byte data to the buffer
				Log.d("sounds android", "image return");
				// The backing array is returned directly, filled in the bitmap's own pixel layout.
				return buffer.array();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		Log.d("sounds android", "null return");
		return null;
	}
	static public byte[] getAlbumImage(boolean onlyFromPlayer, int width, int height) {
		return getInstance().getCurrentAlbumImage(onlyFromPlayer, width, height);
	}

	
	/**
	 * Implemented in native code. It is called after each finished track and after every received
	 * music broadcast.
	 */
	static public native void musicChanged();
	/**
	 * Same key as the "command" extra the receiver reads for logging.
	 */
	public static final String CMDNAME = "command";
	/**
	 * The action for a music service command intent. The command values below are meant for the
	 * CMDNAME extra.
	 */
	public static final String SERVICECMD = "com.android.music.musicservicecommand";
	public static final String CMDTOGGLEPAUSE = "togglepause";
	public static final String CMDSTOP = "stop";
	public static final String CMDPAUSE = "pause";
	public static final String CMDPREVIOUS = "previous";
	public static final String CMDNEXT = "next";
}
