/*
 * Builds game trees node by node: each node links to its parent, keeps its children in creation
 * order and its properties in insertion order. Move numbers and main-line membership are found by
 * walking parent links up to the root. getBranchPath uses both to split a node's ancestry into a
 * main-line branch point and the nodes below it.
 */
package com.fenletro.igoweb.go.sgf;

import com.fenletro.igoweb.go.Loc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A node of a game tree. Child 0 continues the main line; later children are variations.
 */
public class Node implements Iterable<Prop> {

	/**
	 * Where a node leaves the main line: path holds the nodes below branch_point down to the
	 * node, in order.
	 */
	public static class BranchPath {
		public Node branch_point;
		public ArrayList<Node> path = new ArrayList<Node>();
	}

	private final Node parent;
	private final ArrayList<Node> children = new ArrayList<Node>();
	private final ArrayList<Prop> props = new ArrayList<Prop>();

	/**
	 * Creates a node as the parent's last child; a null parent makes a root.
	 */
	public Node(Node parent) {
		this.parent = parent;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public void addProp(Prop prop) {
		props.add(prop);
	}

	public Iterator<Prop> iterator() {
		return props.iterator();
	}

	public Node getChild(int i) {
		return i < children.size() ? children.get(i) : null;
	}

	public Prop findProp(int type) {
		return findProp(type, -1);
	}

	/**
	 * A color of -1 matches any colour.
	 */
	public Prop findProp(int type, int color) {
		for (Prop p : props) {
			// The first matching property in insertion order wins.
			if (p.type == type && (color == -1 || p.getColor() == color)) {
				return p;
			}
		}
		return null;
	}

	public Loc getMoveLoc() {
		Prop move = findProp(Prop.MOVE);
		return move == null ? null : move.getLoc();
	}

	/**
	 * The number of moves from the root down to this node; the root is 0.
	 */
	public int getMoveNum() {
		if (parent == null) {
			return 0;
		}
		// Only nodes with a move add 1, so a comment node between moves 1 and 2 still reports 1.
		return parent.getMoveNum() + (findProp(Prop.MOVE) == null ? 0 : 1);
	}

	private boolean isOnMainLine() {
		return parent == null || (parent.getChild(0) == this && parent.isOnMainLine());
	}

	/**
	 * The branch point is the nearest node at or above this one on the main line whose move
	 * number is no later than lastOfficialMoveNumber.
	 */
	public BranchPath getBranchPath(int lastOfficialMoveNumber) {
		BranchPath ret = new BranchPath();
		Node cur = this;
		// Example: for a node two moves into a variation that leaves move 2, with
		// lastOfficialMoveNumber 3, both variation nodes are added and the walk stops at move 2.
		// The root has move number 0, so it ends the walk for any value of 0 or more.
		while (!cur.isOnMainLine() || cur.getMoveNum() > lastOfficialMoveNumber) {
			ret.path.add(cur);
			cur = cur.parent;
		}
		ret.branch_point = cur;
		Collections.reverse(ret.path);
		return ret;
	}
}
