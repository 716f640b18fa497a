package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for checking and copying the arguments of constructors.
 */
public final class Utils {

  private Utils() {
  }

  /**
   * Returns a mutable copy of a list after checking that each entry is of the given type.
   *
   * @param src          the list to copy; may be <code>null</code> if <code>nullAllowed</code>
   * @param type         the type every entry must have
   * @param argName      the name of the argument, used in exception messages
   * @param nullAllowed  whether <code>src</code> may be <code>null</code>; it then gives an empty list
   * @param emptyAllowed whether <code>src</code> may be empty
   * @return the copy
   * @exception NullPointerException     if <code>src</code> is <code>null</code> but may not be
   * @exception IllegalArgumentException if <code>src</code> is empty but may not be
   * @exception ClassCastException       if an entry is not of the given type
   */
  public static List copyList(List src, Class type, String argName, boolean nullAllowed,
      boolean emptyAllowed) {
    return copyList(src, new Class[] { type }, argName, nullAllowed, emptyAllowed);
  }

  /**
   * Returns a mutable copy of a list after checking that each entry is of one of the given types.
   *
   * @param src          the list to copy; may be <code>null</code> if <code>nullAllowed</code>
   * @param types        the types an entry may have
   * @param argName      the name of the argument, used in exception messages
   * @param nullAllowed  whether <code>src</code> may be <code>null</code>; it then gives an empty list
   * @param emptyAllowed whether <code>src</code> may be empty
   * @return the copy
   * @exception NullPointerException     if <code>src</code> is <code>null</code> but may not be
   * @exception IllegalArgumentException if <code>src</code> is empty but may not be
   * @exception ClassCastException       if an entry is of none of the given types
   */
  public static List copyList(List src, Class[] types, String argName, boolean nullAllowed,
      boolean emptyAllowed) {
    // Null is checked before emptiness, so an allowed null gives an empty list even when
    // emptyAllowed is false.
    if (src == null) {
      if (!nullAllowed) {
        throw new NullPointerException("Argument '" + argName + "' must not be null."); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return new ArrayList();
    }
    if (src.isEmpty() && !emptyAllowed) {
      throw new IllegalArgumentException("Argument '" + argName + "' must not be empty."); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // The copy is checked, not src, so the entries checked are exactly those returned, and later
    // changes to src do not reach the copy.
    List copy = new ArrayList(src);
    for (int i = 0; i < copy.size(); i++) {
      Object o = copy.get(i);
      boolean ok = false;
      // The loop stops at the first matching type. A null entry matches no type, because
      // isInstance(null) is false, so it always fails the check.
      for (int j = 0; j < types.length && !ok; j++) {
        ok = types[j].isInstance(o);
      }
      if (!ok) {
        throw new ClassCastException("Argument '" + argName + "' contains an entry of type " //$NON-NLS-1$ //$NON-NLS-2$
            + (o == null ? "null" : o.getClass().getName()) + "."); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    return copy;
  }
}
