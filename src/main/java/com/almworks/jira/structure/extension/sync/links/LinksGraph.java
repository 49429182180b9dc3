package com.almworks.jira.structure.extension.sync.links;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Links by the issues at their ends.
 */
class LinksGraph {
  private final Map<Long, List<Link>> myParentLinks = new HashMap<>();
  private final Map<Long, List<Link>> myChildLinks = new HashMap<>();

  LinksGraph() {
  }

  LinksGraph(@NotNull LinksGraph graph) {
    graph.myParentLinks.forEach((issue, links) -> myParentLinks.put(issue, new ArrayList<>(links)));
    graph.myChildLinks.forEach((issue, links) -> myChildLinks.put(issue, new ArrayList<>(links)));
  }

  void add(@NotNull Link link) {
    myParentLinks.computeIfAbsent(link.child, k -> new ArrayList<>()).add(link);
    myChildLinks.computeIfAbsent(link.parent, k -> new ArrayList<>()).add(link);
  }

  void clear() {
    myParentLinks.clear();
    myChildLinks.clear();
  }

  /**
   * @return all the links
   */
  @NotNull
  List<Link> getLinks() {
    List<Link> links = new ArrayList<>();
    myChildLinks.values().forEach(links::addAll);
    return links;
  }

  /**
   * @return the links to the parents of the issue
   */
  @NotNull
  List<Link> getParentLinks(long issue) {
    return myParentLinks.getOrDefault(issue, Collections.emptyList());
  }

  /**
   * @return the links to the children of the issue
   */
  @NotNull
  List<Link> getChildLinks(long issue) {
    return myChildLinks.getOrDefault(issue, Collections.emptyList());
  }
}
