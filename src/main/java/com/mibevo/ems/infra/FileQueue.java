package com.mibevo.ems.infra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements a FIFO message queue.
 * 
 *  Two concurrent queues are used, one for reading, one for writing from; and a file is used to swap objects where 
 *  the volume of objects outweigh memory (if the queue grows large).
 *  
 * 
 */
public class FileQueue {
    
    private final static Logger s_logger= Logger.getLogger( FileQueue.class.getName() );

    private final static int DEFAULT_MEMORY_CAPACITY= 2000;
            
    private final static AtomicInteger s_instanceCount= new AtomicInteger();

    
    private int m_memoryCapacity= -1;

    private int m_maxQueueSize= -1;

    private int m_size= 0;
    private ArrayBlockingQueue m_getQueue= null;

    private ArrayBlockingQueue m_putQueue= null;

    private File m_swap= null;

    private ObjectInputStream m_objectIn= null;

    private ObjectOutputStream m_objectOut= null;
 
    /**
     * Constructs a FileQueue with the base memory capacity.
     */
    public FileQueue()
        throws IOException
    {
        this( DEFAULT_MEMORY_CAPACITY, null );
    }
    
    public FileQueue( int memoryCapacity )
        throws IOException
    {
        this( memoryCapacity, null );
    }

    /**
     * Constructs a FileQueue with the base memory capacity and a swap file based on the given name.
     */
    public FileQueue( int memoryCapacity, String basename )
        throws IOException
    {
        m_memoryCapacity= ( memoryCapacity >= 0 ? memoryCapacity : 0 );
        // use memory capacity separated into two chuncks, one for reading, one for writing.
        m_maxQueueSize= ( m_memoryCapacity / 2 ) + 1;		// ensure queue capacity is at least 1.

        m_getQueue= new ArrayBlockingQueue( m_maxQueueSize );
        m_putQueue= new ArrayBlockingQueue( m_maxQueueSize );
        m_size= 0;
                
        String swapfile= getSwapFile( basename );
        m_swap= new File( swapfile );
        m_objectOut= new ObjectOutputStream( new FileOutputStream( m_swap ) );
        m_objectIn= new ObjectInputStream( new FileInputStream( m_swap ) );
    }    

    /**
     * Close and cleanup the queue.
     */
    public void close() {
    	try {
            if( m_objectIn != null ) {
                m_objectIn.close();
                m_objectIn= null;
            }
            if( m_objectOut != null ) {
                m_objectOut.close();
                m_objectOut= null;
            }
            if( m_swap != null ) {
                m_swap.delete();
                m_swap= null;
            }
            if( m_putQueue != null ) {
                m_putQueue.clear();
                m_putQueue= null;
            }
            if( m_getQueue != null ) {
                m_getQueue.clear();
                m_getQueue= null;
            }
            m_size= -1;
    	} catch (Exception e) {
            s_logger.log( Level.WARNING,  "FileQueue::close() - caught exception while closing, e=" );
            e.printStackTrace();
    	}
    }

    /**
     * Clears the queue.
     */
    public void clear()
        throws IOException
    {
        m_objectIn.close();
        m_objectOut.close();
        m_swap.delete();
        m_size= 0;        
        m_putQueue.clear();
        m_getQueue.clear();
        
        m_objectOut= new ObjectOutputStream( new FileOutputStream( m_swap ) );
        m_objectIn= new ObjectInputStream( new FileInputStream( m_swap ) );
    }

    /**
     * Gets the total number of records in the queue, includes the number in the get/put queues and the number 
     * swapped to disk.
     */
    public int size() {
        return m_size;
    }

    /**
     * Returns true if there are no elements in the queue.
     */
    public boolean isEmpty() {
        return ( m_size <= 0 );
    }
    
    /**
     * Gets the number of records in the swap file.
     * 
     * @return the number of records in the swap file.
     */
    public int swapSize() {
        return ( m_size - m_getQueue.size() - m_putQueue.size() );
    }
    
    /**
     * Returns the next record from the queue.
     */
    public Object get()
        throws IOException
    {
        if( m_getQueue.isEmpty() ) {
            fillupGetQueue();
            if( m_getQueue.isEmpty() ) {
                // return null if the queue is empty. 
                return null;
            }
        }    
        // return the first element of the get queue
        Object elem= m_getQueue.poll();
        // decrement total queue size.
        m_size--;
        return elem;
    }

    /**
     * Puts an object into the queue.
     */
    public void put( Object elem )
        throws IOException
    {
        if( elem == null ) {
            throw new NullPointerException( "put(element), cannot put null element." );
        }
        
        // empty the put queue if it gets full.
        if( m_putQueue.size() >= m_maxQueueSize ) {
            emptyPutQueue();
        }
        // we are good to insert more elements into the queue.
        m_putQueue.offer( elem );
        // increment total queue size.
        m_size++;
    }

    public int getMemoryCapacity() {
        return m_memoryCapacity;
    }

    /**
     * Called by get when the getQueue is empty.
     */
    protected void fillupGetQueue()
        throws IOException
    {
        Object elem= null;
        try {
            while ( m_getQueue.size() < m_maxQueueSize ) {
                // get from swap first, as it is FIFO
                if ( swapSize() > 0 ) {
                    elem= m_objectIn.readObject();
                    m_getQueue.offer( elem );
                }
                else {
                    // get swap is empty, put the contents of putQueue into getQueue.
                    if ( m_putQueue.size() > 0 ) {
                        m_getQueue.offer( m_putQueue.poll() );
                    }
                    else {
                        // put queue is empty.
                        break;
                    }
                }
            }
        }
        catch( ClassNotFoundException e ) {
            throw new IOException( "failed to cast object type due to a nested exception, e=" + e );
        }
    }

    /**
     * Called by put when the putQueue is full.
     */
    protected void emptyPutQueue()
        throws IOException
    {
        Object elem= null;
        // flag to determine whether the put queue needs to be flushed to swap.
        boolean isSwapped= ( swapSize() > 0 );
        // empty putQueue if it is full.
        while ( m_putQueue.size() > 0 ) {
            elem= m_putQueue.poll();
            if( isSwapped || m_getQueue.size() >= m_maxQueueSize ) {
                isSwapped= true;
                // if the get queue size gets large, go to swap
                m_objectOut.writeObject( elem );
                m_objectOut.reset();
            }
            else {
                // the get queue is less than maximum size.
                m_getQueue.offer( elem );
            }
        }
        m_objectOut.flush();
    }

   
    /**
     * Returns the name of the swap file associated with the FileQueue.
     */  
    protected synchronized String getSwapFile( String basename ) {
        int instanceCount= s_instanceCount.incrementAndGet();
        if ( basename == null ) {
            // name is based on the class name if none specified
            basename= getClass().getSimpleName().toLowerCase();
        }
        return basename + instanceCount + ".a";
    }
    
    protected String rotateSwapFile() {
        
        String current= m_swap.getPath();
        String a= ".a";
        String b= ".b";
        int index= current.lastIndexOf( "." );
        
        if ( current.charAt( index + 1 ) == 'a' ) {
            // rotate to b
            return ( current.substring( 0, index ) + b );
        }
        else {
            // rotate to a.
            return ( current.substring( 0, index ) + a );
        }
    }
    
}
