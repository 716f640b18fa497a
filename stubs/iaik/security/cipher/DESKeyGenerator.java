// Stand-in for the vendor's iaik.security.cipher.DESKeyGenerator, written from this project's callers; hands on to the JDK.
package iaik.security.cipher;

/**
 * Parity helpers for DES keys: each key byte has 7 key bits and a parity bit (the lowest).
 */
public final class DESKeyGenerator {

    private DESKeyGenerator() {
    }

    /**
     * Tells whether the 8 bytes from {@code off} have odd (or, if {@code odd} is false, even)
     * parity each.
     */
    public static boolean checkParity(byte[] key, int off, boolean odd) {
        for (int i = off; i < off + 8; i++) {
            if ((Integer.bitCount(key[i] & 0xff) & 1) != (odd ? 1 : 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the lowest bit of each of the 8 bytes from {@code off} so that each has odd parity.
     */
    public static void adjustParity(byte[] key, int off) {
        for (int i = off; i < off + 8; i++) {
            int b = key[i] & 0xfe;
            key[i] = (byte) (b | (~Integer.bitCount(b) & 1));
        }
    }
}
