package com.ai.ipu.server.util;

/**
 * Spring Boot工具
 * 
 */
public class SpringBootUtil {
    /**
     * 获取Web根路径
     * 
     * @return 类路径下的静态资源目录，以"/"结尾
     */
    public static String getWebRoot() {
        // This is a location relative to the classpath, not a file-system path. Callers append
        // names after the slash.
        return "static/";
    }
}
