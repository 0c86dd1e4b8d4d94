/*
 * Tests FileQueue, a FIFO queue that holds a limited number of items in memory and puts the rest
 * in a swap file. Order must hold across memory and file, clear must empty both, null items are
 * refused, and close deletes the file. Swap-file names made at the same time must all be distinct.
 */
package com.mibevo.ems.infra;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileQueueTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsFifoOrderThroughTheSwapFile() throws Exception {
        // With the first argument set to 4, twenty puts are enough to push items into the swap
        // file.
        FileQueue queue = new FileQueue(4, new File(tmp.getRoot(), "q").getPath());
        assertTrue(queue.isEmpty());
        assertNull(queue.get());

        int next = 0;
        for (int i = 0; i < 20; i++) {
            queue.put("m" + i);
        }
        assertEquals(20, queue.size());
        assertTrue("records beyond memory go to the swap file", queue.swapSize() > 0);
        // Seven items are taken and ten more are added, so new items must queue behind the ones
        // still on disk and come out as m7 through m29 in order.
        for (; next < 7; next++) {
            assertEquals("m" + next, queue.get());
        }
        for (int i = 20; i < 30; i++) {
            queue.put("m" + i);
        }
        while (!queue.isEmpty()) {
            assertEquals("m" + next++, queue.get());
        }
        assertEquals(30, next);
        assertEquals(0, queue.size());
        assertNull(queue.get());
        queue.close();
    }

    @Test
    public void clearNullAndClose() throws Exception {
        FileQueue queue = new FileQueue(2, new File(tmp.getRoot(), "q").getPath());
        assertThrows(NullPointerException.class, () -> queue.put(null));
        for (int i = 0; i < 10; i++) {
            queue.put(Integer.valueOf(i));
        }
        queue.clear();
        assertTrue(queue.isEmpty());
        assertEquals(0, queue.swapSize());
        assertNull(queue.get());
        queue.put("after");
        assertEquals("after", queue.get());

        // The swap file stays in the folder, even after clear, until close deletes it.
        assertEquals(1, tmp.getRoot().list().length);
        queue.close();
        assertEquals("close deletes the swap file", 0, tmp.getRoot().list().length);
    }

    @Test
    public void queuesMadeAtOnceGetDistinctSwapFiles() throws Exception {
        // Two threads each ask for 100000 names at the same time; 200000 distinct names means no
        // two calls returned the same name, even across the two queues.
        Set<String> names = ConcurrentHashMap.newKeySet();
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            FileQueue queue = new FileQueue(2, new File(tmp.getRoot(), "q" + t).getPath());
            // getSwapFile is called on queues that are already closed, and only the names it
            // returns are checked.
            queue.close();
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 100000; i++) {
                    names.add(queue.getSwapFile("q"));
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(200000, names.size());
    }
}
