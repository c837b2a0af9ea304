/*
 * Drives AttemptRunningProcessor and LogRequestProcessor with lambdas in place of the sender, so
 * each send, failure or answer is counted or captured without a network.
 */
package com.gartadex.crane.client.processor;

import com.gartadex.crane.netty.exception.RemotingSendRequestException;
import com.gartadex.crane.netty.protocol.AttemptRunningTask;
import com.gartadex.crane.netty.protocol.LogRequestTask;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RequestProcessorTest {

    @Test
    public void failingSendIsTriedRetryCountTimesOtherFailuresOnce() {
        AtomicInteger sends = new AtomicInteger();
        // Every send fails with RemotingSendRequestException, and the count of 5 shows that the
        // processor tries that many times before it gives up.
        new AttemptRunningProcessor((command, content) -> {
            sends.incrementAndGet();
            throw new RemotingSendRequestException("down", null);
        }, 1).callBack(new AttemptRunningTask(), null);
        assertEquals(5, sends.get());

        AtomicInteger calls = new AtomicInteger();
        // A ClassCastException is not a send failure, so it is not retried: one call only.
        new AttemptRunningProcessor((command, content) -> {
            calls.incrementAndGet();
            throw new ClassCastException();
        }, 1).callBack(new AttemptRunningTask(), null);
        assertEquals(1, calls.get());
    }

    @Test
    public void logOutsideTheLogFolderIsNotRead() throws Exception {
        File outside = File.createTempFile("crane-outside", ".log");
        outside.deleteOnExit();
        Files.write(outside.toPath(), "secret\n".getBytes("UTF-8"));
        BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
        LogRequestTask request = new LogRequestTask();
        request.setJobUniqueCode("outside");
        request.setLogType("log");
        // The start time climbs out with ../ segments to the temp folder, and the trace id is the
        // file name without .log, so a path built from these fields unchecked would land on the
        // temp file.
        request.setStartTime("../../../../.." + outside.getParent());
        request.setTraceId(outside.getName().replace(".log", ""));
        new LogRequestProcessor((command, content) -> answers.add(content), 1).processRequest(null, request);
        // The answer must be a bare newline, not the file's line; poll waits up to ten seconds and
        // gives null if no answer arrives, which fails the assertion.
        assertEquals("\n", answers.poll(10, TimeUnit.SECONDS));
    }
}
