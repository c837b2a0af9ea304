/*
 * Boots the example node in a Spring context, annotation or XML based, and then keeps the process
 * alive until the JVM is stopped.
 */
package com.gartadex.crane.example;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the example node from ExampleConfiguration, or from example-context.xml when the first
 * argument is "xml", and runs until stopped.
 */
public class ExampleApplication {

    public static void main(String[] args) throws InterruptedException {
        ConfigurableApplicationContext context = args.length > 0 && "xml".equals(args[0])
                ? new ClassPathXmlApplicationContext("example-context.xml")
                : new AnnotationConfigApplicationContext(ExampleConfiguration.class);
        context.registerShutdownHook();
        // A thread joining itself waits forever, so main never returns; the shutdown hook closes
        // the context on exit.
        Thread.currentThread().join();
    }
}
