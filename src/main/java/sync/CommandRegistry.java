/*
 * Statically registers the Siplink command handler under key -1 and copies every registered
 * handler into the handlers list for iteration.
 */
package sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandRegistry {

  public static final Map<Integer, CommandHandler> handlersByCode = new HashMap();
  public static final List<CommandHandler> handlers = new ArrayList();

  static {
    handlersByCode.put(-1, new SiplinkCommandHandler());
    for (CommandHandler command : handlersByCode.values()) {
      handlers.add(command);
    }
  }
}
