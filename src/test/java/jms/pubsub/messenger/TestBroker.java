package jms.pubsub.messenger;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQDestination;

// An ActiveMQ broker in the test JVM, at the PROVIDER_URL that messenger.properties names.
public class TestBroker
{
	public static BrokerService start() throws Exception
	{
		// Runs before mProviderURL and the other PropertyInit fields are read.
		PropertyInit.initialize();
		BrokerService broker = new BrokerService();
		// Without a persistent store, each start begins with no stored messages.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(PropertyInit.mProviderURL);
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	// Waits until each of the topics has a subscriber at the broker.
	public static void awaitSubscribers(BrokerService broker, String... topics) throws Exception
	{
		Context context = new InitialContext(
				Messenger.setContextProperty(PropertyInit.mInitialContextFactoryName, PropertyInit.mProviderURL));
		// One 30-second deadline covers all topics together; on timeout the method returns without
		// error.
		long deadline = System.currentTimeMillis() + 30000;
		for ( String topic: topics )
		{
			Destination destination = broker.getDestination((ActiveMQDestination) context.lookup(topic));
			while ( destination.getConsumers().isEmpty() && System.currentTimeMillis() < deadline )
			{
				Thread.sleep(50);
			}
		}
	}
}
