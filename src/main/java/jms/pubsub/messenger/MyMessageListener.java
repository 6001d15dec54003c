/*
 * Receives map messages for one topic and logs the number each carries; each instance gets a name
 * built from its class, topic and a counter shared by all instances.
 */
package jms.pubsub.messenger;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

public class MyMessageListener implements MessageListener {
	private static int  myNumber = 0;
	private String mTopicName="";
	private String name;

	public MyMessageListener(String topicName)
	{
		mTopicName = topicName;
		// The counter is incremented before use, so the first listener built is instance 1 and the
		// second is 2.
		name = " Name: " + this.getClass().getName() + "_" + mTopicName + " :Instance number: " +getNumber();
		
		if ( PropertyInit.mDebug == true )
		{
			System.err.println("My name is: "+name + " and I am listening for messages on: " + mTopicName);
		}
	}
	
	private synchronized int getNumber()
	{
		return ++myNumber;
	}
	
	public String getTopicName()
	{
		return mTopicName;
	}
	
	public String getSubscriberName ()
	{
		return name;
	}
	
	public void onMessage(Message msg) {
		try
		{
			if ( PropertyInit.mDebug == true )
			{
				System.err.println("Message Received for listener:" + name);
			}
			
			// A message that is not a MapMessage, or lacks the MESSAGE_NUM entry the publisher
			// sets, throws here and is only printed by the catch below.
			MapMessage msgObj = (MapMessage)msg;
			int messageId = msgObj.getInt("MESSAGE_NUM");
			if ( PropertyInit.mDebug == true )
			{
				System.err.println("Message processed for message id : "+ messageId + " for name : " + name);
			}
		}
		catch ( Exception exp)
		{
			exp.printStackTrace();
		}
	}
	public String toString()
	{
		return name;
	}
}
