// Stand-in for the Atlassian event library: the host's event bus, delivering each event at once to the @EventListener methods that take it.
package host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostEvents implements EventPublisher, PluginEventManager {
  private static final Logger logger = LoggerFactory.getLogger(HostEvents.class);

  private final List<Object> myListeners = new CopyOnWriteArrayList<>();

  @Override
  public void register(Object listener) {
    // A listener with no @EventListener method is kept here without complaint, whereas the
    // library's publisher rejects it with an IllegalArgumentException.
    if (myListeners.stream().noneMatch(l -> l == listener)) myListeners.add(listener);
  }

  @Override
  public void unregister(Object listener) {
    myListeners.removeIf(l -> l == listener);
  }

  @Override
  public void publish(Object event) {
    for (Object listener : myListeners) {
      for (Method method : listener.getClass().getMethods()) {
        if (!method.isAnnotationPresent(EventListener.class) || method.getParameterCount() != 1
          || !method.getParameterTypes()[0].isInstance(event))
        {
          continue;
        }
        try {
          method.invoke(listener, event);
        } catch (InvocationTargetException | IllegalAccessException e) {
          logger.error("listener " + listener + " failed on " + event, e instanceof InvocationTargetException ? e.getCause() : e);
        }
      }
    }
  }
}
