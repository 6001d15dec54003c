/*
 * Tests Messenger against one broker that all the tests share, started before the first test and
 * stopped after the last. The tests cover three cases: a published text and a queue-sent text both
 * reaching a listener subscribed under that name, an existing subscription outliving a later
 * subscribe the broker refuses, and names outside TOPIC_LIST being rejected.
 */
package jms.pubsub.messenger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessengerTest
{
	private static BrokerService broker;

	@BeforeAll
	static void startBroker() throws Exception
	{
		broker = TestBroker.start();
	}

	@AfterAll
	static void stopBroker() throws Exception
	{
		broker.stop();
	}

	@Test
	void textPublishedOrSentToQueueReachesTheListenerOfThatName() throws Exception
	{
		String topic = PropertyInit.mTopicList[0];
		BlockingQueue<Message> received = new LinkedBlockingQueue<>();
		// The listener adds each message to a blocking queue, so the test thread can wait for
		// deliveries with a timeout.
		Messenger.getMessenger().subscribe(topic, received::add);

		Messenger messenger = Messenger.getMessenger();
		messenger.publish(topic, "published");
		messenger.sendToQueue(topic, "sent");
		Messenger.release(messenger);

		// Each poll waits up to ten seconds. The test expects the published text first and the
		// queued text second.
		assertEquals("published", ((TextMessage) received.poll(10, SECONDS)).getText());
		assertEquals("sent", ((TextMessage) received.poll(10, SECONDS)).getText());
	}

	@Test
	void aSubscribeRefusedByTheBrokerLeavesTheEarlierSubscribersOfThatMessenger() throws Exception
	{
		BlockingQueue<Message> received = new LinkedBlockingQueue<>();
		Messenger messenger = Messenger.getMessenger();
		messenger.subscribe(PropertyInit.mTopicList[0], received::add);
		// TestBroker adds exactly one connector, so index 0 is the one every Messenger connects
		// through.
		TransportConnector connector = broker.getTransportConnectors().get(0);
		// A limit of zero consumers per connection makes the broker refuse the second subscribe.
		// The limit is restored right after, because later tests use the same broker.
		connector.setMaximumConsumersAllowedPerConnection(0);
		assertThrows(JMSException.class, () -> messenger.subscribe(PropertyInit.mTopicList[1], m -> {}));
		connector.setMaximumConsumersAllowedPerConnection(Integer.MAX_VALUE);

		// This publish goes out after the limit is lifted, so the message can only arrive if the
		// first subscription is still open.
		messenger.publish(PropertyInit.mTopicList[0], "still subscribed");
		Message message = received.poll(10, SECONDS);
		assertTrue(message != null, "the earlier subscriber was closed");
	}

	@Test
	void aNameNotInTopicListIsRefused()
	{
		Messenger messenger = Messenger.getMessenger();
		JMSException published = assertThrows(JMSException.class, () -> messenger.publish("not.configured", "text"));
		// A refused publish must give a message starting with "Invalid destination". For
		// subscribe, the test checks only that it throws.
		assertTrue(published.getMessage().startsWith("Invalid destination"), published.getMessage());
		assertThrows(JMSException.class, () -> messenger.subscribe("not.configured", m -> {}));
	}
}
