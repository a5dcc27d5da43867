/*
 * Keeps the box's stored content in step with the back-office server. At creation it fills in
 * default server settings, watches USB media, connects to RabbitMQ on a background thread and
 * syncs every area; after that, each pushed text command re-runs one area or one app updater.
 * Every area is a chain of AsyncTasks whose finish callbacks, implemented here, check the answer
 * with rows(), start the next task and end by broadcasting ACTION plus the area name. The landing
 * page chain shares the landingSteps counter, so its broadcast waits for every branch. Any failure
 * goes through fail() to desactiveUpdate.
 */
package com.telneria.rosariservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telneria.rosariservice.appupdater.AppUpdater;
import com.telneria.rosariservice.appupdater.Utilities;
import com.telneria.rosariservice.appupdater.service.AppServiceUpdater;
import com.telneria.rosariservice.hotelinfo.HotelInformation;
import com.telneria.rosariservice.hotelinfo.appupdater.HotelInformationAppUpdater;
import com.telneria.rosariservice.installappupdater.InstallAppUpdater;
import com.telneria.rosariservice.iptv.appupdater.IPTVAppUpdater;
import com.telneria.rosariservice.landingpage.JsonLandingAppsRPCImagetask;
import com.telneria.rosariservice.landingpage.JsonLandingAppsRPCdownloadtask;
import com.telneria.rosariservice.landingpage.JsonLandingAppsRPCtasks;
import com.telneria.rosariservice.landingpage.JsonLandingRPCHotelInfotask;
import com.telneria.rosariservice.landingpage.JsonLandingRadioDetailSousCatRPCtask;
import com.telneria.rosariservice.landingpage.JsonLandingSousCatFilmRPCImagetask;
import com.telneria.rosariservice.landingpage.JsonLandingSousCatRPCImagetask;
import com.telneria.rosariservice.landingpage.JsonLandingSousCatRadioRPCImagetask;
import com.telneria.rosariservice.landingpage.JsonLandingVODDetailSousCatFilmsRPCtask;
import com.telneria.rosariservice.landingpage.JsonRPCBgtasks;
import com.telneria.rosariservice.landingpage.JsonRPCUItasks;
import com.telneria.rosariservice.landingpage.LandingJsonRPCImagetask;
import com.telneria.rosariservice.landingpage.LandingPageAppUpdater;
import com.telneria.rosariservice.landingpage.LandingpageJsonRPCtasks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The box's background service. It keeps the content of files/service_shared_by_provider in step
 * with the back-office server, at start and on the commands pushed over RabbitMQ. Each area ends by
 * broadcasting com.telneria.rosariservice.<area>, so the box's apps reload it; a failed step goes
 * through desactiveUpdate instead.
 */
public class rosariservice extends Service implements AsyncResponse, AsyncRSSResponse,
		AsyncBouquetResponse, AsyncTimeResponse, MessageConsumer.OnReceiveMessageHandler {
	private static final String TAG = "rosariservice";
	/**
	 * Prefix of every broadcast action sent here: ACTION + "iptv" gives
	 * com.telneria.rosariservice.iptv.
	 */
	private static final String ACTION = "com.telneria.rosariservice.";

	/** Set while the IPTV or hotel information app installs its update. */
	public static boolean IS_UPDATING = false;
	/** Landing apks installed but not yet reported added (NewAppReceiver counts them down). */
	public static int totalnumberofapps = 0;
	/** What the VOD detail tasks asked and were answered. */
	public static String stratovod = "";

	/**
	 * Default shared preferences, read for server, etab_id, roomtype, lang, login and password;
	 * set in onCreate before any sync reads it.
	 */
	private SharedPreferences sp;
	private USBDetector usbDetector;
	private MessageConsumer mConsumer;
	/** Landing steps started and not yet finished, and whether one of this run's failed. */
	private int landingSteps = 0;
	/**
	 * Reset only when a new run starts from zero, so one failed branch holds back the landingpage
	 * broadcast for the whole run.
	 */
	private boolean landingFailed = false;

	/**
	 * An update step failed: logs it and broadcasts ACTION_ERROR_UPDATE with its four strings.
	 */
	public static void desactiveUpdate(String where, String error, String roomtype, String etab_id,
			Context ctx) {
		// Static and given a Context, so it needs no instance of this service to report a failure.
		Log.e(TAG, "update failed in " + where + ": " + error);
		Intent failed = new Intent(ACTION + "ERROR_UPDATE");
		failed.putExtra("where", where);
		failed.putExtra("error", error);
		failed.putExtra("roomtype", roomtype);
		failed.putExtra("etab_id", etab_id);
		// Listeners tell the failed steps apart by the where extra, e.g. "getJsonIPTVCat" from
		// rows().
		ctx.sendBroadcast(failed);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started, not bound: returning null refuses any binding.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Only missing keys get the built-in defaults from Utilities, so values written earlier
		// survive a restart; commit() writes synchronously before "server" is read below.
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor settings = sp.edit();
		if (!sp.contains("server"))
			settings.putString("server", Utilities.server);
		if (!sp.contains("serverjson"))
			settings.putString("serverjson", Utilities.serverJson);
		if (!sp.contains("serverimages"))
			settings.putString("serverimages", Utilities.serverimages);
		settings.commit();

		usbDetector = new USBDetector();
		IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// MEDIA_MOUNTED intents carry a file: data URI, and an intent filter matches intents with
		// data only when it declares the scheme.
		media.addDataScheme("file");
		registerReceiver(usbDetector, media);
		registerReceiver(usbDetector, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		// Checks the media already present at start, since the receivers only see later events.
		usbDetector.getUSB();

		// pms picks a direct exchange instead of fanout and is passed on as the durability flag;
		// the exchange is named after etab_id, and the broker host is the host part of the server
		// URL.
		boolean pms = sp.getBoolean("pms", false);
		mConsumer = new MessageConsumer(Uri.parse(sp.getString("server", "")).getHost(),
				sp.getString("etab_id", ""), pms ? "direct" : "fanout", sp,
				sp.getString("login", ""), sp.getString("password", ""), pms);
		mConsumer.setOnReceiveMessageHandler(this);
		// Connecting does network I/O, which Android forbids on the main thread where onCreate
		// runs; the result is only logged.
		new Thread() {
			@Override
			public void run() {
				Log.d(TAG, "RabbitMQ connected: " + mConsumer.connectToRabbitMQ());
			}
		}.start();

		// update is false here. As AreasTest shows for IPTV, a start-up sync can rely on the
		// copies already stored, while pushed commands pass true and ask the server again.
		syncAll(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY has the system recreate the service after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops the RabbitMQ consumer and removes both registrations of the one USB receiver.
		mConsumer.dispose();
		unregisterReceiver(usbDetector);
		super.onDestroy();
	}

	private void syncAll(boolean update) {
		// Each call only starts its own task chain, so the areas run side by side and finish in
		// any order; only landing counts its steps before broadcasting.
		syncTime();
		syncLanding(update);
		syncIptv(update);
		syncBouquets(update, false);
		syncRss(update);
		syncHotelInformation(update, "all");
	}

	@Override
	public void onReceiveMessage(byte[] message) {
		// Splits off the command word and keeps the rest as one argument: "bouquets reboot" gives
		// {"bouquets", "reboot"}, and "hotelinformation  fr " gives the argument "fr". An empty
		// message yields the word "" and ends in the default branch.
		String[] words = new String(message, StandardCharsets.UTF_8).trim().split("\\s+", 2);
		String argument = words.length > 1 ? words[1].trim() : "";
		Log.d(TAG, "command: " + words[0] + " " + argument);
		// The command word is matched case-sensitively; only bouquets and hotelinformation read
		// the argument.
		switch (words[0]) {
			case "update":
				syncAll(true);
				break;
			case "time":
				syncTime();
				break;
			case "landingpage":
				syncLanding(true);
				break;
			case "iptv":
				syncIptv(true);
				break;
			case "rss":
				syncRss(true);
				break;
			case "services":
				// Refreshes only the three service categories, with justservice true; these steps
				// still count toward the landingpage broadcast.
				for (String type : new String[] {"catservice", "catservice2", "catservice3"})
					startLandingApps(type, true, true);
				break;
			case "bouquets":
				// Any argument other than exactly "reboot" syncs the bouquets without rebooting.
				syncBouquets(true, "reboot".equals(argument));
				break;
			case "hotelinformation":
				// An empty argument asks for "all", as the start-up sync does.
				syncHotelInformation(true, argument.isEmpty() ? "all" : argument);
				break;
			case "updatewatchdog":
				new AppUpdater(this).update();
				break;
			case "updateservice":
				new AppServiceUpdater(this).update();
				break;
			case "updateupdater":
				new InstallAppUpdater(this).update();
				break;
			case "updateiptv":
				IS_UPDATING = true;
				new IPTVAppUpdater(this).update();
				break;
			case "updatehotelinfo":
				IS_UPDATING = true;
				new HotelInformationAppUpdater(this).update();
				break;
			case "updatelauncher":
				new LandingPageAppUpdater(this).update();
				break;
			case "checkout":
				// Only relayed to the box's apps; the service keeps no checkout state of its own.
				sendBroadcast(new Intent(ACTION + "checkout"));
				break;
			default:
				Log.w(TAG, "unknown command ignored: " + words[0]);
		}
	}

	// ---- time

	private void syncTime() {
		// Each task gets this service as its delegate before execute, so its finish callback lands
		// in the matching process method below.
		JsonTimetasks time = new JsonTimetasks(this);
		time.delegate = this;
		time.execute();
	}

	// ---- hotel information

	private void syncHotelInformation(boolean update, String lang) {
		// Handed over whole to HotelInformation with sp; no callback of this class follows it.
		new HotelInformation(this, 0).getHotelInformation("hotelinformation", update, lang, sp);
	}

	// ---- RSS

	private void syncRss(boolean update) {
		JsonRSStasks rss = new JsonRSStasks(this, update);
		rss.delegate = this;
		rss.execute();
	}

	@Override
	public void processRSSfinished(Hashtable<String, Object> result, boolean update) {
		List<JSONObject> rows = rows(result, "getJsonrss");
		if (rows == null)
			return;
		if (rows.isEmpty()) {
			// A valid answer without rows is a failure here, unlike landing apps, where an empty
			// result is a normal end.
			fail("getJsonrss", "no feed");
			return;
		}
		// Only the first row's feed is fetched and later rows are ignored, which AreasTest checks
		// with a.xml and b.xml.
		RSSStreamTask stream = new RSSStreamTask(this, update, sp, rows.get(0).optString("rss"));
		stream.delegate = this;
		stream.execute();
	}

	public void processRSSStreamFinish(Vector result, boolean update, boolean erreur) {
		// On error, the text of the result vector becomes the error extra.
		if (erreur)
			fail("RSSStreamTask", result.toString());
		else
			sendBroadcast(new Intent(ACTION + "rss"));
	}

	// ---- bouquets

	private void syncBouquets(boolean update, boolean reboot) {
		JsonBouquetstasks bouquets = new JsonBouquetstasks(this, update, reboot);
		bouquets.delegate = this;
		bouquets.execute();
	}

	@Override
	public void processBouquetsfinished(Hashtable<String, Object> result, boolean update, boolean reboot) {
		List<JSONObject> rows = rows(result, "getBouquetByRoom");
		if (rows == null)
			return;
		if (rows.isEmpty()) {
			fail("getBouquetByRoom", "no bouquet");
			return;
		}
		// Only the room's first bouquet is used: with rows of id 3 and 4, the channels of bouquet
		// 3 are fetched.
		JsonBouquetsChannelstasks channels = new JsonBouquetsChannelstasks(this, update, rows.get(0).optString("id"), reboot);
		channels.delegate = this;
		channels.execute();
	}

	@Override
	public void processBouquetsChannelsfinished(Hashtable<String, Object> result, boolean update, boolean reboot) {
		// A failed fetch returns here before the broadcast, so it never leads to a reboot.
		if (rows(result, "getChannelsByBouquet") == null)
			return;
		sendBroadcast(new Intent(ACTION + "bouquets"));
		// The reboot command is started only after the bouquets broadcast has been sent.
		if (reboot)
			rootShell("reboot");
	}

	// ---- IPTV

	private void syncIptv(boolean update) {
		JsonRPCtasks categories = new JsonRPCtasks(this, update, false);
		categories.delegate = this;
		categories.execute();
	}

	@Override
	public void processfinished(Hashtable<String, Object> result, boolean update, boolean switchcat) {
		List<JSONObject> rows = rows(result, "getJsonIPTVCat");
		if (rows == null)
			return;
		// The order of the vector is what the image task reads: image URLs, the raw answer, then
		// the two flags.
		Vector images = new Vector();
		images.add(imageUrls(rows));
		images.add(result.get("reponse"));
		images.add(update);
		images.add(switchcat);
		JsonRPCImagetask task = new JsonRPCImagetask(this, update, switchcat);
		task.delegate = this;
		task.execute(images);
	}

	@Override
	public void processImgFinish(Vector result, boolean update, boolean switchcat) {
		// Channels are fetched only after the category images are done, in the language stored
		// under lang.
		JsonAppsRPCtasks channels = new JsonAppsRPCtasks(this, sp.getString("lang", ""), update);
		channels.delegate = this;
		channels.execute();
	}

	@Override
	public void processfinishedDownloadChannels(Hashtable<String, Object> result, String country) {
		// The iptv broadcast waits for the channels, the last step of the chain.
		if (rows(result, "getJsonIPTVChannels") != null)
			sendBroadcast(new Intent(ACTION + "iptv"));
	}

	// ---- landing page

	private void syncLanding(boolean update) {
		String etab = sp.getString("etab_id", "");
		LandingpageJsonRPCtasks categories = new LandingpageJsonRPCtasks(this, update,
				sp.getString("lang", ""), sp.getString("roomtype", ""), etab);
		categories.delegate = this;
		// Counted before execute, so the counter is raised before any callback of this task can
		// lower it.
		landingStarted();
		categories.execute();

		JsonRPCUItasks logo = new JsonRPCUItasks(this, update, etab);
		logo.delegate = this;
		landingStarted();
		logo.execute();

		JsonRPCBgtasks background = new JsonRPCBgtasks(this, update, etab);
		background.delegate = this;
		landingStarted();
		background.execute();

		// Not counted and given no delegate, so it neither holds back nor triggers the landingpage
		// broadcast.
		new JsonLandingRPCHotelInfotask(this, sp, update, "hotelinformation", sp.getString("lang", ""))
				.execute(new String[] {"hotelinformation"});
	}

	private void landingStarted() {
		// Going from 0 to 1 starts a new run and clears the old failure; going from 1 to 2 joins
		// the run already pending.
		if (landingSteps++ == 0)
			landingFailed = false;
	}

	/** One landing step ended; the last one broadcasts that the landing content is ready. */
	private void landingFinished(boolean ok) {
		// Worked order: categories, logo and background raise the count to 3. Categories adds its
		// image task (4), then ends (3); logo and background end (1). The image task starts its
		// apps steps before ending, so the count reaches 0 only after the last branch.
		landingFailed |= !ok;
		if (--landingSteps == 0 && !landingFailed)
			sendBroadcast(new Intent(ACTION + "landingpage"));
	}

	@Override
	public void processLandingfinished(Hashtable<String, Object> result, boolean update) {
		List<JSONObject> rows = rows(result, "getJsonCat");
		if (rows != null) {
			// Types are keyed by row position: rows of type catvod and catradio give {0=catvod,
			// 1=catradio}.
			Hashtable<Integer, String> types = new Hashtable<Integer, String>();
			for (int i = 0; i < rows.size(); i++)
				types.put(i, rows.get(i).optString("type"));
			// only the category types are read back; the other slots carry nothing the service reads
			Vector images = new Vector();
			images.add(imageUrls(rows));
			images.add(types);
			images.add(result.get("reponse"));
			images.add(new Hashtable());
			images.add(new Hashtable());
			images.add(new Hashtable());
			images.add(new Vector());
			LandingJsonRPCImagetask task = new LandingJsonRPCImagetask(this, update);
			task.delegate = this;
			// Counted before this step's own landingFinished below, so the run cannot drain to
			// zero in between.
			landingStarted();
			task.execute(images);
		}
		// Ends this categories step whether or not it succeeded; false marks the whole run as
		// failed.
		landingFinished(rows != null);
	}

	@Override
	public void processLandingImgFinish(Hashtable result, boolean update) {
		// Reads the category types under key 2 of the task's result and starts one apps step per
		// category row, so a type listed twice is fetched twice.
		for (String type : ((Hashtable<Integer, String>) result.get(2)).values())
			startLandingApps(type, update, false);
		landingFinished(true);
	}

	/**
	 * Every apps step is counted, including those of the services command, whose justservice flag
	 * is passed on to the image tasks.
	 */
	private void startLandingApps(String type, boolean update, boolean justservice) {
		JsonLandingAppsRPCtasks apps = new JsonLandingAppsRPCtasks(this, type, update,
				sp.getString("roomtype", ""), sp.getString("etab_id", ""), justservice);
		apps.delegate = this;
		landingStarted();
		apps.execute();
	}

	@Override
	public void processfinishedDownloadApps(Hashtable<String, Object> result, String cattypes, boolean justservice) {
		// a type with nothing to ask (catmusic) ends here
		List<JSONObject> rows = result.isEmpty() ? new ArrayList<JSONObject>() : rows(result, cattypes);
		if (rows != null && !rows.isEmpty()) {
			String etab = sp.getString("etab_id", "");
			// Game category: its icons and the apks themselves, as two counted steps.
			if (cattypes.equalsIgnoreCase("catjeux")) {
				ArrayList<String> apks = new ArrayList<String>();
				for (JSONObject row : rows)
					apks.add(row.optString("apk"));
				Vector icons = new Vector();
				icons.add(imageUrls(rows));
				icons.add(cattypes);
				icons.add(result.get("reponse"));
				icons.add(apks);
				icons.add(justservice);
				JsonLandingAppsRPCImagetask iconTask = new JsonLandingAppsRPCImagetask(this);
				iconTask.delegate = this;
				landingStarted();
				iconTask.execute(icons);

				Vector download = new Vector();
				download.add(apks);
				JsonLandingAppsRPCdownloadtask apkTask = new JsonLandingAppsRPCdownloadtask(this);
				apkTask.delegate = this;
				landingStarted();
				apkTask.execute(download);
			} else {
				Vector images = new Vector();
				images.add(imageUrls(rows));
				images.add(cattypes);
				images.add(result.get("reponse"));
				images.add(justservice);
				JsonLandingSousCatRPCImagetask imageTask = new JsonLandingSousCatRPCImagetask(this, justservice);
				imageTask.delegate = this;
				landingStarted();
				imageTask.execute(images);

				// Radio and VOD categories also fetch each subcategory's detail, passing the row
				// index as souscatnumber; other types stop at their images.
				for (int i = 0; i < rows.size(); i++) {
					String id = rows.get(i).optString("id");
					if (cattypes.equalsIgnoreCase("catradio")) {
						JsonLandingRadioDetailSousCatRPCtask detail =
								new JsonLandingRadioDetailSousCatRPCtask(this, id, cattypes, etab, i);
						detail.delegate = this;
						landingStarted();
						detail.execute();
					} else if (cattypes.equalsIgnoreCase("catvod")) {
						JsonLandingVODDetailSousCatFilmsRPCtask detail =
								new JsonLandingVODDetailSousCatFilmsRPCtask(this, id, cattypes, etab, i);
						detail.delegate = this;
						landingStarted();
						detail.execute();
					}
				}
			}
		}
		landingFinished(rows != null);
	}

	@Override
	public void processLandingImgSousCatFinish(Vector result, boolean justservice) {
		landingFinished(true);
	}

	@Override
	public void processfinishedDownloadDetailElementsRadio(Hashtable<String, Object> result, String cattypes, int souscatnumber) {
		// getJsonradio names the step in any failure report, and the radio images are counted as
		// one more step.
		List<JSONObject> rows = rows(result, "getJsonradio");
		if (rows != null) {
			Vector images = new Vector();
			images.add(imageUrls(rows));
			JsonLandingSousCatRadioRPCImagetask task = new JsonLandingSousCatRadioRPCImagetask(this);
			task.delegate = this;
			landingStarted();
			task.execute(images);
		}
		landingFinished(rows != null);
	}

	@Override
	public void processLandingImgSousCatRadioFinish(Vector result) {
		landingFinished(true);
	}

	@Override
	public void processfinishedDownloadDetailElements(Hashtable<String, Object> result, String cattypes, int souscatnumber) {
		// getfilmbyid names the step in any failure report, and the film images are counted as one
		// more step.
		List<JSONObject> rows = rows(result, "getfilmbyid");
		if (rows != null) {
			Vector images = new Vector();
			images.add(imageUrls(rows));
			JsonLandingSousCatFilmRPCImagetask task = new JsonLandingSousCatFilmRPCImagetask(this);
			task.delegate = this;
			landingStarted();
			task.execute(images);
		}
		landingFinished(rows != null);
	}

	@Override
	public void processLandingImgSousCatFilmFinish(Vector result) {
		landingFinished(true);
	}

	@Override
	public void processLandingImgAppsFinish(Vector result) {
		landingFinished(true);
	}

	@Override
	public void processDownloadAppsFinish(Vector result) {
		ArrayList<String> apks = (ArrayList<String>) result.get(0);
		// Replaces any earlier count rather than adding to it.
		totalnumberofapps = apks.size();
		for (String apk : apks)
			rootShell("pm install -r " + apk);
		landingFinished(true);
	}

	@Override
	public void processUIfinished(Hashtable<String, Object> result) {
		// A logo failure marks the whole landing run as failed.
		landingFinished(rows(result, "getjsonlogo") != null);
	}

	@Override
	public void processBgfinished(Hashtable<String, Object> result) {
		// A background failure marks the whole landing run as failed.
		landingFinished(rows(result, "getBackground") != null);
	}

	// ---- helpers

	/**
	 * The row objects of a task's answer ("0", "1", ... in order; md5 and other plain values
	 * skipped), or null when the task failed, which is then reported through desactiveUpdate.
	 */
	private List<JSONObject> rows(Hashtable<String, Object> result, String step) {
		// A null result or a non-object answer reports the step with the answer's text ("null" for
		// none) and returns null. Callers then return, or pass false to landingFinished.
		Object answer = result == null ? null : result.get("reponse");
		if (!(answer instanceof JSONObject)) {
			fail(step, String.valueOf(answer));
			return null;
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		Iterator<String> keys = ((JSONObject) answer).keys();
		// {"md5":"x","0":{...},"1":{...}} yields the two row objects. An empty object yields an
		// empty list, which callers treat differently from null.
		while (keys.hasNext()) {
			Object row = ((JSONObject) answer).opt(keys.next());
			if (row instanceof JSONObject)
				rows.add((JSONObject) row);
		}
		return rows;
	}

	private ArrayList<String> imageUrls(List<JSONObject> rows) {
		ArrayList<String> urls = new ArrayList<String>();
		for (JSONObject row : rows)
			urls.add(sp.getString("serverimages", "") + row.optString("image"));
		return urls;
	}

	private void fail(String step, String error) {
		// Adds the room type and establishment from settings to every failure report.
		desactiveUpdate(step, error, sp.getString("roomtype", ""), sp.getString("etab_id", ""), this);
	}

	private void rootShell(String command) {
		// Each command gets its own root shell task.
		new ApkAsyncInstaller(this).execute(command);
	}
}
