/*
 * Makes a detached snapshot of a Velocity request session. The constructor copies the id and every
 * attribute of the original into an insertion-ordered map, and later reads and writes touch only
 * that map. copyContext builds a new request context that keeps the original URLs and request
 * parameters but carries such a copied session.
 */
package com.almworks.jira.structure.util;

import com.atlassian.jira.util.velocity.SimpleVelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestSession;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.iterators.IteratorEnumeration;
import org.jetbrains.annotations.NotNull;

public class VelocitySessionCopy implements VelocityRequestSession {
  private final String myId;
  private final Map<String, Object> myAttributes = new LinkedHashMap<String, Object>();

  public VelocitySessionCopy(@NotNull VelocityRequestSession original) {
    myId = original.getId();
    // Attributes keep the original's enumeration order; changes made to the original afterwards
    // are not seen here.
    for (Enumeration<String> names = original.getAttributeNames(); names.hasMoreElements(); ) {
      String name = names.nextElement();
      myAttributes.put(name, original.getAttribute(name));
    }
  }

  public static VelocityRequestSession copySession(VelocityRequestSession original) {
    // Null in gives null out, so a context without a session keeps having none.
    return original == null ? null : new VelocitySessionCopy(original);
  }

  public static VelocityRequestContext copyContext(VelocityRequestContext original) {
    return original == null ? null : new SimpleVelocityRequestContext(original.getBaseUrl(), original.getCanonicalBaseUrl(), original.getRequestParameters(), copySession(original.getSession()));
  }

  @Override
  public String getId() {
    return myId;
  }

  @Override
  public Object getAttribute(String name) {
    return myAttributes.get(name);
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    return new IteratorEnumeration(myAttributes.keySet().iterator());
  }

  public void setAttribute(String name, Object value) {
    myAttributes.put(name, value);
  }

  public void removeAttribute(String name) {
    myAttributes.remove(name);
  }

  /**
   * Only the attributes are cleared; getId still returns the copied id.
   */
  public void invalidate() {
    myAttributes.clear();
  }
}
