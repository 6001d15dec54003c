/*
 * Tests that ExceptionHandler renews a subscription after the connection to the broker is lost.
 * The first test installs the handler as the exception listener and restarts the broker, then
 * waits for the subscriber to come back before publishing. The second test calls onException
 * directly while no broker exists and starts one three seconds later on another thread, so
 * resubscribing must keep retrying until that broker appears.
 */
package jms.pubsub.messenger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

class ReconnectTest
{
	@Test
	void aSubscriptionIsRenewedAfterTheBrokerRestarts() throws Exception
	{
		BrokerService broker = TestBroker.start();
		String topic = PropertyInit.mTopicList[0];
		BlockingQueue<Message> received = new LinkedBlockingQueue<>();
		MessageListener listener = received::add;
		Messenger subscriber = Messenger.getMessenger();
		subscriber.subscribe(topic, listener);
		// The handler gets the same messenger, topic and listener that were subscribed just
		// before, so a renewed subscription delivers into the same queue.
		subscriber.setExceptionListener(topic, new ExceptionHandler(subscriber, topic, listener));

		broker.stop();
		broker.waitUntilStopped();
		// The new broker listens at the same provider URL. awaitSubscribers then waits up to 30
		// seconds for the renewed subscription to appear.
		broker = TestBroker.start();
		TestBroker.awaitSubscribers(broker, topic);

		Messenger publisher = Messenger.getMessenger();
		publisher.publish(topic, "after restart");
		Messenger.release(publisher);
		Message message = received.poll(10, SECONDS);
		assertNotNull(message, "nothing received after the broker restarted");
		assertEquals("after restart", ((TextMessage) message).getText());
		broker.stop();
	}

	@Test
	void aResubscribeWhileTheBrokerIsStillDownIsRetriedUntilItIsBack() throws Exception
	{
		// TestBroker.start, which would otherwise load the settings, runs only later on the other
		// thread. The settings are loaded here so that mTopicList can be read.
		PropertyInit.initialize();
		String topic = PropertyInit.mTopicList[1];
		BlockingQueue<Message> received = new LinkedBlockingQueue<>();
		MessageListener listener = received::add;
		Messenger subscriber = Messenger.getMessenger();
		ExceptionHandler handler = new ExceptionHandler(subscriber, topic, listener);
		BlockingQueue<BrokerService> broker = new LinkedBlockingQueue<>();
		new Thread(() -> {
			try
			{
				Thread.sleep(3000);
				// The started broker is handed to the test thread through a queue.
				broker.add(TestBroker.start());
			}
			catch ( Exception e )
			{
				throw new RuntimeException(e);
			}
		}).start();

		handler.onException(new JMSException("connection lost"));

		Messenger publisher = Messenger.getMessenger();
		// The publish waits up to 30 seconds for the broker from the other thread.
		BrokerService started = broker.poll(30, SECONDS);
		publisher.publish(topic, "back");
		Messenger.release(publisher);
		Message message = received.poll(10, SECONDS);
		// The broker is stopped before the assertion, so it is stopped even when no message
		// arrived.
		started.stop();
		assertNotNull(message, "nothing received once the broker was back");
	}
}
