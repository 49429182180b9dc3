package com.almworks.jira.structure.api.auth;

import com.almworks.jira.structure.api.util.CallableE;

/**
 * A user and security mode to run code in.
 */
public interface AuthContext {
  /** Runs code in the current context of the thread, unchanged. */
  AuthContext CURRENT = new AuthContext() {
    @Override
    public <T, E extends Exception> T sudo(CallableE<T, E> f) throws E {
      return f.call();
    }
  };

  <T, E extends Exception> T sudo(CallableE<T, E> f) throws E;
}
