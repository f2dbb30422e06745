/*
 * Remote interface through which a client pulls a loader's output as serializable events in
 * batches with fetch, and ends the session with close.
 */
package com.intellij.grid.scripting.rt;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface RemoteLoaderSession extends Remote {
  /**
   * The tests show how the limits work. fetch(0, 10) returns an empty list before anything is
   * emitted, fetch(5, 2) returns only 2 events when 5 are pending, and null comes back once all
   * events are taken.
   */
  List<Event> fetch(int blockingLimit, int limit) throws RemoteException, InterruptedException;

  void close() throws RemoteException;

  interface Event extends Serializable {
    class Progress implements Event {
      public final String message;

      public Progress(String message) {
        this.message = message;
      }
    }

    class Error implements Event {
      public final Throwable error;

      public Error(Throwable error) {
        this.error = error;
      }
    }

    class Columns implements Event {
      public final String[] names;
      public final Class<?>[] types;

      public Columns(String[] names, Class<?>[] types) {
        this.names = names;
        this.types = types;
      }
    }

    class Data implements Event {
      public final List<Object[]> rows;

      public Data(List<Object[]> rows) {
        this.rows = rows;
      }
    }
  }
}
