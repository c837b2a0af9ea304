package com.gartadex.crane.client.spring.annotation;

import com.gartadex.crane.client.spring.CraneBeanDefinitionRegistry;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 
 *允许自定义一些端口等参数
 * 
 **/
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Configuration
@Import(CraneBeanDefinitionRegistry.class)
public @interface CraneConfiguration {

    /**
     * 任务接收端口
     * 
     * @return
     */
    int taskAcceptorPort() default 8410;

    /**
     * 回调端口
     * 
     * @return
     */
    int taskCallBackPort() default 8383;
}
