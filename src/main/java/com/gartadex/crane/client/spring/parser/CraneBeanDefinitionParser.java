/*
 * Turns one annotation-driven XML element into two bean definitions: an infrastructure-role
 * post-processor named by a class string, and a ScheduleManager whose ports come from the
 * element's attributes. parse wraps the post-processor registration in a composite component tied
 * to the tag, then registers the manager after popping it. Both use fixed bean names, so a
 * repeated element reports an error rather than registering again. Blank, unparsable or
 * out-of-range port attributes are dropped, leaving ScheduleManager's own defaults.
 */
package com.gartadex.crane.client.spring.parser;

import com.gartadex.crane.client.ScheduleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.parsing.BeanComponentDefinition;
import org.springframework.beans.factory.parsing.CompositeComponentDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * 
 *解析crane:annotation-driven标签
 * 
 **/
public class CraneBeanDefinitionParser implements BeanDefinitionParser {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Fixed names let the containsBeanDefinition checks detect a repeated element.
     */
    public static final String                CRANE_ANNOTATION_PROCESSOR_BEAN_NAME = "com.gartadex.crane.client.spring.internalCraneAnnotationProcessor";

    public static final String                SCHEDULE_MANAGER_BEAN_NAME           = "com.gartadex.crane.client.internalScheduleManager";

    /**
     * Attribute names read from the XML element; the same strings are used as ScheduleManager
     * property names.
     */
    public static final String                TASK_ACCEPTOR_PORT                   = "taskAcceptorPort";

    public static final String                TASK_CALLBACK_PORT                   = "taskCallBackPort";

    /**
     * {@inheritDoc}
     */
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        Object source = parserContext.extractSource(element);

        final CompositeComponentDefinition compDefinition = new CompositeComponentDefinition(
                element.getTagName(), source);
        // Components registered until the pop below are nested under this tag's composite
        // definition.
        parserContext.pushContainingComponent(compDefinition);

        BeanDefinitionRegistry registry = parserContext.getRegistry();

        // CraneAnnotationBeanPostProcessor
        if (!registry.containsBeanDefinition(CRANE_ANNOTATION_PROCESSOR_BEAN_NAME)) {
            // The post-processor is referenced by class name string rather than a class literal.
            final BeanDefinitionBuilder builder = BeanDefinitionBuilder
                    .genericBeanDefinition("com.gartadex.crane.client.spring.CraneAnnotationBeanPostProcessor");
            builder.getRawBeanDefinition().setSource(source);
            registerPostProcessor(parserContext, builder, CRANE_ANNOTATION_PROCESSOR_BEAN_NAME);
        } else {
            // Reports a problem instead of replacing the existing definition.
            parserContext
                    .getReaderContext()
                    .error("Only one CraneAnnotationBeanPostProcessor may exist within the context.",
                            source);
        }

        parserContext.popAndRegisterContainingComponent();

        // ScheduleManager
        registerScheduleManager(element, parserContext);

        // Returning null is allowed here because every definition was already put straight into
        // the registry.
        return null;
    }

    /**
     * parse int
     * 
     * @param port
     * @return
     */
    private int parseInteger(String port) {
        // Any parse failure, for example "84x0", logs a warning and yields -1, which both port
        // checks reject.
        try {
            return Integer.parseInt(port);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        return -1;
    }

    /**
     * register schedule manager
     * 
     * @param element
     * @param parserContext
     */
    protected void registerScheduleManager(Element element, ParserContext parserContext) {
        // ScheduleManager
        BeanDefinitionRegistry registry = parserContext.getRegistry();

        Object source = parserContext.extractSource(element);

        if (!registry.containsBeanDefinition(SCHEDULE_MANAGER_BEAN_NAME)) {
            GenericBeanDefinition managerDefinition = new GenericBeanDefinition();
            managerDefinition.setBeanClass(ScheduleManager.class);
            // Spring invokes ScheduleManager's destroy method when the context shuts down.
            managerDefinition.setDestroyMethodName("destroy");

            // task acceptor port
            String taskAcceptorPort = element.getAttribute(TASK_ACCEPTOR_PORT);
            // DOM getAttribute returns an empty string for an absent attribute, so hasText skips
            // it and the default stays.
            if (StringUtils.hasText(taskAcceptorPort)) {
                int port = parseInteger(taskAcceptorPort);
                // Only 8410 to 8430 inclusive is accepted; 8500 or -1 is silently ignored.
                if (port >= 8410 && port <= 8430) {
                    managerDefinition.getPropertyValues().add("taskAcceptorPort", port);
                }
            }

            // task callback port
            String taskCallBackPort = element.getAttribute(TASK_CALLBACK_PORT);
            if (StringUtils.hasText(taskCallBackPort)) {
                int port = parseInteger(taskCallBackPort);
                // The callback port needs only to be positive; 0 or the -1 failure value is
                // ignored.
                if (port > 0) {
                    managerDefinition.getPropertyValues().add("taskCallBackPort", port);
                }
            }

            BeanDefinitionHolder holder = new BeanDefinitionHolder(managerDefinition,
                    SCHEDULE_MANAGER_BEAN_NAME);

            // Registers under the fixed name plus any aliases the holder carries, which here are
            // none.
            BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);

        } else {
            parserContext.getReaderContext().error(
                    "Only one ScheduleManager may exist within the context.", source);
        }
    }

    /**
     * register bean
     * 
     * @param parserContext
     * @param builder
     * @param beanName
     */
    private static void registerPostProcessor(ParserContext parserContext,
                                              BeanDefinitionBuilder builder, String beanName) {

        // The infrastructure role marks the post-processor as internal framework support rather
        // than an application bean.
        builder.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
        parserContext.getRegistry().registerBeanDefinition(beanName,
                builder.getBeanDefinition());
        // A holder wraps the same name for registerComponent, which adds it to the composite
        // pushed in parse.
        BeanDefinitionHolder holder = new BeanDefinitionHolder(builder.getBeanDefinition(), beanName);
        parserContext.registerComponent(new BeanComponentDefinition(holder));
    }

}
