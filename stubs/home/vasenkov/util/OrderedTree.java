/*
 * Stand-in for home.vasenkov.util.OrderedTree, an outside library that no package registry
 * serves. Written from its only caller, gran.cache.TaskRelatedManager: only the members it
 * calls, with the behaviour it relies on.
 */
package home.vasenkov.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Tree whose index is ordered by the elements' compareTo, so elements must be Comparable and
 * need no hashCode. All methods are synchronized; lists returned are copies.
 */
public class OrderedTree implements Tree {

	private static class Node {
		Object element;
		Node parent;
		List children = new ArrayList();

		Node(Object element, Node parent) {
			this.element = element;
			this.parent = parent;
		}
	}

	private TreeMap index = new TreeMap();

	public OrderedTree(Object root) {
		index.put(root, new Node(root, null));
	}

	private Node node(Object key) {
		return (Node) index.get(key);
	}

	public synchronized void add(Object parent, Object child) {
		Node p = node(parent);
		if (p == null) throw new IllegalArgumentException("No parent node " + parent);
		Node c = new Node(child, p);
		p.children.add(c);
		index.put(child, c);
	}

	public synchronized Object get(Object key) {
		Node n = node(key);
		return n == null ? null : n.element;
	}

	public synchronized List getAncestors(Object key) {
		List result = new ArrayList();
		Node n = node(key);
		if (n != null)
			for (Node p = n.parent; p != null; p = p.parent) result.add(p.element);
		return result;
	}

	public synchronized List getChildren(Object key) {
		List result = new ArrayList();
		Node n = node(key);
		if (n != null)
			for (Iterator it = n.children.iterator(); it.hasNext();) result.add(((Node) it.next()).element);
		return result;
	}

	public synchronized Tree remove(Object key) {
		Node n = node(key);
		if (n == null) return null;
		if (n.parent != null) n.parent.children.remove(n);
		OrderedTree subtree = new OrderedTree(n.element);
		copyChildren(n, subtree);
		unindex(n);
		return subtree;
	}

	private void copyChildren(Node from, OrderedTree to) {
		for (Iterator it = from.children.iterator(); it.hasNext();) {
			Node c = (Node) it.next();
			to.add(from.element, c.element);
			copyChildren(c, to);
		}
	}

	private void unindex(Node n) {
		index.remove(n.element);
		for (Iterator it = n.children.iterator(); it.hasNext();) unindex((Node) it.next());
	}

	public synchronized void replaceWith(Object oldNode, Object newNode) {
		Node n = node(oldNode);
		if (n == null) return;
		index.remove(oldNode);
		n.element = newNode;
		index.put(newNode, n);
	}

	/** Re-parents node, with its whole subtree, under newParent. */
	public synchronized void moveTree(Object node, Object newParent) {
		Node n = node(node);
		Node p = node(newParent);
		if (n == null || p == null) throw new IllegalArgumentException("No node " + (n == null ? node : newParent));
		if (n.parent != null) n.parent.children.remove(n);
		n.parent = p;
		p.children.add(n);
	}
}
