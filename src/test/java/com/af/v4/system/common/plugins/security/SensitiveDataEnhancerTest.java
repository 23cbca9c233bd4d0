/*
 * Checks SensitiveDataEnhancer through its static API and its two nested result records. The
 * masking tests cover explicit strategies, strategies inferred from the field name, and each
 * length branch of every rule. The AES test checks the round trip and its invalid inputs.
 * processSensitiveField is compared with the separate calls it should match.
 */
package com.af.v4.system.common.plugins.security;

import static com.af.v4.system.common.plugins.security.SensitiveDataEnhancer.applyMaskingStrategy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.af.v4.system.common.plugins.security.SensitiveDataEnhancer.SensitiveDataResult;
import com.af.v4.system.common.plugins.security.SensitiveDataEnhancer.SensitiveProcessResult;

/**
 * 敏感数据增强测试
 */
class SensitiveDataEnhancerTest {

    /**
     * 脱敏：显式策略优先于字段名，未给出策略时按字段名推断
     */
    @Test
    void masksByExplicitOrInferredStrategy() {
        // An explicit strategy wins over the field name "remark", but the unknown strategy "other"
        // gives the generic mask even for "userName". It does not fall back to inferring the name
        // rule.
        assertEquals("*三", applyMaskingStrategy("remark", "张三", "NAME"));
        assertEquals("138****78", applyMaskingStrategy("remark", "13812345678", "mobile"));
        assertEquals("北京市***国路", applyMaskingStrategy("remark", "北京市朝阳区建国路", "addr"));
        assertEquals("110105******002", applyMaskingStrategy("remark", "110105491231002", "idcard"));
        assertEquals("ab****gh", applyMaskingStrategy("userName", "abcdefgh", "other"));

        // With a null strategy the rule comes from the field name: "userName" takes the name rule,
        // "home_address" the address rule and "idCard" the ID rule. "remark" matches none of them
        // and gets the generic mask.
        assertEquals("*三", applyMaskingStrategy("userName", "张三", null));
        assertEquals("138****78", applyMaskingStrategy("mobile", "13812345678", null));
        assertEquals("北京市***国路", applyMaskingStrategy("home_address", "北京市朝阳区建国路", null));
        assertEquals("110105******002", applyMaskingStrategy("idCard", "110105491231002", null));
        assertEquals("ab****gh", applyMaskingStrategy("remark", "abcdefgh", null));

        // A null value returns null and an empty value returns empty, whatever the field.
        assertNull(applyMaskingStrategy("userName", null, null));
        assertEquals("", applyMaskingStrategy("userName", "", null));
    }

    /**
     * 脱敏规则的长度分支
     */
    @Test
    void masksByLength() {
        // Name: one character stays as it is, two characters hide the first, and four characters
        // keep the first and last with two stars between.
        assertEquals("张", applyMaskingStrategy("name", "张", null));
        assertEquals("*三", applyMaskingStrategy("name", "张三", null));
        assertEquals("欧**娜", applyMaskingStrategy("name", "欧阳娜娜", null));

        // ID: 18 characters keep 6 + 4 around 8 stars, 12 keep 6 + 4 around 2, and 10 keep 6 + 3
        // around 1. Nine characters are returned unmasked.
        assertEquals("110105********002X", applyMaskingStrategy("idcard", "11010519491231002X", null));
        assertEquals("123456**9012", applyMaskingStrategy("idcard", "123456789012", null));
        assertEquals("123456*890", applyMaskingStrategy("idcard", "1234567890", null));
        assertEquals("123456789", applyMaskingStrategy("idcard", "123456789", null));

        // Phone: three characters are unchanged and "12345" keeps 2 + 1. Dashes and spaces are
        // dropped before masking, so "138-1234-5678" masks like the plain 11 digits (3 + 4 stars +
        // 2). "+8613812345678" keeps its first and last 4.
        assertEquals("123", applyMaskingStrategy("phone", "123", null));
        assertEquals("12**5", applyMaskingStrategy("phone", "12345", null));
        assertEquals("138****78", applyMaskingStrategy("phone", "138-1234-5678", null));
        assertEquals("+861****5678", applyMaskingStrategy("phone", "+86 138 1234 5678", null));

        // Address: the star run is always three, so output length differs from input. Five
        // characters keep 2 with no tail, nine keep 3 + 2, and twelve keep 4 + 3.
        assertEquals("北京", applyMaskingStrategy("address", "北京", null));
        assertEquals("北京***", applyMaskingStrategy("address", "北京市朝阳", null));
        assertEquals("北京市朝***88号", applyMaskingStrategy("address", "北京市朝阳区建国路88号", null));

        // Generic: two characters are fully starred, four keep the first and last, and eight keep
        // 2 + 2 around 4 stars.
        assertEquals("**", applyMaskingStrategy("remark", "ab", null));
        assertEquals("a**d", applyMaskingStrategy("remark", "abcd", null));
    }

    /**
     * AES：加解密往返一致，空白输入返回 null，非密文解密抛出异常
     */
    @Test
    void aesEncryptsAndDecrypts() throws Exception {
        String encrypted = SensitiveDataEnhancer.aesEncrypt("13812345678");

        assertNotEquals("13812345678", encrypted);
        assertEquals("13812345678", SensitiveDataEnhancer.aesDecrypt(encrypted));
        // A whitespace-only value encrypts to null and an empty string decrypts to null. A
        // well-formed Base64 string that is not a ciphertext must throw rather than return
        // garbage.
        assertNull(SensitiveDataEnhancer.aesEncrypt(" "));
        assertNull(SensitiveDataEnhancer.aesDecrypt(""));
        assertThrows(Exception.class, () -> SensitiveDataEnhancer.aesDecrypt("bm90LWFlcw=="));
    }

    /**
     * 敏感字段处理：三个值与单独调用的结果一致，空白值返回 null
     */
    @Test
    void processesSensitiveField() throws Exception {
        SensitiveProcessResult result = SensitiveDataEnhancer.processSensitiveField("phone", "13812345678", null);

        // Matching a separate aesEncrypt call relies on AES output being the same for the same
        // input.
        assertEquals(SubstitutionCipherUtil.encrypt("13812345678"), result.cipherValue());
        assertEquals(SensitiveDataEnhancer.aesEncrypt("13812345678"), result.encryptedValue());
        assertEquals("138****78", result.maskedValue());
        assertTrue(result.isValid());
        // A blank value gives null, not an empty result object.
        assertNull(SensitiveDataEnhancer.processSensitiveField("phone", " ", null));
    }

    /**
     * 处理结果：拒绝 null 字段，空结果无效
     */
    @Test
    void processResultChecksItsFields() {
        // The constructor rejects a null in any of its three parts. empty() builds a result that
        // reports itself invalid.
        assertThrows(IllegalArgumentException.class, () -> new SensitiveProcessResult("a", null, "b"));
        assertFalse(SensitiveProcessResult.empty().isValid());
    }

    /**
     * 数据结果：校验并去除名称空白，按有无数据给出摘要
     */
    @Test
    void dataResultChecksNamesAndSummarizesData() {
        // A blank table name or a null relation field is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SensitiveDataResult.empty(" ", "id"));
        assertThrows(IllegalArgumentException.class, () -> SensitiveDataResult.empty("t_user", null));

        // Both names are trimmed when they are stored.
        SensitiveDataResult empty = SensitiveDataResult.empty(" t_user ", " id ");
        assertEquals("t_user", empty.tableName());
        assertEquals("id", empty.relationField());
        assertTrue(empty.isEmpty());
        assertEquals(0, empty.dataSize());
        assertEquals("无数据", empty.getDataSummary());
        // withData with an empty JSONObject still counts as having no data.
        assertFalse(empty.withData(new JSONObject()).hasData());

        // withData returns a result that keeps the trimmed table name. The summary counts the
        // fields, and toString shows that summary without exposing the raw values.
        SensitiveDataResult full = empty.withData(new JSONObject().put("phone", "13812345678").put("name", "张三"));
        assertTrue(full.hasData());
        assertFalse(full.isEmpty());
        assertEquals(2, full.dataSize());
        assertEquals("t_user", full.tableName());
        assertEquals("包含2个字段的加密数据", full.getDataSummary());
        assertTrue(full.toString().contains("包含2个字段的加密数据"));
        assertFalse(full.toString().contains("13812345678"));
    }
}
