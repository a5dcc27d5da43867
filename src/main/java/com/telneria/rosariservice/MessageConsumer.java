/*
 * Consumes messages from a RabbitMQ queue and hands each body to a listener. connectToRabbitMQ
 * subscribes with manual acknowledgement, binds the queue and starts a worker thread that blocks
 * for deliveries, posts each body through mMessageHandler, then acknowledges it. A failure in that
 * loop stops it and starts a thread that retries connectToRabbitMQ every two minutes until a new
 * worker clears reconnecting.
 */
package com.telneria.rosariservice;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;

public class MessageConsumer extends IConnectToRabbitMQ {

	/**
	 * Both handlers use the Looper of the thread that constructs the consumer; the listener runs
	 * there and must be set before the first delivery, since the posted runnable calls it without
	 * a null check.
	 */
	private Handler mMessageHandler = new Handler();
	private Handler mConsumeHandler = new Handler();
	private String mQueue;
	private QueueingConsumer MySubscription;
	private OnReceiveMessageHandler mOnReceiveMessageHandler;
	/**
	 * Written by the consume thread. Each runnable posted to mMessageHandler carries its own body,
	 * so a message that follows closely does not take the place of the one before.
	 */
	private byte[] mLastMessage;
	public boolean reconnecttriggered=false;
	public boolean reconnecting=true;
	
	public MessageConsumer(String server, String exchange,
			String exchangeType, SharedPreferences sp, String login, String password, boolean pms)
	{
		super(server, exchange, exchangeType,sp,login,password,pms);
	}
	
	public void setOnReceiveMessageHandler(OnReceiveMessageHandler handler)
	{
		mOnReceiveMessageHandler = handler;
	}
	
	 public Channel getChannel() {
		return mModel;
		 
	 }

	
	@Override
	public boolean connectToRabbitMQ() {

		// false is returned if the base connection or basicConsume fails, and in either case no
		// binding is made and no worker is started.
		if (super.connectToRabbitMQ()) {
			try {

				mQueue = getQueueName();
				MySubscription = new QueueingConsumer(mModel);

				// start listening
				mModel.basicConsume(mQueue,
						false, // set to manual ACK mode
						getQueueName(), // set tag
						MySubscription);

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			// Fanout exchanges ignore routing keys, so an empty key is used; other exchange types
			// bind with the queue name as the key.
			if ("fanout".equals(MyExchangeType))
				AddBinding("");
			else
				AddBinding(getQueueName());

			// Running must be true before the worker starts or its loop exits at once; each
			// successful reconnect starts a new worker.
			Running = true;
			mConsumeHandler.post(mConsumeRunner);
		} else {
			return false;
		}

		return true;
	}

	public void AddBinding(String routingKey) {
		try {
			mModel.queueBind(mQueue, mExchange, routingKey);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void RemoveBinding(String routingKey) {
		try {
			mModel.queueUnbind(mQueue, mExchange, routingKey);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void Consume() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				
				// Local to one worker, so the new worker started by a reconnect begins with it
				// false again.
				boolean last_acknowleged_message_is_checkout=false;
				while (Running) {
					
					if (reconnecttriggered) {
						reconnecttriggered = false;
					    reconnecting=false;
					}
					
					try {
						QueueingConsumer.Delivery delivery;
						// Blocks until a message arrives; dispose takes effect only after this
						// returns, because Running is checked at the top of the loop.
						delivery = MySubscription.nextDelivery();

						mLastMessage = delivery.getBody();
						Log.v("mLastMessage " , mLastMessage.toString());
						
						if(sp.getString("etab_id", "").equalsIgnoreCase("8954683"))
						{
							// once a "checkout" message was acknowledged, further messages are neither delivered nor acknowledged
							if(last_acknowleged_message_is_checkout==false)
							mMessageHandler.post(returnMessage(mLastMessage));
						}
						else
						{
							    mMessageHandler.post(returnMessage(mLastMessage));
						}
							
							
							try {
								if(sp.getString("etab_id", "").equalsIgnoreCase("8954683"))
								{
									if(last_acknowleged_message_is_checkout==false)
										mModel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
								
									// Checked after the ack, so the "checkout" message itself is
									// delivered and acknowledged; the body must equal "checkout"
									// exactly.
									if(new String(mLastMessage, "UTF8").equals("checkout"))	
										last_acknowleged_message_is_checkout=true;
								
								}
								else
								mModel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
								
							} catch (IOException e) {
								e.printStackTrace();
							}
					} catch (Exception ie) {
						// Any failure, including the channel closing under nextDelivery, ends this
						// loop, and reconnectToServer takes the connection up again.
						Running = false;
						Log.d("ietostring", ie.toString());
						reconnecttriggered = true;
						reconnecting = true;
						reconnectToServer();
						break;
					
					}
				}
			}

		};

		thread.start();
	}

	private void reconnectToServer()
	{
		Thread t = new Thread() {

			public void run() {
				try {
					// Tries at once, then after each 120000 ms sleep; a worker started by a
					// successful connect clears reconnecting, which ends this loop when the
					// current sleep finishes.
					while (reconnecting) {

							Log.d("thread", "1");
							connectToRabbitMQ();
							Thread.sleep(120000);

					}
				} catch (InterruptedException e) {

				}

			};
		};
		t.start();

	}

	final Runnable returnMessage(final byte[] message) {
		return new Runnable() {
			public void run() {
				mOnReceiveMessageHandler.onReceiveMessage(message);
			}
		};
	}

	final Runnable mConsumeRunner = new Runnable() {
		public void run() {
			Consume();
		}
	};

	/**
	 * Only clears Running; the channel stays open.
	 */
	public void dispose() {
		Running = false;
	}

	public interface OnReceiveMessageHandler {
		public abstract void onReceiveMessage(byte[] message);
	}

}
