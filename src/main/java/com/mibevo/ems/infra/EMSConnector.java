/*
 * Links two connectors as peers so that a record given to send on one is delivered to the other's
 * process, and publishes an ON/OFF status to Observable observers. setConnector must run before
 * send or sendMDE, since each calls the peer directly. Status changes and re-broadcasts share one
 * lock, so observers are notified one at a time.
 */
package com.mibevo.ems.infra;

import java.util.Observable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *  
 * EMSConnector is the base class that classes that support communication using sockets extend. 
 * 
 */

public abstract class EMSConnector extends Observable {

    /**
     * Marker status values that statusChanged compares by identity; they carry no data.
     */
    public static final Object ON = new Object();
    public static final Object OFF = new Object();
    
    private EMSConnector m_connector = null;
    private Object m_statusLock = null;
    private Object m_status = null;
    
    private ThreadPoolExecutor threadPoolExec;

    public static final String RECEIVE_TIMESTAMP = "RECEIVE_TIMESTAMP";
    
    protected boolean bUseDR = true;

    public EMSConnector() {
                
        m_statusLock = new Object();
        m_status = null;
        m_connector = null;
        // The work queue is unbounded, so execute in sendMDE queues a task once all core threads
        // are busy instead of rejecting it.
        threadPoolExec = new ThreadPoolExecutor(20, 60, 60, TimeUnit.SECONDS, new LinkedBlockingQueue());
        // idle pool threads end, so that they neither pile up nor keep the JVM from exiting
        threadPoolExec.allowCoreThreadTimeOut(true);
    }

    public void start() {
        statusChanged(ON);
    }

    public void stop() {
       statusChanged(OFF);
    }
    
    public abstract void shutdownServerSocks();
    
    public abstract void process(DataRecord rec);
    
    public void process(int eventId, String userId, String strBuffer, Long rTs) {
    }

    
    public void send(DataRecord record) {
        m_connector.process(record);
    }
    
    public void send(int eventId, String userId, String strBuffer, Long rTs) {	    	
    	m_connector.process(eventId, userId, strBuffer, rTs);
    }

    /**
     * Runs the peer's process on a pool thread and returns at once; with up to 20 threads running,
     * records passed in order may be processed at the same time or out of order.
     */
    public void sendMDE(final DataRecord record) {
        threadPoolExec.execute(new java.lang.Thread() {
            public void run() {
                m_connector.process(record);
            }
        });
    }

    public EMSConnector getConnector() {
        return m_connector;
    }

    /**
     * Rewires both sides and drops old pairings: if A is paired with C and B with D,
     * A.setConnector(B) clears C's and D's links and leaves A and B pointing at each other;
     * passing null only unpairs this connector and its old peer.
     */
    public void setConnector(EMSConnector connector) {
        /* clear previous state */
        if (m_connector != null) {
            m_connector.m_connector = null;
        }
        m_connector = null;
        /* set the new state */
        if (connector != null) {
            if (connector.m_connector != null) {
                connector.m_connector.m_connector = null;
            }
            connector.m_connector = this;
        }
        m_connector = connector;
    }

    public Object getStatus() {
        return m_status;
    }
    
    public void notifyStatus() {
        synchronized (m_statusLock) {
            setChanged();
            notifyObservers(m_status);
        }
    }

    /**
     * Notifies only on a real change, so calling start twice notifies observers once, while
     * notifyStatus re-sends the current value every time.
     */
    protected void statusChanged(Object status) {
        synchronized (m_statusLock) {
            if (status != m_status) {
                m_status = status;
                setChanged();
                notifyObservers(m_status);
            }
        }
    }
  
    
    public void setUseDR(boolean useDR) {
        bUseDR = useDR;
    }
    
}
