/*
 * Holds a game tree's root and the active node, which starts at the root. Only the public
 * constructor gives the root a rules property.
 */
package com.fenletro.igoweb.go.sgf;

import com.fenletro.igoweb.go.Rules;

/**
 * A game tree; its root holds the rules, and the active node is the one being looked at.
 */
public class Tree {
	public final Node root;
	private Node activeNode;

	public Tree(Rules rules) {
		this(new Node(null));
		root.addProp(new Prop(Prop.RULES, -1, rules));
	}

	protected Tree(Node root) {
		this.root = root;
		this.activeNode = root;
	}

	public Node getActiveNode() {
		return activeNode;
	}

	public void setActiveNode(Node node) {
		activeNode = node;
	}

	/**
	 * The main-line node holding move n, or null.
	 */
	public Node getMainBranchMove(int n) {
		int moveNum = 0;
		for (Node cur = root.getChild(0); cur != null; cur = cur.getChild(0)) {
			// Nodes without a move are skipped, and an n of 0 or less never matches, so those
			// calls return null.
			if (cur.getMoveLoc() != null && ++moveNum == n) {
				return cur;
			}
		}
		return null;
	}
}
