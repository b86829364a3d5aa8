package com.g7e6.goods.utils;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * SM2 加密工具（BouncyCastle 轻量级 API）
 * 密文顺序为 C1C3C2，C1 为未压缩的椭圆曲线点（04 开头），整体以小写十六进制字符串输出
 */
public class SM2CryptoUtil {

    /** 上报服务的公钥：sm2p256v1 曲线上未压缩的点，十六进制 */
    private static final String PUBLIC_KEY =
            "0449eaa513daeb5199a2c7dc9aabc596a32e10bcac8db792c7710d83db8f00e18f"
                    + "843e7c2a1c330420a192af58044debd674229627356718c448ee8de221e864a3";

    /**
     * 加密 UTF-8 明文，失败时返回空字符串
     */
    public static String encrypt(String plainText) {
        try {
            X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
            ECDomainParameters domain = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
            ECPublicKeyParameters publicKey = new ECPublicKeyParameters(
                    x9.getCurve().decodePoint(Hex.decode(PUBLIC_KEY)), domain);
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(publicKey, new SecureRandom()));
            byte[] data = plainText.getBytes(StandardCharsets.UTF_8);
            return Hex.toHexString(engine.processBlock(data, 0, data.length));
        } catch (Exception e) {
            Logger.e("SM2加密失败", e);
            return "";
        }
    }
}
