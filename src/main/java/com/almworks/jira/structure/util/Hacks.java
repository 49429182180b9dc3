/*
 * Reaches into JDK and Velocity internals by reflection. It enumerates every thread from the
 * topmost reachable thread group, clears Velocity's introspection caches, and removes ThreadLocal
 * entries from other threads. Entries can be chosen as one given ThreadLocal, as ThreadLocals read
 * from named static fields, or as any entry a ThreadLocalRemover picks, such as Javolution
 * Allocator values. The thread-wide cleanups collect the thread array once through getAllThreads
 * and give up with a warning when it returns null. Failures are logged instead of thrown, except
 * that ThreadDeath is always rethrown.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.velocity.VelocityManager;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javolution.context.Allocator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hacks {
  private static final Logger logger = LoggerFactory.getLogger(Hacks.class);

  public static Thread[] getAllThreads() {
    try {
      ThreadGroup group = Thread.currentThread().getThreadGroup();
      // Climbs until there is no parent, or until getParent is refused by a SecurityException, so
      // the walk stops at the highest group this code may see.
      for (ThreadGroup parent = getParentGroupOrNull(group); parent != null; parent = getParentGroupOrNull(group)) {
        group = parent;
      }
      // enumerate fills at most the array's length, so a full array may mean threads were cut off.
      // The size then doubles, 1000, 2000, 4000 and so on, until some slots stay empty. The result
      // keeps trailing null slots, which callers skip.
      int max = 1000;
      Thread[] threads = null;
      while (threads == null) {
        threads = new Thread[max];
        int copied = group.enumerate(threads, true);
        if (copied == max) {
          threads = null;
          max *= 2;
        }
      }
      return threads;
    } catch (Throwable e) {
      // ThreadDeath is rethrown so that a thread stop is not swallowed; anything else yields null.
      if (e instanceof ThreadDeath)
        throw (ThreadDeath) e;
      else {
        logger.warn("cannot enumerate threads", e);
        return null;
      }
    }
  }

  private static ThreadGroup getParentGroupOrNull(ThreadGroup group) {
    ThreadGroup parent;
    try {
      parent = group.getParent();
    } catch (SecurityException e) {
      parent = null;
    }
    return parent;
  }

  public static void clearVelocityCache() {
    try {
      final VelocityManager velocityManager = ComponentAccessor.getVelocityManager();
      // Runs with the Velocity manager's class loader as the context loader. The two cache clears
      // have separate try blocks so that a failure in one still lets the other run. The outer
      // catch covers failing lookups of the engine or its runtime instance.
      JiraComponents.withThreadContextClassLoaderOf(velocityManager, new CallableE<Void, Exception>() {
        @Override
        public Void call() throws Exception {
          Object ve = CommonHacks.callMethod(velocityManager, "getVe");
          Object ri = CommonHacks.getField(ve, "ri");
          try {
            Object uberSpect = CommonHacks.callMethod(ri, "getUberspect");
            Object introspector = CommonHacks.getField(uberSpect, "introspector");
            Object introspectorCache = CommonHacks.getField(introspector, "introspectorCache");
            CommonHacks.callMethod(introspectorCache, "clear");
          } catch (Exception e) {
            logger.warn("failed to clear velocity uberspect cache: " + e);
          }
          try {
            Object introspector = CommonHacks.callMethod(ri, "getIntrospector");
            Object introspectorCache = CommonHacks.getField(introspector, "introspectorCache");
            CommonHacks.callMethod(introspectorCache, "clear");
          } catch (Exception e) {
            logger.warn("failed to clear velocity introspector cache: " + e);
          }
          return null;
        }
      });
    } catch (Throwable e) {
      logger.warn("failed to clear velocity cache: " + e);
    }
  }

  /**
   * Aborts with a warning when threads could not be enumerated.
   */
  public static void cleanupThreadLocal(ThreadLocal threadLocal, String procedureName) {
    Thread[] threads = getAllThreads();
    if (threads == null) {
      logger.warn("cannot collect threads, aborting " + procedureName);
      return;
    }
    cleanupThreadLocal(threadLocal, procedureName, threads);
  }

  private static void cleanupThreadLocal(ThreadLocal threadLocal, String procedureName, Thread[] threads) {
    Throwable problem = null;
    int problemCount = 0;
    try {
      // The private ThreadLocal.getMap gives a thread's map, and remove is looked up on the class
      // that getMap returns, so no internal class is named directly.
      Method getMapMethod = ThreadLocal.class.getDeclaredMethod("getMap", Thread.class);
      getMapMethod.setAccessible(true);

      Method removeMethod = getMapMethod.getReturnType().getDeclaredMethod("remove", ThreadLocal.class);
      removeMethod.setAccessible(true);

      for (Thread thread : threads) {
        if (thread == null)
          continue;
        try {
          Object map = getMapMethod.invoke(threadLocal, thread);
          if (map != null) {
            removeMethod.invoke(map, threadLocal);
          }
        } catch (Exception e) {
          // A failure on one thread does not stop the loop; only the count and the last exception
          // are kept for the log.
          problemCount++;
          problem = e;
        }
      }
    } catch (Throwable e) {
      if (e instanceof ThreadDeath)
        throw (ThreadDeath) e;
      else {
        problemCount++;
        problem = e;
      }
    }
    if (problemCount > 0)
      logger.warn("experienced " + problemCount + " problem(s) when applying " + procedureName + ", showing last one", problem);
    else
      logger.debug(procedureName + " applied smoothly");
  }

  /**
   * Predicate over one ThreadLocal entry of one thread; true marks the entry for removal.
   */
  public interface ThreadLocalRemover {
    boolean isRemoved(ThreadLocal threadLocal, Object value, Thread thread);
  }

  public static void cleanupThreadLocals(ThreadLocalRemover validator) {
    Thread[] threads = getAllThreads();
    if (threads == null) {
      logger.warn("cannot collect threads, aborting ThreadLocal cleanup");
      return;
    }
    Throwable problem = null;
    int problemCount = 0;
    try {
      // Reads the thread's threadLocals map, then its entry array. The entry class comes from the
      // array's component type, and the value field is read from it.
      Field threadLocalsField = Thread.class.getDeclaredField("threadLocals");
      threadLocalsField.setAccessible(true);

      Field tableField = threadLocalsField.getType().getDeclaredField("table");
      tableField.setAccessible(true);

      Class<?> entryClass = tableField.getType().getComponentType();
      if (entryClass == null)
        throw new IllegalStateException("cannot get Entry class");
      Field valueField = entryClass.getDeclaredField("value");
      valueField.setAccessible(true);

      Method getMapMethod = ThreadLocal.class.getDeclaredMethod("getMap", Thread.class);
      getMapMethod.setAccessible(true);

      Method removeMethod = getMapMethod.getReturnType().getDeclaredMethod("remove", ThreadLocal.class);
      removeMethod.setAccessible(true);

      // Matches are collected first and removed after the scan, so the table is not changed while
      // its entries are read. The list is reused across threads.
      List<ThreadLocal> removing = new ArrayList<ThreadLocal>();

      for (Thread thread : threads) {
        if (thread == null)
          continue;
        try {
          Object threadLocals = threadLocalsField.get(thread);
          if (threadLocals == null)
            continue;
          Object[] table = (Object[]) tableField.get(threadLocals);
          if (table == null)
            continue;
          removing.clear();
          for (Object entry : table) {
            if (entry == null)
              continue;
            Object value = valueField.get(entry);
            // Each entry is a Reference to its ThreadLocal key; entries whose key has already been
            // collected are skipped.
            ThreadLocal threadLocal = (ThreadLocal) ((Reference) entry).get();
            if (threadLocal == null)
              continue;
            if (validator.isRemoved(threadLocal, value, thread))
              removing.add(threadLocal);
          }
          if (removing.isEmpty())
            continue;
          for (ThreadLocal threadLocal : removing) {
            try {
              removeMethod.invoke(threadLocals, threadLocal);
            } catch (Exception e) {
              problemCount++;
              problem = e;
            }
          }
          removing.clear();
        } catch (Exception e) {
          problemCount++;
          problem = e;
        }
      }
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      problemCount++;
      problem = e;
    }
    if (problemCount > 0)
      logger.warn("experienced " + problemCount + " problem(s) when cleaning ThreadLocals, showing last one", problem);
    else
      logger.debug("cleaned ThreadLocals");
  }

  /**
   * The field must be static, since it is read with a null receiver.
   */
  public static Object getStaticField(Class cls, String fieldName) throws Exception {
    Field field = cls.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.get(null);
  }

  /**
   * The name "Class#field" is used only in logs. Any failure, including a null field, is logged at
   * info level and nothing is added.
   */
  public static void addEvilThreadLocalFromStaticField(Collection<? super EvilThreadLocal> collection, Class<?> clazz, String staticFieldName) {
    String name = clazz.getName() + "#" + staticFieldName;
    try {
      ThreadLocal field = (ThreadLocal) getStaticField(clazz, staticFieldName);
      if (field == null)
        throw new IllegalStateException(name + " is null");
      collection.add(new EvilThreadLocal(field, name));
    }
    catch (ThreadDeath e) {throw e;}
    catch (Throwable e) {
      logger.info("cannot prepare ThreadLocal leak workaround for " + name, e);
    }
  }

  public static class EvilThreadLocal {
    /**
     * Volatile so that the nulling in redeem is seen by other threads.
     */
    private volatile ThreadLocal myThreadLocal;
    private final String myName;

    public EvilThreadLocal(ThreadLocal threadLocal, String name) {
      myThreadLocal = threadLocal;
      myName = name;
    }

    /**
     * Drops the reference before cleaning, so later calls after the first return immediately.
     */
    public void redeem(Thread[] threads) {
      ThreadLocal threadLocal = myThreadLocal;
      if (threadLocal == null)
        return;
      myThreadLocal = null;
      String procedure = "redeeming leaking ThreadLocal (" + myName + ")";
      logger.debug(procedure);
      cleanupThreadLocal(threadLocal, procedure, threads);
    }
  }

  /**
   * One thread snapshot is shared by every entry, rather than enumerating threads once per
   * ThreadLocal.
   */
  public static void cleanupThreadLocals(Collection<EvilThreadLocal> threadLocals) {
    Thread[] threads = getAllThreads();
    if (threads == null) {
      logger.warn("cannot collect threads, aborting ThreadLocals cleanup");
      return;
    }
    for (EvilThreadLocal threadLocal : threadLocals) {
      threadLocal.redeem(threads);
    }
  }

  private static final JavolutionAllocatorThreadLocalRemover JAVOLUTION_ALLOCATOR_REMOVER = new JavolutionAllocatorThreadLocalRemover();

  public static class JavolutionAllocatorThreadLocalRemover implements ThreadLocalRemover {
    public JavolutionAllocatorThreadLocalRemover() {
      // refers to Allocator so that the class is resolved up front
      Allocator.class.hashCode();
    }

    @Override
    public boolean isRemoved(ThreadLocal threadLocal, Object value, Thread thread) {
      // Removes any entry whose value is a Javolution Allocator, whichever ThreadLocal holds it.
      return value instanceof Allocator;
    }
  }

  public static void cleanupJavolutionContexts() {
    cleanupThreadLocals(JAVOLUTION_ALLOCATOR_REMOVER);
  }
}
