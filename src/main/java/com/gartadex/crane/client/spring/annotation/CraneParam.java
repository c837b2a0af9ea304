/*
 * Runtime-visible marker for method parameters that carries one setting, the Converter class to
 * use.
 */
package com.gartadex.crane.client.spring.annotation;

import com.gartadex.crane.client.common.convert.Converter;
import com.gartadex.crane.client.common.convert.JsonConverter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 *任务入参
 * 
 **/
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CraneParam {

    /**
     * Any Converter subtype can be named; when omitted, JsonConverter is used.
     */
    Class<? extends Converter> value() default JsonConverter.class;

}
