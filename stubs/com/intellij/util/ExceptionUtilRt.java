// Stand-in for the host program's exception utility; the host supplies the real one.
package com.intellij.util;

public final class ExceptionUtilRt {
  /**
   * True when the throwable or any throwable in its cause chain is of the given class.
   */
  public static boolean causedBy(Throwable e, Class<?> klass) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (klass.isInstance(t)) return true;
    }
    return false;
  }
}
