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
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

/**
 * a EMSSSLConnector waits on the specified SSL port... for any client
 * connections. as soon as a client connect... it waits for the logon string...
 * logon string should be : logonTopic. this process logonTopic is what it uses
 * in the send call to identify the client and send the EMSDataRecord to the
 * correct connector. NOTE : multiple connectors can have the same topic...
 * 
 */
public class EMSSSLConnector extends EMSConnector implements Runnable {
	protected class HandleReadableTask {
		private SelectionKey i_key = null;

		public SelectionKey getKey() {
			return i_key;
		}

		public void run() {
			handleReadable(i_key);
		}

		public HandleReadableTask(SelectionKey key) {
			super();
			i_key = key;
		}
	}

	protected class ChannelContext {
		private String i_topic = null;
		private SSLEngine i_sslEngine = null;
		private ByteBuffer i_readBuffer = null;
		private ByteBuffer i_writeBuffer = null;
		private ByteBuffer i_appReadBuffer = null;
		private ByteBuffer i_appWriteBuffer = null;
		private StringBuilder i_in = null;
		private StringBuilder i_out = null;
		private FileQueue i_outQueue = null;
		private volatile boolean i_needRead = false;

		public void close() {
			try {
				i_sslEngine.closeInbound();
				i_sslEngine.closeOutbound();

				i_readBuffer.clear();
				i_writeBuffer.clear();
				i_appReadBuffer.clear();
				i_appWriteBuffer.clear();

				i_in.setLength(0);
				i_out.setLength(0);

				i_outQueue.close();
			} catch (Exception ex) {

			}
		}

		public String getTopic() {
			return i_topic;
		}

		public void setTopic(String topic) {
			i_topic = topic;
		}

		public SSLEngine getSSLEngine() {
			return i_sslEngine;
		}

		public ByteBuffer getReadBuffer() {
			return i_readBuffer;
		}

		public ByteBuffer getWriteBuffer() {
			return i_writeBuffer;
		}

		public ByteBuffer getAppReadBuffer() {
			return i_appReadBuffer;
		}

		public ByteBuffer getAppWriteBuffer() {
			return i_appWriteBuffer;
		}

		public StringBuilder getIn() {
			return i_in;
		}

		public StringBuilder getOut() {
			return i_out;
		}

		public FileQueue getOutQueue() {
			return i_outQueue;
		}

		public boolean getNeedRead() {
			return i_needRead;
		}

		public void setNeedRead(boolean need) {
			i_needRead = need;
		}

		public ChannelContext() throws IOException, NoSuchAlgorithmException {
			i_topic = null;
			i_sslEngine = null;
			i_readBuffer = null;
			i_writeBuffer = null;
			i_appReadBuffer = null;
			i_appWriteBuffer = null;
			i_in = null;
			i_out = null;
			i_outQueue = null;
			i_needRead = false;

			i_topic = null;

			if (isServer()) {
				i_sslEngine = m_sslContext.createSSLEngine();
				i_sslEngine.setUseClientMode(false);
				i_sslEngine.setNeedClientAuth(m_needClientAuth);
			} else {
				// the server's certificate must name the host that this client connected to
				InetSocketAddress server = (InetSocketAddress) ((SocketChannel) m_primaryKey.channel()).getRemoteAddress();
				i_sslEngine = m_sslContext.createSSLEngine(server.getHostString(), server.getPort());
				i_sslEngine.setUseClientMode(true);
				SSLParameters parameters = i_sslEngine.getSSLParameters();
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				i_sslEngine.setSSLParameters(parameters);
			}

			SSLSession session = i_sslEngine.getSession();

			int bufferSize = session.getPacketBufferSize() + 100;
			if (bufferSize < getBufferSize()) {
				bufferSize = getBufferSize();
			}

			i_readBuffer = ByteBuffer.allocate(bufferSize);
			i_writeBuffer = ByteBuffer.allocate(bufferSize);

			bufferSize = session.getApplicationBufferSize() + 100;
			if (bufferSize < getBufferSize()) {
				bufferSize = getBufferSize();
			}

			i_appReadBuffer = ByteBuffer.allocate(bufferSize);
			i_appWriteBuffer = ByteBuffer.allocate(bufferSize);

			i_in = new StringBuilder(m_bufferSize);
			i_out = new StringBuilder(m_bufferSize);
			i_outQueue = new FileQueue(m_queueSize, m_queueSwapFile);
			i_needRead = false;
		}
	}

	private static final Logger s_logger = Logger.getLogger(EMSSSLConnector.class.getName());

	// default values
	private static final String ALL_REG = "*";
	private static final int DEFAULT_QUEUE_SIZE = 1000;
	private static final int DEFAULT_BUFFER_SIZE = 5000;
	private static final long DEFAULT_CONNECT_INTERVAL_MSEC = 15000L;
	private static final int DEFAULT_LOGGING_INTERVAL = 1000;

	private static final String LOGON_MESSAGE_HEADER = "\002logon";
	private static final String MESSAGE_DELIMITOR = "\001";

	private String m_primaryHost = null;
	private int m_primaryPort = -1;
	private String m_backupHost = null;
	private int m_backupPort = -1;
	private boolean m_isServer = false;

	private String m_topic = null;
	private String m_queueSwapFile = null;
	private int m_queueSize = -1;
	private int m_bufferSize = -1;
	private long m_connectInterval = -1;
	private int m_loggingInterval = -1;
	private volatile boolean m_shutdown = false;

	private Thread m_thread = null;
	private Selector m_selector = null;
	private SelectionKey m_primaryKey = null;

	private HashMap m_targetTopics = null;
	private boolean m_triedPrimary = false;
	private int m_receivedCount = -1;
	private int m_sentCount = -1;
	private Random m_randomNumber = null;

	private SSLContext m_sslContext = null;
	private boolean m_needClientAuth = false;
	private ExecutorService m_executor = null;
	private LinkedBlockingQueue m_tasks = null;

	/**
	 * create a EMSSSLConnector that serves as a server socket, with no port set.
	 */
	public EMSSSLConnector() {
		this(null, -1, null);
	}

	/**
	 * create a EMSSSLConnector that server as a server socket on port.
	 */
	public EMSSSLConnector(int port, SSLContext sslContext) {
		this(null, port, null, -1, sslContext);
	}

	/**
	 * create a EMSSSLConnector with specified host:port address.
	 */
	public EMSSSLConnector(String host, int port, SSLContext sslContext) {
		this(host, port, null, -1, sslContext);
	}

	/**
	 * create a EMSSSLConnector with specified primary host:port and backup host:port address.
	 * a null primary host makes it a server socket.
	 */
	public EMSSSLConnector(String primaryHost, int primaryPort, String backupHost, int backupPort,
	    SSLContext sslContext) {
		m_primaryHost = primaryHost;
		m_primaryPort = primaryPort;
		m_backupHost = backupHost;
		m_backupPort = backupPort;
		m_isServer = m_primaryHost == null;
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

		m_sslContext = sslContext;
		m_needClientAuth = false;
		m_executor = null;

		m_tasks = new LinkedBlockingQueue();
	}

	/**
	 * starts the EMSSSLConnector thread. if starting fails, the state changes
	 * to OFF.
	 * this method will not wait for the EMSSSLConnector to complete startup
	 * process, but returns right away.
	 * As a client socket, the EMSSSLConnector thread keeps trying to connect
	 * to the specified host, waiting a random part of the connect interval in
	 * between.
	 * if the stop method is called, the thread is interrupted.
	 * if the stop method is called, this method does not start over. you have
	 * to create another EMSSSLConnector object and start again.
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
			s_logger.log(Level.INFO, "starting EMSSSLConnector at: " + m_primaryPort + ", using protocol: "
			    + m_sslContext.getProtocol() + "...");
			m_selector = Selector.open();
			m_executor = Executors.newSingleThreadExecutor();
			m_thread = new Thread(this, "EMSSSLConnector: " + m_primaryPort + ", " + m_topic);
			m_thread.start();
			s_logger.log(Level.INFO, "EMSSSLConnector started.");
		} catch (Exception e) {
			s_logger.log(Level.SEVERE, "failed to start EMSSSLConnector, e=");
			e.printStackTrace();
			statusChanged(OFF);
		}
	}

	public void cleanUpSelector(){
	   try {
	      try {
	         Iterator<SelectionKey> keys = m_selector.keys().iterator();
	         while (keys.hasNext()) {
	            SelectionKey key = keys.next();
	            try{
	               key.channel().close();
	            }catch(IOException ioe){
	               s_logger.log(Level.INFO, "EMSSSLConnector.stop: unable to close key");
	            }
	         }
	      } catch(ClosedSelectorException csle){
	         s_logger.log(Level.INFO,
	               "EMSSSLConnector.stop: can not get keys. selector already closed.", csle);
	      }
	      m_selector.close();
	   } catch (Exception ex) {
	      s_logger.log(Level.INFO, "EMSSSLConnector.stop: error while closing selector.", ex);
	   }
	}
	/**
	 * stops the EMSSSLConnector.
	 * it will send a stop call to the thread that handles socket operations. it
	 * might take some time for the thread to complete its current loop. it will
	 * finally switch state to stopped.
	 * note that this method will not wait for the thread to be stopped.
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

		s_logger.log(Level.INFO, new StringBuilder().append("stopping EMSSSLConnector:").append(m_primaryPort).append("...").toString());

		thread = m_thread;

		// closing the selector drops all of the open connections.
		try {
	      s_logger.log(Level.INFO, "EMSSLConnector.stop: cleaning up selector begin");
	      cleanUpSelector();
	      s_logger.log(Level.INFO, "EMSSLConnector.stop: cleaning up selector end");

			if (thread != Thread.currentThread()) {
				Thread oldThread = thread;
				thread = null;
				// wake up the run thread so it notices the shutdown.
				oldThread.interrupt();
			}
		} catch (Exception ex) {
			s_logger.log(Level.SEVERE, "EMSSSLConnector::stop() - select close fail.");
		}

		if (m_executor != null) {
			m_executor.shutdownNow();
			m_executor = null;
		}

		s_logger.log(Level.INFO, "EMSSSLConnector stopped.");
	}

	public synchronized boolean isNew() {
		return !m_shutdown && m_thread == null;
	}

	public synchronized boolean isStarted() {
		return m_thread != null && m_thread.isAlive();
	}

	public synchronized boolean isStopped() {
		return !isNew() && !isStarted();
	}

	/**
	 * thread worker loop... selects and processes the incoming requests.
	 * on shutdown the selector is cleaned up and the state changes to OFF.
	 */
	@Override
	public void run() {
		int selected = 0;
		Set set = null;
		Iterator iter = null;
		SelectionKey key = null;
		HandleReadableTask task = null;
		HashSet processed = new HashSet();
		ArrayList taskList = new ArrayList();

		while (true) {
			s_logger.log(Level.FINE, "EMSSSLConnector::run() - thread running...");

			if (m_shutdown) {
	            s_logger.log(Level.INFO, "EMSSLConnector.run: cleaning up selector begin");
	            cleanUpSelector();
	            s_logger.log(Level.INFO, "EMSSLConnector.run: cleaning up selector end");

				m_selector = null;

				// just clear the keys....
				synchronized (m_targetTopics) {
					m_targetTopics.clear();
				}

				statusChanged(OFF);
				s_logger.log(Level.INFO, "EMSSSLConnector::run() - this thread is terminated.");
				return;
			}

			try {
				if (m_primaryKey != null && m_primaryKey.isValid()) {
					// select the incoming connections ...
					selected = m_selector.select();
					s_logger.log(Level.FINE, new StringBuilder().append("EMSSSLConnector::run() - got ")
					    .append(selected).append(" selected keys, processing...").toString());

					// check the incoming... if there is and process them....
					if (selected > 0) {
						set = m_selector.selectedKeys();
						iter = set.iterator();

						while (iter.hasNext()) {
							key = (SelectionKey) (iter.next());
							iter.remove();

							if (key.isValid() && key.isAcceptable()) {
								handleAcceptable(key);
								continue;
							}

							if (key.isValid() && key.isConnectable()) {
								handleConnectable(key);
								continue;
							}

							if (key.isValid() && key.isReadable()) {
								handleReadable(key);
							}

							if (key.isValid() && key.isWritable()) {
								handleWritable(key);
							}
						}
					}

					processed.clear();
					taskList.clear();

					// run each queued read task once per key
					while ((task = (HandleReadableTask) m_tasks.poll()) != null) {
						if (!processed.contains(task.getKey())) {
							processed.add(task.getKey());
							taskList.add(task);
						}
					}

					Iterator iterator = taskList.iterator();
					HandleReadableTask t = null;

					while (iterator.hasNext()) {
						t = (HandleReadableTask) iterator.next();
						t.run();
					}
				} else {
					// reconnect for client mode or re-initialize for server
					// mode...
					if (isServer()) {
						initServerSocket();
					} else {
						initSocket();
					}

					continue;
				}
			} // error while selecting... try again
			catch (Exception e) {
				s_logger.log(Level.SEVERE, new StringBuilder().append("EMSSSLConnector::run() - caught exception, e=")
				    .append(e).toString());
				e.printStackTrace();
				continue;
			}
		} // while
	}

	/**
	 * send the specified record out to every connection registered for its
	 * topic.
	 */
	@Override
	public void process(DataRecord rec) {
		if (rec == null) {
			return;
		}

		String topic = getTopic(rec);
		ArrayList keys = getKeysForTopic(topic);

		if (keys == null || keys.size() <= 0) {
			s_logger.log(Level.FINE, new StringBuilder().append("failed to send record to unregistered topic (")
			    .append(topic).append("), rec=(").append(rec).append(").").toString());
			return;
		}

		s_logger.log(Level.FINE, new StringBuilder().append("send record to topic (").append(topic).append("), rec=(")
		    .append(rec).append(")...").toString());
		String str = (rec.toString() + MESSAGE_DELIMITOR);

		SelectionKey key = null;
		ChannelContext context = null;
		FileQueue queue = null;

		for (int i = 0; i < keys.size(); i++) {
			try {
				key = (SelectionKey) (keys.get(i));
				context = (ChannelContext) key.attachment();

				synchronized (context) {
					queue = context.getOutQueue();
					queue.put(str);

					if ((queue.size() % m_queueSize) == 0) {
						s_logger.log(Level.SEVERE, "EMSSSLConnector: got slow consumer=({0}@[{1}]), queued messages=({2})", new Object[] {
				        context.getTopic(), getRemoteHost(key), String.valueOf(queue.size()) });
					}

					handleWritable(key);
				}
			} catch (Exception e) {
				s_logger.log(Level.SEVERE, new StringBuilder()
						.append("failed to send rec due to an exception, rec=(").append(rec).append("), e=").append(e).toString());
				cleanup(key);
			}
		}
	}

	public boolean isServer() {
		return m_isServer;
	}

	public void setServer(boolean isServer) {
		m_isServer = isServer;
	}

	public String getPrimaryHost() {
		return m_primaryHost;
	}

	public void setPrimaryHost(String host) {
		m_primaryHost = host;
	}

	public int getPrimaryPort() {
		return m_primaryPort;
	}

	public void setPrimaryPort(int port) {
		m_primaryPort = port;
	}

	public String getBackupHost() {
		return m_backupHost;
	}

	public void setBackupHost(String host) {
		m_backupHost = host;
	}

	public int getBackupPort() {
		return m_backupPort;
	}

	public void setBackupPort(int port) {
		m_backupPort = port;
	}

	public String getTopic() {
		return m_topic;
	}

	public void setTopic(String topic) {
		m_topic = topic;
	}

	public String getQueueSwapFile() {
		return m_queueSwapFile;
	}

	public void setQueueSwapFile(String basename) {
		m_queueSwapFile = basename;
	}

	public int getQueueSize() {
		return m_queueSize;
	}

	public void setQueueSize(int queueSize) {
		m_queueSize = queueSize;
	}

	public int getBufferSize() {
		return m_bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		m_bufferSize = bufferSize;
	}

	public long getConnectInterval() {
		return m_connectInterval;
	}

	public void setConnectInterval(long interval) {
		m_connectInterval = interval;
	}

	public int getLoggingInterval() {
		return m_loggingInterval;
	}

	public void setLoggingInterval(int interval) {
		m_loggingInterval = interval;
	}

	public SSLContext getSSLContext() {
		return m_sslContext;
	}

	public void setSSLContext(SSLContext context) {
		m_sslContext = context;
	}

	public boolean getNeedClientAuth() {
		return m_needClientAuth;
	}

	public void setNeedClientAuth(boolean enabled) {
		m_needClientAuth = enabled;
	}

	/**
	 * intializes the server socket.
	 * if the address is invalid or the server socket can not be created, the
	 * connector is shut down.
	 */
	private void initServerSocket() {
		s_logger.log(Level.INFO, new StringBuilder().append("EMSSSLConnector::initServerSocket() - listening on host:port (")
		    .append(m_primaryHost).append(":").append(m_primaryPort).append(")...").toString());

		InetSocketAddress inetAddress = null;

		try {
			InetAddress localhost = (m_primaryHost != null) ? InetAddress.getByName(m_primaryHost) : InetAddress
			    .getLocalHost();
			inetAddress = new InetSocketAddress(localhost, m_primaryPort);
		} // invalid host/port combination
		catch (Exception e) {
			s_logger.log(Level.SEVERE, new StringBuilder()
					.append("invalid server host:port (").append(m_primaryHost).append(":").append(m_primaryPort)
					.append("), will shutdown, e=").toString());
			e.printStackTrace();
			m_shutdown = true;
			return;
		}

		ServerSocketChannel ssc = null;

		// if the server socket can not be created, shut down.
		try {
			ssc = ServerSocketChannel.open();
			ssc.configureBlocking(false);
			ssc.socket().bind(inetAddress);
			m_primaryKey = ssc.register(m_selector, SelectionKey.OP_ACCEPT);
			statusChanged(ON);
		} catch (Exception e) {
			s_logger.log(Level.SEVERE, "failed to create server socket on ({0}), will shutdown, e=",
			    inetAddress);
			e.printStackTrace();

			// server socket channel can be opened, but having failing at bind,
			// for example: there is another instance of the EMSSSLConnector running
			// on same port.
			if (ssc != null) {
				try {
					ssc.close();
				} catch (Exception ex) {
				}
			}

			m_shutdown = true;
			return;
		}
	}

	/**
	 * intializes the client socket.
	 * it tries once to connect to host:port address, alternating between
	 * primary and backup if a backup is set. the run loop tries again.
	 */
	private void initSocket() {
		String host = m_triedPrimary ? m_backupHost : m_primaryHost;
		int port = m_triedPrimary ? m_backupPort : m_primaryPort;
		s_logger.log(Level.INFO, new StringBuilder().append("EMSSSLConnector::initSocket() - attempting to connect to ")
		    .append(m_triedPrimary ? "backup" : "primary").append(" server (").append(host).append(":").append(port)
		    .append(")...").toString());

		if ((m_backupHost != null) && (m_backupPort > 0)) {
			m_triedPrimary = !m_triedPrimary;
		}

		InetSocketAddress inetAddress = null;

		try {
			inetAddress = new InetSocketAddress(InetAddress.getByName(host), port);
		} // try creating socket address...
		catch (Exception e) {
			s_logger.log(Level.SEVERE, new StringBuilder().append("invalid host (").append(host).append(") or port (")
			    .append(port).append("), will shutdown, e=").toString());
			e.printStackTrace();
			m_shutdown = true;
			return;
		}

		SocketChannel sc = null;

		// try to create or re-create a socket connection
		try {
			// wait for a while
			if ((m_primaryKey != null) && (m_connectInterval > 0)) {
				Thread
				    .sleep(((long) (m_randomNumber.nextDouble() * m_connectInterval) + (m_connectInterval / 2)));
			}

			sc = SocketChannel.open();
			sc.configureBlocking(false);

			// registered before connecting, so that a connect that fails at once is also retried after the
			// connect interval
			m_primaryKey = sc.register(m_selector, SelectionKey.OP_CONNECT);

			sc.connect(inetAddress);

			if (sc.isConnected()) {
				handleConnectable(m_primaryKey);
			}
		} // could not connect, will try again.
		catch (Exception e) {
			s_logger.log(Level.INFO, new StringBuilder().append("failed to create socket on ({0}), will try again, e=")
			    .append(e).toString(), inetAddress);

			if (sc != null) {
				try {
					sc.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * handles acceptable connections.
	 * accepts the new connection, registers it for reading and sends the logon.
	 */
	private void handleAcceptable(SelectionKey sscKey) {
		ServerSocketChannel ssc = null;
		SocketChannel sc = null;
		SelectionKey key = null;

		try {
			s_logger.log(Level.FINE, "EMSSSLConnector::handleAcceptable() - accepting new connection...");

			ssc = (ServerSocketChannel) sscKey.channel();
			sc = ssc.accept();
			sc.configureBlocking(false);

			key = sc.register(m_selector, SelectionKey.OP_READ);
			key.attach(new ChannelContext());

			sendLogon(key, m_topic);
		} // oops! error... close socket connection...
		catch (Exception e) {
			s_logger.log(Level.SEVERE, new StringBuilder()
					.append("failed to accept socket connection, closing client socket, e=").append(e).toString());

			if (key != null) {
				cleanup(key);
			} else if (sc != null) {
				try {
					sc.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * handles connectable sockets.
	 * finishes the connection, registers it for reading and sends the logon.
	 * if connection fails it is cleaned up and tried again later.
	 */
	private void handleConnectable(SelectionKey key) {
		SocketChannel sc = null;

		try {
			s_logger.log(Level.FINE, "EMSSSLConnector::handleConnectable() - finishing connection...");
			sc = (SocketChannel) (key.channel());

			if (sc.finishConnect()) {
				key.interestOps(SelectionKey.OP_READ);
				key.attach(new ChannelContext());
				sendLogon(key, m_topic);
			}
		} catch (Exception e) {
			s_logger.log(Level.SEVERE, new StringBuilder().append("failed to complete connection, will try again, e=")
			    .append(e).toString());
			cleanup(key);
		}
	}

	/**
	 * handles readable sockets.
	 * reads and unwraps the data, splits it into messages and sends out
	 * the parsed records.
	 * if connection is broken it is closed.
	 */
	private void handleReadable(SelectionKey key) {
		SocketChannel sc = null;

		try {
			sc = (SocketChannel) (key.channel());
			ChannelContext context = (ChannelContext) key.attachment();
			ByteBuffer netBuffer = context.getReadBuffer();
			int len = sc.read(netBuffer);

			if (len < 0) {
				cleanup(key);
				return;
			}

			ByteBuffer appBuffer = context.getAppReadBuffer();
			StringBuilder msg = context.getIn();
			SSLEngine engine = context.getSSLEngine();
			SSLEngineResult rs = null;
			SSLEngineResult.Status status = null;

			netBuffer.flip();
			context.setNeedRead(false);

			do {
				rs = engine.unwrap(netBuffer, appBuffer);

				if (s_logger.isLoggable(Level.FINE)) {
					s_logger.log(Level.FINE, new StringBuilder().append("handleReadable - unwrap result=")
					    .append(rs).append(", netBuffer=").append(netBuffer.remaining()).append(", appBuffer=")
					    .append(appBuffer.position()).toString());
				}

				status = rs.getStatus();

				if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
					context.setNeedRead(true);
				} else if (status != SSLEngineResult.Status.OK) {
					throw new SSLException(new StringBuilder().append("failed to handle SSLEngine.wrap() returned status=")
					    .append(rs.getStatus()).append(".").toString());
				}

				if (rs.bytesProduced() > 0) {
					byte[] arr = new byte[appBuffer.position()];
					appBuffer.flip();
					appBuffer.get(arr);
					appBuffer.clear();
					String str = new String(arr);
					s_logger
					    .log(Level.FINER, "EMSSSLConnector::handleReadable() - read from socket ({0})", str);
					String[] values = str.split(MESSAGE_DELIMITOR, -1);
					String theMsg = null;
					int i;

					for (i = 0; i < (values.length - 1); i++) {
						msg.append(values[i]);
						theMsg = msg.toString();
						m_receivedCount++;

						if ((m_receivedCount % m_loggingInterval) == 0) {
							s_logger.log(Level.INFO, "EMSSSLConnector: received and processed {0} messages...", new Integer(m_receivedCount));
						}

						// logon messages register the topic; others are
						// parsed into records and sent on
						if (!isLogon(key, theMsg)) {
							try {
								DataRecord rec = EMSDataRecord.valueOf(theMsg);
								send(rec);
								s_logger.log(Level.FINER, "msg parsed and sending data record ({0})", rec);
							} // error while parsing... the msg is discarded
							catch (Exception ex) {
								s_logger
								    .log(Level.SEVERE, new StringBuilder()
										    .append("failed to parse msg into data record and send, msg discarded ({0}), e=")
										    .append(ex).toString(), theMsg);
								ex.printStackTrace();
							}
						}

						msg.setLength(0);
					}

					msg.append(values[i]);
				} else if (rs.bytesConsumed() <= 0) {
					break;
				}
			} while (netBuffer.hasRemaining());

			netBuffer.compact();

			// continue handling handshaking
			handleSSLHandshake(key);
		} // oops! error... close socket connection...
		catch (Exception e) {
			s_logger.log(Level.SEVERE, new StringBuilder().append("error occurred while reading, closing socket, e=")
			    .append(e).toString());
			cleanup(key);
		}
	}

	/**
	 * handles writable sockets.
	 * only writes the data in the buffers and closes the connection if
	 * unrecoverable error is encountered.
	 */
	private void handleWritable(SelectionKey key) {
		SocketChannel sc = null;

		try {
			sc = (SocketChannel) (key.channel());
			ChannelContext context = (ChannelContext) key.attachment();

			synchronized (context) {
				ByteBuffer netBuffer = context.getWriteBuffer();

				if (netBuffer.position() > 0) {
					netBuffer.flip();
					sc.write(netBuffer);
					netBuffer.compact();
				}

				if (netBuffer.position() <= 0) {
					ByteBuffer appBuffer = context.getAppWriteBuffer();
					StringBuilder msg = context.getOut();
					FileQueue queue = context.getOutQueue();
					int freeBuffer = appBuffer.limit() - appBuffer.position();

					while ((msg.length() < freeBuffer) && (queue.size() > 0)) {
						msg.append((String) (queue.get()));
						m_sentCount++;

						if ((m_sentCount % m_loggingInterval) == 0) {
							s_logger.log(Level.INFO, "EMSSSLConnector: sent {0} messages...", new Integer(m_sentCount));
						}
					}

					int pending = msg.length();

					if ((pending > 0) && (freeBuffer > 0)) {
						// as many whole characters of the message as their bytes fit
						CharBuffer chars = CharBuffer.wrap(msg);
						Charset.defaultCharset().newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
						    .onUnmappableCharacter(CodingErrorAction.REPLACE).encode(chars, appBuffer, false);
						msg.delete(0, chars.position());
					}

					SSLEngine engine = context.getSSLEngine();
					SSLEngineResult rs = null;
					SSLEngineResult.Status status = null;

					appBuffer.flip();

					do {
						rs = engine.wrap(appBuffer, netBuffer);

						if (s_logger.isLoggable(Level.FINE)) {
							s_logger.log(Level.FINE, new StringBuilder().append("handleWritable - wrap result=")
							    .append(rs).append(", netBuffer=").append(netBuffer.position()).append(
							        ", appBuffer=").append(appBuffer.remaining()).toString());
						}

						status = rs.getStatus();

						if (status != SSLEngineResult.Status.OK) {
							throw new SSLException(new StringBuilder()
									.append("failed to handle SSLEngine.wrap() returned status=")
									.append(rs.getStatus()).append(".").toString());
						}

						if (rs.bytesProduced() > 0) {
							netBuffer.flip();
							sc.write(netBuffer);
							netBuffer.compact();

							if (netBuffer.position() > 0) {
								break;
							}
						} else if (rs.bytesConsumed() <= 0) {
							break;
						}
					} while (appBuffer.hasRemaining());

					appBuffer.compact();
				}

				// continue handling handshaking
				handleSSLHandshake(key);
			}
		} // oops! error... close socket connection...
		catch (Exception e) {
         e.printStackTrace();
			s_logger.log(Level.SEVERE, new StringBuilder().append("error occurred while writing, closing socket, e=")
			    .append(e).toString());
			cleanup(key);
		}
	}

	/**
	 * handles SSL handshake.
	 * interest ops are modified in the key depending on handshake status.
	 */
	private void handleSSLHandshake(SelectionKey key) {
		ChannelContext context = (ChannelContext) key.attachment();
		SSLEngine engine = context.getSSLEngine();
		SSLEngineResult.HandshakeStatus handshakeStatus = null;

		synchronized (engine) {
			int interestOps = key.interestOps();
			handshakeStatus = engine.getHandshakeStatus();

			if (handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED
			    || handshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {

				if ((context.getReadBuffer().position() > 0) && !context.getNeedRead()) {
					m_tasks.offer(new HandleReadableTask(key));
					m_selector.wakeup();
				} else if ((context.getWriteBuffer().position() > 0)
				    || (((context.getAppWriteBuffer().position() > 0) || ((context.getOut().length() > 0) || (context
				        .getOutQueue().size() > 0))))) {
					key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				} else {
					key.interestOps(SelectionKey.OP_READ);
				}
			} else if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
				if ((context.getReadBuffer().position() > 0) && !context.getNeedRead()) {
					m_tasks.offer(new HandleReadableTask(key));
					m_selector.wakeup();
				} else if ((context.getWriteBuffer().position() <= 0)
				    && ((context.getAppWriteBuffer().position() > 0) || ((context.getOut().length() <= 0) && (context
				        .getOutQueue().size() <= 0)))) {
					key.interestOps(SelectionKey.OP_READ);
				} else {
					key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				}
			} else if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
				if ((context.getReadBuffer().position() > 0) && !context.getNeedRead()) {
					key.interestOps(SelectionKey.OP_WRITE);
				} else {
					key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				}
			} else if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
				Runnable task = null;

				while ((task = engine.getDelegatedTask()) != null) {
					m_executor.execute(task);
				}

				final SelectionKey selectionKey = key;

				m_executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							handleSSLHandshake(selectionKey);
						} // oops! error... close socket connection...
						catch (Exception e) {
							s_logger.log(Level.SEVERE, new StringBuilder()
									.append("error occurred while handling SSL handshaking, closing socket, e=")
									.append(e).toString());
							e.printStackTrace();
							cleanup(selectionKey);
						}
					}
				});

				key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);

				if ((context.getReadBuffer().position() > 0) && !context.getNeedRead()) {
					key.interestOps(key.interestOps() & ~(SelectionKey.OP_READ));
				}

				if ((context.getWriteBuffer().position() <= 0)
				    && ((context.getAppWriteBuffer().position() > 0) || ((context.getOut().length() <= 0) && (context
				        .getOutQueue().size() <= 0)))) {
					key.interestOps(key.interestOps() & ~(SelectionKey.OP_WRITE));
				}
			}

			if ((interestOps != key.interestOps()) && (Thread.currentThread() != m_thread)) {
				m_selector.wakeup();
			}
		}
	}

	/**
	 * returns the topic for specified record.
	 */
	private String getTopic(DataRecord rec) {
		if (rec == null) {
			return null;
		}

		return rec.getAttribute("UserID");
	}

	/**
	 * returns the keys registered for the specified topic.
	 */
	private ArrayList getKeysForTopic(String topic) {
		ArrayList keys = new ArrayList();

		synchronized (m_targetTopics) {
			ArrayList registered = (ArrayList) (m_targetTopics.get(topic));

			if (registered != null) {
				keys.addAll(registered);
			}

			registered = (ArrayList) (m_targetTopics.get(ALL_REG));

			if (registered != null) {
				keys.addAll(registered);
			}
		}

		return keys;
	}

	/**
	 * closes the selection key and associated socket channel.
	 * performs required cleanup of destination-socket channel maps.
	 * no exceptions are thrown.
	 * if the primary key is closed the state changes to OFF.
	 */
	private void cleanup(SelectionKey key) {
		try {
			if (key != null) {
				key.cancel();

				SelectableChannel sc = key.channel();

				if (sc != null) {
					sc.close();
					sc = null;
				}

				ChannelContext context = (ChannelContext) key.attachment();

				if (context != null) {
					String topic = context.getTopic();

					synchronized (m_targetTopics) {
						ArrayList list = (ArrayList) (m_targetTopics.get(topic));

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
					statusChanged(OFF);
				}
			}
		} catch (Exception e) {
		}
	}

	private void sendLogon(SelectionKey key, String topic) {
		try {
			StringBuilder builder = new StringBuilder(100);

			builder.append(LOGON_MESSAGE_HEADER);
			builder.append(topic);
			builder.append(MESSAGE_DELIMITOR);

			ChannelContext context = (ChannelContext) key.attachment();

			synchronized (context) {
				FileQueue queue = context.getOutQueue();
				queue.put(builder.toString());
				handleWritable(key);
			}
		} // error while sending logon... so cleanup
		catch (Exception e) {
			s_logger.log(Level.SEVERE, new StringBuilder().append("failed to send logon due to exception, closing socket, e=")
			    .append(e).toString());
			cleanup(key);
		}
	}

	private boolean isLogon(SelectionKey key, String message) {
		// if not a logon message... return false
		try {
			if (!message.startsWith(LOGON_MESSAGE_HEADER)) {
				return false;
			}

			String topic = message.substring(LOGON_MESSAGE_HEADER.length());
			ChannelContext context = (ChannelContext) key.attachment();
			context.setTopic(topic);

			synchronized (m_targetTopics) {
				ArrayList list = (ArrayList) (m_targetTopics.get(topic));

				if (list == null) {
					list = new ArrayList();
					m_targetTopics.put(topic, list);
				}

				list.add(key);
			}

			s_logger.log(Level.INFO, "EMSSSLConnector::isLogon() - got logon with registered topic: ({0}@[{1}]).",
			    new String[] { topic, getRemoteHost(key) });

			if (!isServer()) {
				statusChanged(ON);
			}

			return true;
		} catch (Exception e) {
			s_logger.log(Level.SEVERE, new StringBuilder()
					.append("failed to process logon ({0}) due to exception, closing socket, e=").append(e).toString(),
			    message);
			cleanup(key);
		}

		return false;
	}

	private String getRemoteHost(SelectionKey key) {
		String desc = null;

		try {
			Socket s = ((SocketChannel) key.channel()).socket();
			desc = new StringBuilder().append(s.getInetAddress().toString()).append(":").append(s.getPort())
			    .toString();
		} // socket may be already closed... that would give no remote address
		catch (Exception e) {
			s_logger.log(Level.WARNING, "failed to resolve remote host/port? e=");
			e.printStackTrace();
			desc = "unknown host";
		}

		return desc;
	}

   @Override
   public void shutdownServerSocks() {
   }

}
