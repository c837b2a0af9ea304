/*
 * Spring XML namespace handler that routes the annotation-driven element of its namespace to
 * CraneBeanDefinitionParser.
 */
package com.gartadex.crane.client.spring.handler;

import com.gartadex.crane.client.spring.parser.CraneBeanDefinitionParser;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * 
 *crane命名空间处理器
 * 
 **/
public class CraneNamespaceHandler extends NamespaceHandlerSupport {

    /**
     * {@inheritDoc}
     */
    public void init() {

        // Spring calls init before parsing, so this element name must match the tag's local name
        // exactly.
        registerBeanDefinitionParser("annotation-driven",
                        new CraneBeanDefinitionParser());
    }

}
