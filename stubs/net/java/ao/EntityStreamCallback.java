// Stand-in for the part of ActiveObjects that version 0.8.2 lacks: receives the rows of a streamed query.
package net.java.ao;

public interface EntityStreamCallback<T, K> {
  void onRowRead(T entity);
}
