package com.intellij.grid.scripting.rt.util;

import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;

public abstract class DatabaseExtensionScriptRunnerBase {
  /**
   * Serves both as the binding key and as an identifier inside the Groovy script text, so it must
   * stay a valid Groovy variable name.
   */
  private static final String DEPENDENCIES_PROGRESS_CONSUMER = "DEPENDENCIES_PROGRESS_CONSUMER";

  public interface ProgressMessagesConsumer {
    public abstract void message(String message);
  }

  public abstract void bind(String name, Object obj);

  public abstract Object eval(final @NotNull String text) throws ScriptException;

  public void setDependenciesProgressConsumer(final @NotNull ProgressMessagesConsumer consumer) {
    bind(DEPENDENCIES_PROGRESS_CONSUMER, consumer);
  }

  /**
   * Only the exact, case-sensitive "Groovy" triggers setup; null or any other language leaves the
   * engine untouched.
   */
  protected void initEngine(String myTargetDatabaseLanguage) throws ScriptException {
    if ("Groovy".equals(myTargetDatabaseLanguage)) {
      initGroovyEngine();
    }
  }

  /**
   * Sets Ivy's static default logger; progress callbacks do nothing, and only log text reaches the
   * consumer.
   */
  protected void initGroovyEngine() throws ScriptException {
    // routes Ivy log messages to the bound progress consumer
    eval("def logger = new org.apache.ivy.util.AbstractMessageLogger() {\n"+
         "  void log(String msg, int level) { "+DEPENDENCIES_PROGRESS_CONSUMER+".message(msg) }\n"+
         "\n"+
         "  void rawlog(String msg, int level) { "+DEPENDENCIES_PROGRESS_CONSUMER+".message(msg) }\n"+
         "  protected void doProgress() {}\n"+
         "  protected void doEndProgress(String msg) {}\n"+
         "}\n"+
         "org.apache.ivy.util.Message.setDefaultLogger(logger)");
  }
}
