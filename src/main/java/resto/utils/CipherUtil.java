/*
 * Creates a DES cipher in CBC mode without padding, already initialised for the given mode, key
 * and IV, turning any setup failure into a RestoException.
 */
package resto.utils;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class CipherUtil {

    @NotNull
    public static Cipher getDesCipher(int cryptMode, @NotNull byte[] keyBytes, @NotNull byte[] iv) {
        Cipher cipher;
        try {
            // Without padding, data passed to this cipher must be a whole number of 8-byte DES
            // blocks.
            cipher = Cipher.getInstance("DES/CBC/NoPadding");
            Key key = new SecretKeySpec(keyBytes, "DES");
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            cipher.init(cryptMode, key, paramSpec);
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Can not get DES cipher");
        }
        return cipher;
    }
}
