/*
 * Serves requests for an attempt's log text. A pool worker builds the path of the attempt's .log
 * or .error file under the crane-client log directory, reads it as UTF-8 and returns up to
 * LOG_MAX_SIZE characters through callBack. A path that resolves outside that directory, or a file
 * that does not exist, yields a single newline. Run state 2 marks a failure while reading, and the
 * callback is always made with whatever text was collected.
 */
package com.gartadex.crane.client.processor;

import com.gartadex.crane.client.callback.CallBack;
import com.gartadex.crane.netty.NettyRequestProcessor;
import com.gartadex.crane.netty.protocol.Command;
import com.gartadex.crane.netty.protocol.LogRequestTask;
import com.gartadex.crane.netty.utils.Pair;

import io.netty.channel.ChannelHandlerContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Future;

public class LogRequestProcessor extends AbstractRequestProcessor implements NettyRequestProcessor {

  /**
   * Character cap on the returned content, not counting the newline appended after truncation.
   */
  private static final int LOG_MAX_SIZE = 500000;

  public LogRequestProcessor(CallBack callBack, int serviceCapacity) {
    super(callBack, serviceCapacity);
  }

  /**
   * Compares canonical paths, so dot segments and symbolic links are resolved first. The trailing
   * separator stops a sibling directory whose name merely starts with logs from matching.
   */
  private static boolean isInsideLogDir(String logFile) throws IOException {
    String base = new File("/data/applogs/crane-client/logs").getCanonicalPath() + File.separator;
    return new File(logFile).getCanonicalPath().startsWith(base);
  }

  @Override
  public void processRequest(ChannelHandlerContext ctx, Command command) throws Exception {
    TaskWorker worker = new TaskWorker(command);
    Future executeFuture = this.taskService.submit(worker);
    Pair<Future, Command> executingTaskAndResultFuture = Pair.create(executeFuture, command);
    this.executingTasksAndResultFuture.put(command.getJobUniqueCode(), executingTaskAndResultFuture);
  }

  private class TaskWorker implements Runnable {

    private Command task;

    public TaskWorker(Command command) {
      this.task = command;
    }

    @Override
    public void run() {
      LogRequestTask logRequestTask = (LogRequestTask) task;
      StringBuilder sb = new StringBuilder();
      int runState = 1;
      try {
        logger.info("Crane-Client: Execute task begin,taskId:" + logRequestTask.getJobUniqueCode()
            + ",attemptId: " + logRequestTask.getTraceId()
        );
        String logType = logRequestTask.getLogType();
        String traceId = logRequestTask.getTraceId();
        String startTime = logRequestTask.getStartTime();
        String logFile;
        // A log type of log, in any case, selects the .log file; every other value, including
        // null, selects the .error file.
        if ("log".equalsIgnoreCase(logType)) {
          logFile =
              "/data/applogs/crane-client/logs/" + startTime + File.separator + traceId + ".log";
        } else {
          logFile =
              "/data/applogs/crane-client/logs/" + startTime + File.separator + traceId + ".error";
        }
        InputStream ins = null;
        BufferedReader reader = null;
        try {
          if (!isInsideLogDir(logFile)) {
            throw new FileNotFoundException(logFile);
          }
          ins = new FileInputStream(logFile);
          reader = new BufferedReader(new InputStreamReader(ins, "utf-8"));
          String content;
          // Once the buffer exceeds the cap, it is cut back to exactly LOG_MAX_SIZE characters
          // plus a newline. For example, at 499990 characters a 20-character line makes 500011,
          // which is trimmed to 500000 and becomes 500001 with the newline.
          while (reader != null && (content = reader.readLine()) != null) {
            sb.append(content).append("\n");
            if (sb.length() > LOG_MAX_SIZE) {
              sb.delete(LOG_MAX_SIZE, sb.length());
              sb.append("\n");
              break;
            }
          }
        } catch (FileNotFoundException e) {
          // A missing or out-of-directory file is not treated as a failure: the content becomes a
          // newline and run state stays 1.
          logger.info("no log file {}", logFile);
          sb.append("\n");
        } finally {
          if (ins != null) {
            try {
              ins.close();
            } catch (IOException e) {
              logger.warn(e.getMessage());
            }
          }
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e) {
              logger.warn(e.getMessage());
            }
          }
        }
        logger.info("Crane-Client:Execute task successfully," + "taskId:"
            + logRequestTask.getJobUniqueCode() + ","
            + "attemptId: " + logRequestTask.getTraceId());
      } catch (Throwable t) {
        runState = 2;
        logger.error("Crane-Client:Execute task failed," + "taskId:"
            + logRequestTask.getJobUniqueCode() + ","
            + "attemptId: " + logRequestTask.getTraceId(), t);
      }
      logRequestTask.setRunState(runState);
      callBack(logRequestTask, sb.toString());
    }

  }
}
