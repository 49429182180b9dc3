/*
 * Stores parent-child pairs as single longs, with the parent id in the high 32 bits and the child
 * id in the low 32 bits. add and remove report whether the set changed, and iteration unpacks each
 * long back into a (parent, child) pair. asPairs returns the backing set itself, so changes made
 * through it show up here.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.LongChainHashSet;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongLongFindingIterator;
import com.almworks.integers.LongLongIterable;
import com.almworks.integers.LongLongIterator;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.CommonUtil;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

class LinkSet implements LongLongIterable {
  private final LongChainHashSet myPairs = new LongChainHashSet();

  public boolean contains(long parent, long issue) {
    return myPairs.contains(pair(parent, issue));
  }

  public boolean contains(Link link) {
    return contains(link.parent, link.child);
  }

  public boolean containsPair(long pair) {
    return myPairs.contains(pair);
  }

  public boolean add(long parent, long issue) {
    return myPairs.include(pair(parent, issue));
  }

  public boolean add(Link link) {
    return add(link.parent, link.child);
  }

  public boolean addPair(long pair) {
    return myPairs.include(pair);
  }

  public boolean remove(long parent, long issue) {
    return myPairs.exclude(pair(parent, issue));
  }

  public boolean remove(Link link) {
    return remove(link.parent, link.child);
  }

  public boolean removePair(long pair) {
    return myPairs.exclude(pair);
  }

  public void addAll(LongIterable pairs) {
    myPairs.addAll(pairs);
  }

  public void removeAll(LongIterable pairs) {
    myPairs.removeAll(pairs);
  }

  @Override
  @NotNull
  public LongLongIterator iterator() {
    return new LongLongFindingIterator() {
      LongIterator it = myPairs.iterator();

      @Override
      protected boolean findNext() {
        if (!it.hasNext()) return false;
        long nextPair = it.nextValue();
        myNextLeft = LinkSet.parent(nextPair);
        myNextRight = LinkSet.child(nextPair);
        return true;
      }
    };
  }

  public boolean isEmpty() {
    return myPairs.isEmpty();
  }

  public LongSet asPairs() {
    return myPairs;
  }

  // parent in the high 32 bits, child in the low 32 bits
  public static long pair(long parent, long issue) {
    // Narrows each id with CommonUtil.toInt before packing. For example, pair(3, 5) = 3 << 32 | 5
    // = 12884901893.
    return (((long) CommonUtil.toInt(parent)) << 32L) | CommonUtil.toInt(issue);
  }

  private static long parent(long pair) {
    // An arithmetic shift recovers the parent: 12884901893 >> 32 = 3.
    return (pair >> 32);
  }

  private static long child(long pair) {
    // Casting to int keeps the low 32 bits, giving 5 for 12884901893.
    return (int) pair;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    Iterator<String> sep = Util.COMMA_SEPARATOR.iterator();
    // Prints each pair as "(parent, child)", with separators taken in turn from
    // Util.COMMA_SEPARATOR.
    for(LongLongIterator it : this) {
      sb.append(sep.next()).append("(").append(it.left()).append(", ").append(it.right()).append(")");
    }
    sb.append("]");
    return sb.toString();
  }
}
