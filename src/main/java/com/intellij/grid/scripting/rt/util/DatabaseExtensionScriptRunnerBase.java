package com.intellij.grid.scripting.rt.util;

import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;

public abstract class DatabaseExtensionScriptRunnerBase {
  /**
   * The Groovy logger script looks the consumer up under this name, so both must match.
   * Serves both as the binding key and as an identifier inside the Groovy script text, so it must
   * stay a valid Groovy variable name.
   */
  private static final String DEPENDENCIES_PROGRESS_CONSUMER = "DEPENDENCIES_PROGRESS_CONSUMER";

  public void setDependenciesProgressConsumer(@NotNull ProgressMessagesConsumer consumer) {
    bind(DEPENDENCIES_PROGRESS_CONSUMER, consumer);
  }

  public abstract void bind(String name, Object value);
  public abstract Object eval(@NotNull String s) throws ScriptException;

  /**
   * Only the exact, case-sensitive "Groovy" triggers setup; null or any other language leaves the
   * engine untouched.
   */
  protected void initEngine(String language) throws ScriptException {
    // Only Groovy gets the Ivy logger hook; other languages are left as they are.
    if ("Groovy".equals(language)) initGroovyEngine();
  }

  /**
   * Sets Ivy's static default logger; progress callbacks do nothing, and only log text reaches the
   * consumer.
   */
  protected void initGroovyEngine() throws ScriptException {
    // Routes Ivy log messages to the bound progress consumer
    // Both log and rawlog forward every message whatever its level; the progress hooks do nothing.
    eval("" +
         "def logger = new org.apache.ivy.util.AbstractMessageLogger() {\n" +
         "  void log(String msg, int level) { " + DEPENDENCIES_PROGRESS_CONSUMER + ".message(msg) }\n\n" +
         "  void rawlog(String msg, int level) { " + DEPENDENCIES_PROGRESS_CONSUMER + ".message(msg) }\n" +
         "  protected void doProgress() {}\n" +
         "  protected void doEndProgress(String msg) {}\n" +
         "}\n" +
         "org.apache.ivy.util.Message.setDefaultLogger(logger)");
  }

  public interface ProgressMessagesConsumer {
    void message(String message);
  }
}
