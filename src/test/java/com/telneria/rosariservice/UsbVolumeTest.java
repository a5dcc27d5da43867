/*
 * Covers two features. The USB detector passes the videos of a watched folder to the player
 * through the root shell, with the path quoted. The volume activity's seek bar follows and sets
 * the music stream, and the activity moves its task to the back 3 s later.
 */
package com.telneria.rosariservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UsbVolumeTest extends BoxTestCase {

	@Test
	public void theVideosOfADetectedFolderGoToThePlayerWithTheirPathQuoted() throws Exception {
		rosariservice service = startService();
		// The mount path lies under /storage/external_storage, which setUpBox creates.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/external_storage/stick")));
		idle();
		Field field = rosariservice.class.getDeclaredField("usbDetector");
		field.setAccessible(true);
		USBDetector detector = (USBDetector) field.get(service);
		// the folder is polled, so its files may arrive after it was detected
		File stick = folder.newFolder("stick");
		// The detector is pointed straight at a temporary folder. The files are created
		// afterwards, and only the .mp4 must reach the player.
		detector.startSubFilesDetector(stick);
		File video = new File(stick, "it's.mp4");
		video.createNewFile();
		new File(stick, "notes.txt").createNewFile();

		// Two logged lines are expected: the am start command and exit.
		await(() -> {
			try {
				return suLines().size() == 2;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The name it's.mp4 sits inside single quotes, and its ' becomes '\'' (close the quote, an
		// escaped quote, reopen), so the shell gets the whole path as one argument.
		assertEquals("[am start -n com.telneria.ristv/.VodLocalPlayerActivity --es \"link\" '"
				+ stick + "/it'\\''s.mp4', exit]", suLines().toString());

		// a new entry that cannot be listed yet is polled, not a crash
		Field watcher = USBDetector.class.getDeclaredField("observer");
		watcher.setAccessible(true);
		File unready = new File("/storage/external_storage/usb");
		unready.createNewFile();
		try {
			((FileObserver) watcher.get(detector)).onEvent(FileObserver.CREATE | 0x40000000, "usb");
		} finally {
			unready.delete();
		}
	}

	@Test
	public void theVolumeBarFollowsAndSetsTheMusicStreamThenTheOverlayHides() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The volume is set to 4 before the activity exists, so the bar's starting progress must
		// come from the stream.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		VolumeActivity activity = Robolectric.buildActivity(VolumeActivity.class).setup().get();
		SeekBar bar = activity.findViewById(R.id.seekBar1);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
		assertEquals(4, bar.getProgress());

		bar.setProgress(7);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		// The stream was set to 2 from outside after the bar moved to 7, so the volume key must
		// make the bar re-read the stream rather than step from 7.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(2, bar.getProgress());

		// After 2900 ms the task is still in front; 100 ms more reaches the 3000 ms mark, when it
		// moves to the back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}
}
