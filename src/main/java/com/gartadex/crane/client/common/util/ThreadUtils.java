/*
 * Builds fixed thread pools whose threads are daemons with numbered names.
 */
package com.gartadex.crane.client.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {

  /**
   * A fixed pool of daemon threads named name-1, name-2, ...
   */
  public static ExecutorService newFixedThreadPool(int size, final String name) {
    final AtomicInteger count = new AtomicInteger();
    return Executors.newFixedThreadPool(size, new ThreadFactory() {
      @Override
      public Thread newThread(Runnable runnable) {
        // The counter belongs to one pool, so with name x and size 2 the threads are x-1 and x-2,
        // and a replacement thread gets x-3.
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
      }
    });
  }
}
