package com.ai.ipu.server.config;

import java.io.InputStream;
import java.util.Properties;

/**
 * 移动配置
 * 
 * Reads the settings file mobile.properties once through the thread's context class loader.
 */
public class MobileConfig {
    private static final String CONFIG_FILE = "mobile.properties";
    private static Properties config;

    /**
     * 获取配置项
     * 
     * @param name
     *            配置名
     * @param defaultValue
     *            文件或配置项不存在时的默认值
     * @return 配置值
     * @throws Exception
     *             读取异常
     */
    public static String getValue(String name, String defaultValue) throws Exception {
        if (config == null) {
            Properties loaded = new Properties();
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG_FILE);

            // A missing file leaves the settings empty, so every lookup returns defaultValue and
            // the file is not looked for again.
            if (in != null) {
                try {
                    loaded.load(in);
                } finally {
                    in.close();
                }
            }

            // This is assigned only after the load finishes. If the load throws, config stays null
            // and the next call tries again.
            config = loaded;
        }

        return config.getProperty(name, defaultValue);
    }
}
