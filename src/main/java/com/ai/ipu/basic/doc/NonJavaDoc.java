package com.ai.ipu.basic.doc;

/**
 * 非文档标记
 * 
 * Marks a method, such as a tool's main, that is left out of the API documentation.
 */
public @interface NonJavaDoc {
}
