/*
 * Spring configuration for the example node: the annotation sets its acceptor port 8410 and
 * callback port 8383, and one bean holds its tasks.
 */
package com.gartadex.crane.example;

import com.gartadex.crane.client.spring.annotation.CraneConfiguration;

import org.springframework.context.annotation.Bean;

@CraneConfiguration(taskAcceptorPort = 8410, taskCallBackPort = 8383)
public class ExampleConfiguration {

    @Bean
    public ExampleTasks exampleTasks() {
        return new ExampleTasks();
    }
}
