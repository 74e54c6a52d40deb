package com.dorlafen.util;

import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectList;

/**
 * A graph whose points are CacheEntry (low, high) pairs addressed by their index in points. Edge
 * weights are the Euclidean distance between endpoints, and subclasses supply the path and route
 * search.
 */
public abstract class AbstractGraph {

	protected ObjectList points = new ObjectList();
	protected ObjectList edges = new ObjectList();

	public void addPoint(Object name, float low, float high) {
		points.add(new CacheEntry(name, low, high));
	}

	protected CacheEntry getPoint(int id) {
		return (CacheEntry) points.get(id);
	}

	public CacheEntry findPoint(float low, float high) {
		for (int i = 0; i < points.size(); i++) {
			CacheEntry f = (CacheEntry) points.get(i);
			// Exact float equality, so a point is found only with the very same low and high
			// values.
			if (f.low == low && f.high == high)
				return f;
		}
		return null;
	}

	public void addEdgeByKeys(
		Object dataObj,
		Object fromPointKey,
		Object toPointKey,
		boolean directed) {
		// Keys are resolved with indexOf, so an unknown key on either end silently adds no edge.
		int from = points.indexOf(fromPointKey);
		if (from < 0)
			return;
		int to = points.indexOf(toPointKey);
		if (to >= 0)
			addEdge(dataObj, from, to, directed);
	}

	public void addEdge(Object dataObj, int from, int to, boolean directed) {
		CacheEntry fromP = getPoint(from);
		CacheEntry toP = getPoint(to);
		// Distance in the (low, high) plane: points (0,0) and (3,4) give weight 5.
		float weight =
			(float) Math.sqrt(
				((fromP.low - toP.low)
					* (fromP.low - toP.low)
					+ (fromP.high - toP.high) * (fromP.high - toP.high)));
		edges.add(new Edge(dataObj, from, to, weight, directed));
	}

	protected Edge getEdge(int id) {
		return (Edge) edges.get(id);
	}

	public Edge findEdge(int from, int to) {
		for (int i = 0; i < edges.size(); i++) {
			Edge e = (Edge) edges.get(i);
			if (e.from == from && e.to == to)
				return e;
			// An undirected edge also matches the reversed pair, so the caller cannot assume from/to
			// order on the returned edge.
			if (!e.directed && e.to == from && e.from == to)
				return e; //fromBack相反了
		}
		return null;
	}
	
	/**
	 * Returns null if either point is not in the list; otherwise the subclass computes the path
	 * between the two indexes.
	 */
	public IntList findPathInfo(Object fromPoint, Object toPoint) {
		int from = points.indexOf(fromPoint);
		if (from < 0)
			return null;
		int to = points.indexOf(toPoint);
		if (to >= 0)
			return computePath(from,to);
		return null;
	}

	public abstract IntList computePath(int from, int to);
	
	public RowTable findRoute(Object fromPoint, Object toPoint) {
		int from = points.indexOf(fromPoint);
		if (from < 0)
			return null;
		int to = points.indexOf(toPoint);
		if (to >= 0)
			return computeRoute(from,to);
		return null;
	}	

	public abstract RowTable computeRoute(int from, int to);	
}
