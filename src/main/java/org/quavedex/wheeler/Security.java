/*
 * Checks purchase data against a SHA1withRSA signature, using the app's Base64-encoded X.509 RSA
 * public key. Empty data or an empty signature is rejected before the key is read. An unreadable
 * key raises IOException, while a malformed or mismatched signature only returns false, so callers
 * can tell a bad key from a bad purchase.
 */
package org.quavedex.wheeler;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed with the private key of the app's public key.
 */
class Security {

    private Security() {
    }

    /**
     * @param base64PublicKey the app's RSA public key, Base64 encoded X.509
     * @param signedData the purchase's original JSON
     * @param signature its Base64 encoded SHA1withRSA signature
     * @return true only when the signature matches the data
     * @throws IOException when the key cannot be read
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // This check runs before the key is parsed, so empty input returns false even when the key
        // itself is unreadable.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("Unreadable public key", e);
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // An unsupported charset would raise UnsupportedEncodingException, which is an
            // IOException and is thrown rather than caught below.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return false;
        }
    }
}
