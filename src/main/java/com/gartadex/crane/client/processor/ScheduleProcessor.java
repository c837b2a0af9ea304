/*
 * Runs scheduled tasks received from the server. processRequest drops a repeat of the last trace
 * id seen for a job, then looks up a registered ITaskHandler by task name and then by job unique
 * code. Failing that, it may build a handler by reflection from the task items; a task with no
 * handler is logged and dropped without a callback. Each accepted task runs on the pool in
 * TaskWorker, which sets up per-thread log and shard context and notifies AttemptStatusListeners
 * around the handler call. The worker then clears that context and reports run state 1 or 2
 * through callBack.
 */
package com.gartadex.crane.client.processor;

import com.gartadex.crane.client.ITaskHandler;
import com.gartadex.crane.client.ScheduleManager;
import com.gartadex.crane.client.callback.CallBack;
import com.gartadex.crane.client.common.log.PerThreadLogContext;
import com.gartadex.crane.client.common.util.ShardItemsContext;
import com.gartadex.crane.client.listener.AttemptListenable;
import com.gartadex.crane.client.listener.AttemptStatusListener;
import com.gartadex.crane.client.listener.GenericAttemptListener;
import com.gartadex.crane.client.spring.CraneAnnotationTaskHandler;
import com.gartadex.crane.client.spring.CraneTask;
import com.gartadex.crane.netty.NettyRequestProcessor;
import com.gartadex.crane.netty.protocol.Command;
import com.gartadex.crane.netty.protocol.ScheduleTask;
import com.gartadex.crane.netty.utils.Pair;
import com.google.common.collect.Maps;

import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ClassUtils;

public class ScheduleProcessor extends AbstractRequestProcessor implements NettyRequestProcessor,
    AttemptListenable, ApplicationContextAware {

  /**
   * Each listener is notified with the attempt id before its handler runs and again after it
   * finishes.
   */
  private final List<AttemptStatusListener> listeners = new ArrayList<AttemptStatusListener>();
  private ApplicationContext applicationContext;
  /**
   * Last trace id received per job unique code, used by checkMultiSchedule.
   */
  private ConcurrentMap<String, String> previousTraceIdMap = Maps.newConcurrentMap();

  public ScheduleProcessor(CallBack callBack, int serviceCapacity) {
    super(callBack, serviceCapacity);
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  @Override
  public void processRequest(ChannelHandlerContext ctx, Command scheduleTask) throws Exception {
    String jobUniqueCode = scheduleTask.getJobUniqueCode();
    String traceId = scheduleTask.getTraceId();
    if (checkMultiSchedule(jobUniqueCode, traceId)) {
      logger.error("Crane-Client: " + traceId + " schedule twice, return directly");
      return;
    }
    logger.info("Crane-Client:messageReceived,taskId:" + jobUniqueCode);
    ITaskHandler handler = ScheduleManager.getTaskHandler(scheduleTask.getTaskName());
    if (handler == null) {
      handler = ScheduleManager.getTaskHandler(jobUniqueCode);
    }
    if (handler == null) {
      ScheduleTask task = (ScheduleTask) scheduleTask;
      List<String> taskItems = task.getTaskItems();
      // The fallback needs exactly four items: parameter, class name, method name, and the marker
      // 1222 in the last slot.
      if (taskItems != null && taskItems.size() == 4 && "1222".equals(taskItems.get(3))) {
        // client端没有handler 然后根据server 端的taskItem 构造
        handler = buildTaskHandler(taskItems);
        String param = taskItems.get(0);
        // A blank parameter also clears the task's items, matching the no-argument method that
        // buildTaskHandler picks in that case.
        if (StringUtils.isBlank(param)) {
          task.setTaskItems(null);
        }
      } else {
        logger.warn(
            "Crane-Client:Cant found TaskHandler,taskId:" + jobUniqueCode
                + ",Registered TaskHandlers :"
                + ScheduleManager.getRegisteredJobs());
        return;
      }
    }
    TaskWorker worker = new TaskWorker(scheduleTask, handler);
    Future executeFuture = this.taskService.submit(worker);
    Pair<Future, Command> executingTaskAndResultFuture = Pair.create(executeFuture, scheduleTask);
    this.executingTasksAndResultFuture
        .put(scheduleTask.getJobUniqueCode(), executingTaskAndResultFuture);
  }

  /**
   * Synchronized so the read and the update happen as one step. For job A, trace t1 first returns
   * false and is stored, t1 again returns true, and t2 returns false and replaces it. A blank
   * stored id never counts as a repeat.
   */
  private synchronized boolean checkMultiSchedule(String jobUniqueCode, String traceId) {
    String previousTraceId = previousTraceIdMap.get(jobUniqueCode);
    if (StringUtils.isNotBlank(previousTraceId) && previousTraceId.equals(traceId)) {
      return true;
    } else {
      previousTraceIdMap.put(jobUniqueCode, traceId);
      return false;
    }
  }

  /**
   * Only AttemptStatusListener instances are kept; other listener types are ignored without error.
   */
  @Override
  public void registerAttemptListener(GenericAttemptListener genericAttemptListener) {
    if (genericAttemptListener instanceof AttemptStatusListener) {
      AttemptStatusListener attemptStatusListener = (AttemptStatusListener) genericAttemptListener;
      listeners.add(attemptStatusListener);
    }
  }

  /**
   * 根据taskItems构建taskHandler
   */
  private ITaskHandler buildTaskHandler(List<String> taskItems) {
    // A blank parameter selects a public no-argument method, otherwise a public method taking one
    // String. The bean is looked up from the Spring context by that class.
    CraneTask.Builder builder = new CraneTask.Builder();
    String param = taskItems.get(0);
    String clazzString = taskItems.get(1);
    String methodString = taskItems.get(2);
    try {
      Class clazz = ClassUtils.forName(clazzString, ClassUtils.getDefaultClassLoader());
      Method method;
      if (StringUtils.isBlank(param)) {
        method = clazz.getMethod(methodString);
      } else {
        method = clazz.getMethod(methodString, String.class);
      }
      Object bean = applicationContext.getBean(clazz);
      builder.bean(bean);
      builder.method(method);
    } catch (Exception e) {
      // Any failure, such as an unknown class or method or no matching bean, is handed to the
      // builder instead of thrown, so a handler is still returned.
      builder.exception(e);
    }
    return new CraneAnnotationTaskHandler(builder.build());
  }

  private class TaskWorker implements Runnable {

    private Command task;

    private ITaskHandler handler;

    public TaskWorker(Command task, ITaskHandler handler) {
      this.task = task;
      this.handler = handler;
    }

    @Override
    public void run() {
      String attemptId = task.getTraceId();
      int runState = 1;
      try {
        logger.info("Crane-Client: Execute task begin,taskId:" + task.getJobUniqueCode()
            + ",attemptId: " + attemptId);
        // CraneAppender reads this per-thread context to pick the files that this attempt's log
        // events are written to.
        PerThreadLogContext.initValue(attemptId);
        ScheduleTask scheduleTask = (ScheduleTask) task;
        List<Integer> shardItems = scheduleTask.getShardItems();
        // Shard context is set only for a non-empty list; otherwise handlers read the defaults of
        // an empty list and a count of 1.
        if (shardItems != null && !shardItems.isEmpty()) {
          ShardItemsContext.initValue(shardItems, scheduleTask.getShardCount());
        }
        for (AttemptStatusListener listener : listeners) {
          listener.addRunningAttempt(attemptId);
        }
        handler.handleTask(scheduleTask);
        logger.info("Crane-Client:Execute task successfully," + "taskId:"
            + task.getJobUniqueCode() + ","
            + "attemptId: " + attemptId);
      } catch (Throwable t) {
        runState = 2;
        logger.error("Crane-Client:Execute task failed," + "taskId:"
            + task.getJobUniqueCode() + ","
            + "attemptId: " + attemptId, t);
      } finally {
        // Clearing both thread-local contexts matters because pool threads are reused, and
        // ShardItemsContext.initValue never overwrites an existing value.
        for (AttemptStatusListener listener : listeners) {
          listener.removeRunningAttempt(attemptId);
        }
        PerThreadLogContext.destroy();
        ShardItemsContext.destroy();
      }
      // Run state is 1 after the handler returns normally and 2 after any throwable, and the
      // callback always follows with null content.
      task.setRunState(runState);
      callBack(this.task, null);
    }

  }

}
