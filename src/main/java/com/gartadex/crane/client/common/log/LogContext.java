/*
 * Computes the two log file paths of one attempt from a fixed directory, the current day and the
 * attempt id.
 */
package com.gartadex.crane.client.common.log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log files of one attempt: /data/applogs/crane-client/logs/&lt;day&gt;/&lt;attemptId&gt;.log and
 * .error, day being the attempt's start day (yyyy-MM-dd), where LogRequestProcessor reads them.
 */
public class LogContext {

  private static final String LOG_DIR = "/data/applogs/crane-client/logs/";

  private final String basePath;

  public LogContext(String attemptId) {
    // The day is fixed when the context is built, and a fresh SimpleDateFormat is made each time
    // since that class is not thread-safe.
    String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    this.basePath = LOG_DIR + day + File.separator + attemptId;
  }

  public String logPath() {
    return basePath + ".log";
  }

  public String errorLogPath() {
    return basePath + ".error";
  }
}
