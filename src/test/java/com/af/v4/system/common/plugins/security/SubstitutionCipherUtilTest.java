/*
 * Tests SubstitutionCipherUtil, whose cipher table is static state loaded from a classpath JSON
 * file. It checks the table loaded at class load, replacement through init, and rejection of
 * broken tables. It also checks round trips of mixed text and change detection against a stored
 * cipher. Because the table is shared, every test ends by restoring the default one.
 */
package com.af.v4.system.common.plugins.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * 替换密码工具类测试
 */
class SubstitutionCipherUtilTest {

    /**
     * 密码表为静态状态，每个测试后重新加载默认密码表
     */
    @AfterEach
    void reloadDefaultTable() {
        // Without this reload, a table set by one test, such as tables/valid.json, would leak into
        // whichever test runs next.
        SubstitutionCipherUtil.init("cipher_table.json");
    }

    /**
     * 加载密码表：类加载时载入默认密码表，init 可替换为合法密码表，并拒绝缺失、格式错误、空或不合规则的密码表
     */
    @Test
    void loadsDefaultTableAndRejectsInvalidTables() {
        assertTrue(SubstitutionCipherUtil.isInitialized());
        // Under the default table a single letter expands to four cipher characters.
        assertEquals(4, SubstitutionCipherUtil.encrypt("a").length());

        SubstitutionCipherUtil.init("tables/valid.json");
        assertEquals("qa1bx9Zzc", SubstitutionCipherUtil.encrypt("abc"));

        Map<String, String> rejected = Map.of(
                "tables/missing.json", "不存在",
                "tables/malformed.json", "格式错误",
                "tables/empty.json", "为空",
                "tables/wrong_length.json", "长度不为",
                "tables/upper_first.json", "不是小写字母",
                "tables/bad_char.json", "不是字母或数字",
                "tables/duplicate.json", "重复的密文");
        // Each bad table must throw a RuntimeException whose message contains the given reason.
        // The path is added to the failure text to show which table slipped through.
        rejected.forEach((path, reason) -> {
            RuntimeException e = assertThrows(RuntimeException.class, () -> SubstitutionCipherUtil.init(path));
            assertTrue(e.getMessage().contains(reason), path + ": " + e.getMessage());
        });

        // 被拒绝的密码表不替换已加载的密码表
        assertEquals("qa1b", SubstitutionCipherUtil.encrypt("a"));
        // After seven rejected loads, tables/valid.json is still active, so "a" still maps to
        // "qa1b" both ways.
        assertEquals("a", SubstitutionCipherUtil.decrypt("qa1b"));
    }

    /**
     * 加解密：混合文本往返一致，密码表外的字符保持原样
     */
    @Test
    void encryptsAndDecryptsText() {
        String plain = "Ab-19 张三";
        String cipher = SubstitutionCipherUtil.encrypt(plain);

        // Trace: "A", "b", "1" and "9" each become 4 characters (16). "-", " ", "张" and "三" pass
        // through unchanged (4), giving 20.
        assertEquals(4 * 4 + 4, cipher.length());
        assertTrue(cipher.contains("-") && cipher.endsWith(" 张三"));
        assertEquals(plain, SubstitutionCipherUtil.decrypt(cipher));

        // Null is handled asymmetrically: encrypt returns null, while decrypt throws
        // IllegalArgumentException.
        assertNull(SubstitutionCipherUtil.encrypt(null));
        assertThrows(IllegalArgumentException.class, () -> SubstitutionCipherUtil.decrypt(null));
        assertEquals("", SubstitutionCipherUtil.encrypt(""));
        assertEquals("", SubstitutionCipherUtil.decrypt(""));
    }

    /**
     * 密文比较：相同值无需更新，变更值需要更新，null 与空密文视为相同
     */
    @Test
    void tellsWhetherCipherChanged() {
        String stored = SubstitutionCipherUtil.encrypt("13812345678");

        // equalsCipher compares a plain value against a stored cipher, and hasCipherChanged
        // returns the opposite answer.
        assertTrue(SubstitutionCipherUtil.equalsCipher("13812345678", stored));
        assertFalse(SubstitutionCipherUtil.hasCipherChanged("13812345678", stored));
        assertTrue(SubstitutionCipherUtil.hasCipherChanged("13812345679", stored));

        // Null and an empty cipher count as equal. Null against a real stored cipher counts as
        // changed.
        assertTrue(SubstitutionCipherUtil.equalsCipher(null, ""));
        assertTrue(SubstitutionCipherUtil.hasCipherChanged(null, stored));
    }
}
