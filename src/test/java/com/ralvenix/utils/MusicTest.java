/*
 * Tests SoundsAndroid against an in-memory media library registered under the authority "media".
 * The setup makes every fake track 100 ms long with no preparation delay, so tracks prepare at
 * once and finish after 100 ms of looper time. It then fills the library with three artists, three
 * albums (only one with real art), four tracks inserted out of title order and one playlist. The
 * tests cover library listings, queue building, skipping and completion, and tags from broadcasts
 * by another player. They also cover starting and pausing under audio focus. The song, artist and
 * album-art getters take a flag that picks the other player's broadcast tags over the app's own
 * queue.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.ralvenix.DeviceContentProvider;
import com.ralvenix.RunningTestCase;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import nativegame.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MusicTest extends RunningTestCase {

	/**
	 * The device's media library (authority "media"): audio, artists, albums, playlists and their
	 * members, each a table that the queries run on.
	 */
	public static class MediaLibrary extends DeviceContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path creates a database that lives only in memory, so each test starts with
			// an empty library.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE audio (_data TEXT, title TEXT, artist TEXT, artist_key TEXT, album_key TEXT)");
			db.execSQL("CREATE TABLE artists (artist_key TEXT, artist TEXT)");
			db.execSQL("CREATE TABLE albums (album_key TEXT, album TEXT, artist TEXT, album_art TEXT)");
			db.execSQL("CREATE TABLE playlists (_id INTEGER, name TEXT)");
			db.execSQL("CREATE TABLE members (playlist_id INTEGER, _data TEXT, play_order INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			List<String> path = uri.getPathSegments();
			// The last path segment names the table, and "media" is served from the audio table.
			// For members, the incoming selection is replaced by a filter on the playlist id taken
			// from the segment before it, so .../5/members returns only playlist 5's rows.
			String table = path.get(path.size() - 1);
			if (table.equals("media")) {
				table = "audio";
			} else if (table.equals("members")) {
				selection = "playlist_id = ?";
				args = new String[] { path.get(path.size() - 2) };
			}
			return db.query(table, projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts into the table named by the last segment and returns the given URI
			// unchanged.
			db.insert(uri.getLastPathSegment(), null, values);
			return uri;
		}
	}

	private MediaLibrary library;
	private String blueArt;

	/**
	 * Reads the arguments as column name and value pairs and stores every value as text. The
	 * playlist id 5 is stored as "5", and a File value is stored as its path.
	 */
	private void add(String table, Object... columns) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columns.length; i += 2) {
			values.put((String) columns[i], String.valueOf(columns[i + 1]));
		}
		library.insert(Uri.parse("content://media/" + table), values);
	}

	private void track(String data, String title, String artist, String albumKey) {
		// The artist key is the lowercased name, so "Ann" is found under "ann".
		add("audio", "_data", data, "title", title, "artist", artist, "artist_key", artist.toLowerCase(), "album_key", albumKey);
	}

	@Before
	public void deviceHasAMediaLibrary() throws Exception {
		// The MediaInfo gives a duration of 100 ms and a preparation delay of 0 for every data
		// source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		library = Robolectric.setupContentProvider(MediaLibrary.class, "media");
		// Only album "blue" gets a real 4 by 4 PNG as art. The other albums have empty art paths,
		// so the art checks can tell the cases apart.
		File art = File.createTempFile("album", ".png");
		Bitmap blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(art)) {
			blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		blueArt = art.getPath();
		add("artists", "artist_key", "ann", "artist", "Ann");
		add("artists", "artist_key", "bob", "artist", "Bob");
		add("artists", "artist_key", "cyd", "artist", "Cyd");
		add("albums", "album_key", "blue", "album", "Blue", "artist", "Ann", "album_art", blueArt);
		add("albums", "album_key", "dawn", "album", "Dawn", "artist", "Ann", "album_art", "");
		add("albums", "album_key", "road", "album", "Road", "artist", "Bob", "album_art", "");
		track("/music/c.mp3", "Cadence", "Ann", "blue");
		track("/music/a.mp3", "Airy", "Ann", "blue");
		track("/music/b.mp3", "Breath", "Ann", "dawn");
		track("/music/r.mp3", "Run", "Bob", "road");
		// Playlist 5 lists Run before Airy by play_order, which differs from title order.
		add("playlists", "_id", 5, "name", "Tempo");
		add("members", "playlist_id", 5, "_data", "/music/r.mp3", "play_order", 1);
		add("members", "playlist_id", 5, "_data", "/music/a.mp3", "play_order", 2);
	}

	private static SoundsAndroid player() {
		return SoundsAndroid.getInstance();
	}

	private static void playing(String path) {
		assertEquals(DataSource.toDataSource(path), shadowOf(player().mpMusic).getDataSource());
	}

	@Test
	public void libraryListsArtistsAlbumsAndPlaylists() {
		HashMap<String, String>[] artists = SoundsAndroid.getArtists();
		// Artists come back with "id" as the key and "name" as the display name.
		assertEquals(3, artists.length);
		assertEquals("ann", artists[0].get("id"));
		assertEquals("Ann", artists[0].get("name"));
		HashMap<String, String>[] albums = SoundsAndroid.getAlbumsForArtist("ann");
		assertEquals(2, albums.length);
		assertEquals("blue", albums[0].get("id"));
		assertEquals("Dawn", albums[1].get("name"));
		// An unknown artist and one without albums both give null, not an empty array. An empty
		// artists table gives null as well.
		assertNull(SoundsAndroid.getAlbumsForArtist("nobody"));
		assertNull(SoundsAndroid.getAlbumsForArtist("cyd"));
		HashMap<String, String>[] playlists = SoundsAndroid.getPlaylists();
		assertEquals("5", playlists[0].get("id"));
		assertEquals("Tempo", playlists[0].get("name"));

		library.db.execSQL("DELETE FROM artists");
		assertNull(SoundsAndroid.getArtists());
	}

	@Test
	public void queuesComeInTitleOrderAndPrepareTheFirstTrack() {
		SoundsAndroid.setArtist("ann", false);
		idle();
		// The queue is sorted by title (Airy, Breath, Cadence) although the tracks were inserted
		// as c, a, b. The first track is prepared but not started.
		assertEquals(Arrays.asList("/music/a.mp3", "/music/b.mp3", "/music/c.mp3"), player().playingQueue);
		playing("/music/a.mp3");
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player().mpMusic).getState());
		assertEquals("Airy", SoundsAndroid.getSongName(false));
		assertEquals("Ann", SoundsAndroid.getArtistName(false));

		SoundsAndroid.setAlbum("blue", true);
		// The album queue is compared as a set, since the true flag leaves its order open.
		assertEquals(new HashSet<String>(Arrays.asList("/music/a.mp3", "/music/c.mp3")), new HashSet<String>(player().playingQueue));
		SoundsAndroid.setPlaylist("5", false);
		// A playlist follows play_order, not title order.
		assertEquals(Arrays.asList("/music/r.mp3", "/music/a.mp3"), player().playingQueue);
		playing("/music/r.mp3");
		SoundsAndroid.setShuffleAll();
		// Shuffle-all queues every track in the library once, four in all.
		assertEquals(4, new HashSet<String>(player().playingQueue).size());

		SoundsAndroid.setArtist("nobody", false);
		// An unknown artist empties the queue, and with nothing loaded there is no song name.
		assertTrue(player().playingQueue.isEmpty());
		assertNull(SoundsAndroid.getSongName(false));
	}

	@Test
	public void nextPreviousAndCompletionMoveThroughTheQueue() {
		SoundsAndroid.setArtist("ann", false);
		idle();
		SoundsAndroid.startPauseMusic(false);
		assertTrue(player().mpMusic.isPlaying());
		SoundsAndroid.toNextSong();
		playing("/music/b.mp3");
		// Skipping while playing starts the next track right away.
		assertTrue(player().mpMusic.isPlaying());

		// 150 ms passes the 100 ms track length. Completion moves on to Cadence and keeps playing,
		// and exactly one musicChanged has reached the game so far.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		playing("/music/c.mp3");
		assertTrue(player().mpMusic.isPlaying());
		assertEquals(1, NativeGame.count("musicChanged"));

		// past the last track the queue wraps to its first, loaded but not started
		SoundsAndroid.toNextSong();
		playing("/music/a.mp3");
		assertEquals(0, player().currentPlaying);
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player().mpMusic).getState());
		// back from the first track reloads it
		SoundsAndroid.toPreviousSong();
		playing("/music/a.mp3");
		SoundsAndroid.toNextSong();
		SoundsAndroid.toPreviousSong();
		playing("/music/a.mp3");
		assertEquals(0, player().currentPlaying);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void playerBroadcastsTagsAndAlbumArt() throws Exception {
		SoundsAndroid.setArtist("ann", false);
		idle();
		// The app's own track Airy is on album blue. Its art is scaled to 16 by 8 pixels at 4
		// bytes each, 512 bytes. The other player has sent no tags yet, so its values are null.
		byte[] art = SoundsAndroid.getAlbumImage(false, 16, 8);
		assertEquals(16 * 8 * 4, art.length);
		assertNull(SoundsAndroid.getSongName(true));
		assertNull(SoundsAndroid.getAlbumImage(true, 16, 8));

		activity.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "Ann")
				.putExtra("album", "Blue").putExtra("track", "Cadence"));
		activity.sendBroadcast(new Intent("com.android.music.playstatechanged"));
		activity.sendBroadcast(new Intent("com.android.music.playbackcomplete"));
		idle();
		// Each of the three broadcast actions sends musicChanged to the game. The tags come from
		// the metachanged extras, and the art is looked up by the album named there.
		assertEquals(3, NativeGame.count("musicChanged"));
		assertEquals("Cadence", SoundsAndroid.getSongName(true));
		assertEquals("Ann", SoundsAndroid.getArtistName(true));
		assertEquals(16 * 8 * 4, SoundsAndroid.getAlbumImage(true, 16, 8).length);

		SoundsAndroid.toNextSong();
		// The next track, Breath, is on album dawn, whose art path is empty, so no bytes are
		// returned.
		assertNull(SoundsAndroid.getAlbumImage(false, 16, 8));

		// art that is no image gives no bytes
		add("albums", "album_key", "hum", "album", "Hum", "artist", "Ann", "album_art", File.createTempFile("album", ".png"));
		activity.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "Ann").putExtra("album", "Hum"));
		idle();
		assertNull(SoundsAndroid.getAlbumImage(true, 16, 8));
	}

	@Test
	public void startAndPauseFollowTheOtherPlayerAndAudioFocus() {
		ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
		SoundsAndroid.setArtist("ann", false);
		idle();
		// With no other player active, starting requests transient audio focus and starts the
		// app's own player.
		audio.setIsMusicActive(false);
		SoundsAndroid.startPauseMusic(false);
		AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);
		assertTrue(player().mpMusic.isPlaying());

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// Focus loss that allows ducking drops the volume to 0.2, and regaining focus restores 1.
		assertEquals(0.2f, shadowOf(player().mpMusic).getLeftVolume(), 1e-6);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, shadowOf(player().mpMusic).getLeftVolume(), 1e-6);

		SoundsAndroid.startPauseMusic(true);
		// Pausing gives up focus with the same listener that requested it.
		assertSame(focus, audio.getLastAbandonedAudioFocusListener());

		audio.setIsMusicActive(true);
		// While another player is active, isMusicPlaying reports true. Starting then leaves the
		// app's own player paused.
		assertTrue(SoundsAndroid.isMusicPlaying());
		SoundsAndroid.startPauseMusic(false);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player().mpMusic).getState());
		SoundsAndroid.startPauseMusic(true);
		SoundsAndroid.startPauseMusic(true);
		// Pausing twice while the other player is active leaves the original listener on the last
		// focus request.
		assertSame(focus, audio.getLastAudioFocusRequest().listener);
	}
}
