/*
 * For each update command, serves the package's apk and sends the command. It then checks the
 * downloaded file and the chmod and pm install lines that the root shell was given. The second
 * test sends every command with nothing served and counts the failure broadcasts by the action
 * they carry.
 */
package com.telneria.rosariservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class UpdatesTest extends BoxTestCase {
	/**
	 * Each pair maps a command to a package name; its apk is served under updateapk/ and saved
	 * under the files dir's apk/ folder.
	 */
	private static final String[][] UPDATES = {
			{"updatewatchdog", "com.telneria.watchdog"},
			{"updateservice", "com.telneria.rosariservice"},
			{"updateupdater", "com.ipsotv.updater"},
			{"updateiptv", "com.telneria.iptv"},
			{"updatehotelinfo", "com.telneria.android.hotelinfo"},
			{"updatelauncher", "com.telneria.ristv"}};

	/**
	 * With apk "" this matches any logged line that begins with start.
	 */
	private boolean suSaid(String start, String apk) throws Exception {
		for (String line : suLines())
			if (line.startsWith(start) && line.contains(apk))
				return true;
		return false;
	}

	@Test
	public void eachUpdateDownloadsItsApkAndInstallsItThroughTheRootShell() throws Exception {
		rosariservice service = startService();
		for (String[] update : UPDATES) {
			serve("updateapk/" + update[1] + ".apk", "apk of " + update[1]);
			command(service, update[0]);
			// For example, the first pair gives the files dir followed by
			// "/apk/com.telneria.watchdog.apk".
			String apk = app.getFilesDir() + "/apk/" + update[1] + ".apk";
			assertEquals("apk of " + update[1], read(new File(apk)));
			assertTrue(update[0], suSaid("chmod ", apk));
			assertTrue(update[0], suSaid("pm ", "pm install -r " + apk));
			// no other app may rewrite the package before the root shell installs it
			assertFalse(update[0], suSaid("chmod 777", ""));
			// an uninstall piped into the install would run beside it
			assertFalse(update[0], suSaid("pm ", "|"));
			// The flag must be back to false after each command; tearDownBox also resets it
			// between tests.
			assertFalse(rosariservice.IS_UPDATING);
		}
	}

	@Test
	public void aMissingApkIsReportedByItsDownloadTask() throws Exception {
		rosariservice service = startService();
		for (String[] update : UPDATES)
			command(service, update[0]);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		int watchdogTask = 0;
		int launcherTask = 0;
		for (Intent intent : sent) {
			watchdogTask += "com.telneria.watchdog.ERROR_UPDATE_SERVICE".equals(intent.getAction()) ? 1 : 0;
			launcherTask += "com.telneria.rosariservice.ERROR_UPDATE".equals(intent.getAction())
					&& !intent.hasExtra("where") ? 1 : 0;
		}
		// Five of the six commands fail through the watchdog's action. One fails through
		// ERROR_UPDATE without a "where" extra, which sets it apart from failed RPC calls, since
		// those carry that extra.
		assertEquals(5, watchdogTask);
		assertEquals(1, launcherTask);
		// the service's own updater and the launcher's install nothing that did not arrive
		assertFalse(suSaid("pm ", "com.telneria.rosariservice.apk"));
		assertFalse(suSaid("pm ", "com.telneria.ristv.apk"));
	}
}
