/*
 * Stand-in for home.vasenkov.util.Tree, an outside library that no package registry serves.
 * Written from its only caller, gran.cache.TaskRelatedManager: only the members it calls, with
 * the behaviour it relies on.
 */
package home.vasenkov.util;

import java.util.List;

/**
 * A rooted tree of elements. Elements are found by equals/compareTo, never by hashCode.
 */
public interface Tree {

	/** Adds child as the last direct child of the node holding parent. */
	void add(Object parent, Object child);

	/** The stored element equal to key, or null when there is none. */
	Object get(Object key);

	/** Every ancestor of key up to and including the root; empty for the root or an unknown key. */
	List getAncestors(Object key);

	/** The direct children of key; empty for a leaf or an unknown key. */
	List getChildren(Object key);

	/** Removes key with its whole subtree and returns that subtree (null for an unknown key). */
	Tree remove(Object key);

	/** Puts newNode in place of oldNode, keeping its position and children. */
	void replaceWith(Object oldNode, Object newNode);
}
