/*
 * Base for request processors that run each incoming command on a fixed thread pool and report the
 * outcome through CallBack. Subclasses submit work to taskService and record the future with its
 * command in executingTasksAndResultFuture, keyed by job unique code. Each worker finishes by
 * calling callBack.
 */
package com.gartadex.crane.client.processor;

import com.gartadex.crane.client.callback.CallBack;
import com.gartadex.crane.client.common.util.ThreadUtils;
import com.gartadex.crane.netty.NettyRequestProcessor;
import com.gartadex.crane.netty.exception.RemotingSendRequestException;
import com.gartadex.crane.netty.protocol.Command;
import com.gartadex.crane.netty.utils.Pair;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRequestProcessor implements NettyRequestProcessor {

  protected final Logger logger = LoggerFactory.getLogger(this.getClass());

  /**
   * Keyed by job unique code, so a later command for the same code replaces the earlier entry.
   */
  protected final ConcurrentHashMap<String, Pair<Future, Command>> executingTasksAndResultFuture = new ConcurrentHashMap<String, Pair<Future, Command>>();

  protected final ExecutorService taskService;

  protected final int MIN_CAPACITY = 5;

  protected final CallBack callBack;

  /**
   * Pool size is never below MIN_CAPACITY: a capacity of 2 gives 5 threads, and 8 gives 8.
   */
  public AbstractRequestProcessor(CallBack callBack, int serviceCapacity) {
    this.taskService = ThreadUtils
        .newFixedThreadPool(serviceCapacity < MIN_CAPACITY ? MIN_CAPACITY : serviceCapacity, this
            .getClass().getName());
    this.callBack = callBack;
  }

  /**
   * Only RemotingSendRequestException is retried, after a 200 ms pause, for at most 5 calls in
   * total; count reaches 5 after the fifth failure and the loop stops. Any other exception ends
   * the loop at once, and the method returns true either way.
   */
  protected boolean callBack(Command task, String content) {
    logger.info("Crane-Client:callBack begin," + "JobUniqueCode：" + task.getJobUniqueCode()
        + ","
        + "attemptId: " + task.getTraceId());
    int count = 0;
    int retryCount = 5;
    boolean retry = false;
    do {
      try {
        callBack.completeTask(task, content);
        retry = false;
      } catch (RemotingSendRequestException e) {
        logger.error("Crane-Client:callBack failed," + "JobUniqueCode：" + task.getJobUniqueCode()
            + "," + "attemptId: " + task.getTraceId(), e);
        retry = true;
        try {
          Thread.sleep(200);
        } catch (InterruptedException e1) {
          //ignore
        }
      } catch (Exception e) {
        logger.error("Crane-Client:callback failed," + "JobUniqueCode：" + task.getJobUniqueCode() +
            "," + "attemptId: " + task.getTraceId(), e);
        retry = false;
      }
    } while (++count < retryCount && retry);
    logger.info("Crane-Client:callBack end," + "JobUniqueCode：" + task.getJobUniqueCode() + ","
        + "attemptId: " + task.getTraceId());
    return true;
  }


  /**
   * Returns the live map shared with the workers, not a snapshot.
   */
  public ConcurrentHashMap<String, Pair<Future, Command>> getExecutingTasksAndResultFuture() {
    return executingTasksAndResultFuture;
  }
}
