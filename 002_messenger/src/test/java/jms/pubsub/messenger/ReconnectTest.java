package jms.pubsub.messenger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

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
		subscriber.setExceptionListener(topic, new ExceptionHandler(subscriber, topic, listener));

		broker.stop();
		broker.waitUntilStopped();
		broker = TestBroker.start();
		TestBroker.awaitSubscribers(broker, topic);

		Messenger publisher = Messenger.getMessenger();
		publisher.publish(topic, "after restart");
		Messenger.release(publisher);
		Message message = received.poll(10, SECONDS);
		assertNotNull(message, "nothing received after the broker restarted");
		assertEquals("after restart", ((TextMessage) message).getText());
	}
}
