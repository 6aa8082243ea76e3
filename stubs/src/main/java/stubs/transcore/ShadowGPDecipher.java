package stubs.transcore;

import com.zenvoria.decipher.GPDecipher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the decipher native of the core library (libtranscore), which is not in this
 * repository: it would turn the ciphered device list of the settings server into text. The cipher
 * is not rebuilt, so this stand-in deciphers nothing: every input is refused with an exception,
 * which GPWebrtcSettings handles as a decipher failure.
 */
@Implements(GPDecipher.class)
public class ShadowGPDecipher {

    @Implementation
    protected static String Deciphering(byte[] data, int length) {
        throw new IllegalArgumentException("cannot decipher " + length + " bytes: no decoder in the stand-in");
    }
}
