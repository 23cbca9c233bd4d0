/*
 * Takes a field name and a value from the command line and prints what each helper makes of the
 * value: a substitution-cipher round trip, an AES round trip, a masked form, and the combined
 * result of processSensitiveField. Passing null as the strategy makes masking choose its rule from
 * the field name.
 */
import com.af.v4.system.common.plugins.security.SensitiveDataEnhancer;
import com.af.v4.system.common.plugins.security.SubstitutionCipherUtil;

/**
 * 调用示例
 * 对命令行给出的字段名和值，输出替换密码、AES 加密、脱敏及敏感字段处理的结果
 * <p>
 * 用法：java -cp ... example/Example.java &lt;字段名&gt; &lt;值&gt;
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Exactly two arguments are required; any other count prints usage and exits with status 1
        // before any cipher call runs.
        if (args.length != 2) {
            System.err.println("用法: Example <字段名> <值>");
            System.exit(1);
        }
        String fieldName = args[0];
        String value = args[1];

        String cipher = SubstitutionCipherUtil.encrypt(value);
        System.out.println("替换密码: " + cipher);
        System.out.println("替换密码解密: " + SubstitutionCipherUtil.decrypt(cipher));

        String encrypted = SensitiveDataEnhancer.aesEncrypt(value);
        System.out.println("AES加密: " + encrypted);
        System.out.println("AES解密: " + SensitiveDataEnhancer.aesDecrypt(encrypted));

        System.out.println("脱敏: " + SensitiveDataEnhancer.applyMaskingStrategy(fieldName, value, null));
        System.out.println("敏感字段处理: " + SensitiveDataEnhancer.processSensitiveField(fieldName, value, null));
    }
}
