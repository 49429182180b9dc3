/*
 * Attaches diagnostic messages to the current thread's name and removes them again, keeping a
 * per-thread stack of names. The first push records the thread's original name at index 0, then
 * each push appends "original : message" and renames the thread; pop drops the top entry and
 * restores the one below. Calls must be paired on the same thread. Renaming happens only while
 * warn logging is on, and names are cut to 255 characters with control and non-Latin-1 characters
 * turned into '~'.
 */
package com.almworks.jira.structure.util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadNameInfo {
  private static final Logger logger = LoggerFactory.getLogger(ThreadNameInfo.class);
  private static final int MAX_THREAD_NAME = 255;

  /**
   * Index 0 holds the original name; later entries are full names, not bare messages.
   */
  private static final ThreadLocal<List<String>> myNameStack = new ThreadLocal<>();

  public static boolean isVerboseOn() {
    return logger.isDebugEnabled();
  }

  // push diagnostic info into thread name
  public static void push(String message) {
    Thread thread = Thread.currentThread();
    final List<String> list = getOrCreateNameStack(thread);
    if (list.isEmpty()) {
      assert false : "empty name stack on " + thread;
      return;
    }
    String baseName = list.get(0);
    // Messages do not nest: each is appended to the base name. With base "exec-1", pushing "A"
    // then "B" names the thread "exec-1 : B", and pop restores "exec-1 : A".
    final String name = baseName + " : " + message;
    list.add(name);
    setThreadName(thread, name);
  }

  @NotNull
  private static List<String> getOrCreateNameStack(Thread thread) {
    List<String> list = myNameStack.get();
    if (list == null) {
      list = new ArrayList<>(2);
      myNameStack.set(list);
      list.add(thread.getName());
    }
    return list;
  }

  public static void pop() {
    Thread thread = Thread.currentThread();

    List<String> list = myNameStack.get();
    int n = list == null ? 0 : list.size();
    // Fewer than two entries means nothing was pushed, so the base name is kept; the assertion
    // fires only when assertions are enabled.
    if (n < 2) {
      assert false : "unmatched pop for " + thread;
      return;
    }
    list.remove(n - 1);
    // After the removal the new top sits at n - 2.
    final String name = list.get(n - 2);
    setThreadName(thread, name);
  }

  private static void setThreadName(Thread thread, String name) {
    // The stack is still kept when renaming is off, so pushes and pops stay paired if the log
    // level changes in between.
    if (isThreadNameUpdateEnabled()) {
      name = sanitizeName(name);
      try {
        thread.setName(name);
      } catch (Exception e) {
        // ignoring
      }
    }
  }

  private static String sanitizeName(String name) {
    int size = name.length();
    int i = 0;
    // Fast path returns the name unchanged when it is short enough and needs no replacement.
    if (size <= MAX_THREAD_NAME) {
      for (; i < size; i++) {
        char ch = name.charAt(i);
        if (isCharReplaced(ch))
          break;
      }
      if (i == size)
        // no replacements, size ok
        return name;
    }
    // need to replace some chars or cut
    char[] chars = name.toCharArray();
    assert chars.length == size : chars.length + " " + size + " " + name;
    // A 300-character name keeps its first 255 characters, the last of which becomes '~' to mark
    // the cut.
    boolean cut = size > MAX_THREAD_NAME;
    if (cut) size = MAX_THREAD_NAME;
    for (i = 0; i < size; i++) {
      if (isCharReplaced(chars[i]))
        chars[i] = '~';
    }
    if (cut) {
      // mark the truncation with the last character
      chars[size - 1] = '~';
    }
    return new String(chars, 0, size);
  }

  private static boolean isCharReplaced(char ch) {
    // Any char above 255 is replaced, so only non-control Latin-1 characters survive.
    return Character.isISOControl(ch) || ch > 255;
  }
  
  private static boolean isThreadNameUpdateEnabled() {
    return logger.isWarnEnabled();
  }
}
