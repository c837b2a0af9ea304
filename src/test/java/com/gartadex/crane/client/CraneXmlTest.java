/*
 * Starts crane nodes from XML application contexts and checks them from outside through a
 * CallBackListener that waits for commands from the node and sends schedules to it. Each context
 * is built by xml(), so the TestTasks bean is always present and its @Crane methods are the tasks
 * the node offers. Each test uses its own pair of ports and closes the listener in finally, even
 * when an assertion fails. The parser test never refreshes a context; it only reads the bean
 * definition that the tag produces.
 */
package com.gartadex.crane.client;

import com.gartadex.crane.netty.exception.RemotingSendRequestException;
import com.gartadex.crane.netty.protocol.CommandType;

import org.junit.Test;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.parsing.BeanDefinitionParsingException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Nodes started from an XML context with crane:annotation-driven.
 */
public class CraneXmlTest {

    /**
     * Wraps the given fragment in a beans root that declares the beans and crane namespaces with
     * their schema locations, then appends a TestTasks bean after it; getBytes() encodes the text
     * in the platform's default charset.
     */
    static ByteArrayResource xml(String beans) {
        return new ByteArrayResource(("<beans xmlns=\"http://www.springframework.org/schema/beans\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:crane=\"http://www.gartadex.com/schema/crane\""
                + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
                + " http://www.springframework.org/schema/beans/spring-beans.xsd"
                + " http://www.gartadex.com/schema/crane http://www.gartadex.com/schema/crane/crane.xsd\">"
                + beans + "<bean class=\"com.gartadex.crane.client.TestTasks\"/></beans>").getBytes());
    }

    @Test
    public void annotationDrivenStartsTheNodeOnItsPortsAndCloseStopsIt() throws Exception {
        // The two numbers are the taskCallBackPort and taskAcceptorPort set on the tag below, so
        // the listener and the node meet on them.
        CallBackListener scheduler = new CallBackListener(8384, 8411);
        try {
            GenericXmlApplicationContext context = new GenericXmlApplicationContext(
                    xml("<crane:annotation-driven taskAcceptorPort=\"8411\" taskCallBackPort=\"8384\"/>"));
            // The first NodeRegistry the node sends must carry 8411, which shows that the
            // taskAcceptorPort attribute reached the running node.
            assertEquals(8411, ((TaskNode) scheduler.await(CommandType.NodeRegistry, null)).getPort());
            String traceId = scheduler.schedule("echo", "xml-echo", "xml");
            // The wait is for the ScheduleReceiveResult with the trace id that schedule just
            // returned, and that result's run state must be 1.
            assertEquals(1, scheduler.await(CommandType.ScheduleReceiveResult, traceId).getRunState());
            context.close();
            // After close the node must no longer accept work: a send that still succeeds fails
            // the test, and only RemotingSendRequestException counts as the expected outcome.
            try {
                scheduler.schedule("echo", "xml-echo", "closed");
                fail("the node still listens after close");
            } catch (RemotingSendRequestException expected) {
            }
        } finally {
            scheduler.close();
        }
    }

    @Test
    public void userDefinedManagerGetsTheCraneTasksAndRegistersAgain() throws Exception {
        CallBackListener scheduler = new CallBackListener(8386, 8413);
        try {
            // annotation-driven sits beside the user's own ScheduleManager bean, which gets its
            // ports as plain properties and its init and destroy methods from the bean tag.
            GenericXmlApplicationContext context = new GenericXmlApplicationContext(xml("<crane:annotation-driven/>"
                    + "<bean id=\"myManager\" class=\"com.gartadex.crane.client.ScheduleManager\" init-method=\"init\""
                    + " destroy-method=\"destroy\"><property name=\"taskAcceptorPort\" value=\"8413\"/>"
                    + "<property name=\"taskCallBackPort\" value=\"8386\"/></bean>"));
            // The user's manager, not only one made by the tag, must know the echo task of
            // TestTasks.
            assertTrue(context.getBean("myManager", ScheduleManager.class).getInitedJobs().containsKey("echo"));
            // Waits for a NodeRegistry that lists echo at a moment when two registrations have
            // arrived, so the node registered once and then again with the crane tasks.
            scheduler.await(command -> command.getType() == CommandType.NodeRegistry
                    && ((TaskNode) command).getJobs().contains("echo") && scheduler.count(CommandType.NodeRegistry) == 2);
            String traceId = scheduler.schedule("echo", "user-echo", "mine");
            assertEquals(1, scheduler.await(CommandType.ScheduleReceiveResult, traceId).getRunState());
            context.close();
        } finally {
            scheduler.close();
        }
    }

    /**
     * Reads the tag into a bare DefaultListableBeanFactory and refreshes nothing, so no node
     * starts; the ports then show as property values of the internalScheduleManager definition, or
     * as null where the parser set none.
     */
    private static MutablePropertyValues managerPorts(String attributes) {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        new XmlBeanDefinitionReader(factory).loadBeanDefinitions(xml("<crane:annotation-driven " + attributes + "/>"));
        return factory.getBeanDefinition("com.gartadex.crane.client.internalScheduleManager").getPropertyValues();
    }

    @Test
    public void parserKeepsOnlyPortsInItsRangesAndRefusesASecondTag() {
        // 8430 and 1 are both kept, as Integers.
        MutablePropertyValues kept = managerPorts("taskAcceptorPort=\"8430\" taskCallBackPort=\"1\"");
        assertEquals(8430, kept.get("taskAcceptorPort"));
        assertEquals(1, kept.get("taskCallBackPort"));
        // 9000 and 0 lie outside the ranges, so neither property is set.
        MutablePropertyValues dropped = managerPorts("taskAcceptorPort=\"9000\" taskCallBackPort=\"0\"");
        assertNull(dropped.get("taskAcceptorPort"));
        assertNull(dropped.get("taskCallBackPort"));
        // One unparsable value leaves both ports unset here, not only the bad one.
        MutablePropertyValues unparsable = managerPorts("taskAcceptorPort=\"8409\" taskCallBackPort=\"port\"");
        assertNull(unparsable.get("taskAcceptorPort"));
        assertNull(unparsable.get("taskCallBackPort"));
        try {
            // The attribute text closes the first tag and opens a second, so the document holds
            // two annotation-driven tags, and parsing must throw BeanDefinitionParsingException.
            managerPorts("/><crane:annotation-driven");
            fail("a second annotation-driven tag was accepted");
        } catch (BeanDefinitionParsingException expected) {
        }
    }
}
