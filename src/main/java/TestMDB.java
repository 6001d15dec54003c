/*
 * Counts every JMS message delivered to this listener and prints the running total to standard
 * error.
 */
import javax.jms.Message;
import javax.jms.MessageListener;

public class TestMDB implements MessageListener {

    /**
     * Static, so all listener instances share one count.
     */
    public static int COUNT = 0;

    public void onMessage(Message message) {
        try {
            COUNT++;
            System.err.println("Received message number : " + COUNT);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
