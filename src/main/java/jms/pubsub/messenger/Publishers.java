/*
 * Starts one thread that cycles through the configured topics, publishing a numbered map message
 * on each and pausing after each one.
 */
package jms.pubsub.messenger;

import javax.jms.MapMessage;

// Publisher class to send messages on the configured topics.
// Keeps publishing until 10 failures have occurred.
//
public class Publishers implements Runnable
{
	private static int messageNum=0;
	
	public static void main(String[] args)
	{
		PropertyInit.initialize();
		Publishers publishers = new Publishers();
		Thread th = new Thread(publishers);
		th.start();
		
	}
	
	public void run()
	{
		int retry = 0;
		// Failures are counted across all topics and never reset by a success, so publishing stops
		// after the tenth exception overall.
		while ( retry<10 )
		{
			Messenger messenger = null;
			for ( String topic: PropertyInit.mTopicList )
			{
				try
				{
					messenger = Messenger.getMessenger();
					MapMessage mapMessage = messenger.getMapMessage(topic);
					
					if ( PropertyInit.mDebug == true )
					{
						System.out.println("Publishing Message: " +messageNum + " for topic: " + topic);
					}
					// Pre-increment, so the first message carries 1 while the debug line above
					// prints the earlier value 0.
					mapMessage.setInt("MESSAGE_NUM", ++messageNum);
					messenger.publish(topic, mapMessage);
					Thread.sleep(PropertyInit.mMessagePublishInterval);
				}
				catch ( Exception exp)
				{
					exp.printStackTrace();
                    retry++;
				}
				finally 
				{
					if ( messenger != null )
					{
						messenger.release(messenger);
						messenger = null;
					}
				}
			}
		}
	}
}
