package sync;

import android.content.Context;

public interface CommandHandler {

  /** True when the MESSAGE body is a command this handler consumes. */
  boolean isSiplinkCommand(String commandString);

  void handleCommand(Context context, String loginNumber, String commandString);
}
