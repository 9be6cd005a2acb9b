/*
 * Produces the same res.version.properties map as VersionTool, but resolves the root the way
 * FileEncryptToolRest does, so it also works when the classes directory is not under WEB-INF. main
 * records the debug flag and extra top-level filter names, calls initWebappRoot to set WEBAPP_ROOT
 * and the key prefix REPLACE_WEBAPP_ROOT, then calls execute. execute keeps the root's children
 * that are not filter names, and createVersionFile walks them with fileOperation, walks encrypt
 * with encryptFileOperation, and stores MD5_PRO. md5File depends on REPLACE_WEBAPP_ROOT, so
 * initWebappRoot must run first.
 */
package com.ai.ipu.server.tool;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.util.SpringBootUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 版本工具
 * 
 */
public class VersionToolRest {
    private static final transient Logger LOG = Logger.getLogger(VersionToolRest.class);
    private static final String MD5_FILE_NAME = "res.version.properties";
    private static final String ENCRYPT_DIR = "encrypt";
    /**
     * Top-level names skipped; execute replaces this with the merged list.
     */
    private static String[] DEFAULT_FILTER_DIRS = {MD5_FILE_NAME, ENCRYPT_DIR, "WEB-INF", "META-INF"};
    private static String[] DEFINE_FILTER_DIRS;
    private static final String[] SUFFIX_FILTERS = {".html"};
    private static final String[] DIR_FILTERS = {"CVS", ".svn"};
    private static String WEBAPP_ROOT;
    /**
     * WEBAPP_ROOT as it appears in File paths once backslashes become slashes; md5File removes it
     * from each path to form the key.
     */
    private static String REPLACE_WEBAPP_ROOT;
    private static String IS_DEBUG;
    /**
     * Static map from relative path to MD5 hex, filled by both walks and written in one go by
     * createVersionFile.
     */
    private static Properties MD5_PRO = new Properties();

    /**
     * 执行器
     */
    public static void execute() {
        if (DEFINE_FILTER_DIRS != null) {
            // Stored back, so a later call starts from the merged list.
            DEFAULT_FILTER_DIRS = StringUtil.mergeStringArray(DEFAULT_FILTER_DIRS, DEFINE_FILTER_DIRS);
        }

        final String[] filterPaths = DEFAULT_FILTER_DIRS;

        // Top-level files and directories are filtered alike by exact name: "js" and "index.html"
        // are kept, "encrypt" is not.
        String[] targetPaths = new File(WEBAPP_ROOT).list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                for (String path : filterPaths) {
                    if (path.equals(name)) {
                        return false;
                    }
                }

                return true;
            }
        });

        // A null listing from an unreadable root fails in transPaths and is logged here.
        try {
            createVersionFile(transPaths(targetPaths));
        } catch (Exception e) {
            LOG.error("Exception:", e);
        }
    }

    private static void initWebappRoot() {
        if (WEBAPP_ROOT == null) {
            String classPath = URI.create(Thread.currentThread().getContextClassLoader().getResource("").toString())
                    .getPath();

            // E.g. "/opt/app/WEB-INF/classes/" gives "/opt/app/"; without that segment, the Spring
            // Boot web root is appended to the class path.
            if (classPath.indexOf("WEB-INF/classes/") > 0) {
                WEBAPP_ROOT = classPath.replace("WEB-INF/classes/", "");
            } else {
                WEBAPP_ROOT = classPath + SpringBootUtil.getWebRoot();
            }
        }

        // Recomputed on every call, even when WEBAPP_ROOT was already set.
        REPLACE_WEBAPP_ROOT = WEBAPP_ROOT;

        boolean isWin = System.getProperty("os.name").toLowerCase().indexOf("win") != -1;

        // Windows URI paths have a slash before the drive letter, e.g. "/C:/app/", which File
        // paths lack.
        if (isWin) {
            REPLACE_WEBAPP_ROOT = REPLACE_WEBAPP_ROOT.substring(1);
        }
    }

    private static String[] transPaths(String[] resPaths) {
        String[] fullPaths = new String[resPaths.length];

        for (int i = 0; i < resPaths.length; i++) {
            fullPaths[i] = WEBAPP_ROOT + resPaths[i];
        }

        return fullPaths;
    }

    public static void createVersionFile(String[] paths) throws Exception {
        BufferedWriter mbw = null;

        try {
            String md5Path = WEBAPP_ROOT + MD5_FILE_NAME;
            File md5File = new File(md5Path);

            // Created before the walks; its name is filtered at the top level, so it never hashes
            // itself.
            if (!md5File.exists()) {
                md5File.createNewFile();
            }

            FileRecursion fileRecursion = new FileRecursion(fileOperation);

            for (String path : paths) {
                fileRecursion.recursion(path);
            }

            // Every file under encrypt is accepted, giving keys such as "encrypt/js/a.js".
            fileRecursion = new FileRecursion(encryptFileOperation);
            fileRecursion.recursion(WEBAPP_ROOT + ENCRYPT_DIR);

            // Overwrites the file with every entry collected so far.
            mbw = new BufferedWriter(new FileWriter(md5File));
            MD5_PRO.store(mbw, "资源文件的版本控制");
        } finally {
            if (mbw != null) {
                try {
                    mbw.close();
                } catch (IOException e) {
                    LOG.error("Exception:", e);
                }
            }
        }
    }

    static void md5File(File file) throws Exception {
        // Example on Windows with REPLACE_WEBAPP_ROOT "C:/app/": the file "C:\app\css\m.css" gives
        // the key "css/m.css".
        String keyPath = file.toString().replace("\\", "/").replace(REPLACE_WEBAPP_ROOT, "");

        String md5 = MD5.hexDigestByFile(file);

        MD5_PRO.put(keyPath, md5);
    }

    /**
     * 文件操作
     */
    static BasicFileOperation fileOperation = new BasicFileOperation() {
        private String isFileEncrypt;

        {
            try {
                isFileEncrypt = MobileConfig.getValue("fileEncrypt", "false");
            } catch (Exception e) {
                LOG.error("Exception:", e);
            }
        }

        /**
         * 计算文件MD5
         */
        public void fileDo(File file) throws Exception {
            md5File(file);
        }

        /**
         * 文件过滤
         */
        public boolean fileFliter(File dir, String name) {
            if ("true".equals(IS_DEBUG)) {
                LOG.debug(dir + File.separator + name);
            }

            // With fileEncrypt set to "true", plain .html files are skipped, so .html entries come
            // only from the encrypt walk. Names starting with a dot are always skipped.
            if ("true".equals(isFileEncrypt)) {
                for (String filter : SUFFIX_FILTERS) {
                    if (name.endsWith(filter)) {
                        return false;
                    }
                }
            }

            if (name.startsWith(".")) {
                return false;
            }

            return true;
        }

        /**
         * 文件夹过滤
         */
        public boolean dirFliter(File dir, String name) {
            // Version-control directories are excluded by exact name at every level.
            for (String filter : DIR_FILTERS) {
                if (name.equals(filter)) {
                    return false;
                }
            }

            return true;
        }
    };

    /**
     * 文件操作
     */
    static BasicFileOperation encryptFileOperation = new BasicFileOperation() {
        /**
         * 计算文件MD5
         */
        public void fileDo(File file) throws Exception {
            md5File(file);
        }

        /**
         * 文件过滤
         */
        public boolean fileFliter(File dir, String name) {
            return true;
        }
    };

    /**
     * 入口函数
     * 
     * @param args 参数
     */
    @NonJavaDoc
    public static void main(String[] args) {
        LOG.debug("VersionToolRest begin.");

        // Expects exactly two arguments: the debug flag, then "|"-separated extra names such as
        // "doc|test". Otherwise only an error is logged.
        if (args.length == 2) {
            LOG.debug("args[0] = " + args[0]);
            LOG.debug("args[1] = " + args[1]);

            IS_DEBUG = args[0];

            if (args[1] != null) {
                DEFINE_FILTER_DIRS = args[1].split("\\|");
            }

            initWebappRoot();
            execute();
        } else {
            LOG.error("VersionToolRest param size error.");
        }
    }
}
