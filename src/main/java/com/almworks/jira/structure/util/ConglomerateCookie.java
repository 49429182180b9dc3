/*
 * Packs a list of strings into one cookie value. Each non-empty item has '|' and '\' escaped with
 * '\', is URL-encoded, and the items are joined with '|'. Decoding URL-decodes the whole value and
 * then splits on unescaped '|', so ["a|b", "c"] passes through as "a\|b" and "c" and returns
 * unchanged. The list is mutable: setValues, replaceValue (for key=value items) and validateValues
 * edit it, and toResponse writes it back as a long-lived cookie.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConglomerateCookie {
  private static final Logger logger = LoggerFactory.getLogger(ConglomerateCookie.class);

  public static final char SEPARATOR = '|';
  public static final char ESCAPE = '\\';
  private static final int COOKIE_AGE = Integer.MAX_VALUE;

  private final String myName;
  private final List<String> myValues;

  public ConglomerateCookie(String name, List<String> values, boolean reuseList) {
    myName = name;
    // With reuseList true, the caller's list is kept and later edits are shared with the caller;
    // null always gives a new empty list.
    myValues = values == null ? new ArrayList<>() : (reuseList ? values : new ArrayList<>(values));
  }

  public String getName() {
    return myName;
  }

  public List<String> getValues() {
    // Read-only view that reflects later edits.
    return Collections.unmodifiableList(myValues);
  }

  /**
   * Independent snapshot of the current values.
   */
  public List<String> copyValues() {
    return new ArrayList<>(myValues);
  }

  public void setValues(List<String> values) {
    // The list is cleared before copying, so passing this cookie's own getValues() leaves it
    // empty; copyValues() gives a snapshot for that case.
    myValues.clear();
    if (values != null)
      myValues.addAll(values);
  }

  @NotNull
  public static ConglomerateCookie fromRequest(String name, HttpServletRequest request) {
    return fromValue(name, Util.getCookieValue(request, name));
  }

  @NotNull
  public static ConglomerateCookie fromValue(String name, String value) {
    // decodeValues returns a new list, so reusing it is not shared with any caller.
    return new ConglomerateCookie(name, decodeValues(value), true);
  }

  public static List<String> decodeValues(String value) {
    if (value != null)
      value = StructureUtil.decodeURL(value);
    List<String> values = new ArrayList<>();
    if (value != null) {
      int length = value.length();
      boolean escape = false;
      StringBuilder b = new StringBuilder();
      for (int k = 0; k < length; k++) {
        char c = value.charAt(k);
        if (escape) {
          b.append(c);
          escape = false;
        } else if (c == ESCAPE) {
          escape = true;
        } else if (c == SEPARATOR) {
          // Empty items, as from "a||b", are dropped, and a trailing lone '\' is ignored.
          if (b.length() > 0)
            values.add(b.toString());
          b.setLength(0);
        } else {
          b.append(c);
        }
      }
      if (b.length() > 0)
        values.add(b.toString());
    }
    return values;
  }

  /**
   * The prefix includes '=', so key "a" matches "a=1" but not "ab=1". The first match is replaced
   * in place, later matches are removed, and if there is no match the item is appended. For
   * example, ["a=1", "b=2", "a=3"] with ("a", "9") becomes ["a=9", "b=2"].
   */
  public ConglomerateCookie replaceValue(String key, String value) {
    boolean replaced = false;
    String prefix = key + '=';
    String replacement = prefix + StructureUtil.nn(value);
    for (ListIterator<String> ii = myValues.listIterator(); ii.hasNext(); ) {
      String v = ii.next();
      if (v.startsWith(prefix)) {
        if (!replaced) {
          ii.set(replacement);
          replaced = true;
        } else {
          ii.remove();
        }
      }
    }
    if (!replaced) {
      myValues.add(replacement);
    }
    return this;
  }

  public void toResponse(HttpServletResponse response, HttpServletRequest request) {
    String cookieValue = getCookieValue();
    Cookie cookie = Util.createCookie(myName, cookieValue, request);
    // Max age is in seconds, and Integer.MAX_VALUE keeps the cookie in effect indefinitely.
    cookie.setMaxAge(COOKIE_AGE);
    response.addCookie(cookie);
  }

  public String getCookieValue() {
    return encodeValues(myValues);
  }

  public static String encodeValues(List<String> values) {
    StringBuilder r = new StringBuilder();
    StringBuilder v = new StringBuilder();
    if (values != null) {
      for (String value : values) {
        // Null and empty items are skipped, matching decoding, which never yields empty items.
        if (value != null && value.length() != 0) {
          if (r.length() > 0)
            r.append(SEPARATOR);
          v.setLength(0);
          int length = value.length();
          for (int k = 0; k < length; k++) {
            char c = value.charAt(k);
            // Escaping happens before URL encoding, so the separators added between items are the
            // only unescaped '|' characters.
            if (c == SEPARATOR || c == ESCAPE)
              v.append(ESCAPE);
            v.append(c);
          }
          r.append(encodeUriComponent(v.toString()));
        }
      }
    }
    return r.toString();
  }

  private static String encodeUriComponent(String s) {
    return StructureUtil.encodeURL(s).replaceAll("\\+", "%20");
  }

  public void validateValues(La<String, Boolean> verifier) {
    for (Iterator<String> ii = myValues.iterator(); ii.hasNext();) {
      String value = ii.next();
      // Removes in place, through the iterator, each value the verifier does not accept.
      if (!verifier.accepts(value))
        ii.remove();
    }
  }

  public boolean isEmpty() {
    return myValues.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ConglomerateCookie that = (ConglomerateCookie) o;

    // Equality depends on the name and on the values in their order.
    if (myName != null ? !myName.equals(that.myName) : that.myName != null) return false;
    if (myValues != null ? !myValues.equals(that.myValues) : that.myValues != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myName != null ? myName.hashCode() : 0;
    result = 31 * result + (myValues != null ? myValues.hashCode() : 0);
    return result;
  }
}
