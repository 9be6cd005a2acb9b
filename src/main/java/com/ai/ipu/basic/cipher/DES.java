package com.ai.ipu.basic.cipher;

import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密
 * 
 */
public class DES {
    private static final String ALGORITHM = "DES";

    /**
     * 生成密钥
     * 
     * @param key
     *            密钥文本，UTF-8编码后至少8个字节
     * @return DES密钥
     * @throws Exception
     *             密钥无效
     */
    public static Key getKey(String key) throws Exception {
        // DESKeySpec uses only the first 8 bytes of the UTF-8 text. Fewer than 8 bytes throws
        // InvalidKeyException, and keys that share their first 8 bytes give the same key.
        DESKeySpec spec = new DESKeySpec(key.getBytes("UTF-8"));
        return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec);
    }

    /**
     * 加密字符串
     * 
     * @param key
     *            DES密钥
     * @param text
     *            明文
     * @return 密文的Base64文本
     * @throws Exception
     *             加密异常
     */
    public static String encryptString(Key key, String text) throws Exception {
        // The JDK's "DES" transformation is DES/ECB/PKCS5Padding.
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS5 padding always adds 1 to 8 bytes. So 5 bytes of text encrypt to 8 bytes, and 8
        // bytes encrypt to 16, before Base64.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }
}
