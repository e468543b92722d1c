package unnamed;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Billing configuration part (Billing.e.e()): checks that purchase data was signed by the store
 * with the private key matching the app's base64-encoded RSA public key (SHA1withRSA, as Play
 * Billing signs). A key that does not decode makes every check fail.
 */
public class SignatureVerifier {

    public final String base64PublicKey;

    public SignatureVerifier(String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
    }

    public boolean verify(String signedData, String signature) {
        // Any empty input fails before decoding, so nothing passes without data, signature and
        // key.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }
        try {
            // Decoded on every call. Invalid base64 or a non-X.509 key throws here and ends in the
            // catch below.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // Verified over the UTF-8 bytes of signedData; any other charset gives other bytes and
            // fails the check.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            // The signature is base64 like the key.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A malformed key or signature is a failed check, never an accepted one.
            Log.w("billing", "Signature verification failed", e);
            return false;
        }
    }
}
