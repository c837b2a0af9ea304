/*
 * Scans every bean after initialization for methods carrying @Crane and validates each one. Each
 * valid method is wrapped, with its bean and an optional argument converter, into a task, and the
 * task is collected in a private registrar keyed by the resolved task name. Classes found to have
 * no such methods are remembered, so later beans of the same class skip the reflective scan. When
 * this processor's own application context finishes refreshing, the registrar hands the collected
 * tasks to a ScheduleManager bean. The context must therefore be injected before that event,
 * because the registrar looks the manager up through it.
 */
package com.gartadex.crane.client.spring;

import com.gartadex.crane.client.common.convert.Converter;
import com.gartadex.crane.client.spring.annotation.Crane;
import com.gartadex.crane.client.spring.annotation.CraneParam;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

public class CraneAnnotationBeanPostProcessor
        implements BeanPostProcessor, Ordered, ApplicationListener<ContextRefreshedEvent>, ApplicationContextAware,
        BeanFactoryAware {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private ApplicationContext applicationContext;

    private ConfigurableListableBeanFactory beanFactory;

    /**
     * Created here rather than as a bean, so it gets its context only through
     * setApplicationContext below and runs only when finishRegistration calls it.
     */
    private final CraneTaskRegistrar registrar = new CraneTaskRegistrar();

    private final Set<Class<?>> nonAnnotatedClasses = Collections
            .newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>(64));

    @Override
    public int getOrder() {
        // Runs after the other ordered post-processors, so the beans it sees may already be
        // wrapped, for example in proxies.
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {
        // Unwraps AOP proxies so that the scan and the cache key use the user class, while
        // processCrane still receives the proxy itself as the bean.
        final Class<?> targetClass = AopUtils.getTargetClass(bean);
        if (!this.nonAnnotatedClasses.contains(targetClass)) {
            Set<Method> annotatedMethods = new LinkedHashSet<Method>(1);
            // doWithMethods also walks superclasses, so inherited @Crane methods are registered
            // too.
            ReflectionUtils.doWithMethods(targetClass, new ReflectionUtils.MethodCallback() {

                @Override
                public void doWith(Method method) throws IllegalArgumentException, IllegalAccessException {
                    Crane crane = AnnotationUtils.getAnnotation(method, Crane.class);
                    if (crane != null) {
                        processCrane(crane, method, bean);
                        annotatedMethods.add(method);
                    }
                }
            });

            if (annotatedMethods.isEmpty()) {
                this.nonAnnotatedClasses.add(targetClass);
                if (logger.isTraceEnabled()) {
                    logger.trace("No @Crane annotations found on bean class: " + bean.getClass());
                }
            } else {
                // Non-empty set of methods
                if (logger.isDebugEnabled()) {
                    logger.debug(annotatedMethods.size() + " @Crane methods processed on bean '" + beanName + "': "
                            + annotatedMethods);
                }
            }
        }
        return bean;
    }

    protected void processCrane(Crane crane, Method method, Object bean) {
        try {
            Class<?>[] parameterTypes = method.getParameterTypes();
            int parameterLength = parameterTypes.length;
            // Both checks throw IllegalArgumentException, which the outer catch rethrows as an
            // IllegalStateException that names the method.
            Assert.isTrue(void.class == method.getReturnType(), "Only void-returning methods may be annotated with @Crane");
            Assert.isTrue(parameterLength < 2, "Only no-arg or one-arg methods may be annotated with @Crane");
            //Java dynamic proxy only intercepts public interface methods
            if (AopUtils.isJdkDynamicProxy(bean)) {
                try {
                    // A JDK proxy exposes only interface methods, so the target-class method is
                    // swapped for the proxy's public method with the same signature. If no
                    // interface declares it, startup fails.
                    method = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
                } catch (SecurityException ex) {
                    ReflectionUtils.handleReflectionException(ex);
                } catch (NoSuchMethodException ex) {
                    throw new IllegalStateException(String.format(
                            "@Crane method '%s' found on bean target class '%s' but not found in any interface(s) for a" + " dynamic proxy. Either pull the method up to a declared interface or switch to"
                                    + " subclass (CGLIB) proxies by setting proxy-target-class/proxyTargetClass" + " to 'true'",
                            method.getName(), method.getDeclaringClass().getSimpleName()));
                }
            }
            // A private method cannot be delegated through a CGLIB subclass
            else if (AopUtils.isCglibProxy(bean) && Modifier.isPrivate(method.getModifiers())) {
                throw new IllegalStateException(String.format("@Crane method '%s' found on CGLIB proxy for target class '%s'" + " but cannot be delegated to target bean. Switch its"
                        + " visibility to package or protected.", method.getName(), method.getDeclaringClass().getSimpleName()));
            }
            String taskName = crane.value();
            // Placeholders in the annotation value are resolved here. If the result is blank, the
            // method is skipped without error and no task is registered.
            taskName = beanFactory.resolveEmbeddedValue(taskName);
            if (StringUtils.hasText(taskName)) {
                CraneTask.Builder builder = new CraneTask.Builder();
                builder.bean(bean);
                builder.method(method);
                if (parameterLength > 0) {
                    // Must be set before converter() below, because the builder passes this type
                    // to a JsonConverter when one is supplied.
                    builder.parameterType(parameterTypes[0]);
                }
                Annotation[][] annotations = method.getParameterAnnotations();
                // Only the first @CraneParam in a parameter's annotations is used. The break
                // leaves only the inner loop, and with at most one parameter this yields at most
                // one converter.
                for (int i = 0; i < annotations.length; i++) {
                    Annotation[] pas = annotations[i];
                    for (int j = 0; j < pas.length; j++) {
                        Annotation pa = pas[j];
                        if (pa instanceof CraneParam) {
                            CraneParam cp = (CraneParam) pa;
                            Class<? extends Converter> converter = cp.value();
                            if (!Converter.class.isAssignableFrom(converter)) {
                                throw new IllegalArgumentException(String.format("%s should be assignable from Converter<T>", converter.getName()));
                            }
                            try {
                                // The converter class needs an accessible no-arg constructor. Any
                                // creation failure becomes a CraneBeansException, which the catch
                                // below does not wrap.
                                builder.converter(converter.newInstance());
                            } catch (Exception e) {
                                throw new CraneBeansException("create converter error", e);
                            }
                            break;
                        }
                    }
                }
                // If the same task name is registered twice, only the later method is kept.
                registrar.addCraneTask(taskName, builder.build());
            }
        } catch (IllegalArgumentException ex) {
            throw new IllegalStateException("Encountered invalid @Crane method '" + method.getName() + "': " + ex.getMessage());
        }

    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Refresh events from other contexts, such as a child context, are ignored. A repeated
        // refresh of this context runs registration again.
        if (event.getApplicationContext() == applicationContext) {
            // Running in an ApplicationContext -> register tasks "as early as possible"
            finishRegistration();
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        this.registrar.setApplicationContext(applicationContext);
    }

    private void finishRegistration() {
        this.registrar.afterPropertiesSet();
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // resolveEmbeddedValue in processCrane needs the configurable factory, so any other
        // factory type is rejected at startup.
        if (!(beanFactory instanceof ConfigurableListableBeanFactory)) {
            throw new IllegalArgumentException("CraneAnnotationBeanPostProcessor requires a ConfigurableListableBeanFactory");
        }
        this.beanFactory = (ConfigurableListableBeanFactory) beanFactory;
    }
}
