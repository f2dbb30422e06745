/*
 * Drives anonymous sessions whose load methods emit known sequences. The tests check event order,
 * how failures surface, stopping on close, buffering for a late reader and fetch limits.
 */
package com.intellij.grid.scripting.rt.impl;

import com.intellij.grid.scripting.rt.RemoteLoaderSession.Event;
import com.intellij.grid.scripting.rt.bindings.Loader;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

public class RemoteLoaderSessionImplTest {
  /**
   * Collects every event by fetching until null, the same loop the example uses.
   */
  private static List<Event> fetchAll(RemoteLoaderSessionImpl session) throws Exception {
    List<Event> all = new ArrayList<Event>();
    for (List<Event> events; (events = session.fetch(1, 100)) != null; ) {
      all.addAll(events);
    }
    return all;
  }

  @Test
  public void fetchGivesLoaderEventsInOrderThenEof() throws Exception {
    RemoteLoaderSessionImpl session = new RemoteLoaderSessionImpl(new HashMap<String, Object>()) {
      @Override
      protected void load(Loader.DataConsumer consumer) {
        consumer.consumeColumns(new String[]{"id"}, new Class<?>[]{Integer.class});
        consumer.consume(1);
        consumer.consume(2);
        myProgressConsumer.message("done");
      }
    };
    List<Event> events = fetchAll(session);
    // Four events: each consume call becomes its own Data event holding one row, and the progress
    // message is kept in order after the rows.
    assertEquals(4, events.size());
    assertArrayEquals(new String[]{"id"}, ((Event.Columns)events.get(0)).names);
    assertArrayEquals(new Class<?>[]{Integer.class}, ((Event.Columns)events.get(0)).types);
    assertArrayEquals(new Object[]{1}, ((Event.Data)events.get(1)).rows.get(0));
    assertArrayEquals(new Object[]{2}, ((Event.Data)events.get(2)).rows.get(0));
    assertEquals("done", ((Event.Progress)events.get(3)).message);
    // Once the stream has ended, a further fetch still returns null.
    assertNull(session.fetch(1, 100));
  }

  @Test
  public void loaderFailureGivesOneErrorThenEof() throws Exception {
    final IllegalStateException failure = new IllegalStateException("broken");
    RemoteLoaderSessionImpl session = new RemoteLoaderSessionImpl(new HashMap<String, Object>()) {
      @Override
      protected void load(Loader.DataConsumer consumer) {
        throw failure;
      }
    };
    List<Event> events = fetchAll(session);
    assertEquals(1, events.size());
    // The loader's own exception instance is delivered, not a wrapper.
    assertSame(failure, ((Event.Error)events.get(0)).error);
  }

  @Test(timeout = 10000)
  public void closeEndsEmittingLoaderWithoutError() throws Exception {
    final AtomicInteger emitted = new AtomicInteger();
    RemoteLoaderSessionImpl session = new RemoteLoaderSessionImpl(new HashMap<String, Object>()) {
      @Override
      protected void load(Loader.DataConsumer consumer) {
        for (int i = 0; ; i++) {
          emitted.set(i);
          consumer.consume(i);
        }
      }
    };
    while (emitted.get() < 100) Thread.sleep(10);
    // Closes while the loader is still in its endless emitting loop.
    session.close();
    for (Event event : fetchAll(session)) {
      // Whatever stops the loader after close must not surface as an Error event.
      assertFalse(event instanceof Event.Error);
    }
    // The bound of 101 holds only if the loader stopped producing soon after emitted reached 100,
    // so close actually halted it.
    assertTrue(emitted.get() <= 101);
  }

  @Test
  public void lateCallerGetsEveryRowInOrder() throws Exception {
    RemoteLoaderSessionImpl session = new RemoteLoaderSessionImpl(new HashMap<String, Object>()) {
      @Override
      protected void load(Loader.DataConsumer consumer) {
        for (int i = 0; i < 1000; i++) consumer.consume(i);
      }
    };
    // Lets the loader finish all 1000 rows before anyone fetches, so every event must be buffered
    // with no reader waiting, and still arrive one row per Data event in order.
    Thread.sleep(200);
    List<Event> events = fetchAll(session);
    assertEquals(1000, events.size());
    for (int i = 0; i < 1000; i++) {
      assertArrayEquals(new Object[]{i}, ((Event.Data)events.get(i)).rows.get(0));
    }
  }

  @Test
  public void fetchLimits() throws Exception {
    final CountDownLatch start = new CountDownLatch(1);
    RemoteLoaderSessionImpl session = new RemoteLoaderSessionImpl(new HashMap<String, Object>()) {
      @Override
      protected void load(Loader.DataConsumer consumer) throws Exception {
        start.await();
        for (int i = 0; i < 5; i++) consumer.consume(i);
      }
    };
    // A blockingLimit of 0 returns at once with an empty list while the loader is still held at
    // the latch.
    assertEquals(Collections.emptyList(), session.fetch(0, 10));
    start.countDown();
    // Five rows are coming, but limit 2 caps this batch at two events.
    assertEquals(2, session.fetch(5, 2).size());
    // The remaining three rows arrive, then end of stream.
    assertEquals(3, fetchAll(session).size());
  }
}
