/*
 * Maps each character of a string to a fixed 4-character code using a table loaded from a JSON
 * classpath resource, and maps codes back. init reads the JSON object, validates every code,
 * builds a reverse map while rejecting duplicate codes, and only then publishes both maps as
 * unmodifiable volatile fields. The static block runs init with the default path when the class
 * loads. encrypt and decrypt read those fields without taking the lock, and they throw
 * IllegalStateException until a load has succeeded. equalsCipher and hasCipherChanged compare a
 * new plaintext with a stored code string by encrypting the plaintext again.
 */
package com.af.v4.system.common.plugins.security;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替换密码加解密工具类
 * 基于配置文件的简单替换密码实现，支持密码表的加载和验证
 * <p>
 * 加密规则：
 * 1. 密文长度固定为4位
 * 2. 密文第一位必须是小写字母a-z
 * 3. 密文后三位可以是字母或数字
 * 4. 密码表中不存在的字符保持原样
 *
 * <p>使用示例：</p>
 * <pre>{@code
 * // 初始化密码表
 * SubstitutionCipherUtil.init("cipher_table.json");
 *
 * // 加密
 * String encrypted = SubstitutionCipherUtil.encrypt("Hello");
 *
 * // 解密
 * String decrypted = SubstitutionCipherUtil.decrypt(encrypted);
 *
 * // 检查是否需要更新
 * boolean needUpdate = SubstitutionCipherUtil.hasCipherChanged("新密码", "existing_cipher");
 * }</pre>
 *
 */
public class SubstitutionCipherUtil {

    /**
     * 日志记录器实例，用于记录加密处理过程中的信息
     */
    private static final Logger log = LoggerFactory.getLogger(SubstitutionCipherUtil.class);

    /**
     * 默认的密码表文件路径
     */
    private static final String DEFAULT_CIPHER_TABLE_PATH = "cipher_table.json";

    /**
     * 密文固定长度
     */
    private static final int CIPHER_LENGTH = 4;

    /**
     * 加密映射表（明文 -> 密文）
     */
    private static volatile Map<String, String> encryptMap;

    /**
     * 解密映射表（密文 -> 明文）
     */
    private static volatile Map<String, String> decryptMap;

    /**
     * 读写锁，初始化时持有写锁
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * 初始化标志
     */
    private static volatile boolean initialized = false;

    /**
     * JSON解析器
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 静态初始化块，尝试加载默认密码表
     */
    static {
        // Failures are logged rather than thrown, so the class still loads. Until a later init
        // succeeds, any call that reaches checkInitialized throws IllegalStateException.
        try {
            init(DEFAULT_CIPHER_TABLE_PATH);
        } catch (Exception e) {
            log.error("使用默认路径加载密码表失败: {}", DEFAULT_CIPHER_TABLE_PATH, e);
        }
    }

    /**
     * 私有构造函数，防止实例化
     */
    private SubstitutionCipherUtil() {
        // Throws even when reached through reflection, so the class is only used through its
        // static methods.
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * 初始化密码表
     * 从指定路径加载密码表配置文件
     *
     * @param cipherTablePath 密码表文件路径（相对于 classpath）
     * @throws RuntimeException 如果文件不存在、格式错误或验证失败
     */
    public static void init(String cipherTablePath) {
        // The write lock serialises concurrent init calls. Readers do not take the read lock; they
        // see the maps through the volatile fields.
        lock.writeLock().lock();
        try {
            log.info("开始初始化密码表，路径: {}", cipherTablePath);

            // 加载密码表文件
            InputStream inputStream = SubstitutionCipherUtil.class.getClassLoader()
                    .getResourceAsStream(cipherTablePath);

            // getResourceAsStream returns null for a missing resource, and that is turned into an
            // exception here.
            if (inputStream == null) {
                throw new RuntimeException("密码表文件不存在: " + cipherTablePath);
            }

            Map<String, String> loadedMap;
            try {
                // The JSON must be a single object with string keys and string values. JSON null
                // values arrive as null and are then rejected by validateCipherTable.
                loadedMap = objectMapper.readValue(inputStream, new TypeReference<Map<String, String>>() {
                });
            } catch (IOException e) {
                throw new RuntimeException("密码表文件格式错误: " + cipherTablePath, e);
            }

            if (loadedMap == null || loadedMap.isEmpty()) {
                throw new RuntimeException("密码表文件为空: " + cipherTablePath);
            }

            // 验证密码表格式
            validateCipherTable(loadedMap);

            // 构建加密和解密映射表
            Map<String, String> reverseMap = new HashMap<>(loadedMap.size());
            // The reverse map also detects duplicates: if two plaintexts shared a code, decryption
            // would be ambiguous, so the load fails.
            for (Map.Entry<String, String> entry : loadedMap.entrySet()) {
                String plaintext = entry.getKey();
                String ciphertext = entry.getValue();

                // 检查密文重复
                if (reverseMap.containsKey(ciphertext)) {
                    throw new RuntimeException(String.format(
                            "密码表中存在重复的密文: %s 对应多个明文: %s 和 %s",
                            ciphertext, reverseMap.get(ciphertext), plaintext
                    ));
                }

                reverseMap.put(ciphertext, plaintext);
            }

            // Both maps are published only after every check has passed, so a failed re-init
            // leaves the previously loaded tables and the initialized flag as they were.
            encryptMap = Map.copyOf(loadedMap);
            decryptMap = Collections.unmodifiableMap(reverseMap);
            // The flag is written after both maps, so a thread that reads true from this volatile
            // field also sees the maps assigned before it.
            initialized = true;

            log.info("密码表初始化成功，加载 {} 个映射", encryptMap.size());

        } catch (RuntimeException e) {
            // Runtime exceptions thrown above pass through unchanged; only checked exceptions are
            // wrapped.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("密码表初始化失败: " + cipherTablePath, e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 验证密码表格式是否符合规则
     *
     * @param cipherTable 密码表
     * @throws RuntimeException 如果格式不符合规则
     */
    private static void validateCipherTable(Map<String, String> cipherTable) {

        // Checking stops at the first bad entry, so the exception message names only one mapping.
        for (Map.Entry<String, String> entry : cipherTable.entrySet()) {
            String plaintext = entry.getKey();
            String ciphertext = entry.getValue();

            // 验证明文非空
            if (plaintext == null || plaintext.isEmpty()) {
                throw new RuntimeException("密码表中存在空的明文键");
            }

            // 验证密文基本要求（非空、长度）
            if (ciphertext == null || ciphertext.length() != CIPHER_LENGTH) {
                throw new RuntimeException(String.format(
                        "密文格式错误，明文 '%s' 的密文 '%s' 长度不为 %d",
                        plaintext, ciphertext, CIPHER_LENGTH
                ));
            }

            // 验证密文第一位必须是小写字母
            char firstChar = ciphertext.charAt(0);
            // The first code character must be an ASCII lowercase letter, so 'a1B2' passes and
            // '1abc' fails.
            if (firstChar < 'a' || firstChar > 'z') {
                throw new RuntimeException(String.format(
                        "密文格式错误，明文 '%s' 的密文 '%s' 第一位不是小写字母",
                        plaintext, ciphertext
                ));
            }

            // 验证密文后三位必须是字母或数字
            for (int i = 1; i < CIPHER_LENGTH; i++) {
                char c = ciphertext.charAt(i);
                // isLetterOrDigit accepts any Unicode letter or digit in the remaining three
                // positions, not only ASCII.
                if (!Character.isLetterOrDigit(c)) {
                    throw new RuntimeException(String.format(
                            "密文格式错误，明文 '%s' 的密文 '%s' 第 %d 位不是字母或数字",
                            plaintext, ciphertext, i + 1
                    ));
                }
            }
        }
    }

    /**
     * 检查是否已初始化
     */
    private static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("密码表未初始化，请先调用 init() 方法");
        }
    }

    /**
     * 加密文本
     * 对明文中的每个字符进行替换，无法替换的字符保持原样
     *
     * @param plaintext 待加密的明文
     * @return 加密后的密文，如果输入为null则返回null
     */
    public static String encrypt(String plaintext) {
        // Null returns null with a warning, even before the table check, whereas decrypt throws on
        // null.
        if (plaintext == null) {
            log.warn("明文不能为 null");
            return null;
        }

        checkInitialized();

        // Empty input is returned only after the initialization check, so an empty string still
        // throws when no table is loaded.
        if (plaintext.isEmpty()) {
            return plaintext;
        }

        // The capacity assumes every character maps to a 4-character code.
        StringBuilder result = new StringBuilder(plaintext.length() * CIPHER_LENGTH); // 预估容量

        for (int i = 0; i < plaintext.length(); i++) {
            // Lookup is per UTF-16 char, so only single-character table keys can ever match, and a
            // character outside the BMP is looked up as two separate surrogate halves.
            String character = String.valueOf(plaintext.charAt(i));
            String cipher = encryptMap.get(character);
            // Unmapped characters are copied as is: with a table mapping '张' to 'abc1', '张3'
            // encrypts to 'abc13'.
            result.append(Objects.requireNonNullElse(cipher, character));
        }

        return result.toString();
    }

    /**
     * 解密文本
     * 对密文进行逆向替换，尝试每4个字符一组进行匹配
     *
     * @param ciphertext 待解密的密文
     * @return 解密后的明文
     * @throws IllegalArgumentException 如果密文为null
     */
    public static String decrypt(String ciphertext) {
        if (ciphertext == null) {
            throw new IllegalArgumentException("密文不能为 null");
        }

        checkInitialized();

        if (ciphertext.isEmpty()) {
            return ciphertext;
        }

        StringBuilder result = new StringBuilder(ciphertext.length());
        int i = 0;

        // A greedy left-to-right scan. At each position, a full 4-character window found in
        // decryptMap is decoded and consumed; otherwise one character is copied and the scan
        // advances by one.
        while (i < ciphertext.length()) {
            // 尝试读取4个字符作为密文单位
            if (i + CIPHER_LENGTH <= ciphertext.length()) {
                String cipherUnit = ciphertext.substring(i, i + CIPHER_LENGTH);
                String plainChar = decryptMap.get(cipherUnit);

                if (plainChar != null) {
                    result.append(plainChar);
                    i += CIPHER_LENGTH;
                    continue;
                }
            }

            // 无法解密，保持原样
            result.append(ciphertext.charAt(i));
            // With the table above, 'abc13' decodes '张' from the window at index 0 and then copies
            // '3' as is.
            i++;
        }

        return result.toString();
    }

    /**
     * 比较新密码与现有密码的密文是否相同
     * 用于判断是否需要更新到数据库
     *
     * @param newPlain       新的明文
     * @param existingCipher 现有的密文
     * @return 如果密文相同（不需要更新）返回 true，不同（需要更新）返回 false
     */
    public static boolean equalsCipher(String newPlain, String existingCipher) {
        // A null plaintext matches a null or empty stored code; no value and an empty code are
        // treated alike.
        if (newPlain == null && (existingCipher == null || existingCipher.isEmpty())) {
            return true;
        }

        // A null plaintext against a non-empty stored code counts as changed.
        if (newPlain == null) {
            return false;
        }

        // encrypt is deterministic, so comparing a fresh code with the stored one shows whether
        // the plaintext differs. A non-null plaintext against a null stored code returns false,
        // and an empty plaintext matches only an empty code.
        String newCipher = encrypt(newPlain);
        return Objects.equals(newCipher, existingCipher);
    }

    /**
     * 判断密文是否需要更新
     * 这是 equalsCipher 的反向语义方法
     *
     * @param newPlain       新的明文
     * @param existingCipher 现有的密文
     * @return 如果需要更新数据库返回 true，不需要更新返回 false
     */
    public static boolean hasCipherChanged(String newPlain, String existingCipher) {
        // Returns true when the stored code must be rewritten, and follows every null rule of
        // equalsCipher.
        return !equalsCipher(newPlain, existingCipher);
    }

    /**
     * 获取加密映射表
     *
     * @return 不可变的加密映射表
     */
    public static Map<String, String> getEncryptMap() {
        checkInitialized();
        // Both maps are unmodifiable, so callers cannot change the tables through the returned
        // references.
        return encryptMap;
    }

    /**
     * 获取解密映射表
     *
     * @return 不可修改的解密映射表
     */
    public static Map<String, String> getDecryptMap() {
        checkInitialized();
        return decryptMap;
    }

    /**
     * 检查是否已初始化
     *
     * @return 如果已初始化返回 true
     */
    public static boolean isInitialized() {
        // Reads the volatile flag without locking and, unlike the map getters, never throws.
        return initialized;
    }

    /**
     * 获取密文长度常量
     *
     * @return 密文长度
     */
    public static int getCipherLength() {
        return CIPHER_LENGTH;
    }
}
