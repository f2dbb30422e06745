/*
 * Callback through which a loader hands over column names, types and rows.
 */
package com.intellij.grid.scripting.rt.bindings;

public interface Loader {
  interface DataConsumer {
    void consumeColumns(String[] names, Class<?>[] types);

    void consume(Object... row);
  }
}
