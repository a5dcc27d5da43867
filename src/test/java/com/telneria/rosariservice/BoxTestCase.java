package com.telneria.rosariservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import backoffice.BackOffice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A box with its own back-office (the stand-in, serving a folder that each test fills), the
 * settings pointing at it, AsyncTasks run inline and the root-shell stand-in's log emptied.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxTestCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Application app;
	protected File office;
	protected BackOffice backOffice;
	protected final File suLog = new File(System.getenv("SU_LOG"));

	@Before
	public void setUpBox() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		new File("/storage/external_storage").mkdirs();
		office = folder.newFolder("office");
		backOffice = new BackOffice(office, 0);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server", backOffice.url())
				.putString("serverjson", backOffice.url() + "json/server2.php")
				.putString("serverimages", backOffice.url() + "uploads/")
				.putString("etab_id", "hotel1")
				.putString("name", "room101")
				.putString("lang", "fr")
				.commit();
		// answered, so that the RSS task never falls back on its feed out on the internet
		rpc("getJsonrss", "{\"0\":{\"rss\":\"" + backOffice.url() + "feed.xml\"}}");
		serve("feed.xml", "<rss/>");
		// every su that the code runs must be the stand-in, which only records what it reads
		Files.write(suLog.toPath(), new byte[0]);
		Process su = new ProcessBuilder("su").start();
		su.getOutputStream().write("echo probe\nexit\n".getBytes(StandardCharsets.UTF_8));
		su.getOutputStream().close();
		su.waitFor();
		assertEquals("[echo probe, exit]", suLines().toString());
		Files.write(suLog.toPath(), new byte[0]);
	}

	@After
	public void tearDownBox() {
		backOffice.close();
		rosariservice.IS_UPDATING = false;
		rosariservice.totalnumberofapps = 0;
	}

	/** The back-office answers this JSON-RPC method (params optional, "_" joined) with json. */
	protected void rpc(String name, String json) throws IOException {
		serve("rpc/" + name + ".json", json);
	}

	protected void serve(String path, String text) throws IOException {
		serve(path, text.getBytes(StandardCharsets.UTF_8));
	}

	protected void serve(String path, byte[] data) throws IOException {
		File file = new File(office, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	protected rosariservice startService() {
		rosariservice service = Robolectric.buildService(rosariservice.class).create().get();
		idle();
		return service;
	}

	protected void command(rosariservice service, String text) {
		service.onReceiveMessage(text.getBytes(StandardCharsets.UTF_8));
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most 15 s. */
	protected void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	protected File shared(String path) {
		return new File(app.getFilesDir(), "service_shared_by_provider/" + path);
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	protected List<String> suLines() throws IOException {
		return Files.readAllLines(suLog.toPath());
	}

	/** The broadcasts sent so far with this action (without the com.telneria.rosariservice. prefix). */
	protected List<Intent> broadcasts(String action) {
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (("com.telneria.rosariservice." + action).equals(intent.getAction()))
				sent.add(intent);
		return sent;
	}
}
