/*
 * Runs Subscribers and Publishers end to end against a fresh broker and reads the results back
 * from System.err. Subscribers runs on a daemon thread, and Publishers.main runs on the test
 * thread once every topic has a subscriber. Each topic must then show at least two processed
 * messages whose ids rise.
 */
package jms.pubsub.messenger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

class PublishersSubscribersTest
{
	/**
	 * Group 1 is the message id and group 2 the topic name after "MyMessageListener_". For
	 * example, "Message processed for message id : 7 for name : x.MyMessageListener_t1 :" records
	 * id 7 under t1.
	 */
	private static final Pattern PROCESSED =
			Pattern.compile("Message processed for message id : (\\d+) for name : .*MyMessageListener_(\\S+) :");

	@Test
	void subscribersReceiveWhatPublishersSendWithRisingNumbersOnEachTopic() throws Exception
	{
		BrokerService broker = TestBroker.start();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// System.err is replaced before either side starts, with autoflush on, so everything they
		// log lands in the buffer.
		System.setErr(new PrintStream(err, true));

		Thread subscribers = new Thread(() -> Subscribers.main(new String[0]));
		subscribers.setDaemon(true);
		subscribers.start();
		TestBroker.awaitSubscribers(broker, PropertyInit.mTopicList);
		Publishers.main(new String[0]);

		Map<String, List<Integer>> received = new HashMap<>();
		long deadline = System.currentTimeMillis() + 30000;
		// The loop stops after 30 seconds, or sooner once every topic has at least two ids.
		while ( System.currentTimeMillis() < deadline
				&& !(received.size() == PropertyInit.mTopicList.length && received.values().stream().allMatch(l -> l.size() >= 2)) )
		{
			Thread.sleep(200);
			// The map is cleared and rebuilt from the whole buffer on each pass, so no id is
			// counted twice.
			received.clear();
			Matcher m = PROCESSED.matcher(err.toString());
			while ( m.find() )
			{
				received.computeIfAbsent(m.group(2), t -> new ArrayList<>()).add(Integer.valueOf(m.group(1)));
			}
		}
		for ( String topic: PropertyInit.mTopicList )
		{
			List<Integer> ids = received.get(topic);
			assertTrue(ids != null && ids.size() >= 2, "received on " + topic + ": " + ids);
			for ( int i = 1; i < ids.size(); i++ )
			{
				// The ids must rise strictly, so a repeated id fails the test just as a falling
				// one does.
				assertTrue(ids.get(i) > ids.get(i - 1), "MESSAGE_NUM rises on " + topic + ": " + ids);
			}
		}
	}
}
