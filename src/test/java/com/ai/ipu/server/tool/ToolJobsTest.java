/*
 * Runs the encryption and version tools as child processes against fresh copies of the sample web
 * app and checks the files they write. The expected values come straight from the JDK's DES and
 * MD5, not from the project's cipher classes.
 */
package com.ai.ipu.server.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 工具任务测试
 * 
 * Each tool runs as an operator runs it: a new java process whose classpath starts with the
 * classes directory of a temporary copy of the sample web app. The copies sit under a directory
 * whose name has a space, which the classpath URL percent-encodes.
 */
public class ToolJobsTest {
    /**
     * This path is relative, so it resolves against the directory the tests run in.
     */
    private static final Path SAMPLE = Paths.get("example", "webapp");

    /**
     * TemporaryFolder gives each test a new root and deletes it afterwards, along with the copies
     * and tool.log.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * 加密任务：配置文件和页面写成DES密文，其他文件和指定目录跳过，参数个数错误时不写
     */
    @Test
    public void encryptWritesDesCopiesOfConfigFilesAndPages() throws Exception {
        Path root = copy(SAMPLE, temp.getRoot().toPath().resolve("web app"));
        // This file exists only so the skip argument below has something to leave out.
        write(root.resolve("upload/server-config.xml"), "<configs/>");
        Path classes = root.resolve("WEB-INF/classes");

        // One argument is the wrong count, so the tool must create no encrypt directory, yet it
        // must still exit with status 0 because run asserts that.
        run(classes, FileEncryptToolRest.class, "false");
        assertFalse(Files.exists(root.resolve("encrypt")));

        // The second argument is the list of directories, split by "|", that the checks below
        // expect the tool to skip.
        run(classes, FileEncryptToolRest.class, "false", "temp|upload");
        // The key comes from the copy's own mobile.properties, the same file the tool finds first
        // on its classpath.
        Properties settings = load(classes.resolve("mobile.properties"));
        for (String path : new String[] {"res/server-config.xml", "index.html"}) {
            // The expected text is computed from the plain source file, and the path is the
            // failure message, so a mismatch names the file.
            assertEquals(path, desBase64(settings.getProperty("resKey"), read(root.resolve(path))),
                    read(root.resolve("encrypt/" + path)));
        }
        // js/app.js is neither a configuration file nor a page, so no encrypt/js directory may
        // appear.
        assertFalse(Files.exists(root.resolve("encrypt/js")));
        assertFalse(Files.exists(root.resolve("encrypt/upload")));
    }

    /**
     * 版本任务：每个资源文件一行MD5，过滤项不在其中，加密目录的文件都在
     */
    @Test
    public void versionToolWritesMd5OfEachResource() throws Exception {
        Path root = copy(SAMPLE, temp.getRoot().toPath().resolve("web app"));
        write(root.resolve("upload/a.js"), "var a;");
        write(root.resolve("encrypt/index.html"), "cipher text");

        // VersionTool takes the skip list first and the flag second, the reverse of
        // FileEncryptToolRest.
        run(root.resolve("WEB-INF/classes"), VersionTool.class, "temp|upload", "false");

        // A HashMap equals a Properties when both hold the same entries, so the file must contain
        // exactly these three keys. Files skipped through upload, the root index.html and WEB-INF
        // content must not be listed, while the encrypt copy must be.
        assertEquals(md5s(root, "js/app.js", "res/server-config.xml", "encrypt/index.html"),
                load(root.resolve("res.version.properties")));
    }

    /**
     * Rest版本任务：WEB-INF之外的类目录以其static目录为根
     */
    @Test
    public void versionToolRestUsesSpringBootStaticRoot() throws Exception {
        Path classes = temp.getRoot().toPath().resolve("boot app/classes");
        // The web app sits under classes/static, the root returned by SpringBootUtil.getWebRoot,
        // and its WEB-INF/classes content is copied up so mobile.properties is on the tool's
        // classpath.
        Path root = copy(SAMPLE, classes.resolve("static"));
        copy(root.resolve("WEB-INF/classes"), classes);
        write(root.resolve("upload/a.js"), "var a;");

        // This tool takes the flag first and the skip list second.
        run(classes, VersionToolRest.class, "false", "upload");

        // Keys are relative to the static root, not to the classes directory.
        assertEquals(md5s(root, "js/app.js", "res/server-config.xml"), load(root.resolve("res.version.properties")));
    }

    private static Path copy(Path from, Path to) throws Exception {
        // Files.walk yields a directory before its contents, so each directory exists before files
        // are copied into it, and the try block closes the stream.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The start path relativizes to an empty path, so it maps to "to" itself.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy without options throws if the target already exists.
                    Files.copy(path, target);
                }
            }
        }
        return to;
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static Properties load(Path file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    private void run(Path classes, Class<?> tool, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        // The copy's classes directory comes first, so its resources, such as mobile.properties,
        // take precedence over any with the same name later on the test classpath.
        command.add(classes + File.separator + File.pathSeparator + System.getProperty("java.class.path"));
        command.add(tool.getName());
        for (String arg : args) {
            command.add(arg);
        }
        // The child's output and errors go to tool.log and are appended run after run.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(temp.getRoot(), "tool.log"))).start();
        // A tool still running after 60 seconds is killed, and the exit-status check below then
        // fails the test.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        assertEquals(0, process.exitValue());
    }

    private static Map<String, String> md5s(Path root, String... paths) throws Exception {
        Map<String, String> expected = new HashMap<>();
        for (String path : paths) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(root.resolve(path)))) {
                // The same lowercase two-digit format as MD5.hexDigestByFile, so the strings
                // compare directly.
                hex.append(String.format("%02x", b));
            }
            expected.put(path, hex.toString());
        }
        return expected;
    }

    private static String desBase64(String key, String text) throws Exception {
        // This spells out the mode and padding the JDK uses for a bare "DES", so equal output
        // shows the tool encrypts in that mode.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
