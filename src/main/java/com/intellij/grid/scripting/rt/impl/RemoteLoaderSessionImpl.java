/*
 * Runs a subclass-supplied load on its own thread and passes its output to a remote caller as
 * events through a bounded queue of 100. The constructor starts the thread and waits up to five
 * seconds for a START marker. The loader's column, row and progress callbacks then block to
 * enqueue events, while fetch drains them. A FINISH marker, queued in a finally block once load
 * ends, sets the end-of-stream flag. close interrupts the thread, so the next callback or blocked
 * put ends loading with a CancellationException.
 */
package com.intellij.grid.scripting.rt.impl;

import com.intellij.execution.rmi.RemoteObject;
import com.intellij.grid.scripting.rt.RemoteLoaderSession;
import com.intellij.grid.scripting.rt.bindings.Loader;
import com.intellij.grid.scripting.rt.util.DatabaseExtensionScriptRunnerBase;
import com.intellij.util.ExceptionUtilRt;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RemoteLoaderSessionImpl extends RemoteObject implements RemoteLoaderSession {
  private static final Event START = new Event() { };
  private static final Event FINISH = new Event() { };
  protected final Map<String, Object> myContext;
  private final Thread myThread;
  private final BlockingQueue<Event> myQueue;
  private boolean myEof;
  protected final DatabaseExtensionScriptRunnerBase.ProgressMessagesConsumer myProgressConsumer;

  public RemoteLoaderSessionImpl(@NotNull Map<String, Object> context) {
    myContext = context;
    myQueue = new ArrayBlockingQueue<Event>(100);
    myThread = createFillerThread();
    myProgressConsumer = new DatabaseExtensionScriptRunnerBase.ProgressMessagesConsumer() {
      @Override
      public void message(String message) {
        checkCancelled();

        put(new Event.Progress(message));
      }
    };
    startProducing();
  }

  @NotNull
  private Thread createFillerThread() {
    return new Thread("Script") {
      @Override
      public void run() {
        // The queue is still empty here, so a non-blocking offer has room for the marker.
        myQueue.offer(START);
        consumeDataSafe();
      }
    };
  }

  @Override
  @Nullable("EOF")
  public List<Event> fetch(int blockingLimit, int limit) throws RemoteException, InterruptedException {
    List<Event> res = null;
    for (int i = 0; i < limit; i++) {
      if (myEof) break;
      // Blocks only until blockingLimit events are collected, then polls. For example, with
      // blockingLimit 2 and limit 10, the first two reads wait and up to eight more stop at an
      // empty queue.
      boolean block = blockingLimit > 0 &&(res == null || res.size() < blockingLimit);
      Event e = handle(block ? myQueue.take() : myQueue.poll());
      if (e != null) {
        if (res == null) res = new ArrayList<Event>(limit);
        res.add(e);
      } else if (!block) {
        break;
      }
    }
    // Returns an empty list while the stream is open but nothing was ready. Returns null only
    // after FINISH has been seen and this call collected nothing.
    return res == null && !myEof ? Collections.<Event>emptyList() : res;
  }

  private Event handle(Event e) {
    if (e == FINISH) {
      myEof = true;
      return null;
    } else {
      return e;
    }
  }

  @Override
  public void close() throws RemoteException {
    myThread.interrupt();
    myQueue.clear();
    myThread.interrupt();
  }

  // Waits for the filler thread to signal that it has started
  private void startProducing() {
    myThread.start();

    try {
      Event e = myQueue.poll(5, TimeUnit.SECONDS);
      if (e == START) return;
    } catch (InterruptedException e) {
    }
    // Reached when START does not arrive within five seconds or the wait is interrupted.
    throw new CancellationException("Processing didn't start");
  }

  private void consumeDataSafe() {
    try {
      Loader.DataConsumer consumer = createConsumer();
      load(consumer);
    } catch (Throwable e) {
      // Cancellation is not reported; any other failure is queued as an Error event ahead of
      // FINISH.
      if (!ExceptionUtilRt.causedBy(e, CancellationException.class)) {
        try {
          myQueue.put(new Event.Error(e));
        } catch (InterruptedException ignored) {
        }
      }
    } finally {
      // Clears the interrupt left by close, so the put of FINISH is not aborted at once.
      Thread.interrupted();
      try {
        myQueue.put(FINISH);
      } catch (InterruptedException e) {
      }
    }
  }

  protected abstract void load(Loader.DataConsumer consumer) throws Exception;

  @NotNull
  private Loader.DataConsumer createConsumer() {
    return new Loader.DataConsumer() {
      @Override
      public void consumeColumns(String[] names, Class<?>[] types) {
        checkCancelled();

        put(new Event.Columns(names, types));
      }

      @Override
      public void consume(Object... row) {
        checkCancelled();

        // Each row becomes its own Data event, wrapped in a one-element list.
        put(new Event.Data(Collections.singletonList(row)));
      }
    };
  }

  /**
   * Waits for room in the queue rather than dropping the event; an interrupt from close ends the
   * wait as a cancellation.
   */
  private void put(Event e) {
    try {
      myQueue.put(e);
    } catch (InterruptedException ex) {
      throw new CancellationException();
    }
  }

  private void checkCancelled() {
    if (myThread.isInterrupted()) {
      throw new CancellationException();
    }
  }
}
