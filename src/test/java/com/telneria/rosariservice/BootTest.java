/*
 * Checks that a boot-completed broadcast starts the service, and that the sync it runs on start-up
 * writes the back-office's answers and images into the folder shared through the provider. Each
 * area must be announced once, with no ERROR_UPDATE and no root-shell command.
 */
package com.telneria.rosariservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BootTest extends BoxTestCase {

	@Test
	public void bootStartsTheServiceWhoseStartUpSyncFillsTheSharedFolder() throws Exception {
		// An rpc name is the method followed by its params joined with "_", so getJsonCat_hotel1
		// answers getJsonCat called with the etab_id "hotel1" from the settings.
		rpc("getJsonCat_hotel1", "{\"0\":{\"type\":\"catservice\",\"image\":\"cat.png\"},\"md5\":\"x\"}");
		rpc("getJsonservice_hotel1", "{\"0\":{\"id\":\"1\",\"image\":\"spa.png\"}}");
		rpc("getjsonlogo", "{}");
		rpc("getBackground", "{}");
		rpc("getJsonIPTVCat", "{\"0\":{\"image\":\"news.png\"}}");
		rpc("getJsonIPTVChannels", "{\"0\":{\"name\":\"one\"}}");
		// The bouquet id "3" answered for room101 is what leads to getChannelsByBouquet_3, whose
		// answer is expected in allbouquetschannels.json.
		rpc("getBouquetByRoom_room101", "{\"0\":{\"id\":\"3\"}}");
		rpc("getChannelsByBouquet_3", "{\"0\":{\"name\":\"one\"}}");
		rpc("getHotelAppContent_hotelinformation_hotel1",
				"{\"0\":{\"app_name\":\"a\",\"type\":\"text\",\"content\":\"c\",\"websitePath\":\"{}\"}}");
		serve("newone/datebox.php", "vide");
		for (String image : new String[] {"cat.png", "spa.png", "news.png"})
			serve("uploads/" + image, "image " + image);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// Robolectric only records the service start, so the test builds the service from that
		// same intent and delivers onStartCommand itself.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(rosariservice.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(rosariservice.class, started).create().startCommand(0, 1);
		idle();

		assertEquals("image cat.png", read(shared("landingpage/images/cat.png")));
		assertEquals("image spa.png", read(shared("landingpage/images/spa.png")));
		assertEquals("image news.png", read(shared("iptv/catimages/news.png")));
		assertEquals("{\"0\":{\"name\":\"one\"}}", read(shared("iptv/jsonfiles/jsonchannels.json")));
		assertEquals("{\"0\":{\"name\":\"one\"}}", read(shared("landingpage/jsonfiles/allbouquetschannels.json")));
		// This feed is the getJsonrss answer and feed.xml that setUpBox serves for every test.
		assertEquals("<rss/>", read(shared("landingpage/xml/rss.xml")));
		assertTrue(shared("hotelinformation_working/jsonfiles/hotelinformation.json").isFile());
		for (String area : new String[] {"landingpage", "iptv", "bouquets", "rss", "hotelinformation"})
			assertEquals(area, 1, broadcasts(area).size());
		assertEquals(0, broadcasts("ERROR_UPDATE").size());
		// No apk is offered here, so the start-up sync must leave the root shell's log empty.
		assertTrue(suLines().isEmpty());
	}
}
