/*
 * Holds the @Crane methods that the test contexts expose as tasks; each appends a "name:value"
 * line to the shared static runs queue, so a test can see from outside what a run received after
 * conversion.
 */
package com.gartadex.crane.client;

import com.gartadex.crane.client.common.convert.IntegerConverter;
import com.gartadex.crane.client.common.util.ShardItemsContext;
import com.gartadex.crane.client.spring.annotation.Crane;
import com.gartadex.crane.client.spring.annotation.CraneParam;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tasks of the test nodes; each records what it got in runs.
 */
public class TestTasks {

    /**
     * Static, so every TestTasks instance and every test in the JVM share it; a line that one test
     * leaves here stays for the next unless it is drained.
     */
    public static final BlockingQueue<String> runs = new LinkedBlockingQueue<String>();

    /**
     * Volatile so that a test can put a new latch in place and the task thread sees it; the
     * starting count of 0 lets block return at once.
     */
    public static volatile CountDownLatch release = new CountDownLatch(0);

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Crane("echo")
    public void echo(String text) {
        runs.add("echo:" + text);
    }

    @Crane("json")
    public void json(Map<String, Integer> map) {
        runs.add("json:" + map.get("a"));
    }

    /**
     * The name is a placeholder with unresolved after the colon as its default; the
     * IntegerConverter turns text such as 4 into 4, which is recorded as plus:5.
     */
    @Crane("${crane.test.name:unresolved}")
    public void plus(@CraneParam(IntegerConverter.class) Integer number) {
        runs.add("plus:" + (number + 1));
    }

    @Crane("shard")
    public void shard() {
        runs.add("shard:" + ShardItemsContext.getShardItems() + "/" + ShardItemsContext.getShardCount());
    }

    /**
     * Records nothing in runs; its effect shows only in the log output, where the error line
     * carries the exception's stack.
     */
    @Crane("logs")
    public void logs(String text) {
        logger.info("info " + text);
        logger.error("error " + text, new IllegalStateException("boom"));
    }

    @Crane("block")
    public void block() throws InterruptedException {
        runs.add("block:started");
        // Holds the run until a test counts the current latch down, so tests can observe a task
        // that is still running.
        release.await();
    }

    /** not a @Crane task: run through taskItems */
    public void greet(String name) {
        runs.add("greet:" + name);
    }
}
