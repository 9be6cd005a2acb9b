/*
 * Computes a file's MD5 digest and returns it as lowercase hexadecimal text, reading the whole
 * file into memory first.
 */
package com.ai.ipu.basic.cipher;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * MD5摘要
 * 
 */
public class MD5 {
    /**
     * 计算文件MD5
     * 
     * @param file
     *            文件
     * @return 小写十六进制的MD5
     * @throws Exception
     *             IO或摘要异常
     */
    public static String hexDigestByFile(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // "%02x" keeps leading zeros, so each of the 16 digest bytes gives two characters: -1
            // gives "ff", 10 gives "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
