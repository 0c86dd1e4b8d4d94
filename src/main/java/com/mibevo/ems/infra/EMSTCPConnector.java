package com.mibevo.ems.infra;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class uses NIO to connect to a TCP socket. It gets its own thread and
 * relies on the NIO selector to return ready channels. A TCP connector has a
 * primary host/port and an optional secondary host/port. When the connector
 * successfully connects to a host/port, it sends a logon message to the other
 * side with the topic and then proceeds to send data records deferred to the
 * topic, or process data records that have a topic equal to the logon message.
 */
public class EMSTCPConnector extends EMSConnector implements Runnable {
	/** internal logger */
	private static final Logger s_logger = Logger.getLogger(EMSTCPConnector.class.getName());
	/** wild card to register for all topics */
	private static final String ALL_REG = "*";
	/** default output queue size */
	private static final int DEFAULT_QUEUE_SIZE = 1000;

	/** default buffer size to read/write */
	private static final int DEFAULT_BUFFER_SIZE = 5 * 1000;

	/** by default, try to connect once 15 secs */
	private static final long DEFAULT_CONNECT_INTERVAL_MSEC = 15000L;

	/** default logging interval for message flow */
	private static final int DEFAULT_LOGGING_INTERVAL = 1000;

	/** logon string */
	private static final String LOGON_MESSAGE_HEADER = "\u0002logon";

	/** used to delimit message records */
	private static final String MESSAGE_DELIMITOR = "\u0001";

	/** host to connect first, null if setup as a server */
	private String m_primaryHost;

	/** port to connect to on primary host */
	private int m_primaryPort;

	/** host to connect when primary fails */
	private String m_backupHost;

	/** port to connect to on backup host */
	private int m_backupPort;

	/** flag to set as a server */
	private boolean m_isServer;

	/** the topic of this connector which is published in the logon message */
	protected String m_topic;

	/** the base name for the queue swap file */
	private String m_queueSwapFile;

	/** the record queue size */
	protected int m_queueSize;

	/** the buffer size for this connector */
	private int m_bufferSize;

	/** how often in msecs we should attempt to connect */
	private long m_connectInterval;

	/** how often should we log a message */
	private int m_loggingInterval;

	/** used to signify this connector has been shutdown */
	private volatile boolean m_shutdown;

	/** the thread assigned to this connector */
	protected Thread m_thread;

	/** The selector for this connection */
	protected Selector m_selector;

	/** the key of the server socket or of the outgoing client connection */
	private SelectionKey m_primaryKey;

	/** mapping between topic and selection key (SelectorKey) */
	protected HashMap m_targetTopics;

	/** whether the primary host was tried last, so the backup is next */
	private boolean m_triedPrimary;

	/** the total number of processed messages */
	protected int m_receivedCount;

	/** the total number of sent messages */
	protected int m_sentCount;

	/** random number generator for connection retries */
	private Random m_randomNumber;

	/** TCP_NODELAY */
	public boolean isTcpNoDelay = false;

	/**
	 * Creates a default connector acting as a server with no port set yet.
	 */
	public EMSTCPConnector() {
		this(null, -1);
	}

	/**
	 * Creates a connector that acts as a server listening on the specified
	 * port.
	 * 
	 * @param port
	 *            the port to bind to
	 */
	public EMSTCPConnector(int port) {
		this(null, port, null, -1);
	}

	/**
	 * Creates a connector to given host and port. If the host is <code>null</code>,
	 * then the connector initializes as a server, otherwise, it is initialized
	 * as a client.
	 * 
	 * @param host
	 *            the host to connect (null if this connector acts as a server)
	 * @param port
	 *            the port on host to connect
	 */
	public EMSTCPConnector(String host, int port) {
		this(host, port, null, -1);
	}

	/**
	 * Initializes the connector with primary and backup connections.
	 * 
	 * @param primaryHost
	 *            the primary host to connect
	 * @param primaryPort
	 *            the port on primary host to connect
	 * @param backupHost
	 *            the secondary host to connect when primary fails
	 * @param backupPort
	 *            the port on secondary host to connect when primary fails
	 */
	public EMSTCPConnector(String primaryHost, int primaryPort, String backupHost, int backupPort) {
		// initialize all variables to absurd values
		m_primaryHost = null;
		m_primaryPort = -1;
		m_backupHost = null;
		m_backupPort = -1;
		m_isServer = false;
		m_topic = null;
		m_queueSwapFile = null;
		m_queueSize = -1;
		m_bufferSize = -1;
		m_connectInterval = -1;
		m_loggingInterval = -1;
		m_shutdown = false;
		m_thread = null;
		m_selector = null;
		m_primaryKey = null;
		m_targetTopics = null;
		m_triedPrimary = false;
		m_receivedCount = -1;
		m_sentCount = -1;
		m_randomNumber = null;
		// initialize the variables we just set
		m_primaryHost = primaryHost;
		m_primaryPort = primaryPort;
		m_backupHost = backupHost;
		m_backupPort = backupPort;
		m_isServer = (m_primaryHost == null);
		m_topic = null;
		m_queueSwapFile = null;
		m_queueSize = DEFAULT_QUEUE_SIZE;
		m_bufferSize = DEFAULT_BUFFER_SIZE;
		m_connectInterval = DEFAULT_CONNECT_INTERVAL_MSEC;
		m_loggingInterval = DEFAULT_LOGGING_INTERVAL;
		m_shutdown = false;
		m_thread = null;
		m_selector = null;
		m_primaryKey = null;
		m_targetTopics = new HashMap();
		m_triedPrimary = false;
		m_receivedCount = 0;
		m_sentCount = 0;
		m_randomNumber = new Random();
	}

	/**
	 * Starts this connector. If this connector is already started, nothing will
	 * happen.
	 */
	@Override
	public synchronized void start() {
		if (m_primaryPort <= 0) {
			throw new IllegalStateException("port and/or host must be set before initialization.");
		}
		if (!isNew()) {
			return;
		}
		try {
			s_logger.log(Level.INFO, "starting TCPConnector: " + m_primaryPort + "...");
			m_selector = Selector.open();
			m_thread = new Thread(this, "TCPConnector: " + m_primaryPort + " : " + m_topic);
			m_thread.start();
			s_logger.log(Level.INFO, "TCPConnector started.");
		} catch (Exception e) {
			s_logger.log(Level.SEVERE, "failed to start TCPConnector, e=");
			e.printStackTrace();
			statusChanged(OFF);
		}
	}

	/**
	 * This method will cleanup the selector for this connection. (Especially
	 * for server socket mode when we want to disconnect a given live connection
	 * for a reconnector to come )
	 */
	public void cleanUpSelector() {
		try {
			try {
				Set<SelectionKey> keys = m_selector.keys();
				for (SelectionKey key : keys) {
					try {
						s_logger.log(Level.INFO, "EMSTCPConnector.cleanUpSelector: closing channel " + key.channel());
						key.channel().close();
						s_logger.log(Level.INFO, "EMSTCPConnector.cleanUpSelector: channel closed");
					} catch (IOException ioe) {
						s_logger.log(Level.INFO,
								"EMSTCPConnector.cleanUpSelector: unable to close key, exception=" + ioe);
					}
				}
			} catch (ClosedSelectorException csle) {
				s_logger.log(Level.INFO, "EMSTCPConnector.cleanUpSelector: can not get keys. selector already closed.",
						csle);
			}
			m_selector.close();
			s_logger.log(Level.INFO, "EMSTCPConnector.cleanUpSelector: complete");
		} catch (Exception ex) {
			s_logger.log(Level.INFO, "EMSTCPConnector.cleanUpSelector: error while closing selector.", ex);
		}
	}

	/**
	 * stops this connector. If this connector is already stopped, nothing will
	 * happen.
	 */
	@Override
	public void stop() {
		Thread thread = null;
		synchronized (this) {
			m_shutdown = true;
			if (!isStarted()) {
				return;
			}
		}
		s_logger.log(Level.INFO, new StringBuilder("stopping TCPConnector:").append(m_primaryPort).append("...")
				.toString());
		thread = m_thread;
		try {
			// waking up thread will also trigger it to run shutdown cleanup
			s_logger.log(Level.INFO, "EMSTCPConnector.stop: cleaning up selector begin");
			cleanUpSelector();
			s_logger.log(Level.INFO, "EMSTCPConnector.stop: cleaning up selector end");
			if (thread != Thread.currentThread()) {
				Thread oldThread = thread;
				thread = null;
				oldThread.interrupt();
			}
			s_logger.log(Level.INFO, "EMSTCPConnector.stop: stopped.");
		} catch (Exception e) {
			// be empty
		}
	}

	/**
	 * returns <code>true</code> if this connector is not yet started and has
	 * not been stopped, <code>false</code> otherwise.
	 */
	public synchronized boolean isNew() {
		return !m_shutdown && m_thread == null;
	}

	/**
	 * returns <code>true</code> if this connector is running, <code>false</code>
	 * otherwise.
	 */
	public synchronized boolean isStarted() {
		return m_thread != null && m_thread.isAlive();
	}

	/**
	 * returns <code>true</code> if this connector has been stopped,
	 * <code>false</code> otherwise.
	 */
	public synchronized boolean isStopped() {
		return !isNew() && !isStarted();
	}

	/**
	 * starts this connector. This method monitors the socket and re-establishes
	 * the connection if it fails.
	 */
	@Override
	public void run() {
		// process incoming and outgoing packets
		int selected = 0;
		Set set = null;
		Iterator iter = null;
		SelectionKey key = null;
		while (true) {
			s_logger.log(Level.FINE, "TCPConnector::run() - thread running...");
			try {
				if (!m_shutdown) {
					if (m_primaryKey == null || !m_primaryKey.isValid()) {
						if (isServer()) {
							initServerSocket();
						} else {
							initSocket();
						}
						continue;
					}
					// wait for data
					selected = m_selector.select();
					// process incoming and outgoing packets
					s_logger.log(Level.FINE, new StringBuilder("TCPConnector::run() - got ").append(selected)
							.append(" selected keys, processing...").toString());
					if (selected > 0) {
						set = m_selector.selectedKeys();
						// iterate over selected keys and process them
						iter = set.iterator();
						while (iter.hasNext()) {
							key = (SelectionKey) iter.next();
							// remove the selected key
							iter.remove();
							// react on key
							if (key.isValid() && key.isAcceptable()) {
								handleAcceptable(key);
							} else if (key.isValid() && key.isConnectable()) {
								handleConnectable(key);
							} else {
								if (key.isValid() && key.isReadable()) {
									handleReadable(key);
								}
								if (key.isValid() && key.isWritable()) {
									handleWritable(key);
								}
							}
						}
					}
					continue;
				}
				break;
			} catch (Exception e) {
				s_logger.log(Level.SEVERE,
						new StringBuilder("TCPConnector::run() - caught exception, e=").append(e).toString());
				e.printStackTrace();
			}
		}
		s_logger.log(Level.INFO, "TCPConnector::run() - got shutdown signal, cleaning up this connector...");
		// cleanup
		cleanUpSelector();
		s_logger.log(Level.INFO, "EMSTCPConnector.run: cleaning up selector end");
		m_selector = null;
		// cleanup target hosts mapping
		synchronized (m_targetTopics) {
			m_targetTopics.clear();
		}
		statusChanged(OFF);
		s_logger.log(Level.INFO, "TCPConnector::run() - this thread is terminated.");
	}

	@Override
	public void process(DataRecord rec) {
		if (rec == null) {
			return;
		}
		String topic = getTopic(rec);
		ArrayList keys = getKeysForTopic(topic);
		if (keys == null || keys.size() <= 0) {
			s_logger.log(Level.WARNING, new StringBuilder("failed to send record to unregistered topic (").append(topic)
					.append("), rec=(").append(rec).append(").").toString());
			notifyErrorListeners();
			return;
		}
		if (s_logger.isLoggable(Level.FINE)) {
			s_logger.log(Level.FINE, new StringBuilder("send record to topic (").append(topic).append("), rec=(")
					.append(rec).append(")...").toString());
		}

		String str = new StringBuilder(String.valueOf(rec.toString())).append(MESSAGE_DELIMITOR).toString();
		SelectionKey key = null;
		ChannelContext context = null;
		FileQueue queue = null;
		for (int i = 0; i < keys.size(); i++) {
			try {
				key = (SelectionKey) keys.get(i);
				context = (ChannelContext) key.attachment();

				synchronized (context) {
					queue = context.getOutQueue();
					queue.put(str);

					// check for slow consumer
					if (queue.size() % m_queueSize == 0) {
						s_logger.log(Level.SEVERE, "TCPConnector: got slow consumer=({0}@[{1}]), queued messages=({2})",
								new Object[] { context.getTopic(), getRemoteHost(key), String.valueOf(queue.size()) });
					}
					handleWritable(key);
				}
			} catch (Exception e) {
				s_logger.log(Level.SEVERE,
						new StringBuilder("failed to send rec due to an exception, rec=(").append(rec).append("), e=")
								.append(e).toString());
				cleanup(key);
				notifyErrorListeners();
			}
		}
	}

	public void notifyErrorListeners() {
		for (IErrorListener errorListener : errorListenerList) {
			errorListener.handleError();
		}
	}

	private List<IErrorListener> errorListenerList = new ArrayList<IErrorListener>();

	public void registerErrorListener(IErrorListener errorListener) {
		errorListenerList.add(errorListener);
	}

	/**
	 * @return <code>true</code> if this is a server, <code>false</code>
	 *         otherwise
	 */
	public boolean isServer() {
		return m_isServer;
	}

	/**
	 * Sets the flag for this connector to act as a server or not.
	 * 
	 * @param isServer
	 *            <code>true</code> if this is server, <code>false</code>
	 *            otherwise
	 */
	public void setServer(boolean isServer) {
		this.m_isServer = isServer;
	}

	/**
	 * @param tcpNoDelay
	 *            the tcpnodelay option
	 */
	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.isTcpNoDelay = tcpNoDelay;
	}

	/**
	 * This method will return the IP address of the primary host to which a
	 * connection will be established.
	 * 
	 * @return the primaryHost
	 */
	public String getPrimaryHost() {
		return m_primaryHost;
	}

	/**
	 * Sets the host to connect. If the host is <code>null</code>, then this
	 * connector acts as a server.
	 * 
	 * @param host
	 *            the primaryHost to set
	 */
	public void setPrimaryHost(String host) {
		m_primaryHost = host;
	}

	/**
	 * This method will return the port number of the primary port to which a
	 * connection will be established, or on which a server listens.
	 * 
	 * @return the primary port used for this connection
	 */
	public int getPrimaryPort() {
		return m_primaryPort;
	}

	/**
	 * This method will set the port number for the primary port to which a
	 * connection will be established, or on which a server listens.
	 * 
	 * @param port
	 *            the primary port to connect
	 */
	public void setPrimaryPort(int port) {
		m_primaryPort = port;
	}

	/**
	 * This method will return the IP address of the backup host to which a
	 * backup connection will be established.
	 * 
	 * @return the backup host
	 */
	public String getBackupHost() {
		return m_backupHost;
	}

	/**
	 * This method will set the host of a backup connection for this connector.
	 * 
	 * @param host
	 *            the backup host to connect
	 */
	public void setBackupHost(String host) {
		m_backupHost = host;
	}

	/**
	 * This method will return the port number of the backup port to which a
	 * connection will be established.
	 * 
	 * @return the backup port used for this connection
	 */
	public int getBackupPort() {
		return m_backupPort;
	}

	/**
	 * This method will set the port number for the backup port to which a
	 * connection will be established.
	 * 
	 * @param port
	 *            the backup port to connect
	 */
	public void setBackupPort(int port) {
		m_backupPort = port;
	}

	/**
	 * @return the defined connection topic for this connector used to
	 *         identifier who this connector is during the logon process. It is
	 *         only used when the connector sends out the value as part of its
	 *         requisite logon processing when attempting a connection.
	 */
	public String getTopic() {
		return m_topic;
	}

	/**
	 * This method will set the topic of this connection which is sent in the
	 * logon message.
	 * 
	 * @param topic
	 *            the connection topic
	 */
	public void setTopic(String topic) {
		this.m_topic = topic;
	}

	/**
	 * @return the base name of the queue swap file.
	 */
	public String getQueueSwapFile() {
		return m_queueSwapFile;
	}

	/**
	 * This method will set the queue file name to be used as a swap location if
	 * an output queue fills temporarily.
	 * 
	 * @param basename
	 *            the queue file base name
	 */
	public void setQueueSwapFile(String basename) {
		this.m_queueSwapFile = basename;
	}

	/**
	 * @return the maximum number of data records that can reside in the output
	 *         queue at a time before being swapped to disk
	 */
	public int getQueueSize() {
		return m_queueSize;
	}

	/**
	 * This method will set the queue capacity where any size greater than the
	 * capacity is initially swapped to disk.
	 * 
	 * @param queueSize
	 *            the maximum number of data records to store in an output
	 *            queue
	 */
	public void setQueueSize(int queueSize) {
		this.m_queueSize = queueSize;
	}

	/**
	 * @return the IO buffer size
	 */
	public int getBufferSize() {
		return m_bufferSize;
	}

	/**
	 * This method will set the IO buffer size for this connector.
	 * 
	 * @param bufferSize
	 *            the connector IO buffer size in bytes.
	 */
	public void setBufferSize(int bufferSize) {
		this.m_bufferSize = bufferSize;
	}

	/**
	 * @return the connection interval setting (in msec)
	 */
	public long getConnectInterval() {
		return m_connectInterval;
	}

	/**
	 * This method will set the interval in which to retry the connection to
	 * the remote agent.
	 * 
	 * @param interval
	 *            the retry interval (in msecs)
	 */
	public void setConnectInterval(long interval) {
		this.m_connectInterval = interval;
	}

	/**
	 * @return the log message interval setting
	 */
	public int getLoggingInterval() {
		return m_loggingInterval;
	}

	/**
	 * This method will set the interval in which to log a message.
	 * 
	 * @param interval
	 *            the logging interval
	 */
	public void setLoggingInterval(int interval) {
		this.m_loggingInterval = interval;
	}

	ServerSocketChannel ssc = null;

	/**
	 * If this instance is instructed to act as a server, the server will
	 * open/bind to the specified port on the local machine and accept incoming
	 * connections and schedule the connection for processing.
	 */
	private void initServerSocket() {
		s_logger
				.log(Level.INFO,
						new StringBuilder("TCPConnector::initServerSocket() - listening on host:port (")
								.append(m_primaryHost).append(":").append(m_primaryPort).append(")...").toString());
		InetSocketAddress inetAddress = null;
		try {
			// binds to all interfaces rather than only the configured host
			s_logger.info("EMSTCPConnection.initServerSocket: bind to all address instead of just " + m_primaryHost
					+ "!");
			inetAddress = new InetSocketAddress(m_primaryPort);

		} catch (Exception e) {
			s_logger.log(
					Level.SEVERE,
					new StringBuilder("invalid server host:port (").append(m_primaryHost).append(":")
							.append(m_primaryPort).append("), will shutdown, e=").toString());
			e.printStackTrace();
			m_shutdown = true;
			return;
		}
		try {
			ssc = ServerSocketChannel.open();
			ssc.configureBlocking(false);
			ssc.socket().bind(inetAddress);
			m_primaryKey = ssc.register(m_selector, SelectionKey.OP_ACCEPT);
			statusChanged(ON);
		} catch (Exception e) {
			s_logger.log(Level.SEVERE, "failed to create server socket on ({0}), will shutdown, e=", inetAddress);
			e.printStackTrace();
			if (ssc != null) {
				try {
					ssc.close();
				} catch (Exception ex) {
					// do nothing
				}
			}
			m_shutdown = true;
		}
	}

	@Override
	public void shutdownServerSocks() {
		// shutdown the server socket
		try {
			if (ssc != null) {
				s_logger.log(Level.INFO, new StringBuilder(" shutdownServerSocks() - listening on host:port (")
						.append(m_primaryHost).append(":").append(m_primaryPort).append(")...").toString());
				synchronized (ssc.blockingLock()) {
					ssc.close();
					cleanUpSelector();
				}
			}
		} catch (Exception ee) {
			s_logger.log(Level.SEVERE, new StringBuilder("Exc in shutdownServerSocks").append(ee).toString());
		}
	}

	/**
	 * initializes and establishes a connection with a remote host.
	 */
	private void initSocket() {
		String host = (m_triedPrimary ? m_backupHost : m_primaryHost);
		int port = (m_triedPrimary ? m_backupPort : m_primaryPort);
		s_logger.log(
				Level.INFO,
				new StringBuilder("TCPConnector::initSocket() - attempting to connect to ")
						.append((m_triedPrimary ? "backup" : "primary")).append(" server (").append(host).append(":")
						.append(port).append(")...").toString());
		// toggle the connection attempt regardless of the success or failure of
		// this attempt
		if (m_backupHost != null && m_backupPort > 0) {
			m_triedPrimary = !m_triedPrimary;
		}
		InetSocketAddress inetAddress = null;
		SocketChannel sc = null;
		try {
			inetAddress = new InetSocketAddress(InetAddress.getByName(host), port);
		} catch (Exception e) {
			s_logger.log(Level.SEVERE, new StringBuilder("invalid host (").append(host).append(") or port (")
					.append(port).append("), will shutdown, e=").toString());
			e.printStackTrace();
			m_shutdown = true;
			return;
		}
		try {
			// if this connection already tried and failed, adhere to the backoff
			// algorithm and attempt to reconnect later
			if (m_primaryKey != null && m_connectInterval > 0) {
				Thread.sleep((long) (m_randomNumber.nextDouble() * m_connectInterval) + m_connectInterval / 2);
			}
			sc = SocketChannel.open();
			sc.configureBlocking(false);

			if (isTcpNoDelay) {
				sc.socket().setTcpNoDelay(true);
			}

			// registered before connecting, so that a connect that fails at once is also retried after the
			// connect interval
			m_primaryKey = sc.register(m_selector, SelectionKey.OP_CONNECT);
			sc.connect(inetAddress);
			if (sc.isConnected()) {
				handleConnectable(m_primaryKey);
			}
		} catch (Exception e) {
			s_logger.log(Level.INFO,
					new StringBuilder("failed to create socket on ({0}), will try again, e=").append(e).toString(),
					inetAddress);
			if (sc != null) {
				try {
					sc.close();
				} catch (Exception ex) {
					// do nothing
				}
			}
		}
	}

	/**
	 * accepts new connection on behalf of a server socket and sends logon.
	 * 
	 * @param sscKey
	 */
	private void handleAcceptable(SelectionKey sscKey) {
		SocketChannel sc = null;
		SelectionKey key = null;
		try {
			s_logger.log(Level.FINE, "TCPConnector::handleAcceptable() - accepting new connection...");
			ServerSocketChannel ssc = (ServerSocketChannel) sscKey.channel();
			sc = ssc.accept();
			sc.configureBlocking(false);
			key = sc.register(m_selector, SelectionKey.OP_READ);
			key.attach(new ChannelContext());
			sendLogon(key, m_topic);
		} catch (Exception e) {
			s_logger.log(
					Level.SEVERE,
					new StringBuilder("failed to accept socket connection, closing client socket, e=").append(e)
							.toString());
			if (key != null) {
				cleanup(key);
			} else if (sc != null) {
				try {
					sc.close();
				} catch (Exception ex) {
					// ignore me
				}
			}
		}
	}

	/**
	 * finishes connection processing for a connected connection and sends
	 * logon.
	 * 
	 * @param key
	 * 
	 */
	private void handleConnectable(SelectionKey key) {
		SocketChannel sc = null;
		try {
			s_logger.log(Level.FINE, "TCPConnector::handleConnectable() - finishing connection...");
			sc = (SocketChannel) key.channel();
			if (sc.finishConnect()) {
				key.interestOps(SelectionKey.OP_READ);
				key.attach(new ChannelContext());
				sendLogon(key, m_topic);
			}
		} catch (Exception e) {
			s_logger.log(
					Level.SEVERE,
					new StringBuilder("failed to complete connection, will try again, e=").append(e)
							.toString());
			cleanup(key);
		}
	}

	// cache oft used type name and query symbols
	private static final String ATTRIBUTE_DELIMITOR = String.valueOf(',');
	private static final String RECORD_END = String.valueOf('}');
	private static final String KEY_VALUE_DELIMITOR = "=";

	public static final String EVENT_ID = "EVENT_ID=<i>";
	public static final String USER_ID = "UserID=<s>";
	private static final String TYPE_END = ">";

	public int PeekEventID(String msgStr) {
		// EVENT_ID=<i>82,
		int eventValueIdx = msgStr.indexOf(EVENT_ID, 0);

		if (eventValueIdx == -1) {
			return 0;
		}

		eventValueIdx += EVENT_ID.length();

		int eventValueEnd = msgStr.indexOf(ATTRIBUTE_DELIMITOR, eventValueIdx);
		if (eventValueEnd == -1) {
			eventValueEnd = msgStr.indexOf(RECORD_END, eventValueIdx);
		}

		if (eventValueEnd == -1) {
			eventValueEnd = msgStr.length();
		}

		String eventId = msgStr.substring(eventValueIdx, eventValueEnd);

		int eventId1 = 0;
		try {
			eventId1 = Integer.valueOf(eventId);
		} catch (Exception e) {
			s_logger.log(Level.INFO, "Unable to find EVENT_ID - " + eventId, e);
		}

		return eventId1;
	}

	public String PeekEventUserID(String msgStr) {
		// UserID=<s>EMS,
		int userValueIdx = msgStr.indexOf(USER_ID, 0);

		if (userValueIdx == -1) {
			return "";
		}

		userValueIdx += USER_ID.length();

		int userValueEnd = msgStr.indexOf(ATTRIBUTE_DELIMITOR, userValueIdx);
		if (userValueEnd == -1) {
			userValueEnd = msgStr.indexOf(RECORD_END, userValueIdx);
		}

		if (userValueEnd == -1) {
			userValueEnd = msgStr.length();
		}

		return msgStr.substring(userValueIdx, userValueEnd);
	}

	/**
	 * Reads data into the connection's read buffer and sends it to the
	 * appropriate data pump. If the connection reached its end, it is
	 * gracefully closed.
	 * 
	 * @param key
	 */
	protected void handleReadable(SelectionKey key) {
		SocketChannel sc = null;
		try {
			sc = (SocketChannel) key.channel();
			ChannelContext context = (ChannelContext) key.attachment();
			ByteBuffer buffer = context.getReadBuffer();
			StringBuilder msg = context.getIn();
			// clean the buffer for a new read
			buffer.clear();
			int len = sc.read(buffer);
			if (len < 0) {
				// we reached the end of stream, cancel and close
				cleanup(key);
			} else if (len > 0) {
				// we got some data, copy it out of the read buffer
				byte[] arr = new byte[len];
				buffer.flip();
				buffer.get(arr);
				String str = new String(arr);

				if (s_logger.isLoggable(Level.FINER)) {
					s_logger.log(Level.FINER, "TCPConnector::handleReadable() - read from socket ({0})", str);
				}

				String[] values = str.split(MESSAGE_DELIMITOR, -1);
				int i = 0;
				for (; i < values.length - 1; i++) {
					msg.append(values[i]);
					// if the message is a logon message, read the topic
					String theMsg = msg.toString();
					
					m_receivedCount++;
					if (m_receivedCount % m_loggingInterval == 0) {
						s_logger.log(Level.INFO, "TCPConnector: received and processed {0} messages...",
								new Integer(m_receivedCount));
					}
					if (!isLogon(key, theMsg)) {
						try {
							// send data record to data pump
							Long rTs = System.currentTimeMillis();
							if (bUseDR) {
								DataRecord rec = EMSAbstractDataRecord.valueOf(theMsg);
								rec.setAttribute(RECEIVE_TIMESTAMP, rTs);
								send(rec);
								if (s_logger.isLoggable(Level.FINER)) {
									s_logger.log(Level.FINER, "msg parsed and sending data record ({0})", rec);
								}
							} else {
								int eventId = 0;
								try {
									String userId = PeekEventUserID(theMsg);
									eventId = PeekEventID(theMsg);
									send(eventId, userId, theMsg, rTs);
								} catch (Exception e) {
									s_logger.log(Level.INFO, "Unable to send message Event- " + eventId, e);
								}
							}
						} catch (Exception ex) {
							s_logger.log(Level.SEVERE, new StringBuilder(
									"failed to parse msg into data record and send, msg discarded ({0}), e=").append(ex)
									.toString(), theMsg);
							ex.printStackTrace();
						}
					}
					msg.setLength(0);
				}
				msg.append(values[i]);

				// drop an oversized partial message unless it starts like a record
				if(msg.length() > 64 * 1024) {
					if(("com.".equals(msg.substring(0, 4)))==false) {
						s_logger.log(Level.SEVERE, "EMSSSLConnector: Invalid data in buffer and data > 64k? Dropping data, data=" + msg.toString());
						msg.setLength(0);
					}
				}
			}
		} catch (Exception e) {
			s_logger.log(Level.SEVERE,
					new StringBuilder("error occurred while reading, closing socket, e=").append(e).toString());
			cleanup(key);
		}
	}

	/**
	 * Attempts to write data in queue to socket.
	 * 
	 * @param key
	 */
	protected void handleWritable(SelectionKey key) {
		// write queued data to socket
		SocketChannel sc = null;
		try {
			sc = (SocketChannel) key.channel();
			ChannelContext context = (ChannelContext) key.attachment();
			synchronized (context) {
				ByteBuffer buffer = context.getWriteBuffer();
				StringBuilder msg = context.getOut();
				FileQueue queue = context.getOutQueue();
				// first, fill msg buffer from the queue
				int freeBuffer = buffer.limit() - buffer.position();
				while (msg.length() < freeBuffer && queue.size() > 0) {
					msg.append((String) queue.get());
					m_sentCount++;
					if (m_sentCount % m_loggingInterval == 0) {
						s_logger.log(Level.INFO, "TCPConnector: sent {0} messages...", new Integer(m_sentCount));
					}
				}
				int pending = msg.length();
				if (pending > 0 && freeBuffer > 0) {
					// we have data to write and space in buffer, fill buffer
					// with as many whole characters of the message as their bytes fit
					CharBuffer chars = CharBuffer.wrap(msg);
					Charset.defaultCharset().newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
							.onUnmappableCharacter(CodingErrorAction.REPLACE).encode(chars, buffer, false);
					msg.delete(0, chars.position());
				}
				// now write as much as possible to socket and compact
				// remaining
				// data in buffer
				int interestOps = key.interestOps();
				if (buffer.position() > 0) {
					// there is something to write, add OP_WRITE to interest set
					buffer.flip();
					sc.write(buffer);
					if (!buffer.hasRemaining() && msg.length() <= 0 && queue.size() <= 0) {
						// removed OP_WRITE since there is no more data
						key.interestOps(SelectionKey.OP_READ);
					} else {
						key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
					}
					buffer.compact();
				} else {
					// remove OP_WRITE since there is no more data
					key.interestOps(SelectionKey.OP_READ);
				}
				if (interestOps != key.interestOps() && Thread.currentThread() != m_thread) {
					// only wake the selection key if another thread put a new
					// data
					// record in the queue
					m_selector.wakeup();
				}
			}
		} catch (Exception e) {
			s_logger.log(Level.SEVERE,
					new StringBuilder("error occurred while writing, closing socket, e=").append(e).toString());
			cleanup(key);
			notifyErrorListeners();
		}
	}

	/**
	 * Returns the topic for this data record, <b>null</b> if the data record
	 * is null. It returns the routing path if available; otherwise, it returns
	 * the user ID in the data record.
	 * 
	 * @param rec
	 *            the data record to get the topic
	 * @return the topic for this record or <b>null</b>
	 */
	protected String getTopic(DataRecord rec) {
		String route = "";
		if (rec == null) {
			return null;
		}

		route = rec.getAttribute("RouteToID");
		if (route == null || "".equals(route)) {
			route = rec.getAttribute("UserID");
		}

		return route;
	}

	/**
	 * returns all keys (SocketChannels) that match the topic.
	 * 
	 * @return keys ArrayList of any matching registered keys (SocketChannels)
	 *         for the given topic
	 */
	protected ArrayList getKeysForTopic(String topic) {
		ArrayList keys = new ArrayList();
		synchronized (m_targetTopics) {
			// first get all client interested in this topic, if any
			ArrayList registered = (ArrayList) m_targetTopics.get(topic);
			if (registered != null) {
				keys.addAll(registered);
			}
			// also get all clients who registered for all topics
			registered = (ArrayList) m_targetTopics.get(ALL_REG);
			if (registered != null) {
				keys.addAll(registered);
			}
		}
		return keys;
	}

	/**
	 * cleans up (key cancellation/close socket/topic deregistration) for a
	 * closed channel.
	 * 
	 * @param key
	 *            the key to channel that has been closed or has disconnected
	 */
	protected void cleanup(SelectionKey key) {
		try {
			if (key != null) {
				// cancel the key and close the associated channel
				key.cancel();
				SelectableChannel sc = key.channel();
				if (sc != null) {
					sc.close();
					sc = null;
				}
				// check whether topic needs to be removed
				ChannelContext context = (ChannelContext) key.attachment();
				if (context != null) {
					String topic = context.getTopic();
					synchronized (m_targetTopics) {
						// check if topic map is already active, and if so,
						// remove
						// key from it
						ArrayList list = (ArrayList) m_targetTopics.get(topic);
						if (list != null) {
							list.remove(key);
							if (list.size() <= 0) {
								m_targetTopics.remove(topic);
							}
						}
					}
					context.close();
					context = null;
					s_logger.log(Level.INFO, "socket disconnected, topic unregistered for ({0}@[{1}]) ", new Object[] {
							topic, getRemoteHost(key) });
				}
				if (key == m_primaryKey) {
					// to inform dependencies that we are back offline, push
					// off/on
					// status when closing socket
					statusChanged(OFF);
				}
			}
			s_logger.log(Level.INFO, "EMSTCPConnector.cleanup: complete");
		} catch (Exception exception) {
			StringBuilder sb = new StringBuilder();
			s_logger.log(Level.WARNING, "error in cleanup, e={0}", exception.toString());
			for (StackTraceElement ex : exception.getStackTrace())
				sb.append(ex.toString()).append("\n");
			s_logger.log(Level.WARNING, "stacktrace: {0}", sb.toString());
		}
	}

	/**
	 * sends a logon message to the other end if this connector with the
	 * specified topic.
	 * 
	 * @param key
	 * @param topic
	 */
	protected void sendLogon(SelectionKey key, String topic) {
		try {
			StringBuilder builder = new StringBuilder(100);
			builder.append(LOGON_MESSAGE_HEADER);
			builder.append(topic);
			builder.append(MESSAGE_DELIMITOR);
			// put the string on the outgoing queue
			ChannelContext context = (ChannelContext) key.attachment();
			synchronized (context) {
				FileQueue queue = context.getOutQueue();
				queue.put(builder.toString());
				handleWritable(key);
			}
		} catch (Exception e) {
			s_logger.log(Level.SEVERE,
					new StringBuilder("failed to send logon due to exception, closing socket, e=").append(e).toString());
			cleanup(key);
		}
	}

	/**
	 * verifies whether this message is a logon message. It returns true if this
	 * message is a logon message, <b>false</b> otherwise.
	 * 
	 * @param message
	 *            the message to check for itype
	 * @return true if the message is a logon, <b>false</b> otherwise
	 */
	protected boolean isLogon(SelectionKey key, String message) {
		try {
			if (!message.startsWith(LOGON_MESSAGE_HEADER)) {
				return false;
			}
			String topic = message.substring(LOGON_MESSAGE_HEADER.length());
			// store the topic for this key
			ChannelContext context = (ChannelContext) key.attachment();
			context.setTopic(topic);
			// register this topic to handle incoming data
			synchronized (m_targetTopics) {
				// check if topic is already active
				ArrayList list = (ArrayList) m_targetTopics.get(topic);
				if (list == null) {
					// we haven't registered to this topic yet
					list = new ArrayList();
					m_targetTopics.put(topic, list);
				}
				list.add(key);
			}
			s_logger.log(Level.INFO, "TCPConnector::isLogon() - got logon with registered topic: ({0}@[{1}]).",
					new String[] { topic, getRemoteHost(key) });
			// we need to notify other connectors that depend on this connector
			// when
			// we actually begin processing data
			if (!isServer()) {
				statusChanged(ON);
			}
		} catch (Exception e) {
			s_logger.log(
					Level.SEVERE,
					new StringBuilder(
							"failed to process logon ({0}) due to exception, closing socket, e=").append(e)
							.toString(), message);
			cleanup(key);
			return false;
		}
		return true;
	}

	/**
	 * @param key
	 *            the key of the connected socket
	 * @return the remote host and port of the connection
	 */
	protected String getRemoteHost(SelectionKey key) {
		String desc = null;
		try {
			Socket s = ((SocketChannel) key.channel()).socket();
			desc = new StringBuilder(s.getInetAddress().toString()).append(":").append(s.getPort())
					.toString();
		} catch (Exception e) {
			s_logger.log(Level.WARNING, "failed to resolve remote host/port? e=");
			e.printStackTrace();
			desc = "unknown host";
		}
		return desc;
	}

	/**
	 * A data object that handles a particular channel.
	 */
	protected class ChannelContext {
		/** used to store the topic for this channel */
		private String i_topic;
		/** the buffer to process reads into */
		private ByteBuffer i_readBuffer;
		/** the buffer to process writes into */
		private ByteBuffer i_writeBuffer;
		/** the buffer that stores incoming messages */
		private StringBuilder i_in;
		/** the buffer that stores out going messages */
		private StringBuilder i_out;
		/** the queue that stores data records pending write */
		private FileQueue i_outQueue;

		/**
		 * instantiates a channel context with no topic, using the connector's
		 * buffer size, queue size and queue swap file.
		 */
		public ChannelContext() throws IOException {
			i_topic = null;
			i_readBuffer = ByteBuffer.allocate(m_bufferSize);
			i_writeBuffer = ByteBuffer.allocate(m_bufferSize);
			i_in = new StringBuilder(m_bufferSize);
			i_out = new StringBuilder(m_bufferSize);
			i_outQueue = new FileQueue(m_queueSize, m_queueSwapFile);
		}

		/**
		 * used to cleanup the pending in/out buffers and close the output
		 * queue.
		 */
		public void close() {
			i_readBuffer.clear();
			i_writeBuffer.clear();
			i_in.setLength(0);
			i_out.setLength(0);
			i_outQueue.close();
		}

		/**
		 * @return the topic registered by this connection.
		 */
		public String getTopic() {
			return i_topic;
		}

		/**
		 * used to set this channels registered topic. This method does not
		 * register this channel to the connector, only stores the topic in the
		 * context.
		 * 
		 * @param topic
		 *            the topic to set.
		 */
		public void setTopic(String topic) {
			i_topic = topic;
		}

		/**
		 * @return the buffer used to process reads.
		 */
		public ByteBuffer getReadBuffer() {
			return i_readBuffer;
		}

		/**
		 * @return the buffer used to process writes into.
		 */
		public ByteBuffer getWriteBuffer() {
			return i_writeBuffer;
		}

		/**
		 * @return the string output builder used to buffer incoming messages
		 */
		public StringBuilder getIn() {
			return i_in;
		}

		/**
		 * @return the string builder used to buffer out going messages
		 */
		public StringBuilder getOut() {
			return i_out;
		}

		/**
		 * @return the queue that stores pending data records for the topic/key
		 *         owning this context.
		 */
		public FileQueue getOutQueue() {
			return i_outQueue;
		}

	}
}
