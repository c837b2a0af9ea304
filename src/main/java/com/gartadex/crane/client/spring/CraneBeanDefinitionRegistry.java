/*
 * Runs when a configuration class imports it, and adds two bean definitions unless matching beans
 * already exist: the @Crane annotation post-processor and a ScheduleManager. With a bean factory
 * available, it checks for existing beans by type. Without one, it can only check fixed bean
 * names, and it logs a warning. The ScheduleManager definition takes its two ports from the
 * importing class's @CraneConfiguration attributes, replacing missing or out-of-range values with
 * defaults. It is registered under the internal name that CraneTaskRegistrar later checks for.
 */
package com.gartadex.crane.client.spring;

import com.gartadex.crane.client.ScheduleManager;
import com.gartadex.crane.client.spring.annotation.CraneConfiguration;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.ObjectUtils;

@Order(Ordered.HIGHEST_PRECEDENCE)
public class CraneBeanDefinitionRegistry implements ImportBeanDefinitionRegistrar, BeanFactoryAware {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Accepted acceptor ports run from 8410 to 8430 inclusive; the callback port has only a lower
     * bound.
     */
    private static final int MIN_ACCEPTOR_PORT = 8410;
    private static final int MAX_ACCEPTOR_PORT = 8430;
    private static final int DEFAULT_ACCEPTOR_PORT = 8410;
    private static final int MIN_CALLBACK_PORT = 8383;
    private static final int DEFAULT_CALLBACK_PORT = 8383;
    private ConfigurableListableBeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // A factory of any other type leaves the field null, which sends registerBeanDefinitions
        // down its name-only branch.
        if (beanFactory instanceof ConfigurableListableBeanFactory) {
            this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
        }
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {

        if (beanFactory == null) {
            logger.warn("It is better to use CraneConfiguration WITHOUT any xml configuration file," +
                    " injected by @Configuration or Spring Boot purely");
            // Name checks only see definitions registered under these exact names, so a
            // ScheduleManager defined under another name is not detected here.
            if (!registry.containsBeanDefinition("com.gartadex.crane.client.spring.internalCraneAnnotationProcessor")) {
                registry.registerBeanDefinition("com.gartadex.crane.client.spring.internalCraneAnnotationProcessor",
                        new RootBeanDefinition(CraneAnnotationBeanPostProcessor.class));
            }
            if (!registry.containsBeanDefinition("com.gartadex.crane.client.internalScheduleManager")) {
                registerScheduleManager(importingClassMetadata, registry);
            }
            return;
        }
        // The type lookup includes non-singletons but disallows eager initialization. It finds a
        // user-defined ScheduleManager under any name without creating beans early.
        if (ObjectUtils.isEmpty(beanFactory.getBeanNamesForType(CraneAnnotationBeanPostProcessor.class, true, false))) {
            registry.registerBeanDefinition("com.gartadex.crane.client.spring.internalCraneAnnotationProcessor",
                    new RootBeanDefinition(CraneAnnotationBeanPostProcessor.class));
        }
        if (ObjectUtils.isEmpty(beanFactory.getBeanNamesForType(ScheduleManager.class, true, false))) {
            registerScheduleManager(importingClassMetadata, registry);
        }
    }

    private void registerScheduleManager(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        GenericBeanDefinition managerDefinition = new GenericBeanDefinition();
        managerDefinition.setBeanClass(ScheduleManager.class);
        // The container calls the manager's destroy method on shutdown.
        managerDefinition.setDestroyMethodName("destroy");
        boolean isAnnotated = importingClassMetadata.isAnnotated(CraneConfiguration.class.getName());
        if (isAnnotated) {
            Map<String, Object> attributes = importingClassMetadata
                    .getAnnotationAttributes(CraneConfiguration.class.getName());

            if (attributes != null && !attributes.isEmpty()) {
                // The cast expects the annotation to declare this attribute as an int.
                Integer taskAcceptorPort = (Integer) attributes.get("taskAcceptorPort");
                // For example, 8420 is kept, while 9000 or 8000 falls back to 8410.
                if (taskAcceptorPort != null
                        && taskAcceptorPort >= MIN_ACCEPTOR_PORT
                        && taskAcceptorPort <= MAX_ACCEPTOR_PORT) {
                    managerDefinition.getPropertyValues().add("taskAcceptorPort", taskAcceptorPort);
                } else {
                    managerDefinition.getPropertyValues().add("taskAcceptorPort", DEFAULT_ACCEPTOR_PORT);
                }
                Integer taskCallBackPort = (Integer) attributes.get("taskCallBackPort");
                // For example, 9000 is kept, while 8000 falls back to 8383.
                if (taskCallBackPort != null && taskCallBackPort >= MIN_CALLBACK_PORT) {
                    managerDefinition.getPropertyValues().add("taskCallBackPort", taskCallBackPort);
                } else {
                    managerDefinition.getPropertyValues().add("taskCallBackPort", DEFAULT_CALLBACK_PORT);
                }
            } else {
                // An annotation with no attributes gets both defaults, the same as a class without
                // @CraneConfiguration.
                managerDefinition.getPropertyValues().add("taskAcceptorPort",DEFAULT_ACCEPTOR_PORT );
                managerDefinition.getPropertyValues().add("taskCallBackPort", DEFAULT_CALLBACK_PORT);
            }
        } else {
            managerDefinition.getPropertyValues().add("taskAcceptorPort", DEFAULT_ACCEPTOR_PORT);
            managerDefinition.getPropertyValues().add("taskCallBackPort", DEFAULT_CALLBACK_PORT);
        }
        // CraneTaskRegistrar compares against this fixed name to tell the internal manager from a
        // user-defined one.
        BeanDefinitionHolder holder = new BeanDefinitionHolder(managerDefinition, "com.gartadex.crane.client.internalScheduleManager");
        BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);
    }
}
