/*
 * Starts a real node on ports 8412 and 8385 with a CallBackListener standing in for the scheduler,
 * then checks each path end to end. It covers registration, scheduling by task name, by job code
 * and by task items, param conversion, duplicate and unknown schedules, shard data, per-attempt
 * log files, and the log and AttemptRunning requests. Tests share one node and the static
 * TestTasks.runs queue, so each clears the queue first and uses its own job codes and trace ids.
 */
package com.gartadex.crane.client;

import com.gartadex.crane.client.spring.annotation.CraneConfiguration;
import com.gartadex.crane.netty.protocol.AttemptRunningResult;
import com.gartadex.crane.netty.protocol.AttemptRunningTask;
import com.gartadex.crane.netty.protocol.CommandType;
import com.gartadex.crane.netty.protocol.LogRequestTask;
import com.gartadex.crane.netty.protocol.LogResponseTask;
import com.gartadex.crane.netty.protocol.ScheduleTask;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A node started from a @CraneConfiguration class, driven as the scheduler drives it.
 */
public class CraneNodeTest {

    @CraneConfiguration(taskAcceptorPort = 8412, taskCallBackPort = 8385)
    static class NodeConfiguration {

        @Bean
        public TestTasks testTasks() {
            return new TestTasks();
        }
    }

    private static CallBackListener scheduler;

    private static AnnotationConfigApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the context starts, so anything that reads it while the node's beans are
        // built sees plus.
        System.setProperty("crane.test.name", "plus");
        // The listener must run before the node starts, since registry sends once during startup
        // and only logs a failure.
        scheduler = new CallBackListener(8385, 8412);
        context = new AnnotationConfigApplicationContext(NodeConfiguration.class);
    }

    @AfterClass
    public static void stop() {
        // The node goes first, then the listener that served as its scheduler.
        context.close();
        scheduler.close();
    }

    private void result(String traceId, int runState) throws Exception {
        assertEquals(runState, scheduler.await(CommandType.ScheduleReceiveResult, traceId).getRunState());
    }

    /** What the task of that schedule recorded, once its result (1) has come back. */
    private String ran(String traceId) throws Exception {
        result(traceId, 1);
        // Waits up to 10 seconds and yields null on timeout, which then fails the caller's
        // assertEquals.
        return TestTasks.runs.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void nodeRegistersItsAddressPortAndTasks() throws Exception {
        TaskNode node = (TaskNode) scheduler.await(CommandType.NodeRegistry, null);
        assertEquals(8412, node.getPort());
        assertTrue(node.getJobs().containsAll(Arrays.asList("echo", "json", "plus", "shard", "logs", "block")));
        assertFalse(node.getIp().isEmpty());
    }

    @Test
    public void scheduleRunsTheTaskByNameElseByJobCodeAndConvertsItsParam() throws Exception {
        TestTasks.runs.clear();
        // Only the first item is the param; ignored never reaches the task.
        assertEquals("echo:hi", ran(scheduler.schedule("echo", "job-echo", "hi", "ignored")));
        // A null task name makes the node find the task by the job code json, which yields json:7.
        assertEquals("json:7", ran(scheduler.schedule(null, "json", "{\"a\":7}")));
        assertEquals("plus:42", ran(scheduler.schedule("plus", "job-plus", "41")));
        // Unreadable JSON makes the attempt report runState 2.
        result(scheduler.schedule("json", "job-json", "not json"), 2);
    }

    @Test
    public void repeatedTraceIdAndUnknownTaskAreNotRun() throws Exception {
        TestTasks.runs.clear();
        ScheduleTask task = CallBackListener.newSchedule("echo", "job-repeat", "once");
        // Waiting for the first result ensures the second send repeats an attempt that is already
        // done.
        scheduler.await(CommandType.ScheduleReceiveResult, scheduler.send(task));
        scheduler.send(task);
        String unknown = scheduler.schedule("no-such-task", "no-such-job");
        result(scheduler.schedule("echo", "job-after", "after"), 1);
        // Gives a late duplicate result time to arrive before counting.
        Thread.sleep(500);
        // One command with this trace id means the repeat produced no second result; the unknown
        // task produced none at all.
        assertEquals(1, scheduler.count(task.getTraceId()));
        assertEquals(0, scheduler.count(unknown));
        assertEquals(Arrays.asList("echo:once", "echo:after"), Arrays.asList(TestTasks.runs.toArray()));
    }

    @Test
    public void scheduleThroughTaskItemsRunsTheBeanMethod() throws Exception {
        TestTasks.runs.clear();
        // The node runs greet on the TestTasks bean with Bob as its param.
        String traceId = scheduler.schedule(null, "job-items", "Bob", TestTasks.class.getName(), "greet", "1222");
        assertEquals("greet:Bob", ran(traceId));
    }

    @Test
    public void shardItemsAndCountAreSeenInsideTheTask() throws Exception {
        TestTasks.runs.clear();
        ScheduleTask task = CallBackListener.newSchedule("shard", "job-shard");
        task.setShardItems(Arrays.asList(0, 2));
        task.setShardCount(4);
        // The task reports its shard items and count: [0, 2] out of 4.
        assertEquals("shard:[0, 2]/4", ran(scheduler.send(task)));
    }

    @Test
    public void taskLogsGoToTheAttemptsFilesAndAreServedOnRequest() throws Exception {
        String traceId = scheduler.schedule("logs", "job-logs", "xyz");
        result(traceId, 1);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File dir = new File("/data/applogs/crane-client/logs/" + day);
        // Files are read straight from the day directory that LogContext uses.
        String log = new String(Files.readAllBytes(new File(dir, traceId + ".log").toPath()), "UTF-8");
        String error = new String(Files.readAllBytes(new File(dir, traceId + ".error").toPath()), "UTF-8");
        assertTrue(log.contains("info xyz") && !log.contains("error xyz"));
        // The error xyz line and the boom exception go only to .error, and info xyz only to .log.
        assertTrue(error.contains("error xyz") && error.contains("IllegalStateException: boom") && !error.contains("info xyz"));

        assertEquals(log, requestLog(traceId, "log", day).getLogContent());
        assertEquals(error, requestLog(traceId, "error", day).getLogContent());
        // An attempt with no file still gets a response, holding a single newline.
        assertEquals("\n", requestLog("no-such-attempt", "log", day).getLogContent());
    }

    private LogResponseTask requestLog(String traceId, String logType, String day) throws Exception {
        LogRequestTask request = new LogRequestTask();
        request.setType(CommandType.LogRequest);
        request.setJobUniqueCode("job-log-" + logType);
        request.setTraceId(traceId);
        request.setLogType(logType);
        request.setStartTime(day);
        request.setCallBackIp("127.0.0.1");
        scheduler.send(request);
        // Matching on the per-type job code keeps the log and error responses for the same trace
        // id apart, since received is never cleared.
        return (LogResponseTask) scheduler.await(command -> command.getType() == CommandType.LogReceiveResult
                && request.getJobUniqueCode().equals(command.getJobUniqueCode()) && traceId.equals(command.getTraceId()));
    }

    @Test
    public void attemptRunningIsTrueWhileTheAttemptRunsOnly() throws Exception {
        TestTasks.runs.clear();
        // The latch is set before scheduling, so the block task has it to wait on.
        TestTasks.release = new CountDownLatch(1);
        String traceId = scheduler.schedule("block", "job-block");
        // Seeing block:started proves the attempt is inside the task before the first question.
        assertEquals("block:started", TestTasks.runs.poll(10, TimeUnit.SECONDS));
        assertTrue(askRunning(traceId, "ask-1").isRunning());
        TestTasks.release.countDown();
        result(traceId, 1);
        assertFalse(askRunning(traceId, "ask-2").isRunning());
    }

    private AttemptRunningResult askRunning(String traceId, String jobUniqueCode) throws Exception {
        AttemptRunningTask request = new AttemptRunningTask();
        request.setType(CommandType.AttemptRunning);
        request.setJobUniqueCode(jobUniqueCode);
        request.setTraceId(traceId);
        request.setCallBackIp("127.0.0.1");
        scheduler.send(request);
        AttemptRunningResult result = (AttemptRunningResult) scheduler.await(command ->
                command.getType() == CommandType.AttemptRunningReceiveResult && jobUniqueCode.equals(command.getJobUniqueCode()));
        assertEquals(traceId, result.getTraceId());
        return result;
    }
}
