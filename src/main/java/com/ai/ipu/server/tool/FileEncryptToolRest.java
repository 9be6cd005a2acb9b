/*
 * Produces encrypted copies of a web application's resources under an encrypt directory at the
 * webapp root. main reads a debug flag and a "|"-separated list of extra top-level directories to
 * skip, resolves the root with initWebappRoot, and then calls execute. execute picks top-level
 * .html files and non-excluded directories and hands their full paths to fileEncrypt. fileEncrypt
 * walks each path with FileRecursion driven by the shared fileOperation, whose fileFliter chooses
 * the files and whose fileDo writes each one's DES-encrypted text to a mirrored path. WEBAPP_ROOT
 * must be set before execute or fileDo run, since both build paths from it.
 */
package com.ai.ipu.server.tool;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.SpringBootUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.security.Key;

import org.apache.log4j.Logger;

/**
 * 文件加密工具
 * 
 */
public class FileEncryptToolRest {
    private static final transient Logger log = Logger.getLogger(FileEncryptToolRest.class);

    private static final String ENCRYPT_PATH = "encrypt";
    /**
     * Top-level names skipped by execute; it is not final because execute replaces it with the
     * merged list.
     */
    private static String[] DEFAULT_FILTER_DIRS = {ENCRYPT_PATH, "WEB-INF", "META-INF"};
    /**
     * Extra top-level names taken from the second command-line argument; null unless main set it.
     */
    private static String[] DEFINE_FILTER_DIRS;
    /**
     * Suffixes of files to encrypt; execute also uses them to admit files at the top level.
     */
    private static final String[] SUFFIX_FILTERS = {".html"};
    /**
     * Exact file names that fileFliter accepts whatever the fileEncrypt setting is.
     */
    private static final String[] CONFIG_FILE = {"server-page.xml", "server-data.xml", "server-config.xml"};
    /**
     * Root path every source and target path is built on by plain concatenation; in the WEB-INF
     * case it ends with a slash.
     */
    private static String WEBAPP_ROOT;
    private static String IS_DEBUG;

    /**
     * 文件执行器
     */
    public static void execute() {
        // The merged array is stored back in DEFAULT_FILTER_DIRS, so a later call starts from the
        // merged list.
        if (DEFINE_FILTER_DIRS != null) {
            DEFAULT_FILTER_DIRS = StringUtil.mergeStringArray(DEFAULT_FILTER_DIRS, DEFINE_FILTER_DIRS);
        }

        final String[] filterPaths = DEFAULT_FILTER_DIRS;

        // Only direct children of the root are listed. A top-level file passes only with a listed
        // suffix, and a directory passes unless its name is exactly a filter name: "js" passes,
        // but "WEB-INF" and "encrypt" do not, so output from an earlier run is not encrypted
        // again.
        String[] targetPaths = new File(WEBAPP_ROOT).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);

                if (file.isFile()) {
                    for (String filter : SUFFIX_FILTERS) {
                        if (name.endsWith(filter)) {
                            return true;
                        }
                    }

                    return false;
                }

                for (String path : filterPaths) {
                    if (path.equals(name)) {
                        return false;
                    }
                }

                return true;
            }
        });

        // If the root is not a readable directory, list returns null and the exception raised in
        // transPaths is caught and logged here.
        try {
            fileEncrypt(transPaths(targetPaths));
        } catch (Exception e) {
            log.error("Exception:", e);
        }
    }

    /**
     * 初始化webapp根路径
     */
    public static void initWebappRoot() {
        // Cached: once set, the root is not recomputed.
        if (WEBAPP_ROOT == null) {
            // The context class loader's resource root is the classes directory, and URI.getPath
            // decodes escapes such as %20 in it.
            String classPath = URI.create(Thread.currentThread().getContextClassLoader().getResource("").toString())
                    .getPath();

            // In an exploded WAR the classes sit under WEB-INF, so "/opt/app/WEB-INF/classes/"
            // gives "/opt/app/"; otherwise the Spring Boot web root is appended to the class path.
            if (classPath.indexOf("WEB-INF/classes/") > 0) {
                WEBAPP_ROOT = classPath.replace("WEB-INF/classes/", "");
            } else {
                WEBAPP_ROOT = classPath + SpringBootUtil.getWebRoot();
            }
        }
    }

    /**
     * 转换路径
     * 
     * @param resPaths
     *            路径数组
     * @return 全路径数组
     */
    private static String[] transPaths(String[] resPaths) {
        // Each entry becomes the root plus the child name, e.g. "/opt/app/" + "js" =
        // "/opt/app/js".
        String[] fullPaths = new String[resPaths.length];

        for (int i = 0; i < resPaths.length; i++) {
            fullPaths[i] = WEBAPP_ROOT + resPaths[i];
        }

        return fullPaths;
    }

    /**
     * 文件加密
     * 
     * @param paths
     *            需要加密的文件路径
     * @throws Exception
     *             文件IO异常
     */
    public static void fileEncrypt(String[] paths) throws Exception {

        // One FileRecursion is reused for every path; fileOperation's filters decide which files
        // reach fileDo.
        FileRecursion fileRecursion = new FileRecursion(fileOperation);

        for (String path : paths) {
            fileRecursion.recursion(path);
        }
    }

    /**
     * 文件操作器
     */
    static BasicFileOperation fileOperation = new BasicFileOperation() {
        private String separator = "/";
        private Key resKey;
        private String isFileEncrypt;

        {
            // Runs once when the class is initialised. A failure is only logged, which leaves
            // isFileEncrypt or resKey null, and "true".equals then treats a null flag as false.
            try {
                isFileEncrypt = MobileConfig.getValue("fileEncrypt", "false");
                resKey = DES.getKey(ServletManager.getSecurityHandle().getResKey());
            } catch (Exception e) {
                log.error("Exception:", e);
            }
        }

        /**
         * 文件操作
         * 
         * @param file
         *            文件
         * @throws Exception
         *             文件IO异常
         */
        public void fileDo(File file) throws Exception {
            // Example on Windows with root "/C:/app/": "C:\app\js\a.js" becomes "C:/app/js/a.js".
            // Removing the root without its leading slash gives "js/a.js", so the target is
            // "/C:/app/encrypt/js/a.js".
            String srcFilePath = file.toString().replace("\\", separator)
                    .replace(WEBAPP_ROOT.substring(1), "");
            String tarFilePath = WEBAPP_ROOT + ENCRYPT_PATH + separator + srcFilePath;

            // The target's parent directory is created first so the FileOutputStream below can
            // open the file.
            String dirPath = tarFilePath.substring(0, tarFilePath.lastIndexOf(separator));

            File dirFile = new File(dirPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            BufferedReader reader = null;
            FileOutputStream out = null;
            OutputStreamWriter ops = null;

            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

                if ("true".equals(IS_DEBUG)) {
                    log.debug(file.getAbsolutePath());
                    log.debug(tarFilePath);
                }

                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[4096];
                int len;
                // Read as characters, so the encrypted content keeps the source's line terminators.
                while ((len = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, len);
                }

                String result = sb.toString();

                // The target is opened only after the whole source has been read, and any existing
                // target is overwritten.
                out = new FileOutputStream(tarFilePath);
                ops = new OutputStreamWriter(out, "UTF-8");

                // The full text is encrypted as one string with the key built in the initialiser,
                // and the result is written as UTF-8.
                String encryptString = DES.encryptString(resKey, result);
                ops.write(encryptString);
            } finally {
                // The writer is closed before its stream so buffered characters are flushed. Close
                // failures here go to IpuUtility, while a failure closing the reader propagates to
                // the caller.
                if (ops != null) {
                    try {
                        ops.close();
                    } catch (IOException e) {
                        IpuUtility.error(e);
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        IpuUtility.error(e);
                    }
                }

                if (reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * 文件过滤
         * 
         * @param dir
         *            文件夹
         * @param name
         *            文件名
         * @return true正常加载，false过滤
         */
        public boolean fileFliter(File dir, String name) {
            // .html files are accepted only when the fileEncrypt setting is "true"; the config
            // files are accepted either way, and every other file is skipped.
            if ("true".equals(isFileEncrypt)) {
                for (String filter : SUFFIX_FILTERS) {
                    if (name.endsWith(filter)) {
                        return true;
                    }
                }
            }

            for (String filter : CONFIG_FILE) {
                if (name.equals(filter)) {
                    return true;
                }
            }

            return false;
        }
    };

    /**
     * 入口函数
     * 
     * @param args
     *            参数
     */
    @NonJavaDoc
    public static void main(String[] args) {
        log.debug("FileEncryptToolRest begin.");

        // Expects exactly two arguments: the debug flag ("true" turns on path logging in fileDo)
        // and "|"-separated extra directory names such as "doc|test". Any other count only logs an
        // error.
        if (args.length == 2) {
            log.debug("args[0] = " + args[0]);
            log.debug("args[1] = " + args[1]);

            IS_DEBUG = args[0];

            if (args[1] != null) {
                DEFINE_FILTER_DIRS = args[1].split("\\|");
            }

            // initWebappRoot must run before execute, because execute lists the root and
            // concatenates paths onto WEBAPP_ROOT.
            initWebappRoot();
            execute();
        } else {
            log.error("FileEncryptToolRest param size error.");
        }
    }
}
