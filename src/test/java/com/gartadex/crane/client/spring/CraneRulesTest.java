/*
 * Checks the rules behind @Crane scanning and CraneTask. Small nested bean classes each break or
 * exercise one rule; contexts are built from them and read back, and CraneTask is built by hand to
 * test how it turns the text it is given into an argument. Invalid methods must stop the context,
 * out-of-range ports in @CraneConfiguration must give way to defaults, and blank names must
 * register nothing. A user's own ScheduleManager must still receive the tasks.
 */
package com.gartadex.crane.client.spring;

import com.gartadex.crane.client.ScheduleManager;
import com.gartadex.crane.client.TestTasks;
import com.gartadex.crane.client.common.convert.BooleanConverter;
import com.gartadex.crane.client.common.convert.IntegerConverter;
import com.gartadex.crane.client.common.convert.JsonConverter;
import com.gartadex.crane.client.spring.annotation.Crane;
import com.gartadex.crane.client.spring.annotation.CraneConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules that the Spring wiring and CraneTask rest on.
 */
public class CraneRulesTest {

    /**
     * Invalid as a task because it returns a value.
     */
    public static class NonVoid {
        @Crane("nonVoid")
        public String run() {
            return "";
        }
    }

    /**
     * Invalid as a task because it takes two parameters.
     */
    public static class TwoArgs {
        @Crane("twoArgs")
        public void run(String a, String b) {
        }
    }

    /**
     * One task has no name and one has a placeholder that defaults to an empty string; the test
     * expects neither to register an empty name.
     */
    public static class BlankNames {
        @Crane
        public void unnamed() {
        }

        @Crane("${crane.test.blank:}")
        public void blank() {
        }
    }

    /**
     * Both ports lie outside what is accepted, so the test expects the defaults 8410 and 8383
     * instead.
     */
    @CraneConfiguration(taskAcceptorPort = 9000, taskCallBackPort = 8000)
    static class OutOfRange {
        @Bean
        public BlankNames blankNames() {
            return new BlankNames();
        }
    }

    @CraneConfiguration
    static class UserManager {
        /**
         * The user's manager sets only an acceptor port of 8414; the TestTasks bean beside it
         * supplies the tasks that the manager must receive.
         */
        @Bean(initMethod = "init", destroyMethod = "destroy")
        public ScheduleManager userManager() {
            ScheduleManager manager = new ScheduleManager();
            manager.setTaskAcceptorPort(8414);
            return manager;
        }

        @Bean
        public TestTasks testTasks() {
            return new TestTasks();
        }
    }

    @Test
    public void nonVoidAndTwoArgMethodsFailTheContext() {
        // fail throws an AssertionError, which the catch of Exception does not catch, so an
        // accepted class still fails the test; close runs only when the context was built.
        for (Class<?> bad : new Class<?>[] {NonVoid.class, TwoArgs.class}) {
            try {
                new AnnotationConfigApplicationContext(CraneAnnotationBeanPostProcessor.class, bad).close();
                fail(bad.getSimpleName() + " was accepted");
            } catch (Exception e) {
                assertTrue(e.getMessage().contains("Encountered invalid @Crane method 'run'"));
            }
        }
    }

    @Test
    public void outOfRangePortsFallBackToDefaultsAndBlankNamesRegisterNothing() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(OutOfRange.class);
        MutablePropertyValues ports = context.getBeanDefinition("com.gartadex.crane.client.internalScheduleManager")
                .getPropertyValues();
        assertEquals(8410, ports.get("taskAcceptorPort"));
        assertEquals(8383, ports.get("taskCallBackPort"));
        // getRegisteredJobs is static, so this check covers every job registered so far in the
        // JVM, not only the jobs of this context.
        assertFalse(ScheduleManager.getRegisteredJobs().contains(""));
        context.close();
    }

    @Test
    public void userDefinedManagerBesideCraneConfigurationGetsTheTasks() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(UserManager.class);
        assertTrue(context.getBean(ScheduleManager.class).getInitedJobs().containsKey("echo"));
        context.close();
    }

    /**
     * Each method takes a different parameter type, so CraneTask's choice of converter shows in
     * what got receives.
     */
    public static class Target {
        final List<Object> got = new ArrayList<Object>();

        public void text(CharSequence value) {
            got.add(value);
        }

        public void number(Long value) {
            got.add(value);
        }

        public void flag(Boolean value) {
            got.add(value);
        }

        public void map(Map<String, Integer> value) {
            got.add(value.get("a"));
        }

        public void none() {
            got.add("none");
        }
    }

    /**
     * Builds a task with no converter, which leaves CraneTask to pick one from the parameter type.
     */
    private static CraneTask task(Target target, String method, Class<?> type) throws Exception {
        return new CraneTask.Builder().bean(target).method(Target.class.getMethod(method, type))
                .parameterType(type).build();
    }

    @Test
    public void craneTaskChoosesItsConverterAndRethrowsAStoredException() throws Exception {
        Target target = new Target();
        // With no converter, CharSequence gets the text as given and Long gets 5 as a Long, which
        // the class check below confirms.
        task(target, "text", CharSequence.class).invoke("5");
        task(target, "number", Long.class).invoke("5");
        // An explicit BooleanConverter reads yes as false, and the JsonConverter reads {"a":3}
        // into a map whose a is 3.
        new CraneTask.Builder().bean(target).method(Target.class.getMethod("flag", Boolean.class))
                .parameterType(Boolean.class).converter(new BooleanConverter()).build().invoke("yes");
        new CraneTask.Builder().bean(target).method(Target.class.getMethod("map", Map.class))
                .parameterType(Map.class).converter(new JsonConverter()).build().invoke("{\"a\":3}");
        // A method with no parameter runs and ignores the text.
        new CraneTask.Builder().bean(target).method(Target.class.getMethod("none")).build().invoke(" ");
        assertEquals("[5, 5, false, 3, none]", target.got.toString());
        assertEquals(Long.class, target.got.get(1).getClass());

        Exception stored = new NoSuchMethodException("gone");
        try {
            // A builder given an exception and no method throws that same instance on invoke, as
            // assertSame checks.
            new CraneTask.Builder().bean(target).exception(stored).build().invoke("x");
            fail("the stored exception was not thrown");
        } catch (NoSuchMethodException e) {
            assertSame(stored, e);
        }
    }

    @Test
    public void convertersRefuseBadText() {
        // IntegerConverter rejects trailing text such as 4x, and JsonConverter rejects broken JSON
        // with IllegalArgumentException; BooleanConverter does not reject yes but reads it as
        // false.
        try {
            new IntegerConverter().convertTo("4x");
            fail("4x read as an Integer");
        } catch (NumberFormatException expected) {
        }
        try {
            new JsonConverter<Long>(Long.class).convertTo("{");
            fail("{ read as JSON");
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(new BooleanConverter().convertTo("yes"));
    }
}
