/*
 * Checks how the runner's language name decides whether Ivy's default logger is routed to the
 * dependencies progress consumer.
 */
package com.intellij.grid.scripting.rt.util;

import org.apache.ivy.util.DefaultMessageLogger;
import org.apache.ivy.util.Message;
import org.apache.ivy.util.MessageLogger;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class DatabaseExtensionScriptRunnerTest {
  /**
   * Returns the messages that reach the progress consumer while a script sends one info message
   * through Ivy's static Message API.
   */
  private static List<String> logThrough(DatabaseExtensionScriptRunner runner) throws Exception {
    final List<String> messages = new ArrayList<String>();
    runner.setDependenciesProgressConsumer(new DatabaseExtensionScriptRunnerBase.ProgressMessagesConsumer() {
      @Override
      public void message(String message) {
        messages.add(message);
      }
    });
    runner.eval("org.apache.ivy.util.Message.info('resolving')");
    return messages;
  }

  @Test
  public void groovyHandsIvyMessagesToConsumer() throws Exception {
    assertEquals(Collections.singletonList("resolving"), logThrough(new DatabaseExtensionScriptRunner("Groovy")));
  }

  @Test
  public void otherLanguageLeavesIvyLoggerAlone() throws Exception {
    // Installs a known logger first so the final assertSame can tell whether the runner replaced
    // it.
    MessageLogger logger = new DefaultMessageLogger(Message.MSG_INFO);
    Message.setDefaultLogger(logger);
    // Lower-case groovy still finds an engine, since eval succeeds, but the routing only happens
    // for the exact name Groovy, so nothing is collected.
    assertEquals(Collections.<String>emptyList(), logThrough(new DatabaseExtensionScriptRunner("groovy")));
    assertSame(logger, Message.getDefaultLogger());
  }
}
