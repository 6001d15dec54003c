/*
 * Starts a test broker, then runs the container's main on a daemon thread, because that main waits
 * forever and the JVM must be able to exit while it still waits. Once every configured topic has a
 * subscriber, the test publishes three texts on the second topic and expects TestMDB.COUNT to
 * reach exactly three.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import jms.pubsub.messenger.Messenger;
import jms.pubsub.messenger.PropertyInit;
import jms.pubsub.messenger.TestBroker;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

class TestMDBContainerTest {

    @Test
    void eachMessagePublishedOnAConfiguredTopicRaisesTheCount() throws Exception {
        BrokerService broker = TestBroker.start();
        Thread container = new Thread(() -> {
            try {
                TestMDBContainer.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        container.setDaemon(true);
        container.start();
        TestBroker.awaitSubscribers(broker, PropertyInit.mTopicList);

        Messenger messenger = Messenger.getMessenger();
        for (int i = 0; i < 3; i++) {
            // Index 1 needs TOPIC_LIST to hold at least two topics.
            messenger.publish(PropertyInit.mTopicList[1], "message " + i);
        }
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms until the count reaches three or 10 seconds pass.
        while (TestMDB.COUNT < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // The extra half second gives any surplus delivery time to push the count above three, so
        // the exact check can see it.
        Thread.sleep(500);
        assertEquals(3, TestMDB.COUNT);
    }

}
