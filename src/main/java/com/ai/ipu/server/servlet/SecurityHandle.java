package com.ai.ipu.server.servlet;

import com.ai.ipu.server.config.MobileConfig;

/**
 * 安全处理器
 * 
 */
public class SecurityHandle {
    /**
     * 获取资源密钥
     * 
     * @return 配置项resKey的值，未配置时为null
     * @throws Exception
     *             读取配置异常
     */
    public String getResKey() throws Exception {
        // With a null default, a missing key reaches callers as null rather than an empty string.
        return MobileConfig.getValue("resKey", null);
    }
}
