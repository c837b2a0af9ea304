/*
 * Example task methods, each marked with a @Crane name and logging what it receives; together they
 * show a plain string param, a JSON param read as a Map, a converted param, shard data and a long
 * run.
 */
package com.gartadex.crane.example;

import com.gartadex.crane.client.common.convert.IntegerConverter;
import com.gartadex.crane.client.common.util.ShardItemsContext;
import com.gartadex.crane.client.spring.annotation.Crane;
import com.gartadex.crane.client.spring.annotation.CraneParam;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example's tasks; each logs what it got, into its attempt's log file through CraneAppender.
 */
public class ExampleTasks {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Crane("hello")
    public void hello(String name) {
        logger.info("hello {}", name);
    }

    /** the param is JSON, read as a Map */
    @Crane("order")
    public void order(Map<String, Object> order) {
        logger.info("order {}", order);
    }

    @Crane("count")
    public void count(@CraneParam(IntegerConverter.class) Integer count) {
        // The raw param goes through IntegerConverter before this call, so count arrives as an
        // Integer.
        logger.info("count {} doubled is {}", count, count * 2);
    }

    @Crane("shard")
    public void shard() {
        logger.info("shard items {} of {}", ShardItemsContext.getShardItems(), ShardItemsContext.getShardCount());
    }

    @Crane("slow")
    public void slow() throws InterruptedException {
        logger.info("slow task starts");
        // Fifteen seconds keep the attempt running long enough to ask about it with an
        // AttemptRunning request.
        Thread.sleep(15000);
        logger.info("slow task ends");
    }
}
