/*
 * Carries SOH-terminated text messages over TCP in both directions on top of EMSTCPConnector.
 * Every channel that logs on is registered under the single topic "*". process writes a record's
 * text to the out queue of each channel under the connector's topic and then tries to write it
 * out. handleReadable rebuilds messages from incoming bytes, keeping a partial message in the
 * channel's context between reads, and hands each complete message to send as an
 * MDEProtocolRecord.
 */
package com.mibevo.ems.infra;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDEProtocolConnector extends EMSTCPConnector {

	/**
	 * Logs under EMSTCPConnector's class name, so this class's messages follow that logger's level
	 * settings.
	 */
	private static Logger logger = Logger.getLogger(EMSTCPConnector.class.getName());
	
	public MDEProtocolConnector(String host, int port) {
		super(host, port, null, -1);
	}

    @Override
    protected String getTopic(DataRecord rec) {

        return m_topic;
    }
    
    /**
     * Ignores the topic argument and files each channel under "*", adding its key to that topic's
     * list while holding the m_targetTopics lock; a list that already has entries only draws a
     * warning, so several channels can share it. The connector then reports ON.
     */
    @Override
    protected void sendLogon(SelectionKey key, String mtopic) {
    
    	String topic = "*";

    	ChannelContext context= (ChannelContext) key.attachment();
    	context.setTopic( topic );
    	synchronized (m_targetTopics) {

    		ArrayList list= (ArrayList) m_targetTopics.get( topic );
    		if ( list == null ) {
    			list = new ArrayList();
    			m_targetTopics.put( topic, list );
    		}

    		if ( list.size() > 0 ) {
    			logger.warning( "MDEProtocolConnector.sendLogon() - more than one topic?: " + list );
    		}

    		list.add( key );
    	}

    	logger.log( Level.INFO, "MDEProtocolConnector.sendLogon() - register topic: ({0}@[{1}]).",  
    			new String[] { topic, getRemoteHost( key ) } );

    	statusChanged( EMSConnector.ON );
    }
    
    @Override
	public void process(DataRecord rec) {
		
		if ( rec == null ) {
			return;
		}

		String topic= getTopic( rec );

		ArrayList keys= getKeysForTopic( topic );
		if ( keys != null && keys.size() > 0 ) {
			
			if ( logger.isLoggable( Level.FINE ) ) {
				logger.log( Level.FINE, "send record to topic (" + topic + "), rec=(" + rec + ")..." );
			}

			SelectionKey key= null;
			ChannelContext context= null;
			FileQueue queue= null;

			// Each key is handled on its own: a failure on one channel cleans up only that key,
			// and the loop goes on to the rest.
			for ( int i= 0; i < keys.size(); i++ ) {

				try {
					key= (SelectionKey) keys.get( i );					
					context= (ChannelContext) key.attachment();
					// Holding the context lock keeps concurrent process calls from interleaving
					// their put and write on the same channel.
					synchronized ( context ) {
						queue= context.getOutQueue();
						queue.put( rec.toString() );
						// log if queue has exceeded maximum
						if ( queue.size() % m_queueSize == 0 ) {
							// Fires each time the backlog reaches a multiple of m_queueSize, not
							// on every put; with 500, for example, it fires at 500, 1000 and 1500
							// queued.
							logger.log( Level.SEVERE, "TCPConnector: got slow consumer=({0}@[{1}]), queued messages=({2})", 
									new Object[] { context.getTopic(), getRemoteHost( key ), String.valueOf( queue.size() ) });
						}
						handleWritable( key );
					}
				}
				catch ( Exception e ) {
					logger.log( Level.SEVERE, "failed to send rec due to an exception, rec=(" + rec + "), e=" + e );
					cleanup( key );
				}
			}
		}
		else {
			logger.log( Level.WARNING, "failed to send record to unregistered topic (" + topic + "), rec=(" + rec + ").");
		}
	}

    /**
     * Reads from the SocketChannel and delivers every SOH-terminated message as an MDEProtocolRecord.
     * An incomplete trailing message is kept until the rest of it arrives.
     */
    @Override
    protected void handleReadable( SelectionKey key ){

        SocketChannel sc= null;
        
        try {
            sc= (SocketChannel) key.channel();
            ChannelContext context= (ChannelContext) key.attachment();
            ByteBuffer buffer= context.getReadBuffer();
            StringBuilder msg= context.getIn();            
            buffer.clear();

            // a single read; bytes that do not fit into the buffer stay on the channel.
            int len= sc.read( buffer );
            // A negative count means end of stream, so the channel is cleaned up.
            if( len < 0 ) {
                cleanup( key );
            }
            else if( len > 0 ) {
                byte[] arr= new byte[ len ];
                buffer.flip();
                buffer.get( arr );
                String str= new String( arr );                
                if( logger.isLoggable( Level.FINER ) ) {
                	logger.log( Level.FINER, "TCPConnector::handleReadable() - read from socket ({0})", str );
                }
                int beg= 0;
                int end= 0;                                
                // Each SOH ends a message and stays in it; for example, a read of "A<SOH>B" sends
                // "A<SOH>" and keeps "B", and a later read of "C<SOH>" appends to the kept text
                // and sends "BC<SOH>".
                while( ( end= str.indexOf( MDEProtocolRecord.SOH, beg ) ) > -1 ) {
                    // include the header
                    end++;
                    String tmp= str.substring( beg, end );                    
                    if( msg.length() > 0 ) {
                        msg.append( tmp );
                        // send the data record received
                        send( new MDEProtocolRecord( msg.toString() ) );
                        msg.setLength( 0 );
                    }
                    else {
                        // message is contained in a single packet
                        send( new MDEProtocolRecord( tmp ) );
                    }
                    beg= end;
                }
                if( beg < str.length() ) {  // still have some characters left...
                    msg.append( str.substring( beg, str.length() ) );
                }
            }
            
        }
        catch( Exception e ) {
            logger.log( Level.SEVERE, "error occurred while reading, closing socket, e=" + e.toString() );
            cleanup( key );       
        }
    }
}
