/*
 * Holds one SecurityHandle, created when the class loads, and returns that same instance to every
 * caller.
 */
package com.ai.ipu.server.servlet;

/**
 * 服务管理器
 * 
 */
public class ServletManager {
    private static final SecurityHandle securityHandle = new SecurityHandle();

    /**
     * 获取安全处理器
     * 
     * @return 安全处理器
     */
    public static SecurityHandle getSecurityHandle() {
        return securityHandle;
    }
}
