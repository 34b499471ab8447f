/*
 * Static signing helper: the key text is Base64-decoded through Base64Util and parsed as PKCS#8.
 * Any failure along the way, from key parsing to signing, is logged and turned into null, so
 * callers must check the result.
 */
package com.ixlavik.android.alipay;

import com.ixlavik.lib.utils.LogUtil;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class RsaSigner {

	private static final String TAG = "RsaSigner";

	/**
	 * The SHA1withRSA signature of content (UTF-8) in Base64; key is the PKCS#8 private key in
	 * Base64. Null when it can't be signed.
	 */
	public static String sign(String content, String key) {
		try {
			PrivateKey privateKey = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64Util.decode(key)));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(privateKey);
			signature.update(content.getBytes("UTF-8"));
			// The signature bytes are encoded with NO_WRAP, so the returned text holds no line
			// breaks.
			return Base64Util.encode(signature.sign());
		} catch (Exception e) {
			LogUtil.e(TAG, "sign failed: " + e);
			return null;
		}
	}
}
