/*
 * Stand-in for the box's Android system, the host that runs the service on this machine, with
 * Robolectric playing the device. It serves the sample folder (box.sample) through the back-office
 * stand-in on box.port, points the settings at it and at this machine's RabbitMQ, sends the boot
 * broadcast, creates the service that the broadcast starts, and keeps the main looper running with
 * the log printed, for box.seconds seconds (0: until stopped). How to run it: README.md.
 */
package backoffice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BoxHost {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// the box's USB mount point, which the service watches (Robolectric's FileObserver needs it)
		new File("/storage/external_storage").mkdirs();
		Application box = RuntimeEnvironment.getApplication();
		BackOffice office = new BackOffice(new File(System.getProperty("box.sample", "stubs/sample")),
				Integer.getInteger("box.port", 8380));
		PreferenceManager.getDefaultSharedPreferences(box).edit()
				.putString("server", office.url())
				.putString("serverjson", office.url() + "json/server2.php")
				.putString("serverimages", office.url() + "uploads/")
				.putString("etab_id", "hotel1")
				.putString("name", "room101")
				.putString("roomtype", "standard")
				.putString("lang", "fr")
				.putString("login", "guest")
				.putString("password", "guest")
				.commit();

		box.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(box).getNextStartedService();
		@SuppressWarnings("unchecked")
		Class<? extends Service> service =
				(Class<? extends Service>) Class.forName(started.getComponent().getClassName());
		Robolectric.buildService(service, started).create().startCommand(0, 1);

		long seconds = Long.getLong("box.seconds", 0);
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		office.close();
	}
}
