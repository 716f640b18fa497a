// Stand-in for the vendor's iaik.utils.CriticalObject, written from this project's callers; hands on to the JDK.
package iaik.utils;

import java.util.Arrays;

/**
 * Wipes sensitive material.
 */
public final class CriticalObject {

    private CriticalObject() {
    }

    /**
     * Overwrites the array with zeros; null is ignored.
     */
    public static void destroy(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }
}
