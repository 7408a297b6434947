/*
 * Shares the master tree's root and nodes; its own active node starts at that root.
 */
package com.fenletro.igoweb.go.sgf;

/**
 * A view of a master tree: it shares the master's nodes and keeps its own active node.
 */
public class ShadowTree extends Tree {
	private final Tree master;

	public ShadowTree(Tree master) {
		super(master.root);
		this.master = master;
	}

	public Tree getMaster() {
		return master;
	}
}
