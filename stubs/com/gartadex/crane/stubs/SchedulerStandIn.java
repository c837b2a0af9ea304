/*
 * Opens a server on the callback port that prints the type and Jackson JSON of each incoming
 * command. It then turns each line of standard input into a Schedule, LogRequest or AttemptRunning
 * command sent to the node, and reprints the help for anything it cannot read. resend reuses the
 * last schedule with its trace id. The loop ends when input closes, and then client and server are
 * shut down.
 */
package com.gartadex.crane.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gartadex.crane.netty.NettyRemotingClient;
import com.gartadex.crane.netty.NettyRemotingServer;
import com.gartadex.crane.netty.NettyRequestProcessor;
import com.gartadex.crane.netty.protocol.AttemptRunningTask;
import com.gartadex.crane.netty.protocol.Command;
import com.gartadex.crane.netty.protocol.CommandType;
import com.gartadex.crane.netty.protocol.LogRequestTask;
import com.gartadex.crane.netty.protocol.ScheduleTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for the crane scheduler server, which is not part of this project and is not rebuilt
 * here. It only lets a person drive a node by hand: it listens on the callback port and prints
 * every command that reaches it, and sends the requests typed on standard input to the node.
 * Settings (system properties): crane.callback.port (8383), crane.node.host (127.0.0.1),
 * crane.node.port (8410), crane.callback.host, the address the node answers to (127.0.0.1).
 */
public class SchedulerStandIn {

    private static final String HELP = "commands:\n"
            + "  schedule <task> [param|-] [shardItems e.g. 0,2] [shardCount]\n"
            + "  items <param|-> <class> <method>   schedule a bean method through taskItems\n"
            + "  resend                             send the last schedule again, same trace id\n"
            + "  log <traceId> [log|error]          today's log of an attempt\n"
            + "  running <traceId>                  does the attempt run\n";

    public static void main(String[] args) throws Exception {
        final ObjectMapper mapper = new ObjectMapper();
        NettyRemotingServer server = new NettyRemotingServer(Integer.getInteger("crane.callback.port", 8383));
        NettyRequestProcessor printer = (ctx, command) -> System.out.println(
                "<< " + command.getType() + " " + mapper.writeValueAsString(command));
        for (CommandType type : CommandType.values()) {
            server.registerProcessor(type, printer);
        }
        server.start();
        NettyRemotingClient client = new NettyRemotingClient(Integer.getInteger("crane.node.port", 8410));
        String nodeHost = System.getProperty("crane.node.host", "127.0.0.1");
        String callBackIp = System.getProperty("crane.callback.host", "127.0.0.1");
        System.out.print(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        ScheduleTask lastSchedule = null;
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            Command command;
            if ("schedule".equals(words[0]) && words.length > 1) {
                ScheduleTask task = newSchedule(words[1], callBackIp);
                if (words.length > 2 && !"-".equals(words[2])) {
                    task.setTaskItems(Arrays.asList(words[2]));
                }
                if (words.length > 3) {
                    List<Integer> shardItems = new ArrayList<>();
                    for (String item : words[3].split(",")) {
                        shardItems.add(Integer.valueOf(item));
                    }
                    task.setShardItems(shardItems);
                    task.setShardCount(words.length > 4 ? Integer.parseInt(words[4]) : shardItems.size());
                }
                command = lastSchedule = task;
            } else if ("items".equals(words[0]) && words.length == 4) {
                ScheduleTask task = newSchedule(words[2] + "#" + words[3], callBackIp);
                task.setTaskName(null);
                task.setTaskItems(Arrays.asList("-".equals(words[1]) ? "" : words[1], words[2], words[3], "1222"));
                command = lastSchedule = task;
            } else if ("resend".equals(words[0]) && lastSchedule != null) {
                command = lastSchedule;
            } else if ("log".equals(words[0]) && words.length > 1) {
                LogRequestTask task = new LogRequestTask();
                task.setType(CommandType.LogRequest);
                task.setJobUniqueCode("log");
                task.setTraceId(words[1]);
                task.setLogType(words.length > 2 ? words[2] : "log");
                task.setStartTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                task.setCallBackIp(callBackIp);
                command = task;
            } else if ("running".equals(words[0]) && words.length > 1) {
                AttemptRunningTask task = new AttemptRunningTask();
                task.setType(CommandType.AttemptRunning);
                task.setJobUniqueCode("running");
                task.setTraceId(words[1]);
                task.setCallBackIp(callBackIp);
                command = task;
            } else {
                System.out.print(HELP);
                continue;
            }
            try {
                client.send(nodeHost, command);
                System.out.println(">> " + command.getType() + " traceId=" + command.getTraceId());
            } catch (Exception e) {
                System.out.println("!! " + e.getMessage());
            }
        }
        client.shutdown();
        server.shutdown();
    }

    private static ScheduleTask newSchedule(String task, String callBackIp) {
        ScheduleTask schedule = new ScheduleTask();
        schedule.setType(CommandType.Schedule);
        schedule.setTaskName(task);
        schedule.setJobUniqueCode(task);
        schedule.setTraceId(UUID.randomUUID().toString().substring(0, 8));
        schedule.setCallBackIp(callBackIp);
        return schedule;
    }
}
