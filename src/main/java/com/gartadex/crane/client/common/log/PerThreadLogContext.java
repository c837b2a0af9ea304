/*
 * Keeps one LogContext per thread in a ThreadLocal; initValue and destroy must bracket each task,
 * since pool threads are reused and would otherwise carry the last attempt's context.
 */
package com.gartadex.crane.client.common.log;

/**
 * The LogContext of the attempt that the current thread runs; null outside a task.
 */
public class PerThreadLogContext {

  private final static ThreadLocal<LogContext> logContextHolder = new ThreadLocal<>();

  public static LogContext getLogContext() {
    return logContextHolder.get();
  }

  public static void initValue(String attemptId) {
    logContextHolder.set(new LogContext(attemptId));
  }

  public static void destroy() {
    logContextHolder.remove();
  }
}
