/*
 * Creates a subscriber for each configured topic, each with its own messenger, listener and
 * reconnecting exception handler, then parks the main thread on the Subscribers monitor so the
 * listeners keep receiving.
 */
package jms.pubsub.messenger;

import javax.jms.MessageListener;

// Subscriber class that listens for messages on each configured topic.
//
public class Subscribers
{
	private boolean mQuit=false;
	
	public static void main(String[] args)
	{
		PropertyInit.initialize();
		Subscribers sub = new Subscribers();
		sub.createSubscribers();

		synchronized(sub)
		{
			// createSubscribers has already returned on this thread, so a failed subscription has
			// set mQuit and this loop is skipped; otherwise the thread waits indefinitely.
			while ( !sub.mQuit )
			{
				try
				{
					sub.wait();
				}
				catch  ( InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private void createSubscribers()
	{
		
		for ( String pubTopic: PropertyInit.mTopicList )
		{
			
			if ( PropertyInit.mDebug == true )
			{
				System.out.println("Now creating subscriber for topic: " +pubTopic);
			}
			Messenger messenger = Messenger.getMessenger();
			MessageListener msgListener = new MyMessageListener(pubTopic);
			try
			{
				messenger.subscribe(pubTopic, msgListener);
				messenger.setExceptionListener(pubTopic, new ExceptionHandler(messenger, pubTopic, msgListener));
				if ( PropertyInit.mDebug == true )
				{
					System.out.println("Subscribed on topic: " +pubTopic);
				}
			}
			catch ( Exception e)
			{
				e.printStackTrace();
				// A failure does not end the loop; the remaining topics are still subscribed.
				mQuit = true;
				synchronized(this)
				{
					notifyAll();
				}
			}
		}
	}
}
