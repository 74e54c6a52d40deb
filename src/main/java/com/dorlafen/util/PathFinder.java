/*
 * Searches a graph depth-first for paths between node indexes, using the points and edges held by
 * AbstractGraph. computePath returns the first path found, or null, and computeRoute collects
 * every path into a RowTable. Each step asks reachableNodes for neighbours of the path's last node
 * that are not yet on the path. Because nodes are never revisited, paths stay simple and the
 * recursion ends.
 */
package com.dorlafen.util;

import com.dorlafen.global.IntList;

public class PathFinder extends AbstractGraph {

  public IntList computePath(int from, int to) {
    IntList path = new IntList();
    // When from equals to, the single-node list is returned at once.
    path.add(from);
    return extendPath(path, to);
  }

  private IntList extendPath(IntList path, int to) {

    if (to == path.lookup(path.size() - 1)) {
      return path;
    }

    // A null result means a dead end, so null is returned and the caller tries its next neighbour.
    IntList destinations = reachableNodes(path);

    if (destinations != null) {
      for (int i = 0; i < destinations.size(); i++) {
        // Each branch gets its own copy, so sibling branches never see each other's additions.
        IntList rest = new IntList();
        rest.addAll(path);
        rest.add(destinations.lookup(i));
        IntList answer = extendPath(rest, to);
        if (answer != null && answer.lookup(answer.size() - 1) == to) {
          return answer;
        }
      }
    }
    return null;
  }

  /**
   * A directed edge counts only from its from end; an edge not marked directed is also followed
   * backwards. Returns null, never an empty list, when nothing is reachable.
   */
  protected IntList reachableNodes(IntList path) {
    IntList list = new IntList();
    int lastNode = path.lookup(path.size() - 1);
    // Candidates are the indexes 0 to points.getCount()-1, skipping any already on the path.
    for (int i = 0; i < points.getCount(); i++) {
      boolean ok = true;
      for (int s = 0; s < path.size(); s++) {
        if (i == path.lookup(s)) {
          ok = false;
          break;
        }
      }
      if (ok) {
        boolean found = false;
        // Every edge is scanned for each candidate. Example: with directed 0→1 and undirected 1–2,
        // starting from [2] reaches 1. From [2,1], node 0 is not reached, since 0→1 is only
        // followed forwards.
        for (int j = 0; j < edges.getCount(); j++) {
          Edge e = getEdge(j);
          if (e.from == lastNode && e.to == i) {
            found = true;
            break;
          }
          else if (!e.directed && e.to == lastNode && e.from == i) {
            found = true;
            break;
          }
        }
        if (found) {
          list.add(i);
        }
      }
    }
    if (list.size() == 0) {
      return null;
    }
    else {
      return list;
    }
  }

  public RowTable computeRoute(int from, int to) {
    RowTable paths = new RowTable(5);
    IntList path = new IntList();
    path.add(from);
    collectPaths(paths, path, to);
    return paths;
  }

  private void collectPaths(RowTable paths, IntList path, int to) {

    // A path that reaches the target is recorded as a row and not extended further.
    if (to == path.lookup(path.size() - 1)) {
      paths.addRow(path.toArray());
      return ;
    }

    IntList destinations = reachableNodes(path);

    if (destinations != null) {
      for (int i = 0; i < destinations.size(); i++) {
        IntList rest = new IntList();
        rest.addAll(path);
        rest.add(destinations.lookup(i));
        // Every branch is explored, so rows appear in ascending neighbour-index order at each
        // step.
        collectPaths(paths, rest, to);
      }
    }
  }

}
