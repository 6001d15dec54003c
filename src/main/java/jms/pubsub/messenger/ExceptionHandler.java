/*
 * Restores a topic subscription after a JMS connection error: the handler keeps the messenger,
 * topic and listener it was built with, and on an exception swaps in a new messenger and
 * subscribes the same listener again.
 */
package jms.pubsub.messenger;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageListener;

public class ExceptionHandler implements ExceptionListener
{
	private Messenger messenger;
	private String topic;
	private MessageListener messageListener;

	public ExceptionHandler(Messenger msg, String topicName, MessageListener mListener)
	{
		messenger = msg;
		topic = topicName;
		messageListener = mListener;
	}	
	
	public void onException(JMSException ex)
	{
		if ( PropertyInit.mDebug == true )
		{
			System.out.print("On Exception called for listener of topic: "+topic);
		}
		try
		{
			//release existing messenger connection
			if ( messenger != null )
			{
				messenger.release(messenger);
			}
			
			//get new messenger, re-subscribe and start it
			messenger = Messenger.getMessenger();
			messenger.resubscribe(topic, messageListener);
			// Re-registers this same handler on the replacement messenger, so any later failure
			// repeats the cycle, and that later call releases this replacement.
			messenger.setExceptionListener(topic, this);
			if ( PropertyInit.mDebug == true )
			{
				System.out.print("Successfully resubscribed listener for topic: "+topic);
			}
		}
		catch ( Exception exp )
		{
			messenger.release(messenger);
			exp.printStackTrace();
		}
	}	
}
