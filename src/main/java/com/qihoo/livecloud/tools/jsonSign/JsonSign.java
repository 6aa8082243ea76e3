/*
 * Parses the text, takes the sign member out, and checks the rest of the object's serialized bytes
 * against that signature with the given RSA public key. Any parse, key, decode or signature error
 * counts as not signed.
 */
package com.qihoo.livecloud.tools.jsonSign;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a signed JSON object: its "sign" member is the Base64 SHA256withRSA signature, by the
 * holder of the private key, of the object's other members as JSON, in their order.
 */
public class JsonSign {

    public static boolean isJsonSigned(String raw, String base64PublicKey) {
        try {
            JSONObject json = new JSONObject(raw);
            // Removing the member before serializing matters because the signature covers only the
            // other members. A sign that is not a string fails the cast and the result is false.
            String sign = (String) json.remove("sign");
            if (TextUtils.isEmpty(sign)) {
                return false;
            }
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            // Verification succeeds only if toString reproduces the signer's exact bytes, so
            // member order and number formatting must match the signer's.
            verifier.update(json.toString().getBytes("UTF-8"));
            return verifier.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Throwable e) {
            return false;
        }
    }
}
