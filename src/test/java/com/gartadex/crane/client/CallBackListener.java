/*
 * Plays the scheduler in tests. A server on the node's callback port records every command of
 * every type in arrival order, and a client on the node's acceptor port sends requests. Tests send
 * through schedule or send and then poll the record with await or count, and nothing is ever
 * removed from it.
 */
package com.gartadex.crane.client;

import com.gartadex.crane.netty.NettyRemotingClient;
import com.gartadex.crane.netty.NettyRemotingServer;
import com.gartadex.crane.netty.protocol.Command;
import com.gartadex.crane.netty.protocol.CommandType;
import com.gartadex.crane.netty.protocol.ScheduleTask;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static org.junit.Assert.fail;

/**
 * The scheduler's side in the tests: receives what a node sends to its callback port, and sends
 * requests to the node's acceptor port.
 */
public class CallBackListener {

    /**
     * Netty worker threads add while test threads iterate; the copy-on-write list gives each
     * iteration a stable snapshot.
     */
    private final List<Command> received = new CopyOnWriteArrayList<Command>();

    private final NettyRemotingServer server;

    public final NettyRemotingClient client;

    public CallBackListener(int callBackPort, int acceptorPort) throws Exception {
        server = new NettyRemotingServer(callBackPort);
        for (CommandType type : CommandType.values()) {
            server.registerProcessor(type, (ctx, command) -> received.add(command));
        }
        server.start();
        client = new NettyRemotingClient(acceptorPort);
    }

    /** The first command of that type (and trace id, unless null) that arrives within 10 s. */
    public Command await(CommandType type, String traceId) throws InterruptedException {
        return await(command -> command.getType() == type
                && (traceId == null || traceId.equals(command.getTraceId())));
    }

    public Command await(Predicate<Command> wanted) throws InterruptedException {
        // Up to 100 rounds of 100 ms, about 10 seconds; the oldest matching command wins and stays
        // in the list, so later awaits can match it again unless their keys are unique.
        for (int i = 0; i < 100; i++) {
            for (Command command : received) {
                if (wanted.test(command)) {
                    return command;
                }
            }
            Thread.sleep(100);
        }
        // fail throws an AssertionError, so the return below is never reached.
        fail("no such command arrived");
        return null;
    }

    public long count(String traceId) {
        // traceId must not be null here.
        return received.stream().filter(command -> traceId.equals(command.getTraceId())).count();
    }

    public long count(CommandType type) {
        return received.stream().filter(command -> command.getType() == type).count();
    }

    public static ScheduleTask newSchedule(String taskName, String jobUniqueCode, String... taskItems) {
        ScheduleTask task = new ScheduleTask();
        task.setType(CommandType.Schedule);
        task.setTaskName(taskName);
        task.setJobUniqueCode(jobUniqueCode);
        task.setTraceId(UUID.randomUUID().toString());
        // The node sends results to this address, so they come back to this listener's server.
        task.setCallBackIp("127.0.0.1");
        // With no items this is an empty list.
        task.setTaskItems(Arrays.asList(taskItems));
        return task;
    }

    /** Sends a schedule and returns its trace id. */
    public String schedule(String taskName, String jobUniqueCode, String... taskItems) throws Exception {
        return send(newSchedule(taskName, jobUniqueCode, taskItems));
    }

    public String send(Command command) throws Exception {
        client.send("127.0.0.1", command);
        return command.getTraceId();
    }

    public void close() {
        client.shutdown();
        server.shutdown();
    }
}
