/*
 * Loads messenger settings from messenger.properties in the working directory into static fields
 * that the publisher, subscribers and listeners read, so initialize must run before any of them
 * touch those fields; each setting falls back to a built-in default when absent.
 */
package jms.pubsub.messenger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertyInit 
{
	public static final String MESSENGER_PROPERTY_FILE="messenger.properties";
	/**
	 * Regex for a literal pipe, because String.split takes a pattern; "a|b" yields the two topics
	 * a and b.
	 */
	public static final String TOKEN = "\\|";
	
	public String mInstallDir = null;
	public static String[] mTopicList;
	public static String mInitialContextFactoryName;
	public static String mProviderURL;
	public static String mTopicConnectionFactoryName;
	public static String mQueueConnectionFactoryName;
	public static long mMessagePublishInterval;
	public static long mResubRetryCount;
	public static long mResubPingInterval;
	
	public static boolean mDebug;

	public static void initialize()
	{
		Properties prop = new Properties();
		try { 
			try (FileInputStream fis = new FileInputStream(MESSENGER_PROPERTY_FILE)) {
				prop.load(fis);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		String topicList = prop.getProperty("TOPIC_LIST", "egain.pl.user").trim();
		mTopicList = topicList.split(TOKEN);
		
		mInitialContextFactoryName = prop.getProperty("CONTEXT_FACTORY_NAME", "org.jboss.naming.remote.client.InitialContextFactory").trim();
		mProviderURL = prop.getProperty("PROVIDER_URL", "remote://localhost:4447").trim();
		mTopicConnectionFactoryName = prop.getProperty("TOPIC_CONNECTION_FACTORY", "eGainConnectionFactory").trim();
		mQueueConnectionFactoryName = prop.getProperty("QUEUE_CONNECTION_FACTORY", "eGainConnectionFactory").trim();
		// A non-numeric value throws NumberFormatException out of initialize, unlike a missing
		// file.
		mMessagePublishInterval = Long.valueOf(prop.getProperty("PUBLISH_MESSAGE_INTERVAL", "10").trim()).longValue();
		mResubRetryCount = Long.valueOf(prop.getProperty("RESUBSCRIBE_RETRY_COUNT", "30").trim()).longValue();
		mResubPingInterval = Long.valueOf(prop.getProperty("RESUBSCRIBE_PING_INTERVAL", "1000").trim()).longValue();
		// Only the text true, in any letter case, turns debug output on.
		mDebug = Boolean.valueOf(prop.getProperty("DEBUG", "false").trim()).booleanValue();
	}
}
