/*
 * Logback appender that writes each event straight to a per-thread file chosen by
 * PerThreadLogContext. Events at ERROR or above go to the context's error log path, and all others
 * go to its regular log path. The text is the formatted message followed by any stack trace from
 * the event's throwable proxy. Every write opens the file in append mode, writes UTF-8 bytes,
 * flushes and closes it, creating missing parent directories and the file first.
 */
package com.gartadex.crane.client.common.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.gartadex.crane.client.common.log.LogContext;
import com.gartadex.crane.client.common.log.PerThreadLogContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.helpers.LogLog;

public class CraneAppender extends AppenderBase<ILoggingEvent> {

  /**
   * Exceptions from the context lookup or from writing are dropped here, so they do not reach the
   * code that made the logging call.
   */
  @Override
  protected void append(ILoggingEvent event) {
    try {
      LogContext logContext = PerThreadLogContext.getLogContext();
      Level level = event.getLevel();
      if (level.isGreaterOrEqual(Level.ERROR)) {
        String errorLogPath = logContext.errorLogPath();
        logError(event, errorLogPath);
      } else {
        String logPath = logContext.logPath();
        logTrace(event, logPath);
      }
    } catch (Exception ignore) {

    }
  }

  /**
   * Writes the message, then a newline and the stack trace when the event carries a throwable,
   * then a final newline.
   */
  private void logTrace(ILoggingEvent event, String file) {
    Object message = event.getFormattedMessage();
    String data;
    if (message instanceof Throwable) {
      data = buildExceptionStack((Throwable) message);
    } else {
      data = event.getFormattedMessage().toString();
    }
    ThrowableProxy info = (ThrowableProxy) event.getThrowableProxy();
    if (info != null) {
      data = data + '\n' + buildExceptionStack(info.getThrowable());
    }
    writeLog(file, data + "\n");
  }

  /**
   * With a throwable, the message line (when present) is written before the stack trace. Without
   * one, only the message and a newline are written, and a null message writes nothing.
   */
  private void logError(ILoggingEvent event, String file) {
    ThrowableProxy info = (ThrowableProxy) event.getThrowableProxy();
    if (info != null) {
      Throwable exception = info.getThrowable();
      Object message = event.getFormattedMessage();
      if (message != null) {
        logError(String.valueOf(message), exception, file);
      } else {
        logError(exception, file);
      }
    } else {
      Object message = event.getFormattedMessage();
      if (message != null) {
        StringWriter writer = new StringWriter(2048);
        writer.write(String.valueOf(message));
        writer.write('\n');
        writeLog(file, writer.toString());
      }
    }
  }

  private void logError(Throwable cause, String file) {
    logError(null, cause, file);
  }

  /**
   * Opening the stream in append mode on each call keeps earlier entries. Failures are reported
   * through the appender's status errors instead of thrown, and a null from createLogFile skips
   * the write.
   */
  private void writeLog(String file, String message) {
    File logFile = createLogFile(file);
    if (logFile == null) {
      return;
    }
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(logFile, true);
      fos.write(message.getBytes("utf-8"));
      fos.flush();
    } catch (FileNotFoundException e) {
      addError("file not found " + file);
    } catch (UnsupportedEncodingException e) {
      addError("unsupported encoding exception");
    } catch (IOException e) {
      addError("IOException");
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          LogLog.warn(e.getMessage());
        }
      }
    }
  }

  /**
   * Returns an existing file as is. Otherwise it creates any missing parent directories, then the
   * file, and returns null if creating the file throws an IOException.
   */
  private File createLogFile(String logPath) {
    File file = new File(logPath);
    if (file.exists()) {
      return file;
    } else if (!file.getParentFile().exists()) {
      file.getParentFile().mkdirs();
    }
    try {
      file.createNewFile();
    } catch (IOException e) {
      return null;
    }
    return file;
  }

  private void logError(String message, Throwable cause, String file) {
    StringWriter writer = new StringWriter(2048);
    if (message != null) {
      writer.write(message);
      writer.write('\n');
    }
    cause.printStackTrace(new PrintWriter(writer));
    String detailMessage = writer.toString();
    writeLog(file, detailMessage);
  }

  /**
   * Renders the full stack trace into a string; a null throwable yields an empty string.
   */
  private String buildExceptionStack(Throwable exception) {
    if (exception != null) {
      StringWriter writer = new StringWriter(2048);
      exception.printStackTrace(new PrintWriter(writer));
      return writer.toString();
    } else {
      return "";
    }
  }

}
