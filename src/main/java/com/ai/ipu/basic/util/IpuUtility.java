/*
 * Writes exceptions with their stack traces to a class-wide log4j logger at error level.
 */
package com.ai.ipu.basic.util;

import org.apache.log4j.Logger;

/**
 * 通用工具
 * 
 */
public class IpuUtility {
    private static final transient Logger log = Logger.getLogger(IpuUtility.class);

    /**
     * 记录异常
     * 
     * @param e
     *            异常，只记录不抛出
     */
    public static void error(Exception e) {
        log.error("Exception:", e);
    }
}
