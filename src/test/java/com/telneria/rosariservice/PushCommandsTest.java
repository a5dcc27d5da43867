/*
 * Runs the service against a real RabbitMQ broker on 127.0.0.1. Each test waits until the service
 * has a consumer on the queue named after the room. It then publishes to the exchange named after
 * the hotel and counts the rss and checkout broadcasts to see which messages ran.
 */
package com.telneria.rosariservice;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/** Against the real RabbitMQ broker that .ci/setup starts on this machine. */
public class PushCommandsTest extends BoxTestCase {
	/**
	 * nanoTime makes the names unique, so that one run's queue or exchange is not reused by
	 * another.
	 */
	private final String room = "room" + System.nanoTime();
	private String hotel = "hotel" + System.nanoTime();
	private Connection broker;
	private Channel channel;

	/**
	 * The hotel, room, guest credentials and pms flag are committed before startService, so the
	 * service started next sees them.
	 */
	private rosariservice startConnected(boolean pms) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("etab_id", hotel)
				.putString("name", room).putString("login", "guest").putString("password", "guest")
				.putBoolean("pms", pms).commit();
		// Serving "first" makes the start-up sync write a known feed, so that a second fetch can
		// be told apart later.
		rpc("getJsonrss", "{\"0\":{\"rss\":\"" + backOffice.url() + "feed.xml\"}}");
		serve("feed.xml", "first");
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		broker = factory.newConnection();
		channel = broker.createChannel();
		rosariservice service = startService();
		// Exactly one consumer on the room's queue means the service is listening, so only then is
		// anything published.
		await(() -> consumers() == 1);
		return service;
	}

	private int consumers() {
		try {
			return channel.queueDeclarePassive(room).getConsumerCount();
		} catch (Exception noQueueYet) {
			try {
				channel = broker.createChannel();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return 0;
		}
	}

	private void publish(String routingKey, String text) throws Exception {
		channel.basicPublish(hotel, routingKey, null, text.getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void closeBroker() throws Exception {
		if (broker != null)
			broker.close();
	}

	@Test
	public void aCommandPublishedToTheRoomRunsItsJob() throws Exception {
		startConnected(true);
		assertEquals("first", read(shared("landingpage/xml/rss.xml")));
		serve("feed.xml", "second");
		// Only the room's own "rss" should run. The other room's message and the unknown "bogus"
		// command add nothing, so the count reaches 2: the start-up sync plus this command.
		publish("another-room", "rss");
		publish(room, "bogus");
		publish(room, "rss");
		await(() -> broadcasts("rss").size() == 2);
		assertEquals("second", read(shared("landingpage/xml/rss.xml")));

		publish(room, "checkout");
		await(() -> broadcasts("checkout").size() == 1);
		// The count is still 2, because checkout does not fetch the feed again.
		assertEquals(2, broadcasts("rss").size());
	}

	@Test
	public void atHotel8954683NothingIsHandedOnAfterCheckout() throws Exception {
		// At this hotel, an rss published after checkout must not run. The one-second sleep and
		// the idle give a wrong run the time to show up before the count of 1 is checked.
		hotel = "8954683";
		startConnected(false);
		publish("", "checkout");
		publish("", "rss");
		await(() -> broadcasts("checkout").size() == 1);
		Thread.sleep(1000);
		idle();
		assertEquals(1, broadcasts("rss").size());
	}

	@Test
	public void aCommandPublishedAfterTheChannelClosesStillRuns() throws Exception {
		rosariservice service = startConnected(false);
		// The private mConsumer is read by reflection so the test can close its channel. The await
		// then waits for the consumer to hold a new channel and for the queue to have a consumer
		// again.
		Field field = rosariservice.class.getDeclaredField("mConsumer");
		field.setAccessible(true);
		MessageConsumer consumer = (MessageConsumer) field.get(service);
		Channel closed = consumer.getChannel();
		closed.close();
		await(() -> consumer.getChannel() != closed && consumers() == 1);
		publish("", "rss");
		await(() -> broadcasts("rss").size() == 2);
	}
}
