// Stands in for the message-driven bean container, which is not part of this program:
// it subscribes a TestMDB to each topic of TOPIC_LIST through Messenger and keeps running
// while the messages come.

import jms.pubsub.messenger.Messenger;
import jms.pubsub.messenger.PropertyInit;

public class TestMDBContainer {

    public static void main(String[] args) throws Exception {
        PropertyInit.initialize();
        Messenger messenger = Messenger.getMessenger();
        // Each topic gets its own TestMDB, but all of them share one Messenger and its topic
        // session.
        for (String topic : PropertyInit.mTopicList) {
            messenger.subscribe(topic, new TestMDB());
        }
        // Nothing notifies this monitor, so main waits forever and the JVM stays up to deliver
        // messages.
        synchronized (TestMDBContainer.class) {
            TestMDBContainer.class.wait();
        }
    }

}
