/*
 * Reads a script file as UTF-8 and runs it in a script engine as the body of an anonymous
 * session's load method, with the data consumer bound under the name LOADER. It then drains the
 * session's events and prints each one. The drain loop calls fetch until it returns null, and
 * close sits in finally so it still runs when fetch or printing throws.
 */
import com.intellij.grid.scripting.rt.RemoteLoaderSession.Event;
import com.intellij.grid.scripting.rt.bindings.Loader;
import com.intellij.grid.scripting.rt.impl.RemoteLoaderSessionImpl;
import com.intellij.grid.scripting.rt.util.DatabaseExtensionScriptRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Plays the host's part: runs a script file as the loader of a session, under the name LOADER, and
 * prints the session's events. Arguments: the language name and the script file.
 */
public class LoadExample {
  public static void main(String[] args) throws Exception {
    final String language = args[0];
    final String script = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
    RemoteLoaderSessionImpl session = new RemoteLoaderSessionImpl(new HashMap<String, Object>()) {
      @Override
      protected void load(Loader.DataConsumer consumer) throws Exception {
        DatabaseExtensionScriptRunner runner = new DatabaseExtensionScriptRunner(language);
        // Hands the session's progress consumer to the runner, so messages the runner reports turn
        // into Progress events in the same stream as the rows.
        runner.setDependenciesProgressConsumer(myProgressConsumer);
        runner.bind("LOADER", consumer);
        runner.eval(script);
      }
    };
    try {
      // Waits for at least one event, takes at most 100 per call, and null marks the end of the
      // stream.
      for (List<Event> events; (events = session.fetch(1, 100)) != null; ) {
        for (Event e : events) System.out.println(describe(e));
      }
    } finally {
      session.close();
    }
  }

  private static String describe(Event e) {
    if (e instanceof Event.Progress) return "progress: " + ((Event.Progress)e).message;
    if (e instanceof Event.Columns) {
      Event.Columns columns = (Event.Columns)e;
      return "columns: " + Arrays.toString(columns.names) + " " + Arrays.toString(columns.types);
    }
    if (e instanceof Event.Data) return "rows: " + Arrays.deepToString(((Event.Data)e).rows.toArray());
    // Any event that is not Progress, Columns or Data is cast to Error, so a new event class would
    // fail here with a ClassCastException.
    return "error: " + ((Event.Error)e).error;
  }
}
