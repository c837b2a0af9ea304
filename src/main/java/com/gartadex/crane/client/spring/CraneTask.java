/*
 * Holds one @Crane method with its bean and turns a string argument into the reflective call,
 * converting the argument first when a converter is set. A Builder gathers the parts. When no
 * converter was given and the parameter type cannot hold a String, the constructor adds a
 * JsonConverter for that type.
 */
package com.gartadex.crane.client.spring;

import com.gartadex.crane.client.common.convert.Converter;
import com.gartadex.crane.client.common.convert.JsonConverter;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

public class CraneTask {

    private Object bean;

    private Method method;

    private Converter converter;

    private Exception exception;

    private CraneTask(Builder b) {
        this.bean = b.bean;
        this.method = b.method;
        this.exception = b.exception;
        this.converter = b.converter;
        // Example: a Long parameter gets a JsonConverter, while String, CharSequence or Object
        // parameters receive the raw string.
        if (b.parameterType != null && !b.parameterType.isAssignableFrom(String.class)
                && b.converter == null) {
            this.converter = new JsonConverter<>(b.parameterType);
        }
    }

    public void invoke(String arg) throws Exception {
        // A stored exception makes every call fail with it before the method is touched.
        if (this.exception != null) {
            throw this.exception;
        }
        // A null, empty or whitespace-only argument calls the method with no arguments.
        if (StringUtils.isBlank(arg)) {
            method.invoke(bean);
        } else {
            if (converter != null) {
                method.invoke(this.bean, this.converter.convertTo(arg));
            } else {
                method.invoke(this.bean, arg);
            }
        }
    }

    public static class Builder {

        private Object bean;

        private Method method;

        private Class parameterType;

        private Converter converter;

        private Exception exception;

        public Builder bean(Object bean) {
            this.bean = bean;
            return this;
        }

        public Builder method(Method method) {
            this.method = method;
            return this;
        }

        public Builder parameterType(Class parameterType) {
            this.parameterType = parameterType;
            return this;
        }

        public Builder exception(Exception exception) {
            this.exception = exception;
            return this;
        }

        public Builder converter(Converter converter) {
            this.converter = converter;
            // The target type is read from parameterType at this moment, so parameterType must be
            // set before this call to take effect.
            if (this.converter instanceof JsonConverter) {
                JsonConverter jsonConverter = (JsonConverter) this.converter;
                jsonConverter.setToType(this.parameterType);
            }
            return this;
        }

        public CraneTask build() {
            return new CraneTask(this);
        }

    }


}
