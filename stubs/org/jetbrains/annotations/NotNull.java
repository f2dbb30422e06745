// Stand-in for the host program's nullness annotation; the host supplies the real one.
package org.jetbrains.annotations;

/**
 * Declares no elements here, while the JetBrains annotation has value and exception.
 */
public @interface NotNull {
}
