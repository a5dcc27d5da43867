package com.telneria.rosariservice;

import android.content.SharedPreferences;
import android.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * Connection to the hotel's RabbitMQ broker: the exchange (mExchange, of type MyExchangeType) and
 * this room's queue, named after the "name" setting. With pms the exchange and the queue are
 * durable, so a message waits for a box that is off.
 */
public abstract class IConnectToRabbitMQ {
	private final String mServer;
	private final String mLogin;
	private final String mPassword;
	private final boolean mPms;
	private Connection mConnection;
	protected Channel mModel;
	protected String mExchange;
	protected String MyExchangeType;
	protected volatile boolean Running;
	protected SharedPreferences sp;

	public IConnectToRabbitMQ(String server, String exchange, String exchangeType,
			SharedPreferences sp, String login, String password, boolean pms) {
		mServer = server;
		mExchange = exchange;
		MyExchangeType = exchangeType;
		this.sp = sp;
		mLogin = login;
		mPassword = password;
		mPms = pms;
	}

	/**
	 * Opens the connection and a channel when they are not open, and declares the exchange and
	 * the room's queue. False when any of it fails.
	 */
	public boolean connectToRabbitMQ() {
		try {
			if (mConnection == null || !mConnection.isOpen()) {
				ConnectionFactory factory = new ConnectionFactory();
				factory.setHost(mServer);
				factory.setUsername(mLogin);
				factory.setPassword(mPassword);
				// MessageConsumer reconnects by itself
				factory.setAutomaticRecoveryEnabled(false);
				mConnection = factory.newConnection();
			}
			if (mModel == null || !mModel.isOpen()) {
				mModel = mConnection.createChannel();
			}
			mModel.exchangeDeclare(mExchange, MyExchangeType, mPms);
			mModel.queueDeclare(getQueueName(), mPms, false, false, null);
			return true;
		} catch (Exception e) {
			Log.e("IConnectToRabbitMQ", e.toString());
			return false;
		}
	}

	public String getQueueName() {
		return sp.getString("name", "");
	}
}
