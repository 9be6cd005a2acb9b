/*
 * Builds res.version.properties at the webapp root, mapping each resource's root-relative path to
 * the MD5 of its content. main passes a "|"-separated list of extra top-level names to skip and a
 * debug flag. execute keeps the root's children that are not filter names and hands their full
 * paths to createVersionFile. That method walks them with fileOperation, then walks the encrypt
 * directory with encryptFileOperation; both send each file through md5File into the shared static
 * Properties, which is finally written to the file. The static block resolves the root at class
 * initialisation, before main runs.
 */
package com.ai.ipu.server.tool;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.server.config.MobileConfig;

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
public class VersionTool {
    private static final transient Logger LOG = Logger.getLogger(VersionTool.class);
    private static final String MD5_FILE_NAME = "res.version.properties";
    private static final String ENCRYPT_DIR = "encrypt";
    /**
     * Top-level names never walked: the version file itself, the encrypt directory (walked
     * separately), WEB-INF and META-INF.
     */
    private static String[] DEFAULT_FILTER_FILES = {MD5_FILE_NAME, ENCRYPT_DIR, "WEB-INF", "META-INF"};
    private static String BASE_PATH;
    /**
     * Shared by both walks and all calls; a later put for the same path replaces the earlier hash.
     */
    private static Properties pro = new Properties();
    /**
     * The root as it appears in File paths once backslashes become slashes; md5File strips it from
     * each path to form the property key.
     */
    private static String replaceBasePath;
    private static String isDebug;

    static {
        replaceBasePath = getBasePath();
        // On Windows the URI path looks like "/C:/app/" while File paths begin with "C:", so the
        // leading slash is removed to make the two match.
        boolean isWin = System.getProperty("os.name").toLowerCase().indexOf("win") != -1;

        if (isWin) {
            replaceBasePath = replaceBasePath.substring(1);
        }
    }

    /**
     * 执行器
     * 
     * @param paths
     *            版本工具扩展过滤的目录
     */
    public static void execute(String[] paths) {
        if (paths != null) {
            DEFAULT_FILTER_FILES = StringUtil.mergeStringArray(DEFAULT_FILTER_FILES, paths);
        }

        final String[] filterFiles = DEFAULT_FILTER_FILES;

        // Top-level files and directories are treated alike: any child whose name is not exactly a
        // filter name is kept.
        String[] targetPaths = new File(getBasePath()).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                for (String path : filterFiles) {
                    if (path.equals(name)) {
                        return false;
                    }
                }

                return true;
            }
        });

        try {
            createVersionFile(transPaths(targetPaths));
        } catch (Exception e) {
            LOG.error("Exception:", e);
        }
    }

    /**
     * 获取根路径
     * 
     * @return 根路径
     */
    private static String getBasePath() {
        // Computed lazily and cached; if the class path has no "WEB-INF/classes/" segment, it is
        // used unchanged as the root.
        if (BASE_PATH == null) {
            String classPath = URI.create(Thread.currentThread().getContextClassLoader().getResource("").toString())
                    .getPath();
            BASE_PATH = classPath.replace("WEB-INF/classes/", "");
        }

        return BASE_PATH;
    }

    /**
     * 转换路径
     * 
     * @param resPaths
     *            路径
     * @return 转换后的路径
     */
    private static String[] transPaths(String[] resPaths) {
        String[] fullPaths = new String[resPaths.length];

        for (int i = 0; i < resPaths.length; i++) {
            fullPaths[i] = getBasePath() + resPaths[i];
        }

        return fullPaths;
    }

    /**
     * 创建配置文件
     * 
     * @param paths
     *            目录路径
     * @throws Exception
     *             IO异常
     */
    public static void createVersionFile(String[] paths) throws Exception {
        BufferedWriter mbw = null;

        try {
            // The file is created before the walks, and its name is in the top-level filter list,
            // so it is never hashed into itself.
            String md5Path = getBasePath() + MD5_FILE_NAME;
            File md5File = new File(md5Path);

            if (!md5File.exists()) {
                md5File.createNewFile();
            }

            FileRecursion fileRecursion = new FileRecursion(fileOperation);

            for (String path : paths) {
                fileRecursion.recursion(path);
            }

            // Every file under encrypt is hashed with no suffix or dot-file filtering, giving keys
            // such as "encrypt/js/a.js".
            fileRecursion = new FileRecursion(encryptFileOperation);
            fileRecursion.recursion(getBasePath() + ENCRYPT_DIR);

            // FileWriter replaces the previous contents; Properties.store writes the comment line,
            // a timestamp line, then one escaped key=value line per entry.
            mbw = new BufferedWriter(new FileWriter(md5File));
            pro.store(mbw, "资源文件的版本控制");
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

    /**
     * 计算文件MD5
     * 
     * @param file
     *            文件
     * @throws Exception
     *             计算异常
     */
    static void md5File(File file) throws Exception {
        // Example on Windows with replaceBasePath "C:/app/": the file "C:\app\js\a.js" gives the
        // key "js/a.js".
        String keyPath = file.toString().replace("\\", "/").replace(replaceBasePath, "");

        String md5 = MD5.hexDigestByFile(file);

        pro.put(keyPath, md5);
    }

    /**
     * 文件操作
     */
    static BasicFileOperation fileOperation = new BasicFileOperation() {
        private String[] dirFilters = {"CVS", ".svn"};
        private String[] suffixFilters = {".html"};

        private String fileEncrypt;

        {
            try {
                fileEncrypt = MobileConfig.getValue("fileEncrypt", "false");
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
            // Logs every candidate file when the debug flag from main is "true".
            if ("true".equals(isDebug)) {
                LOG.debug(dir + File.separator + name);
            }

            // With fileEncrypt set to "true", plain .html files are left out, so .html entries
            // come only from the encrypt walk. Names starting with a dot are always left out.
            if ("true".equals(fileEncrypt)) {
                for (String filter : suffixFilters) {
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
            // Skips version-control directories by exact name at any depth.
            for (String filter : dirFilters) {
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
     * @param args
     *            参数
     */
    @NonJavaDoc
    public static void main(String[] args) {
        String[] paths = null;

        // Needs at least two arguments: the "|"-separated extra filter names such as "doc|test",
        // then the debug flag. With fewer, nothing is done and nothing is logged.
        if (args != null && args.length > 1) {
            paths = args[0].split("\\|");
            isDebug = args[1];

            execute(paths);
        }
    }
}
