/*
 * Turns one sensitive string into three forms: a substitution-cipher code from
 * SubstitutionCipherUtil, a Base64 AES ciphertext, and a masked display string.
 * applyMaskingStrategy uses an explicit strategy if one is given; otherwise it picks one by
 * finding keywords inside the field name. Each private mask method keeps a number of leading and
 * trailing characters that depends on the input length. processSensitiveField runs all three
 * transforms and packs them into SensitiveProcessResult, returning null if any step fails.
 * SensitiveDataResult separately carries a table name, a JSON payload and a relation field name,
 * with both names validated and trimmed.
 */
package com.af.v4.system.common.plugins.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 敏感数据增强接口
 * 提供脱敏、加密、解密等安全相关方法
 */
public class SensitiveDataEnhancer {

    /**
     * 日志记录器实例，用于记录敏感数据处理过程中的信息
     */
    private static final Logger log = LoggerFactory.getLogger(SensitiveDataEnhancer.class);

    /**
     * AES加密解密使用的密钥，32字节用于AES-256。
     */
    public static final String AES_KEY = "PLACEHOLDER_AES_KEY_32_BYTES_XXX";

    /**
     * AES加密算法，ECB模式允许使用PKCS5Padding填充方案。
     */
    private static final String AES_ALGORITHM = "AES/ECB/PKCS5Padding";

    // 常用正则表达式常量
    /**
     * 用于匹配非数字字符的正则表达式，用于数据清理。
     */
    private static final Pattern DIGITS_ONLY_PATTERN = Pattern.compile("\\D");

    /**
     * 用于定位电话号码中从第一个数字到最后一个数字之间部分的正则表达式。
     */
    private static final Pattern PHONE_FORMAT_PATTERN = Pattern.compile("\\d(.*\\d)?");

    /**
     * 用于校验身份证号码格式的正则表达式。
     */
    private static final Pattern ID_NUMBER_PATTERN = Pattern.compile("\\d{6}\\d{8}[\\dXx]");

    // 字段名模式常量
    /**
     * 识别与姓名相关字段的关键词集合，用于应用适当的姓名脱敏策略。
     */
    private static final Set<String> NAME_STRATEGIES = Set.of("name", "姓名", "用户名");

    /**
     * 识别与电话号码相关字段的关键词集合，用于应用适当的电话脱敏策略。
     */
    private static final Set<String> PHONE_STRATEGIES = Set.of("phone", "mobile", "手机", "电话");

    /**
     * 识别与地址相关字段的关键词集合，用于应用适当的地址脱敏策略。
     */
    private static final Set<String> ADDRESS_STRATEGIES = Set.of("address", "addr", "地址", "住址");

    /**
     * 识别与身份证号码相关字段的关键词集合，用于应用适当的身份证号码脱敏策略。
     */
    private static final Set<String> ID_STRATEGIES = Set.of("idnumber", "idcard", "身份证","证件号");

    /**
     * 应用脱敏处理策略
     *
     * @param fieldName     字段名
     * @param originalValue 原始值
     * @param strategy      脱敏策略
     * @return 脱敏后的值
     */
    public static String applyMaskingStrategy(String fieldName, String originalValue, String strategy) {
        // Null or empty values come back unchanged, so neither strategy inference nor the fallback
        // in the catch runs for them.
        if (originalValue == null || originalValue.isEmpty()) {
            return originalValue;
        }
        // An explicit strategy wins over the field name. When strategy is null, fieldName must be
        // non-null, because inferStrategy lowercases it outside the try block below.
        String actualStrategy = strategy != null ? strategy : inferStrategy(fieldName);

        try {
            // Matching uses the lowercased strategy, and only the English keys listed here are
            // recognised. Any other value, including a Chinese keyword passed directly, falls to
            // maskDefault. Every value inferStrategy returns lands on one of these cases.
            return switch (actualStrategy.toLowerCase()) {
                case "name" -> maskUserName(originalValue);
                case "phone", "mobile" -> maskPhone(originalValue);
                case "address", "addr" -> maskAddress(originalValue);
                case "idnumber", "idcard" -> maskIdNumber(originalValue);
                default -> maskDefault(originalValue);
            };
        } catch (Exception e) {
            // A runtime failure in any masker is logged with the field and strategy, and the
            // caller gets a fixed placeholder instead of the original value.
            log.error("脱敏处理失败: {}, 策略: {}", fieldName, actualStrategy, e);
            return "**MASKED**";
        }
    }

    /**
     * 根据字段名推断脱敏策略
     *
     * @param fieldName 字段名
     * @return 脱敏策略
     */
    private static String inferStrategy(String fieldName) {
        // Groups are tested in a fixed order using substring containment, and the first hit wins.
        // For example, 'contact_phone_address' becomes phone because phone is tested before
        // address, and any field containing 'name', such as 'filename', becomes name.
        String lowerFieldName = fieldName.toLowerCase();

        // 按字段名关键词依次匹配策略
        if (matchesStrategy(lowerFieldName, NAME_STRATEGIES) ||
                matchesStrategy(lowerFieldName, Set.of("username", "realname", "nickname"))) {
            return "name";
        }

        if (matchesStrategy(lowerFieldName, PHONE_STRATEGIES) ||
                matchesStrategy(lowerFieldName, Set.of("tel", "telephone"))) {
            return "phone";
        }

        if (matchesStrategy(lowerFieldName, ADDRESS_STRATEGIES) ||
                matchesStrategy(lowerFieldName, Set.of("location"))) {
            return "address";
        }

        // An id-like field is recognised by an ID keyword, by containing both 'id' and either
        // 'number' or 'card' (for example 'user_id_card'), or by containing 'cardnumber'.
        if (matchesStrategy(lowerFieldName, ID_STRATEGIES) ||
                (lowerFieldName.contains("id") && matchesStrategy(lowerFieldName, Set.of("number", "card"))) ||
                matchesStrategy(lowerFieldName, Set.of("cardnumber"))) {
            return "idnumber";
        }

        // Field names that match no group fall back to the generic length-based mask.
        return "default";
    }

    /**
     * 用户名脱敏处理
     *
     * @param name 用户名
     * @return 脱敏后的用户名
     */
    private static String maskUserName(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }

        // The first and last characters are kept and the middle is starred, so '张三丰' gives '张*丰'.
        // A two-character name keeps only its last character ('张三' gives '*三'), and a single
        // character is returned as is.
        return switch (name.length()) {
            case 1 -> name;
            case 2 -> "*" + name.charAt(1);
            default -> name.charAt(0) + "*".repeat(name.length() - 2) + name.charAt(name.length() - 1);
        };
    }

    /**
     * 手机号脱敏处理
     *
     * @param phone 手机号
     * @return 脱敏后的手机号
     */
    private static String maskPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return phone;
        }

        // 去除非数字字符
        String digitsOnly = DIGITS_ONLY_PATTERN.matcher(phone).replaceAll("");

        // Branches are chosen by digit count, not raw length, so spaces or dashes do not change
        // the choice. PHONE_FORMAT_PATTERN then replaces the span from the first to the last digit
        // with the masked digits. Text before or after that span is kept; separators inside it are
        // dropped.
        return switch (digitsOnly.length()) {
            // The star count is digits minus 3, so the masked digits keep their count: '12345'
            // becomes '12' + '**' + '5' = '12**5'.
            case 4, 5, 6, 7 -> {
                // 短号码处理：前2位 + 中间星号 + 后1位
                String prefix = digitsOnly.substring(0, 2);
                String suffix = digitsOnly.substring(digitsOnly.length() - 1);
                yield PHONE_FORMAT_PATTERN.matcher(phone)
                        .replaceAll(prefix + "*".repeat(digitsOnly.length() - 3) + suffix);
            }
            case 8, 9, 10, 11 -> {
                // 中等长度号码：前3位 + 四个星号 + 后2位
                String prefix = digitsOnly.substring(0, 3);
                String suffix = digitsOnly.substring(digitsOnly.length() - 2);
                // The four stars are fixed regardless of length, so '138-1234-5678' (11 digits)
                // becomes '138****78'.
                yield PHONE_FORMAT_PATTERN.matcher(phone).replaceAll(prefix + "****" + suffix);
            }
            default -> {
                // Fewer than four digits, including values with no digits at all, return
                // untouched. This check must come before the substring calls, which would fail on
                // such short input.
                if (digitsOnly.length() < 4) {
                    yield phone; // 太短，原样返回
                }
                // 长号码：前3位 + 四个星号 + 后4位
                String prefix = digitsOnly.substring(0, 3);
                String suffix = digitsOnly.substring(digitsOnly.length() - 4);
                // For 12 or more digits, '+86 138-1234-5678' (13 digits) becomes '+861****5678';
                // the leading '+' survives because it sits before the first digit.
                yield PHONE_FORMAT_PATTERN.matcher(phone).replaceAll(prefix + "****" + suffix);
            }
        };
    }

    /**
     * 身份证号脱敏处理
     *
     * @param idNumber 身份证号
     * @return 脱敏后的身份证号
     */
    private static String maskIdNumber(String idNumber) {
        if (idNumber == null || idNumber.isEmpty()) {
            return idNumber;
        }

        // Branches are chosen by total length, not digit count, so letters or separators count
        // toward the choice.
        return switch (idNumber.length()) {
            case 15 -> {
                // 15位旧身份证号
                String prefix = idNumber.substring(0, 6);
                String suffix = idNumber.substring(12);
                // A 15-character value keeps its first 6 and last 3 characters with six stars
                // between, so its length is kept.
                yield prefix + "*".repeat(6) + suffix;
            }
            // An 18-character value keeps the first 6 and last 4 characters with eight stars
            // between, e.g. '123456789012345678' becomes '123456********5678'.
            case 18 -> {
                // 18位身份证：验证基本格式后脱敏
                if (ID_NUMBER_PATTERN.matcher(idNumber).matches()) {
                    String prefix = idNumber.substring(0, 6);
                    String suffix = idNumber.substring(14);
                    yield prefix + "*".repeat(8) + suffix;
                }
                // 格式不匹配也尝试脱敏
                String prefix = idNumber.substring(0, 6);
                String suffix = idNumber.substring(14);
                yield prefix + "*".repeat(8) + suffix;
            }
            default -> {
                // Values shorter than 10 characters are returned unmasked.
                if (idNumber.length() < 10) {
                    yield idNumber; // 太短不处理
                }
                // 其他长度的通用处理
                String prefix = idNumber.substring(0, 6);
                // The suffix starts no earlier than index 7 and covers at most the last 4
                // characters; the stars fill the gap, capped at 8. A 10-character value gives 6
                // kept, 1 star and the last 3 kept.
                String suffix = idNumber.substring(Math.max(7, idNumber.length() - 4));
                yield prefix + "*".repeat(Math.min(8, idNumber.length() - 6 - suffix.length())) + suffix;
            }
        };
    }

    /**
     * 地址脱敏处理
     *
     * @param address 地址
     * @return 脱敏后的地址
     */
    private static String maskAddress(String address) {
        if (address == null || address.isEmpty()) {
            return address;
        }

        return switch (address.length()) {
            case 1, 2, 3 -> address;
            // Four to six characters keep only the first two and always append three stars, so
            // '北京市朝阳' becomes '北京***'.
            case 4, 5, 6 -> address.substring(0, 2) + "***";
            // Seven to ten characters keep the first 3 and last 2, so a 9-character address
            // becomes 8 characters.
            case 7, 8, 9, 10 -> {
                // 保留前3位和后2位
                String province = address.substring(0, 3);
                String end = address.substring(address.length() - 2);
                yield province + "***" + end;
            }
            // Eleven characters or more keep the first 4 and last 3 with a fixed '***' between, so
            // every long address shrinks to 10 characters.
            default -> {
                // 保留前4位和后3位
                String province = address.substring(0, 4);
                String end = address.substring(address.length() - 3);
                yield province + "***" + end;
            }
        };
    }

    /**
     * 默认脱敏处理
     *
     * @param value 原始值
     * @return 脱敏后的值
     */
    private static String maskDefault(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        // 根据长度选择脱敏方式：短文本全部隐藏，长文本部分隐藏
        return switch (value.length()) {
            // One or two characters are starred completely.
            case 1, 2 -> "*".repeat(value.length());
            // Three to six characters keep the first and last characters with stars between:
            // 'abcd' gives 'a**d'.
            case 3, 4, 5, 6 -> value.charAt(0) + "*".repeat(value.length() - 2) + value.charAt(value.length() - 1);
            // Seven or more characters keep two at each end and preserve the length: 'abcdefg'
            // gives 'ab***fg'.
            default -> value.substring(0, 2) + "*".repeat(value.length() - 4) + value.substring(value.length() - 2);
        };
    }

    /**
     * 检查字段名是否匹配策略
     */
    private static boolean matchesStrategy(String fieldName, Set<String> strategies) {
        // True when any keyword occurs as a substring of the field name. Callers pass the name
        // already lowercased; lowercasing does not change the Chinese keywords.
        return strategies.stream().anyMatch(fieldName::contains);
    }

    /**
     * 检查输入是否为null或空白
     */
    private static boolean isNullOrBlank(String input) {
        // Whitespace-only input counts as blank, so the AES methods return null for it instead of
        // processing the spaces.
        return input == null || input.trim().isEmpty();
    }

    /**
     * AES加密
     *
     * @param input 加密明文
     * @return 加密密文
     * @throws Exception 异常
     */
    public static String aesEncrypt(String input) throws Exception {
        // Blank or whitespace-only plaintext yields null, not ciphertext.
        if (isNullOrBlank(input)) {
            return null;
        }
        // The key is the UTF-8 bytes of AES_KEY. AES accepts only 16, 24 or 32 key bytes, so a key
        // string of any other byte length makes init throw InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        // ECB takes no IV, so equal plaintexts always give equal ciphertexts, and aesDecrypt needs
        // only the same key and transformation.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] encryptedBytes = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
        // Uses the standard Base64 alphabet, matching the standard decoder in aesDecrypt.
        return Base64.getEncoder().encodeToString(encryptedBytes);
    }

    /**
     * AES解密
     *
     * @param encrypted 待解密的密文
     * @return 解密后的明文
     * @throws Exception 异常
     */
    public static String aesDecrypt(String encrypted) throws Exception {
        if (isNullOrBlank(encrypted)) {
            return null;
        }
        try {
            SecretKeySpec keySpec = new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // Invalid Base64 throws IllegalArgumentException here. A wrong key or damaged data
            // typically fails padding in doFinal. Both reach the catch.
            byte[] encryptedBytes = Base64.getDecoder().decode(encrypted);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("AES解密失败，可能是数据格式错误或密钥不匹配",e);
            // The exception is logged and rethrown unchanged, so callers still see the original
            // failure type.
            throw e;
        }
    }

    /**
     * 处理敏感字段 - 返回三个加密后的值
     */
    public static SensitiveProcessResult processSensitiveField(String fieldName, String originalValue, String maskStrategy) {
        // Blank input returns null before any of the three transforms is attempted.
        if (isNullOrBlank(originalValue)) {
            return null;
        }

        try {
            // If SubstitutionCipherUtil's table never loaded, it throws IllegalStateException
            // here; the catch below then makes the whole result null.
            String cipherValue = SubstitutionCipherUtil.encrypt(originalValue);
            String encryptedValue = aesEncrypt(originalValue);
            String maskedValue = applyMaskingStrategy(fieldName, originalValue, maskStrategy);

            // 验证所有处理结果
            if (cipherValue == null || encryptedValue == null || maskedValue == null) {
                // This check must come before construction, because SensitiveProcessResult rejects
                // null components. The log prints only whether each value exists, not the values,
                // and labels the substitution value as hash.
                log.warn("敏感字段处理部分失败: {}, hash={}, encrypted={}, masked={}",
                        fieldName, cipherValue != null, encryptedValue != null, maskedValue != null);
                return null;
            }

            return new SensitiveProcessResult(cipherValue, encryptedValue, maskedValue);
        } catch (Exception e) {
            log.error("敏感字段处理失败: {}", fieldName, e);
            return null;
        }
    }

    /**
     * 敏感数据处理结果
     */
    public record SensitiveProcessResult(
            String cipherValue,
            String encryptedValue,
            String maskedValue
    ) {

        // 构造函数验证
        public SensitiveProcessResult {
            // null 检查
            if (cipherValue == null || encryptedValue == null || maskedValue == null) {
                // Nulls are rejected but empty or blank strings are allowed; isValid is how
                // callers detect those.
                throw new IllegalArgumentException("所有字段都不能为null");
            }
        }

        /**
         * 验证所有字段都不为空白
         */
        public boolean isValid() {
            // Whitespace-only components count as blank, so a result from empty() always fails
            // this check.
            return !cipherValue.isBlank() &&
                    !encryptedValue.isBlank() &&
                    !maskedValue.isBlank();
        }

        /**
         * 创建空结果
         */
        public static SensitiveProcessResult empty() {
            // Empty strings pass the null check above, so this placeholder can be built, but
            // isValid returns false for it.
            return new SensitiveProcessResult("", "", "");
        }
    }



    /**
     * 敏感数据处理结果记录类
     *
     */
    public record SensitiveDataResult(String tableName, JSONObject data, String relationField) {

        // 紧凑构造函数 - 自动验证和处理
        public SensitiveDataResult {
            // 参数验证
            if (tableName == null || tableName.isBlank()) {
                // Both names are validated before trimming, so a whitespace-only name is rejected
                // rather than trimmed to an empty string.
                throw new IllegalArgumentException("表名不能为空");
            }
            if (relationField == null || relationField.isBlank()) {
                throw new IllegalArgumentException("关联字段名不能为空");
            }

            // 数据规范化
            tableName = tableName.trim();
            // Reassigning compact-constructor parameters stores the trimmed values in the record
            // fields. data is stored as given and may be null.
            relationField = relationField.trim();
        }

        /**
         * 检查是否包含数据
         */
        public boolean hasData() {
            // A null payload and a JSONObject with no keys both count as having no data.
            return data != null && !data.isEmpty();
        }

        /**
         * 检查数据是否为空
         */
        public boolean isEmpty() {
            return !hasData();
        }

        /**
         * 获取数据项数量
         */
        public int dataSize() {
            // Counts the top-level keys of the JSON object, or returns 0 when there is no data.
            return hasData() ? data.length() : 0;
        }

        /**
         * 获取数据摘要信息
         */
        public String getDataSummary() {
            if (!hasData()) {
                return "无数据";
            }
            return "包含" + data.length() + "个字段的加密数据";
        }

        /**
         * 创建空结果的静态工厂方法
         */
        public static SensitiveDataResult empty(String tableName, String relationField) {
            // The names still go through constructor validation, so a blank table or relation name
            // throws even for an empty result.
            return new SensitiveDataResult(tableName, null, relationField);
        }

        /**
         * 创建标准结果的静态工厂方法
         */
        public static SensitiveDataResult of(String tableName, JSONObject data, String relationField) {
            return new SensitiveDataResult(tableName, data, relationField);
        }

        /**
         * 创建带数据的副本
         */
        public SensitiveDataResult withData(JSONObject newData) {
            // Rebuilds through the constructor, so the names are revalidated and the new data may
            // be null.
            return new SensitiveDataResult(this.tableName, newData, this.relationField);
        }

        // 自定义 toString，数据部分只输出摘要
        @Override
        public String toString() {
            // Uses getDataSummary, so only the key count appears and no payload values reach the
            // output.
            return "SensitiveDataResult{" +
                    "tableName='" + tableName + '\'' +
                    ", relationField='" + relationField + '\'' +
                    ", data=" + getDataSummary() +
                    '}';
        }
    }

}
