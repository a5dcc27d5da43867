/*
 * Runs the service end to end for each area against the back office that BoxTestCase sets up. A
 * test stages RPC answers and served files, then starts the service or pushes a command. It then
 * checks the files written under the shared folder, the area broadcasts, the ERROR_UPDATE reports
 * per step and the lines sent to the root shell. Broadcast and failure counts add up over a test,
 * so each assertion is read against every call made before it.
 */
package com.telneria.rosariservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class AreasTest extends BoxTestCase {

	/**
	 * Counts the ERROR_UPDATE broadcasts whose where extra names the given step, e.g.
	 * "getJsonIPTVCat".
	 */
	private int failures(String where) {
		int count = 0;
		for (Intent failure : broadcasts("ERROR_UPDATE"))
			if (where.equals(failure.getStringExtra("where")))
				count++;
		return count;
	}

	@Test
	public void iptvFetchesCategoryImagesAndChannelsThenUsesTheCacheUnlessUpdating() throws Exception {
		// Two categories, of which only news.png is served, so the first start stores one image.
		rpc("getJsonIPTVCat_hotel1", "{\"0\":{\"image\":\"news.png\"},\"1\":{\"image\":\"sport.png\"}}");
		rpc("getJsonIPTVChannels_hotel1", "{\"0\":{\"name\":\"one\"}}");
		serve("uploads/news.png", "news");
		startService();
		assertEquals("news", read(shared("iptv/catimages/news.png")));
		// an image the server does not have leaves no file, so the next start asks for it again
		assertFalse(shared("iptv/catimages/sport.png").exists());
		assertEquals("{\"0\":{\"name\":\"one\"}}", read(shared("iptv/jsonfiles/jsonchannels.json")));
		assertEquals(1, broadcasts("iptv").size());

		// With the category answer gone, the second start still broadcasts iptv and fetches the
		// image it lacked, so a start without update uses the stored categories.
		new File(office, "rpc/getJsonIPTVCat_hotel1.json").delete();
		serve("uploads/sport.png", "sport");
		rosariservice service = startService();
		assertEquals("sport", read(shared("iptv/catimages/sport.png")));
		assertEquals(2, broadcasts("iptv").size());
		assertEquals(0, failures("getJsonIPTVCat"));

		// The iptv command syncs with update true and asks the server again, so the missing answer
		// gives one failure and no third broadcast.
		command(service, "iptv");
		assertEquals(1, failures("getJsonIPTVCat"));
		assertEquals(2, broadcasts("iptv").size());
	}

	@Test
	public void bouquetsFetchTheRoomsChannelsAtStartAndOnRebootThenReboot() throws Exception {
		// Two bouquets, of which only the first id, 3, has channels served.
		rpc("getBouquetByRoom_room101", "{\"0\":{\"id\":\"3\"},\"1\":{\"id\":\"4\"}}");
		rpc("getChannelsByBouquet_3", "{\"0\":{\"name\":\"three\"}}");
		rosariservice service = startService();
		assertEquals("{\"0\":{\"name\":\"three\"}}", read(shared("landingpage/jsonfiles/allbouquetschannels.json")));
		assertEquals(1, broadcasts("bouquets").size());

		rpc("getChannelsByBouquet_3", "{\"0\":{\"name\":\"trois\"}}");
		command(service, "bouquets reboot");
		assertEquals("{\"0\":{\"name\":\"trois\"}}", read(shared("landingpage/jsonfiles/allbouquetschannels.json")));
		assertEquals(2, broadcasts("bouquets").size());
		// The shell received the reboot command followed by exit.
		assertEquals("[reboot, exit]", suLines().toString());

		// an RPC failure hands the callback null: a failed step, and no reboot
		new File(office, "rpc/getChannelsByBouquet_3.json").delete();
		command(service, "bouquets reboot");
		assertEquals(1, failures("getChannelsByBouquet"));
		assertEquals(2, broadcasts("bouquets").size());
		assertEquals("[reboot, exit]", suLines().toString());
	}

	@Test
	public void rssDownloadsTheFeedOfTheFirstRow() throws Exception {
		rosariservice service = startService();
		// rows() skips the md5 key, and the first row's a.xml is the feed used.
		rpc("getJsonrss", "{\"md5\":\"x\",\"0\":{\"rss\":\"" + backOffice.url() + "a.xml\"},\"1\":{\"rss\":\"" + backOffice.url() + "b.xml\"}}");
		serve("a.xml", "<rss>a</rss>");
		serve("b.xml", "<rss>b</rss>");
		command(service, "rss");
		assertEquals("<rss>a</rss>", read(shared("landingpage/xml/rss.xml")));
		// One rss broadcast from start-up and one from the command.
		assertEquals(2, broadcasts("rss").size());

		// A feed that no longer downloads is reported under RSSStreamTask, with no new broadcast.
		new File(office, "a.xml").delete();
		command(service, "rss");
		assertEquals(1, failures("RSSStreamTask"));
		assertEquals(2, broadcasts("rss").size());
	}

	@Test
	public void timeHandsTheServerDateToDateSUnlessItIsVide() throws Exception {
		serve("newone/datebox.php", "20261217.100000");
		rosariservice service = startService();
		// The server's date string is passed to date -s.
		assertEquals("[date -s '20261217.100000', exit]", suLines().toString());
		serve("newone/datebox.php", "vide");
		command(service, "time");
		// vide adds no shell lines, so only the two from start-up remain.
		assertEquals(2, suLines().size());
	}

	@Test
	public void hotelInformationUnpacksTheVariantsZipsIntoTheWorkingCopy() throws Exception {
		// a cached copy cut short is reported, and the start-up goes on without it
		File cached = shared("hotelinformation/jsonfiles/hotelinformation.json");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), "{\"md5\":".getBytes(StandardCharsets.UTF_8));
		rosariservice service = startService();
		assertEquals(1, failures("JsonRPCHotelInfotask"));
		assertEquals(1, broadcasts("hotelinformation").size());
		rpc("getHotelAppContent", "{\"md5\":\"x\",\"0\":{\"app_name\":\"guide\",\"type\":\"html\",\"content\":\"\","
				+ "\"websitePath\":\"{\\\"fr\\\":\\\"z/guide_fr.zip\\\",\\\"en\\\":\\\"z/guide_en.zip\\\"}\"}}");
		// The fr zip also holds an entry whose path climbs two folders up; the en zip is served
		// but never asked for.
		serve("z/guide_fr.zip", zip("index.html", "bonjour", "../../evil.html", "evil"));
		serve("z/guide_en.zip", zip("index.html", "hello"));
		command(service, "hotelinformation fr");

		assertEquals("bonjour", read(shared("hotelinformation_working/zips/guide_fr/index.html")));
		// the backup is taken once, at the start-up sync, before any zip
		assertTrue(shared("hotelinformation_backup/jsonfiles").isDirectory());
		assertFalse(shared("hotelinformation_backup/zips").exists());
		// The climbing entry was not written into the folder above.
		assertFalse(shared("hotelinformation/evil.html").exists());
		assertFalse(shared("hotelinformation/zips/guide_en.zip").exists());
		assertEquals(2, broadcasts("hotelinformation").size());

		// a zip that no longer downloads is reported, and what was unpacked from it stays
		new File(office, "z/guide_fr.zip").delete();
		command(service, "hotelinformation fr");
		assertEquals(1, failures("JsonRPCHotelZiptask"));
		assertEquals(0, failures("displayHTMLContent"));
		assertEquals("bonjour", read(shared("hotelinformation_working/zips/guide_fr/index.html")));
	}

	/**
	 * Builds an in-memory zip from name and content pairs, so the number of strings must be even.
	 */
	private static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}
}
