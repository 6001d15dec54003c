package jms.pubsub.messenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Pooled messenger. Every instance shares one static TopicConnection and one QueueConnection, plus
 * the JNDI context and factories. Each instance owns one topic session and one queue session, both
 * created lazily. All static synchronized methods and getMessenger/release lock Messenger.class.
 */
public class Messenger implements ExceptionListener {
    
       /** The instance topic connection. */
      private TopicConnection instanceTopicConnection;
      
      /** The instance queue connection. */
      private QueueConnection instanceQueueConnection;
      
      /** The topic session. */
      private TopicSession topicSession;
      
      /** The queue session. */
      private QueueSession queueSession;
      
      /** The initial context. */
      private static Context initialContext;

      /** The topic connection. */
      private static TopicConnection topicConnection;
      
      /** The queue connection. */
      private static QueueConnection queueConnection;
      
      /** The is topic exception listener registered. */
      private static boolean isTopicExceptionListenerRegistered;
      
      /** The is queue exception listener registered. */
      private static boolean isQueueExceptionListenerRegistered;
      
      /** The provider url. */
      private static String providerURL;
      
      /** The topic connection factory. */
      private static TopicConnectionFactory topicConnectionFactory;
      
      /** The queue connection factory. */
      private static QueueConnectionFactory queueConnectionFactory;
      
      /** The initial context factory name. */
      private static String initialContextFactoryName;
      
      /** The topic connection factory name. */
      private static String topicConnectionFactoryName;
      
      /** The queue connection factory name. */
      private static String queueConnectionFactoryName;
      
      /** The JMS topic list. */
      private static List<String> JMSTopicList = new ArrayList<String>();
      
      /** The JMS queue list. */
      private static List<String> JMSQueueList = new ArrayList<String>();
      
      /** The JMS destinations already looked up, by name. */
      private static Map<String, Destination> JMSDestinations =
                        Collections.synchronizedMap(new HashMap<String, Destination>());
      
   /**
    * Enumeration holding the types of Messages.
    */
   private static enum MESSAGE_TYPE {

        /** Object Message Type */
        OBJECT_MESSAGE,

        /** Map Message Type */
        MAP_MESSAGE,

        /** Text Message Type */
        TEXT_MESSAGE
    }
    
    /** The messenger instance id. */
    private long messengerInstanceID = 0;
    
    /** Number of Messenger objects created. */
    private static long messengerObjectCount = 0;
    
    /** The num of topic connections. */
    private static int numTopicConnections = 0;// Number of currently open topic connections
    
    /** The num queue connections. */
    private static int numQueueConnections = 0;// Number of currently open queue connections
    
    /** The num of messages published. */
    private static int numMessagesPublished = 0;// Number of messages published
    
    /** The messenger pool. */
    private static List<Messenger> messengerPool = Collections.synchronizedList(new LinkedList<Messenger>());

    /**  Messenger Class Count to Keep track of total messenger objects created */
    private static long messengerClassCount = 0;

    /**  Wait interval between publish and subscribe attempts. */
    private static int PUB_SUB_RETRY_INTERVAL = 1000;

    /**  Number of attempts before giving up on publishing or subscribing. */
    private static int PUB_SUB_ATTEMPTS = 2;

    /** Name of the JMS server */
    private static String mJMSServerName = "";

    /**  Number of attempts to re-establish a failed connection. */
    private static long mResubRetryCnt=-1;

    /**  Interval to wait between attempts to re-establish a failed connection. */
    private static long mResubPingInterval = -1;

    /** keeps track of exception listeners */
    private static List<ExceptionListener> topicExceptionListeners = 
                        Collections.synchronizedList(new ArrayList<ExceptionListener>());
    
    /** keeps track of exception listeners. */
    private static List<ExceptionListener> queueExceptionListeners = 
                        Collections.synchronizedList(new ArrayList<ExceptionListener>());
    
    /** The topic prefix. */
    private static String mTopicPrefix;

    /** The topic suffix. */
    private static String mTopicSuffix; 

    /** The queue prefix. */
    private static String mQueuePrefix;

    /** The queue suffix. */
    private static String mQueueSuffix;

    static {
        // The values are read once, at class load, so later changes to PropertyInit fields do not
        // reach them.
        PropertyInit.initialize();
        initialContextFactoryName = PropertyInit.mInitialContextFactoryName;
        providerURL = PropertyInit.mProviderURL;
        topicConnectionFactoryName = PropertyInit.mTopicConnectionFactoryName;
        queueConnectionFactoryName = PropertyInit.mQueueConnectionFactoryName;
        mResubRetryCnt = PropertyInit.mResubRetryCount;
        mResubPingInterval = PropertyInit.mResubPingInterval;
                    
        // Every configured destination is registered both as a topic and as a queue
        for (String topic: PropertyInit.mTopicList) {
                    	// Both lists hold the same names, so publish and subscribe always take the
                    	// topic branch for any configured name.
                    	JMSTopicList.add(topic);
                    	JMSQueueList.add(topic);
        }
        
        // With empty affixes, getDestinationName returns the trimmed name, e.g. "X " is looked up
        // as "X".
        mTopicPrefix = "";
        mTopicSuffix = "";
        mQueuePrefix = "";
        mQueueSuffix = "";
    }

    
    /**
     * <p>Retrieve a Messenger object from the Messenger Pool</p>
     * 
     *@return Messenger Object
     */
    public static Messenger getMessenger(){
      // Idle instances are reused from the head of the pool; a new one is built only when the pool
      // is empty.
      Messenger messenger;
      
      if (PropertyInit.mDebug)
        System.out.println("Getting Messenger");
      
      /*If there are no Messenger, create one; else get one from the pool*/
      synchronized(Messenger.class){
        // The size check and the remove must happen under the same lock that release uses, or two
        // callers could race for the last entry.
        if( messengerPool.size() == 0 ){
          messenger = new Messenger();
        }else{
          messenger = messengerPool.remove(0);
        }
      }
      
      if (PropertyInit.mDebug){
        System.out.println("Messenger topic connection : " + messenger.instanceTopicConnection);
        System.out.println("Messenger queue connection : " + messenger.instanceQueueConnection);
        System.out.println("Returning Messenger");
      }
      
      return messenger;
    }
    
    
    
    
    /**
     * Constructor for Messenger Class.
     */
    public Messenger(){
      
      // Set messenger instance id for tracking the objects. Used for debugging.
      messengerInstanceID = messengerClassCount++;
      
      if (PropertyInit.mDebug)
        System.out.println("Instantiating Messenger Object with instance id : "+messengerInstanceID);
      
      /* 
       * Get a TopicConnection 
       * Get a QueueConnection
       */
      try {
                // Failures here are only printed, so an instance may hold null connections;
                // getTopicSession and getQueueSession fetch the shared ones later.
                instanceTopicConnection = getTopicConnection();
        instanceQueueConnection = getQueueConnection();
      }
      catch (JMSException e) {
                System.out.println(" JMSExecption while initializing"+messengerInstanceID);
        e.printStackTrace();
      }
      catch (NamingException e) {
                System.out.println(" Namingexception while initializing"+messengerInstanceID);
        e.printStackTrace();
      }
      // Counted even when getting the connections failed.
      messengerObjectCount++;
      if (PropertyInit.mDebug) {  
        System.out.println("Messenger topic connection : " + topicConnection);
        System.out.println("Messenger queue connection : " + queueConnection);
        System.out.println("Messenger objects in memory : " + messengerObjectCount); 
      }
    }
    
    /**
     *  <P>Send Text Message to a queue.</p>
     *
     *<p>Send message to point to point  queue <tt>qName</tt> with messageText</p>
     *
     * @param qName
     * String queue name
     * @param messageText
     * String
     */
    public void sendToQueue(String qName, String messageText) throws NamingException, JMSException
    {
      TextMessage m = getTextMessage(qName);
      m.setText(messageText);
      publish(qName, m);
    }
    
    
    /**
     *  <p>Publish message to queue <tt>qName</tt> with message <tt>m</tt>.</p>
     *
     * @param qName
     *         String queue name
     * @param m
     *         Message
     */
    public void sendToQueue(String qName, Message m) throws NamingException, JMSException
    {
      publish(qName, m);
    }
        

    /**
     * <p>Publish message to a topic using a text Message</p>
     *
     * @param topicName
     *         String
     * @param messageText
     *         String
     * @throws NamingException
     * @throws JMSException
     */
    public void publish(String topicName, String messageText) throws NamingException, JMSException {
      TextMessage m = getTextMessage(topicName);
      m.setText(messageText);
      publish(topicName, m);
    }

    
    /**
     * <p>Publish message to a topic or queue <tt>destinationName</tt> with message <tt>m</tt></p>
     *
     * @param destinationName
     *         String
     * @param m
     *         Message
     * @throws NamingException
     * @throws JMSException
     */
    public void publish(String destinationName, Message m) throws NamingException, JMSException {

      if (PropertyInit.mDebug) {
        System.out.println("publish Message for destination: " + destinationName);
      }
      String errorMessage = null;
      boolean isSuccess = false;
      int count = 0;
      boolean isTopic;
      
      // A name that is not a topic prints a "does not exist" line before the queue check runs.
      if( isJMSDestination(destinationName, "TOPIC") )
        isTopic = true;
      else if( isJMSDestination(destinationName, "QUEUE") )
        isTopic = false;
      else 
        throw new JMSException("Invalid destination: " + destinationName);
      
      // With PUB_SUB_ATTEMPTS = 2, count runs 1 then 2, and the log reports 1 and then 0 attempts
      // remaining.
      while (!isSuccess && count++ < PUB_SUB_ATTEMPTS) {
        try {
          if( isTopic ){
            TopicPublisher tp = getTopicPublisher(destinationName);
            tp.publish(m);
            // Each message gets its own producer, which is closed afterwards; the session stays
            // open and is reused.
            closeProducer(tp);
          }else{
            QueueSender qs = getQueueSender(destinationName);
            qs.send(m);
            closeProducer(qs);
          }
          isSuccess = true;
          numMessagesPublished++;
          break;
        }
        catch (NamingException e) {
          errorMessage = e.getMessage();
          System.out.println("Error in publishing message to destination: " + destinationName +
              " Message: " + m + " on attempt number: " + count + ". Retry attempts remaining:  " +
              (PUB_SUB_ATTEMPTS - count));
          e.printStackTrace();

                    // May swap the shared connection and close this instance's session, so the
                    // next attempt runs on a fresh session.
                    refreshHandles();
        }
        catch (JMSException e) {
          errorMessage = e.getMessage();
          System.out.println("Error in publishing message to destination: " + destinationName +
              " Message: " + m + " on attempt number: " + count + ". Retry attempts remaining:  " +
              (PUB_SUB_ATTEMPTS - count));          
          e.printStackTrace();

                    refreshHandles();
        }
        
        // Reached only after a failure, because success breaks out. It also runs after the last
        // failure, so a total failure costs 2 × 1000 ms = 2 s before the throw.
        try {
          Thread.sleep(PUB_SUB_RETRY_INTERVAL);
        } catch (InterruptedException iexp) {
           System.out.println("Interrupted in sleep while re-subscribe(1) destination:"+destinationName);
           iexp.printStackTrace();
        }
      }
      if( !isSuccess ) {
        System.out.println("Failed to publish message to destination: " + destinationName +
            " Message: " + m + ". Error MEssage: " + errorMessage);          
        // The exception carries only the text of the last failure.
        throw new JMSException(errorMessage);
      }
      if (PropertyInit.mDebug) {
        System.out.println("Published message number: " + numMessagesPublished);
      }
    }
    
    
    /**
     * <p>Register a listener that receives the messages from the queue name which has been
     * specified.</p>
     *
     * @param qName
     *            String
     * @param ml
     *            MessageListener
     * @throws NamingException
     *             namingException was thrown
     * @throws JMSException
     *             JMSException was thrown
     */
    public void reciever(String qName, MessageListener ml) throws NamingException, JMSException{
      subscribe(qName,ml,PUB_SUB_ATTEMPTS, PUB_SUB_RETRY_INTERVAL);
    }
    
    
    /**
     * Subscribe to messages from destination <tt>topicName</tt> with <tt>ml</tt>
     *
     * @param topicName
     *         String
     * @param ml
     *         MessageListener
     * @throws NamingException
     *         NamingException was thrown
     * @throws JMSException
     *         JMSException was thrown
     */
    public void subscribe(String topicName, MessageListener ml) throws NamingException, JMSException {
      // Uses the publish retry settings; resubscribe uses the configured resubscribe ones.
      subscribe(topicName, ml, PUB_SUB_ATTEMPTS, PUB_SUB_RETRY_INTERVAL);
    }

    /**
     * Subscribe to messages from topic or queue <tt>destinationName</tt> with <tt>ml</tt>,
     * retrying up to <tt>retryCount</tt> times.
     */
    private void subscribe(String destinationName, MessageListener ml, long retryCount, long retryInterval)
            throws NamingException, JMSException {
      if (PropertyInit.mDebug) {
        System.out.println("Inside subscribe() for topic " + destinationName);
      }
      boolean isSuccess = false;
      int count = 0;
      boolean isTopic;

      if( isJMSDestination(destinationName, "TOPIC") )
        isTopic = true;
      else if( isJMSDestination(destinationName, "QUEUE") )
        isTopic = false;
      else
        throw new JMSException("Invalid destination: " + destinationName);

      // A retryCount of zero or less runs no attempt and goes straight to the throw.
      while (!isSuccess && count++ < retryCount) {
        try {
          if( isTopic ){
            // Also registers the connection exception listeners. After that,
            // refreshTopicConnection no longer closes this connection, and recovery is left to
            // ConnectionExceptionListener.
            TopicSubscriber topicSubscriber = getTopicSubscriber(destinationName);
            // The subscriber is not kept here; it lives as long as this instance's topic session,
            // and closing that session ends the subscription.
            topicSubscriber.setMessageListener(ml);
          }else{
            QueueReceiver queueReceiver = getQueueReceiver(destinationName);
            queueReceiver.setMessageListener(ml);
          }
          isSuccess = true;
          break;
        }
        catch (JMSException e) {
          System.out.println("Failed to Subscribe to JMS destination: " + destinationName +
              " on attempt number: " + count + ". Will retry after " + retryInterval +
              " millis. Retry attempts remaining:  " + (retryCount - count));
          refreshHandles();
        }
        catch (NamingException e) {
          System.out.println("Failed to Subscribe to JMS destination: " + destinationName +
              " on attempt number: " + count + ". Will retry after " + retryInterval +
              " millis. Retry attempts remaining:  " + (retryCount - count));
          refreshHandles();
        }

        try {
          // Runs after every failed attempt, including the last one.
          Thread.sleep(retryInterval);
        } catch (InterruptedException iexp) {
          System.out.println("Interrupted in sleep while re-subscribe(1) destination:" + destinationName);
        }
      }
      if( !isSuccess ) {
        System.out.println("Failed to subscribe to destination: " + destinationName);
        throw new JMSException("Failed to subscribe to destination: " + destinationName);
      }
      if (PropertyInit.mDebug) {
        System.out.println("Successfully subscribed to destination: " + destinationName);
      }
    }

    
    /**
     *  <P>Re-subscribe to messages from <tt>topicName</tt> with <tt>ml</tt></p>
     *
     * @param destinationName
     *         String
     * @param ml
     *         MessageListener
     * @throws NamingException
     *         NamingException was thrown
     * @throws JMSException
     *         JMSException was thrown
     */
    public void resubscribe(String destinationName, MessageListener ml) throws NamingException, JMSException
    {
      if (PropertyInit.mDebug) {
        System.out.println("Inside resubscribe() for destination "+destinationName);
      }
      // The retry count and ping interval come from PropertyInit and are fixed at class load.
      subscribe(destinationName, ml, mResubRetryCnt, mResubPingInterval);
    }


    /**
     * <p>Get an object instance of ObjectMessage from the session of the destination.</p>
     *
     * @param qTName
     *  String topic name
     * @return ObjectMessage
     * @throws JMSException
     */
    public ObjectMessage getObjectMessage(String qTName) throws JMSException{
      return (ObjectMessage)createMessageObject(qTName, MESSAGE_TYPE.OBJECT_MESSAGE);
    }
    
    /**
    * <p>Get an object instance of MapMessage from the session of the destination.</p>
    *
    * <p>
    * MapMessage is used to pass data values and retrieve them by name. Values can
    * be set from different source and of multiple types</p>
    *
    * @param qTName
    *            String topic name
    * @return MapMessage
    * @throws NamingException
    *             NamingException was thrown
    * @throws JMSException
    *             JMSException was thrown
    */
    public MapMessage getMapMessage(String qTName) throws NamingException, JMSException{
      return (MapMessage)createMessageObject(qTName, MESSAGE_TYPE.MAP_MESSAGE);
    }
    
    
    /**
     * <p>
     * Get an object instance of TextMessage from the session of the destination.</p>
     *
     * @param qTName
     *            String topic name
     * @return TextMessage text message
     * @throws NamingException
     *             NamingException was thrown
     * @throws JMSException
     *             JMSException was thrown
     */
    public TextMessage getTextMessage(String qTName) throws NamingException, JMSException
    {
      return (TextMessage)createMessageObject(qTName, MESSAGE_TYPE.TEXT_MESSAGE);
    }

    
    /**
     * <p>
     * Create the message object of type {@link MESSAGE_TYPE}  from the topicname specified.</p>
     *
     * @param topicName
     *            String
     * @param messageType
     *            MESSAGE_TYPE
     * @return Message message
     * @throws JMSException
     */
    private Message createMessageObject(String topicName, MESSAGE_TYPE messageType) throws JMSException
    {
      if (PropertyInit.mDebug) {
        System.out.println("creating objectMessage for topic: " + topicName + " of type: " + messageType);
      }
      Message msg = null;
      Exception msgException = null;
      // msgException is cleared on every pass, so an error is thrown only when the final attempt
      // also fails.
      for( int i=0; i < PUB_SUB_ATTEMPTS; i++ ){
        msgException = null;
        try {
          Session session;
          
          // Names not in the topic list get a queue session, even when they are not configured at
          // all.
          if( JMSTopicList.contains(topicName) )
            session = getTopicSession(topicName);
          else
        	session = getQueueSession(topicName);
          
          if( messageType == MESSAGE_TYPE.OBJECT_MESSAGE )
                       msg = session.createObjectMessage();
          else if( messageType == MESSAGE_TYPE.MAP_MESSAGE )                
              msg = session.createMapMessage();
          else if( messageType == MESSAGE_TYPE.TEXT_MESSAGE ) 
              msg = session.createTextMessage();
        } catch (Exception e) {
          msgException = e;
          refreshHandles();
          // i starts at 0, so the attempt printed first is 0 and the remaining count shows 2 and
          // then 1.
          System.out.println("Error in creating messageObject for destination: " +
                                  topicName + " on attempt number: " + i + ". Retry attempts remaining:  " +
                                  (PUB_SUB_ATTEMPTS - i));
      
          try {
            Thread.sleep(PUB_SUB_RETRY_INTERVAL);
          } catch (InterruptedException iexp) {
            System.out.println("Interrupted in sleep in createMessageObject");
          }
          continue;
        } //catch exception
        break;
      } //for
    
      if( msgException != null )
        throw new JMSException(msgException.getMessage());
        
      return msg;
    }
    
    
    /**
     * <p>
     * Closes {@link javax.jms.Connection Connection} instance passed to this class, if it is not null.
     *
     * @param connectionToClose
     *            Instance of {@link javax.jms.Connection Connection}
     */
    private synchronized static void closeTopicConnection(Connection connectionToClose) {

      // The counter drops only when close() returned normally; a failed close leaves it unchanged.
      boolean connectionClosed = false;
      try {
        if (connectionToClose != null) {
          connectionToClose.close();
          connectionClosed = true;
          System.out.println("Closed topic Connection: " + connectionToClose);
        }
      } catch (JMSException ex) {
        System.out.println("Exception occured in closing the topic connection: " + topicConnection);
      } finally {
        if (connectionClosed) {
          numTopicConnections--;
          System.out.println("Topic connection counter after close: " + numTopicConnections);
        }
      }
    }// closeTopicConnection
    
    /**
     * <p>
     * Closes the {@link javax.jms.Connection Connection} instance passed to this class, if it is not null.
     *
     * @param connectionToClose
     *            Instance of {@link javax.jms.Connection Connection}
     */
    private synchronized static void closeQueueConnection(Connection connectionToClose) {

      boolean connectionClosed = false;
      try {
        if (connectionToClose != null) {
          connectionToClose.close();
          connectionClosed = true;
          System.out.println("Queue connection closed: " + connectionToClose);
        }
      } catch (Exception ex) {
        System.out.println("Exception occured in closing the queue connection");
        ex.printStackTrace();

      } finally {
        if (connectionClosed) {
          numQueueConnections--;
          System.out.println("Queue connection counter after close: " + numQueueConnections);
        }
      }
    }// closeQueueConnection
    
    

    /**
     * <p>Set up the {@link javax.naming.InitialContext InitialContext} for JMS.</p>
     *
     * <p>The InitialContext is created once, from the configured initial context
     * factory and provider URL, and reused afterwards.</p>
     *
     * @return javax.naming.Context
     * @throws NamingException
     *      if the context cannot be created.
     */
    private synchronized static Context setupInitialContext() throws NamingException {

      if (PropertyInit.mDebug) {
    	System.out.println("Getting Context ");
      }
	
      // Built lazily and reused until resetContexts sets it to null.
      if (initialContext == null) {
        initialContext = new InitialContext(setContextProperty(initialContextFactoryName, providerURL));
      }
      
      if (PropertyInit.mDebug) {
    	System.out.println("Got Context ");
      }
	
      return initialContext;
    }// setUpInitialContext

    /**
     * <p>Creates property of Initial Context </p>
     *
     * @param contextFactory
     * @param providerUrl
     *
     * @return Properties
     * 
     */
    public static Properties setContextProperty(String contextFactory,String providerUrl) {
      // Properties rejects null values with a NullPointerException, so both the factory name and
      // the provider URL must be set.
      Properties prop = new Properties();
          prop.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
          prop.put(Context.PROVIDER_URL, providerUrl);      
      return prop ;
    }
    
    
    /**
     * <p>Get the {@link javax.jms.TopicConnectionFactory TopicConnectionFactory}.</p>
     *
     * <p>The factory is looked up once in the InitialContext and reused afterwards.</p>
     *
     * @return TopicConnectionFactory
     * @throws NamingException
     *      Lookup failures include {@link javax.naming.NameNotFoundException NameNotFoundException} and
     *      {@link javax.naming.NoInitialContextException NoInitialContextException}.
     */
    private synchronized static TopicConnectionFactory getTopicConnectionFactory()
            throws NamingException {

      Context initialContext = setupInitialContext();
        
      if (PropertyInit.mDebug) {    	
    	      System.out.println("Creating topicConnectionFactory for factoryName: " + topicConnectionFactoryName);    	        
      }

      // Cached until resetContexts. The lookup goes through the same cached context.
      if (topicConnectionFactory == null) {

        if (PropertyInit.mDebug) {
          System.out.println("Looking up for topicConnectionFactoryName " + topicConnectionFactoryName);
        }

        topicConnectionFactory = (TopicConnectionFactory) initialContext.lookup(topicConnectionFactoryName);
        
      }
      return topicConnectionFactory;
    }// getTopicConnectionFactory

    /**
     * <p>Get the {@link javax.jms.QueueConnectionFactory QueueConnectionFactory}.</p>
     *
     * <p>The factory is looked up once in the InitialContext and reused afterwards.</p>
     *
     * @return QueueConnectionFactory
     * @throws NamingException
     *      Lookup failures include {@link javax.naming.NameNotFoundException NameNotFoundException}
     *      and {@link javax.naming.NoInitialContextException NoInitialContextException}.
     */
    private synchronized static QueueConnectionFactory getQueueConnectionFactory() throws NamingException {

      Context initialContext = setupInitialContext();
      if (queueConnectionFactory == null) {
        queueConnectionFactory = (QueueConnectionFactory) initialContext.lookup(queueConnectionFactoryName);
      }
      return queueConnectionFactory;

    }// getQueueConnectionFactory 
    
    /**
     * <p>resetContexts</p>
     *
     * <p>Closes the InitialContext and resets it and the connection factories to null.</p>
     */
    private synchronized static void resetContexts() {
        // The factories are cleared together with the context, so the next lookups go through a
        // fresh InitialContext.
        topicConnectionFactory = null;
        queueConnectionFactory = null;

        try {
            if (initialContext != null) {
                initialContext.close();
            }
        } catch (NamingException e) {
                System.out.println("Failed to close Initial Context.");
        }
        // Set to null even if close failed.
        initialContext = null;
    }// resetContexts

    
    
    /**
     * Attaches one ConnectionExceptionListener to each shared connection. The flags are reset
     * whenever a new connection is created, so each new connection gets its own listener.
     */
    private synchronized static void registerExceptionListener() throws JMSException{
      
        if (PropertyInit.mDebug) {
          System.out.println("Registering exception  listener");
        }
          /* Set exception  listener for the Queue and Topic connection objects */
          try {
            if (!isQueueExceptionListenerRegistered) {
              // Both connections are touched whatever the destination type. If either one is null,
              // the resulting exception comes out of this method as a JMSException.
              queueConnection.setExceptionListener(new ConnectionExceptionListener("QUEUE"));
              isQueueExceptionListenerRegistered = true;
              if (PropertyInit.mDebug) {
                System.out.println("Set QueueExceptionListener");
              }
            }
            if (!isTopicExceptionListenerRegistered) {
              topicConnection.setExceptionListener(new ConnectionExceptionListener("TOPIC"));
              isTopicExceptionListenerRegistered = true;
              if (PropertyInit.mDebug) {
                System.out.println("Set TopicExceptionListener");
              }
            }
          } catch (JMSException e) {
            System.out.println("Failed to set exception  listener");
            throw e;
          } catch (Exception e) {
            System.out.println("Failed to set exception  listener");
            throw new JMSException(e.getMessage());
          }
      
    }
    
    public static long getNumTopicConnections(){
      return  numTopicConnections;
    }
    
        public static long getNumMessagedPublished(){
        return  numMessagesPublished;
    }
        
	public static long getNumQueueConnections(){
	  return  numQueueConnections;
	}


    /**
     * Any name not in the topic list goes to the queue listeners. A listener that is already
     * listed is skipped, compared by equals.
     */
    public void setExceptionListener(String destinationName, ExceptionListener exceptionListener){
        boolean isTopic = true;
        if (!JMSTopicList.contains(destinationName)) {
          isTopic = false;
        }
        
        if(isTopic){
          synchronized (topicExceptionListeners) {
            if (!topicExceptionListeners.contains(exceptionListener)) {
              topicExceptionListeners.add(exceptionListener);
            }
          }
        }else{
          synchronized (queueExceptionListeners) {
            if (!queueExceptionListeners.contains(exceptionListener)) {
              queueExceptionListeners.add(exceptionListener);
            }
          }
        }
    }

     /**
     * Sets the exception listener.
     *
     * @param exceptionListener the new exception listener
     * @throws Exception the exception
     */
    protected void setExceptionListener(ExceptionListener exceptionListener) throws Exception{

      if (PropertyInit.mDebug) {
        System.out.println("" + exceptionListener + " : ExceptionListener implemented class set as ExceptionListener in Application Server JVM for JMSServer : "
            +mJMSServerName);
      }
      // Always registers with the topic listeners.
      synchronized (topicExceptionListeners) {
        /* Register the listener only once */
        if (!topicExceptionListeners.contains(exceptionListener)) {
          topicExceptionListeners.add(exceptionListener);
        }
      }
    }
 

    
    /* (non-Javadoc)
     * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
     */
    public void onException(JMSException jmsException) {

        
    }
    
    /**
     * Checks if is jMS destination.
     *
     * @param destName the destination name
     * @param destinationType the destination type
     * @return true, if is jMS destination
     */
    public boolean isJMSDestination (String destName, String destinationType) {
    	
    	 boolean isValid = false;
    	
    	// The type is matched ignoring case; any other type counts as not a destination.
    	if( "TOPIC".equalsIgnoreCase(destinationType) ){
    		isValid = (JMSTopicList != null && JMSTopicList.contains(destName));
    	} else if ( "QUEUE".equalsIgnoreCase(destinationType) ) {
            isValid = (JMSQueueList != null && JMSQueueList.contains(destName));
    	}
    	
    	if( !isValid )
            System.out.println("Destination " + destName + " of type: " + destinationType + " does not exist: ");

      return isValid;
    }

    
    /**
     * <p>Refresh the handles on Connections and Sessions</p>
     */
    private void refreshHandles(){
      if (PropertyInit.mDebug) {
        System.out.println("Inside refreshHandles() : " +
                                "Desitionation Name" + " : " );
      }
      
      // Never throws. Failures are printed so that the caller's retry loop goes on.
      try {        
        /* A session is closed only with its connection, so that the subscribers of a live one stay */
        TopicConnection oldTopicConnection = instanceTopicConnection;
                // Returns the current shared connection. It is replaced only when this instance's
                // connection is still the current one and no exception listener is registered on
                // it.
                instanceTopicConnection = refreshTopicConnection(instanceTopicConnection);
        // A new connection means this instance's session belongs to the old one. Closing it makes
        // getTopicSession create a session on the new connection.
        if (instanceTopicConnection != oldTopicConnection)
          closeTopicSession();
        QueueConnection oldQueueConnection = instanceQueueConnection;
                instanceQueueConnection = refreshQueueConnection(instanceQueueConnection);
        if (instanceQueueConnection != oldQueueConnection)
          closeQueueSession();
        
      if (PropertyInit.mDebug) {
        System.out.println("Inside refreshHandles() : " +
                                "Successfully refreshed handles "  );
      }
      
      } catch (NamingException e) {
    	    System.out.println("Exception  in refreshHandles()"+messengerInstanceID);
			e.printStackTrace();
	 } catch (JMSException e) {
		 System.out.println("Exception  in refreshHandles()"+messengerInstanceID);
		e.printStackTrace();
	}	  
    
    }


    /**
     * <p>Get the JMS destination name</p>
     * <p>
     * Gets the JMS destination name based on the prefix and suffix
     * of topic and queue name.</p>
     * @param destName
     *
     * @return String - Name of the destination
     */
    public static String getDestinationName( String destName, String destinationType){
      String destinationName = "";
      // Case-sensitive, unlike isJMSDestination: anything but exactly "TOPIC" uses the queue
      // affixes. A null type throws a NullPointerException.
      boolean isTopic = destinationType.equals("TOPIC");
      try
      { 
        if (isTopic) {
          destinationName = mTopicPrefix + destName + mTopicSuffix;
        }
        else {
          destinationName = mQueuePrefix + destName + mQueueSuffix;
        }                
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      return destinationName.trim();
    }


    /**
     * <p>
     * Release the handle to the Messenger Object to the Messenger Pool.</p>
     * 
     *@param messenger
     */
    public static void release(Messenger messenger){
      // The instance keeps its sessions and connection references while pooled, and the next
      // getMessenger caller reuses them. It goes on the tail and is taken from the head.
      synchronized(Messenger.class){
        if (PropertyInit.mDebug) {
          System.out.println("Returning Messenger Object back to pool [instance id ]: " + messenger.messengerInstanceID);
        }
        messengerPool.add(messenger);
      }
    }
        
        
    /**
     * getTopicConnection
     *
     * <p>Creates and starts the shared {@link javax.jms.TopicConnection TopicConnection}
     * if it does not exist yet, and returns it.</p>
     *
     * @return javax.jms.TopicConnection
     * @throws NamingException
     *             Lookup failures include {@link javax.naming.NameNotFoundException NameNotFoundException} and
     *             {@link javax.naming.NoInitialContextException NoInitialContextException}.
     * @see #setupInitialContext()
     */
    private synchronized static TopicConnection getTopicConnection() throws NamingException, JMSException{  
     
      if (PropertyInit.mDebug) {
        System.out.println("Inside gettopicConnection() ");
      }
      
      /* Create the connection only if it does not already exist. */
      try {
        // Only one shared connection exists. It is started before it is returned, so new
        // subscribers receive messages at once.
        if (topicConnection == null) {
          if (PropertyInit.mDebug) {
            System.out.println("Checking JMS Server =" + mJMSServerName + " & providerURL = "
                + providerURL);
          }
          TopicConnectionFactory connectionFactory = getTopicConnectionFactory();
          topicConnection = connectionFactory.createTopicConnection();
          topicConnection.start();
          // The new connection has no exception listener yet, so the next subscribe registers one.
          isTopicExceptionListenerRegistered = false;
          numTopicConnections++;
          if (PropertyInit.mDebug) {
            System.out.println("Created TopicConnection "+topicConnection);
            System.out.println("Topic connection counter after create :  " + numTopicConnections); 
          }
        }
      } catch (NamingException e) {
        System.out.println("Failed to create TopicConnection ");
        throw e;
      } catch (JMSException e) {
        System.out.println("Failed to create TopicConnection ");
        throw e;
      }
      if (PropertyInit.mDebug) {
        System.out.println("Returning TopicConnection");
      }
      return topicConnection;
    }
    
    /**
     * <p>getQueueConnection</p>
     *
     * <p>Creates and starts the shared {@link javax.jms.QueueConnection QueueConnection}
     * if it does not exist yet, and returns it.</p>
     *
     * @return javax.jms.QueueConnection
     * @throws NamingException
     *      Lookup failures include {@link javax.naming.NameNotFoundException NameNotFoundException} and
     *      {@link javax.naming.NoInitialContextException NoInitialContextException}.
     * @see #setupInitialContext()
     */
    private synchronized static QueueConnection getQueueConnection() throws NamingException, JMSException{
        
      if (PropertyInit.mDebug) {
        System.out.println("Inside getQueueConnection() ");
      }
      
      /* Create the connection only if it does not already exist. */
      try {
        if (queueConnection == null) {
          if (PropertyInit.mDebug) {
            System.out.println("Checking JMS Server =" +
                mJMSServerName + " & providerURL = "
                + providerURL);
          }
          QueueConnectionFactory connectionFactory = getQueueConnectionFactory();
          queueConnection = connectionFactory.createQueueConnection();
          queueConnection.start();
          isQueueExceptionListenerRegistered = false;
          numQueueConnections++;
          if (PropertyInit.mDebug) {
            System.out.println("Created QueueConnection:  "+queueConnection);
            System.out.println("Queue connection counter after create:  " + numQueueConnections);
         }
        }
      } catch (NamingException e) {
        System.out.println("Failed to create QueueConnection ");
        throw e;
      } catch (JMSException e) {
        System.out.println("Failed to create QueueConnection ");
        throw e;
      }
      if (PropertyInit.mDebug) {
        System.out.println("Returning QueueConnection");
      }
      return queueConnection;
    }
        
    
    /**
     * refreshTopicConnection
     *
     * <p>If the given connection is the current shared connection and no exception
     * listener is registered on it, closes it and creates a new one.
     * Otherwise returns the current shared connection.</p>
     *
     */
    private synchronized static TopicConnection refreshTopicConnection(Connection connection) throws JMSException, NamingException{    
       
      // Stale means the caller's connection is no longer the shared one because it was replaced
      // elsewhere; in that case the current one is simply returned.
      boolean isStale = (connection == null) ||
      ((topicConnection == null) || (!connection.equals(topicConnection)));
      if(PropertyInit.mDebug){
        System.out.println("Is connection stale: "+isStale);
      }
      
      // A connection with a registered exception listener is never closed here;
      // ConnectionExceptionListener rebuilds it when it fails.
      if( !isTopicExceptionListenerRegistered && !isStale){
        if(PropertyInit.mDebug){
          System.out.println("Close TopicConnection since an exception Listener is not registered");
          System.out.println("Will close topicConnection");
        }
        /* Close the connection if an exception Listener is not registered */
        closeTopicConnection(connection);
        /* Reset the connection and contexts to null*/
        resetContexts();
        connection = null;
        topicConnection = null;
        if(PropertyInit.mDebug){
          System.out.println("Connection is not stale, so setting TopicConnection to null");
        }
      }
      
      /* get the TopicConnection*/
      return getTopicConnection();
    }
    
    
    /**
     * refreshQueueConnection
     *
     * <p>If the given connection is the current shared connection and no exception
     * listener is registered on it, closes it and creates a new one.
     * Otherwise returns the current shared connection.</p>
     *
     */
    private synchronized static QueueConnection refreshQueueConnection(Connection connection) throws JMSException, NamingException{   

      // Same rule as refreshTopicConnection, applied to the queue connection.
      boolean isStale = (connection == null) ||
      ((queueConnection == null) || (!connection.equals(queueConnection)));
      if(PropertyInit.mDebug){
        System.out.println("Is connection stale: "+isStale);
      }
      
      if( !isQueueExceptionListenerRegistered && !isStale){
        if(PropertyInit.mDebug){
          System.out.println("Close QueuecConnection since an exception Listener is not registered");
          System.out.println("Will close queueConnection");
        }
        /* Close the connection if an exception Listener is not registered */
        closeQueueConnection(connection);
        /* Reset the connection and contexts to null*/
        resetContexts();
        connection = null;
        queueConnection = null;
        if(PropertyInit.mDebug){
          System.out.println("Connection is not stale, so setting QueueConnection to null");
        }
      }
      
      /* get the QueueConnection*/
      return getQueueConnection();
    }

    
    /**
     * getTopicSubscriber
     * */
    private TopicSubscriber getTopicSubscriber(String topicName) throws NamingException, JMSException{

      registerExceptionListener();
        
      Topic topic = getTopic(topicName);
      TopicSession topicSession = getTopicSession(topicName);

      return topicSession.createSubscriber(topic);
    }
    
    private QueueReceiver getQueueReceiver(String qName) throws NamingException, JMSException{

      registerExceptionListener();
      
      Queue queue = getQueue(qName);
      QueueSession queSession = getQueueSession(qName);

      return queSession.createReceiver(queue);
    }

    
    /**
     * getTopicPublisher
     * */
    private TopicPublisher getTopicPublisher(String topicName) throws NamingException, JMSException{

      Topic topic = getTopic(topicName);
      TopicSession topicSession = getTopicSession(topicName);

      return topicSession.createPublisher(topic);
    }
    
    /**
     * getQueueSender
     * */
    private QueueSender getQueueSender(String qName) throws NamingException, JMSException{
      
      Queue que = getQueue(qName);
      QueueSession quSession=getQueueSession(qName);
      
      return quSession.createSender(que);
      
    }
    
    /**
     * getQueue
     * */
    private Queue getQueue(String qName) throws NamingException, JMSException{
      
      return (Queue)getDestination(qName, "QUEUE");
    }
        
    /**
     * getTopic
     * */
    private Topic getTopic(String topicName) throws NamingException, JMSException{
      
      return (Topic)getDestination(topicName, "TOPIC");
    }
    
    /**
     * getDestination
     * */
    private Destination getDestination(String destName, String destinationType) throws NamingException, JMSException{
      
      // The cache is keyed by the bare name only, so the type of the first lookup wins for both
      // getTopic and getQueue. resetContexts does not clear it.
      Destination destination = JMSDestinations.get(destName);
      if (destination == null) {
        Context context = setupInitialContext();
        String destinationName = getDestinationName(destName, destinationType);
        destination = (Destination)context.lookup(destinationName);
        JMSDestinations.put(destName, destination);
      }
      return destination;
    }
    
    /**
     * getTopicSession
     * */
    private TopicSession getTopicSession(String topicName) throws JMSException{
      String errorMessage = "";
      // One session per instance serves every topic; the name is used only in log and error text.
      // It is non-transacted with AUTO_ACKNOWLEDGE.
      if (topicSession == null) {
        /* Get TopicSession only if it is not already created.*/
        if (PropertyInit.mDebug) {
          System.out.println("Creating topic session for topic: " + topicName);
        }
        try {
          if (instanceTopicConnection == null)
                instanceTopicConnection = getTopicConnection();
          topicSession =
            instanceTopicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        }
        catch (Exception e) {
          errorMessage = "Failed to create TopicSession for topic : " + topicName;
          System.out.println(errorMessage);
          // Every failure, including a NamingException from getTopicConnection, is reported as a
          // JMSException.
          throw new JMSException(errorMessage + " : " + e.getMessage());
        }
        if (PropertyInit.mDebug) {
          System.out.println("Created topic session for topic: " + topicName);
        }
      }
      return topicSession;
    }
    
    /**
     * getQueueSession
     * */
    private QueueSession getQueueSession(String qName) throws JMSException{
      String errorMessage = "";
      if (queueSession == null) {
        /* Get QueueSession only if it is not already created.*/
        if (PropertyInit.mDebug) {
          System.out.println("Creating queueSession for queue: " + qName);
        }
        try {
          if (instanceQueueConnection == null)
                instanceQueueConnection = getQueueConnection();
          queueSession =
            instanceQueueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        }
        catch (Exception e) {
          errorMessage = "Failed to create QueueSession for queue : " + qName;
          System.out.println(errorMessage);
          throw new JMSException(errorMessage + " : " + e.getMessage());
        }
        if (PropertyInit.mDebug) {
          System.out.println("Created topic session for topic: " + qName);
        }
      }
      return queueSession;
    }
    
        
    /**
     * closeTopicSession
     */
    private void closeTopicSession(){
        
      if (PropertyInit.mDebug) {
        System.out.println("Messenger discardTopicSessions");
      }
      try {
        if (topicSession != null)
                topicSession.close();
        if (PropertyInit.mDebug) {
          System.out.println("Closed TopicSession: ");
        }
      } catch (Exception e) {
        System.out.println("Error closing topic session ");
      }
      // Cleared even when close failed, so the next getTopicSession builds a new session. Closing
      // a session also closes its subscribers and publishers.
      topicSession = null;
    }
    
    /**
     * closeQueueSession
     */
    private void closeQueueSession(){

      if (PropertyInit.mDebug) {
        System.out.println("Messenger discardQueueSessions");
      }
    
      try {
        if (queueSession != null)
          queueSession.close();
        System.out.println("Messenger QueueSession closed.");
      } catch (Exception e) {
        System.out.println("Error closing queue session ");
      }
      // Cleared even when close failed, so the next getQueueSession builds a new session.
      queueSession = null;
    }
    
    /**
     * closeProducer
     */
    private void closeProducer(MessageProducer prod){
    
     // Errors are swallowed, so a message that was already sent is not reported as a failed
     // publish and sent again.
     try {
        if (prod != null)
               prod.close();
     } catch (Exception e) {
        System.out.println("Error in closing producer");
        e.printStackTrace();
      }
    }
    
    /**
     * One instance per shared connection: "TOPIC" for the topic connection, and any other value
     * for the queue one.
     */
    static class ConnectionExceptionListener implements ExceptionListener{
        
        String destinationType;

        ConnectionExceptionListener(String destinationType){
          this.destinationType = destinationType;
        }
        
        /* (non-Javadoc)
         * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
         */
        public void onException(JMSException jmsException){     
          
          if (PropertyInit.mDebug) {
            System.out.println("OnException invoked on " +
                                "connection type: " + destinationType +
                                " with error: "  );
          }
                    
          Connection connection;
          if( destinationType.equals("TOPIC") ){
              // Takes the failed connection out of the shared field so that getTopicConnection
              // creates a new one. The old one is kept so it can be closed after the listeners
              // have run.
              connection = topicConnection;
              topicConnection = null;
          }else{
              connection = queueConnection;
              queueConnection = null;
          }
            /* Reset the connection and contexts to null*/
            resetContexts();
            if (PropertyInit.mDebug) {
                System.out.println(
                        "Reset initialContext, topicConnectionFactory, and queueConnectionFactory to null");
            }

          boolean isSuccess = false;
          int count = 0;
          // Up to mResubRetryCnt attempts, each failure followed by a sleep. For example, 3
          // attempts at 5000 ms all failing take 15 s. A count of zero or less makes no attempt.
          while (!isSuccess && count++ < mResubRetryCnt) {
            try {
              /* re-create the connection */
              if( destinationType.equals("TOPIC") )
                getTopicConnection();
              else
                getQueueConnection();
              isSuccess = true;
            } catch (JMSException e) {
              System.out.println(
                      "Failed to establish Connection on attempt number: " + count + ". Will retry after " +
                      mResubPingInterval + " millis. Retry attempts remaining:  "
                      + (mResubRetryCnt - count));
            }catch (NamingException e) {
              System.out.println(
                      "Failed to establish Connection on attempt number: " + count + ". Will retry after " +
                      mResubPingInterval + " millis. Retry attempts remaining:  "
                      + (mResubRetryCnt - count));

            }
            if (!isSuccess) {
              try {
                Thread.sleep(mResubPingInterval);
              }
              catch (InterruptedException ex) {
                System.out.println("onException interrupted");
              }
            }
          }
          
          // If every attempt fails, no listener is called, and the old connection is neither
          // closed nor counted down. The shared field stays null, so the next getTopicConnection
          // or getQueueConnection call tries again.
          if( isSuccess ){
                if (PropertyInit.mDebug) {
                    System.out
                            .println("OnException Got connection, calling other listeners : ");
                }
                if( destinationType.equals("TOPIC") ){
                    // Listeners, such as ExceptionHandler, re-subscribe on the new connection
                    // before the old one is closed.
                    invokeTopicListeners(jmsException);
                    closeTopicConnection(connection);
                }
                else{
                    invokeQueueListeners(jmsException);
                    closeQueueConnection(connection);
                }
          }
        }

        private void invokeQueueListeners(JMSException jmsException) {
            try {
                // Copied under the list lock so listeners can register themselves while the loop
                // runs, without a ConcurrentModificationException and without holding the lock
                // during their callbacks.
                List<ExceptionListener> exceptionListeners = new ArrayList<ExceptionListener>();
                
                synchronized (queueExceptionListeners) {
                    exceptionListeners.addAll(queueExceptionListeners);
                }
                
                for( ExceptionListener eListener : exceptionListeners ){
                    eListener.onException(jmsException);
                }
                
                if (PropertyInit.mDebug) {
                    System.out
                    .println("OnException recovered from failure and successfully executed " +
                            "registered listeners for connection type: " + destinationType);
                }
            }
            catch (Exception ex) {
                System.out.println("OnException  got exception, not all listeners were notified  : ");
            }
        }

        private void invokeTopicListeners(JMSException jmsException) {
            try {
                // Copied for the same reason as the queue list: ExceptionHandler registers itself
                // again from inside its callback.
                List<ExceptionListener> exceptionListeners = new ArrayList<ExceptionListener>();
                
                synchronized (topicExceptionListeners) {
                    exceptionListeners.addAll(topicExceptionListeners);
                }
                
                for( ExceptionListener eListener : exceptionListeners ){
                    eListener.onException(jmsException);
                }
                
                if (PropertyInit.mDebug) {
                    System.out
                    .println("OnException recovered from failure and successfully executed " +
                            "registered listeners for connection type: " + destinationType);
                }
            }
            catch (Exception ex) {
                System.out.println("OnException  got exception, not all listeners were notified  : ");
            }
        }
          
    }
}
