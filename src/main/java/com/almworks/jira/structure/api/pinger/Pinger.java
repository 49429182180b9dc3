package com.almworks.jira.structure.api.pinger;

/**
 * Calls registered subjects regularly in a background thread.
 */
public interface Pinger {
  /**
   * @param period milliseconds between pings, at least 500
   */
  void ping(Pingable subject, long period);

  void stopPinging(Pingable subject);

  interface Pingable {
    /**
     * @param now the current {@link System#nanoTime()}
     * @return false to stop being pinged
     */
    boolean ping(long now);
  }
}
