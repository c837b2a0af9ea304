package com.gartadex.crane.client.spring;

import org.springframework.beans.BeansException;

/**
 * Exceptions thrown when creating beans.
 */
public class CraneBeansException extends BeansException {

    /**
     * Constructor with error message
     *
     * @param msg the detail message
     */
    public CraneBeansException(String msg) {
        super(msg);
    }

    /**
     * Constructor with error message and cause
     *
     * @param msg the detail message
     * @param cause the original exception
     */
    public CraneBeansException(String msg, Throwable cause) {
        // Being a BeansException, this is unchecked and propagates out of bean post-processing as
        // it is.
        super(msg, cause);
    }
}
