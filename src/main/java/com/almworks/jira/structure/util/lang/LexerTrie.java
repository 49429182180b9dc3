/*
 * Maps string keys to values in a case-insensitive compressed trie, used to match tokens character
 * by character. Keys are stored lowercased as node labels, while each value is wrapped in an Entry
 * that keeps the key as given. Insertion goes through Node.put, which splits labels where keys
 * diverge. Matching is incremental: a MatchingIterator holds a node and an offset into its label
 * and advances one character per next call. It can also enumerate every entry below its current
 * point through a depth-first iterator, which backs iteration over all values too.
 */
package com.almworks.jira.structure.util.lang;

import com.almworks.integers.IntArray;
import com.almworks.integers.WritableIntList;
import com.almworks.jira.structure.api.util.La;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LexerTrie<V> implements Iterable<V> {
  /**
   * The root has an empty label; only an empty key can place a value on it.
   */
  private final Node<Entry<V>> myRoot = new Node<Entry<V>>("", null, null);

  /**
   * A node's label holds the characters after the one that selected it in its parent; children are
   * looked up by that character.
   */
  private static class Node<U> {
    private String myLabel;
    /**
     * Indexed by char code and padded with nulls, so its size is the largest child character plus
     * one; null while the node has no children.
     */
    private ArrayList<Node<U>> myChildren;
    private U myValue;

    private Node(String label, ArrayList<Node<U>> children, U value) {
      init(label, children, value);
    }

    private void init(@NotNull String label, @Nullable ArrayList<Node<U>> children, @Nullable U value) {
      myLabel = label;
      myChildren = children;
      myValue = value;
    }

    /**
     * Pads with nulls up to pos; adding 'b' (98) to an empty list gives 99 slots with the child at
     * index 98.
     */
    private void putChild(char c, Node<U> child) {
      int pos = (int) c;
      if (myChildren == null)
        myChildren = new ArrayList<Node<U>>(pos);
      myChildren.ensureCapacity(pos);
      int elemToAdd = pos - myChildren.size() + 1;
      if (elemToAdd > 0)
        myChildren.addAll(Collections.<Node<U>>nCopies(elemToAdd, null));
      myChildren.set(pos, child);
    }

    @Nullable
    public Node<U> getChild(char c) {
      if (myChildren == null)
        return null;
      int pos = (int) c;
      if (pos >= myChildren.size())
        return null;
      return myChildren.get(pos);
    }

    public boolean hasChildren() {
      return myChildren != null;
    }


    /**
     * Inserts a label relative to this node and returns the value previously held for the same
     * label, or null. With this node labelled "order", putting "or" makes this node "or" with the
     * new value and a child 'd' labelled "er" that keeps the old value and children.
     */
    public U put(String label, U value) {
      int myLen = myLabel.length();
      int thatLen = label.length();
      int i = 0;
      for (; i < myLen && i < thatLen; i++) {
        final char mc = myLabel.charAt(i);
        char tc = label.charAt(i);
        // The keys diverge at i: this node keeps the common prefix and no value, and both
        // remainders hang below it under their differing characters, so "and" and "any" become
        // "an" with children 'd' and 'y' labelled "".
        if (mc != tc) {
          // Built before init replaces this node's fields, so the old children and value move to
          // the tail.
          Node<U> myTail = new Node<U>(myLabel.substring(i + 1), myChildren, myValue);
          Node<U> thatTail = new Node<U>(label.substring(i + 1), null, value);
          init(myLabel.substring(0, i), null, null);
          putChild(mc, myTail);
          putChild(tc, thatTail);
          return null;
        }
      }
      // prefixes don't have a common branch
      if (thatLen == myLen) {
        // this same label
        U previousValue = myValue;
        // The previous value can be null when the node was only a branch point before.
        init(myLabel, myChildren, value);
        return previousValue;
      } else if (i == myLen) {
        char tc = label.charAt(i);
        Node<U> child = getChild(tc);
        if (child != null)
          return child.put(label.substring(i + 1), value);
        else {
          child = new Node<U>(label.substring(i + 1), null, value);
          putChild(tc, child);
          return null;
        }
      } else {
        // i == thatLen
        final char mc = myLabel.charAt(i);
        Node<U> myTail = new Node<U>(myLabel.substring(i + 1), myChildren, myValue);
        init(label, null, value);
        putChild(mc, myTail);
        return null;
      }
    }
  }

  public static <V> LexerTrie<V> create() {
    return new LexerTrie<V>();
  }

  /**
   * @return null if key was not previously used
   */
  public Entry<V> put(@NotNull String key, @NotNull V value) {
    // Lowercased with the root locale for the label; the original key stays in the Entry so
    // candidates show it as given.
    String label = key.toLowerCase(Locale.ROOT);
    // A null value is rejected because getValue also returns null for "no match", so it could not
    // be told apart.
    if (value == null) throw new NullPointerException("value");
    return myRoot.put(label, new Entry<V>(key, value));
  }

  public MatchingIterator<V> startMatch() {
    return new MatchingIterator<V>(myRoot);
  }

  /**
   * Feeds s until a character fails; the returned iterator tells whether s is a key, a prefix of
   * one, or neither.
   */
  public MatchingIterator<V> match(String s) {
    MatchingIterator<V> it = startMatch();
    for (int i = 0, iEnd = s.length(); i < iEnd && !it.matchFailed(); i++) {
      it.next(s.charAt(i));
    }
    return it;
  }

  @Override
  public Iterator<V> iterator() {
    // All values in DFS order, with children visited by ascending character code.
    return startMatch().candidateValues();
  }

  /**
   * myLabelIdx counts the characters of myNode's label already consumed; once a character fails,
   * the iterator stays failed.
   */
  public static class MatchingIterator<U> {
    private Node<Entry<U>> myNode;
    private int myLabelIdx;
    private boolean myMatchFailed;

    public MatchingIterator(Node<Entry<U>> node) {
      myNode = node;
      myLabelIdx = 0;
    }

    public boolean hasNext() {
      // More input can match while label characters remain or the node has children.
      return !myMatchFailed && (myLabelIdx < myNode.myLabel.length() || myNode.hasChildren()) ;
    }

    public boolean matches() {
      // A key ends here only when the whole label is consumed and the node holds an entry.
      return !myMatchFailed && myLabelIdx == myNode.myLabel.length() && myNode.myValue != null;
    }

    public boolean matchFailed() {
      return myMatchFailed;
    }

    public U getValue() {
      return matches() ? myNode.myValue.getValue() : null;
    }

    public String getKey() {
      return matches() ? myNode.myValue.getKey() : null;
    }

    /**
     * Entries below the current point, current node first and then children by ascending
     * character; after a failure it lists those below the last node reached.
     */
    public Iterator<Entry<U>> candidateEntries() {
      return new DfsIterator<Entry<U>>(myNode);
    }

    public Iterator<U> candidateValues() {
      return Iterators.transform(candidateEntries(), LexerTrie.<U>value()::la);
    }
    
    public Iterator<String> candidateKeys() {
      return Iterators.transform(candidateEntries(), KEY::la);
    }

    public MatchingIterator<U> next(char c) {
      // A failed iterator accepts no more input.
      if (matchFailed())
        throw new IllegalStateException();
      // Input is lowercased like the stored labels, which makes matching case-insensitive.
      c = Character.toLowerCase(c);
      // At a label end the character picks a child and the offset restarts on that child's label;
      // otherwise it must equal the next label character.
      if (myLabelIdx == myNode.myLabel.length()) {
        Node<Entry<U>> child = myNode.getChild(c);
        if (child == null)
          myMatchFailed = true;
        else {
          myNode = child;
          myLabelIdx = 0;
        }
      } else {
        final char mc = myNode.myLabel.charAt(myLabelIdx);
        if (mc != c)
          myMatchFailed = true;
        else
          myLabelIdx++;
      }
      return this;
    }

    /**
     * Same test as next(c) without moving or failing the iterator, for lookahead.
     */
    public boolean hasNext(char c) {
      if (!hasNext())
        return false;
      c = Character.toLowerCase(c);
      if (myLabelIdx < myNode.myLabel.length()) {
        return c == myNode.myLabel.charAt(myLabelIdx);
      } else
        return myNode.getChild(c) != null;
    }
  }

  public static class Entry<U> {
    private final String myKey;
    private final U myValue;

    public Entry(String key, U value) {
      myKey = key;
      myValue = value;
    }

    public String getKey() {
      return myKey;
    }

    public U getValue() {
      return myValue;
    }

    @Override
    public String toString() {
      return myValue + " [" + myKey + ']';
    }
  }

  /**
   * Function from an Entry to its value, used with Iterators.transform.
   */
  public static <X> La<Entry<X>, X> value() {
    return new La<Entry<X>, X>() {
      @Override
      public X la(Entry<X> p) {
        return p.getValue();
      }
    };
  }

  public static final La<Entry<?>, String> KEY = new La<Entry<?>, String>() {
    @Override
    public String la(Entry<?> p) {
      return p.getKey();
    }
  };

  /**
   * Depth-first search iterator
   */
  static class DfsIterator<U> implements Iterator<U> {
    /**
     * myNodeStack is the current path; myChildIdxs holds, per stack level, the next child index to
     * try, or -1 while that node's own value is still unreported.
     */
    private final List<Node<U>> myNodeStack;
    private final WritableIntList myChildIdxs;
    private U myNextValue;

    private DfsIterator(Node<U> node) {
      myNodeStack = Lists.newArrayList(node);
      // Starts with the start node marked unvisited.
      myChildIdxs = new IntArray(new int[]{-1}, 10);
    }

    @Override
    public boolean hasNext() {
      // myNextValue caches a value found by hasNext so that next returns it without searching
      // again; null means nothing is cached.
      if (myNextValue != null)
        return true;
      myNextValue = nextValue();
      return myNextValue != null;
    }

    @Override
    public U next() {
      if (!hasNext())
        throw new NoSuchElementException();
      U nextValue = myNextValue;
      myNextValue = null;
      return nextValue;
    }

    /**
     * Pre-order walk: a node's value is reported on its first visit, then its children are pushed
     * one by one in index order, and the node is popped once no non-null child remains. Nodes
     * without a value are passed over, and null is returned when the stack empties.
     */
    private U nextValue() {
      U value = null;
      while (value == null) {
        int top = myNodeStack.size() - 1;
        if (top < 0)
          break;
        Node<U> node = myNodeStack.get(top);
        int childIdx = myChildIdxs.get(top);
        if (childIdx == -1) {
          // was not visited
          myChildIdxs.set(top, 0);
          value = node.myValue;
        } else {
          // was visited, some children ignored
          ArrayList<Node<U>> children = node.myChildren;
          Node<U> child = null;
          if (children != null) {
            int childEnd = children.size();
            for (; childIdx < childEnd; childIdx++) {
              //noinspection UnusedAssignment
              child = children.get(childIdx);
              // Null slots are padding from putChild.
              if (child != null)
                break;
            }
          }
          if (child != null) {
            // an unvisited child found
            myChildIdxs.set(top, childIdx + 1);
            myNodeStack.add(child);
            myChildIdxs.add(-1);
          } else {
            // all children visited
            myNodeStack.remove(top);
            myChildIdxs.removeAt(top);
          }
        }
      }
      return value;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
