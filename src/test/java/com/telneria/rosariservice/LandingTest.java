/*
 * Drives the landing-page sync against a filled back-office. The sync fetches the images of each
 * category and its sub-levels, downloads an apk and installs it through the root shell, and counts
 * it as pending until a package-added broadcast arrives. The services command writes its images to
 * a folder of their own. A call left unanswered is reported, and the landing page is then not
 * announced.
 */
package com.telneria.rosariservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.nio.file.Files;

import org.junit.Test;

public class LandingTest extends BoxTestCase {

	@Test
	public void aLandingSyncFetchesImagesAndAppsAndInstallsTheApps() throws Exception {
		// The catradio category leads to getJsonsousCatradio and then getJsonradio for
		// sub-category 7; the catvod category leads to getJsonsousCatvod and then getfilmbyid for
		// id 12.
		rpc("getJsonCat", "{\"0\":{\"type\":\"catradio\",\"image\":\"c1.png\"},\"1\":{\"type\":\"catvod\",\"image\":\"c2.png\"},"
				+ "\"2\":{\"type\":\"catjeux\",\"image\":\"c3.png\"},\"3\":{\"type\":\"catmusic\",\"image\":\"c4.png\"}}");
		rpc("getJsonsousCatradio", "{\"0\":{\"id\":\"7\",\"image\":\"r7.png\"}}");
		rpc("getJsonradio_hotel1_7", "{\"0\":{\"image\":\"station.png\"}}");
		rpc("getJsonsousCatvod", "{\"0\":{\"id\":\"12\",\"image\":\"v12.png\"}}");
		rpc("getfilmbyid_12_hotel1", "{\"0\":{\"image\":\"film.png\"}}");
		rpc("getJsonapp", "{\"0\":{\"apk\":\"com.example.game\",\"image\":\"game.png\"},"
				+ "\"1\":{\"apk\":\"com.example.gone\",\"image\":\"gone.png\"}}");
		rpc("getjsonlogo", "{}");
		rpc("getBackground", "{}");
		// c2.png, station.png, gone.png and the gone apk are left unserved, so that each
		// missing-download path runs.
		for (String image : new String[] {"c1.png", "c3.png", "c4.png", "r7.png", "v12.png", "film.png", "game.png"})
			serve("uploads/" + image, "image " + image);
		serve("uploads/apk/com.example.game.apk", "game apk");

		startService();

		for (String image : new String[] {"c1.png", "c4.png", "r7.png", "v12.png", "film.png", "game.png"})
			assertEquals("image " + image, read(shared("landingpage/images/" + image)));
		// the radio detail's image is not on the server: the placeholder takes its place
		assertArrayEquals(app.getResources().openRawResource(R.raw.default_icon).readAllBytes(),
				Files.readAllBytes(shared("landingpage/images/station.png").toPath()));
		// what did not arrive leaves no file behind, so that the next sync asks for it again
		assertFalse(shared("landingpage/images/c2.png").exists());
		assertFalse(shared("apk/com.example.gone.apk").exists());
		assertEquals("game apk", read(shared("apk/com.example.game.apk")));
		assertTrue(suLines().contains("pm install -r " + shared("apk/com.example.game.apk")));
		assertEquals(1, broadcasts("landingpage").size());
		// Only the game apk arrived, so one app is counted. The package-added broadcast below
		// brings the count back to 0 and sends appsapkfinished.
		assertEquals(1, rosariservice.totalnumberofapps);

		// Robolectric registers manifest receivers by action only, so the package: data is left out
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
		idle();
		assertEquals(0, rosariservice.totalnumberofapps);
		assertEquals(1, broadcasts("appsapkfinished").size());
	}

	@Test
	public void theServicesCommandFetchesServiceImagesIntoTheirOwnFolder() throws Exception {
		rosariservice service = startService();
		for (String type : new String[] {"service", "service2", "service3"}) {
			rpc("getJson" + type, "{\"0\":{\"id\":\"1\",\"image\":\"" + type + ".png\"}}");
			serve("uploads/" + type + ".png", "image " + type);
		}
		// The command text goes through onReceiveMessage, as a pushed message would, and the
		// looper is then idled so the inline tasks finish.
		command(service, "services");
		for (String type : new String[] {"service", "service2", "service3"})
			assertEquals("image " + type, read(shared("landingpage/images_services/" + type + ".png")));
	}

	@Test
	public void aFailedCallIsReportedAndTheLandingPageNotAnnounced() throws Exception {
		rpc("getjsonlogo", "{}");
		rpc("getBackground", "{}");
		// getJsonCat is left unanswered, so the back-office returns a JSON-RPC error and the
		// client throws it. The failure must show up as an ERROR_UPDATE broadcast whose "where"
		// extra names getJsonCat.
		startService();
		boolean reported = false;
		for (Intent failure : broadcasts("ERROR_UPDATE"))
			reported |= "getJsonCat".equals(failure.getStringExtra("where"));
		assertTrue(reported);
		assertEquals(0, broadcasts("landingpage").size());
	}
}
