// Stand-in for the vendor's iaik.utils.CryptoUtils, written from this project's callers; hands on to the JDK.
package iaik.utils;

/**
 * Byte array helpers.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Reverses {@code len} bytes of {@code a} from {@code off} in place.
     */
    public static void reverseArray(byte[] a, int off, int len) {
        for (int i = off, j = off + len - 1; i < j; i++, j--) {
            byte t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    /**
     * Compares {@code len} bytes of {@code a} from {@code aOff} with those of {@code b} from
     * {@code bOff}, in time independent of where they differ.
     */
    public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
        int diff = 0;
        for (int i = 0; i < len; i++) {
            diff |= a[aOff + i] ^ b[bOff + i];
        }
        return diff == 0;
    }
}
