/*
 * Runs script text in a JSR-223 engine chosen by language name. bind places variables in the
 * engine's scope and eval runs text that can see them. The engine exists before the base class's
 * initEngine receives the language.
 */
package com.intellij.grid.scripting.rt.util;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;

public class DatabaseExtensionScriptRunner extends DatabaseExtensionScriptRunnerBase {
  private final ScriptEngine myEngine;

  public DatabaseExtensionScriptRunner(String language) throws ScriptException {
    myEngine = new ScriptEngineManager().getEngineByName(language);
    initEngine(language);
  }

  @Override
  public void bind(String name, Object value) {
    myEngine.put(name, value);
  }

  @Override
  public Object eval(@NotNull String s) throws ScriptException {
    return myEngine.eval(s);
  }
}
