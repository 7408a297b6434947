/*
 * Checks the tree model without any server: move numbering across nodes without moves, branch
 * paths with and without variations, which side moves first under handicaps, and coordinate
 * parsing.
 */
package com.fenletro.igoweb.go.sgf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenletro.igoweb.go.Loc;
import com.fenletro.igoweb.go.Rules;

import java.util.List;

import org.junit.jupiter.api.Test;

class GoModelTest {
	/**
	 * JUnit creates a new instance for each test method, so every test starts from its own empty
	 * tree.
	 */
	private final Tree tree = new Tree(new Rules(Rules.JAPANESE, 9, 0, 6.5f));

	private static Node move(Node parent, String point) {
		Node node = new Node(parent);
		// The colour comes from the parent's move count, read before the move is added, so moves
		// alternate 0 (BLACK) and 1 (WHITE).
		node.addProp(new Prop(Prop.MOVE, node.getMoveNum() % 2, Loc.get(point, 9)));
		return node;
	}

	@Test
	void branchPathStartsAtTheLastOfficialMainLineNode() {
		Node first = move(tree.root, "E5");
		Node second = move(first, "C3");
		Node third = move(second, "G7");
		Node variationThird = move(second, "C7");
		Node variationFourth = move(variationThird, "G3");

		// second has move number 2, not past 3, and lies on the main line, so it is its own branch
		// point with an empty path.
		Node.BranchPath onMainLine = second.getBranchPath(3);
		assertSame(second, onMainLine.branch_point);
		assertTrue(onMainLine.path.isEmpty());

		Node.BranchPath inVariation = variationFourth.getBranchPath(3);
		assertSame(second, inVariation.branch_point);
		assertEquals(List.of(variationThird, variationFourth), inVariation.path);

		// With 1 as the last official move, third (3) and second (2) are both past it, so the walk
		// stops at first.
		Node.BranchPath pastLastOfficial = third.getBranchPath(1);
		assertSame(first, pastLastOfficial.branch_point);
		assertEquals(List.of(second, third), pastLastOfficial.path);
	}

	@Test
	void nodesWithoutMovesKeepTheMoveNumber() {
		Node first = move(tree.root, "E5");
		Node comment = new Node(first);
		Node second = move(comment, "C3");

		assertEquals(1, comment.getMoveNum());
		assertEquals(2, second.getMoveNum());
		assertSame(second, tree.getMainBranchMove(2));
		assertNull(tree.getMainBranchMove(3));
	}

	@Test
	void whiteMovesFirstFromTwoHandicapStones() {
		assertTrue(new Rules(Rules.JAPANESE, 19, 0, 6.5f).isBlackFirst());
		assertTrue(new Rules(Rules.JAPANESE, 19, 1, 0.5f).isBlackFirst());
		assertFalse(new Rules(Rules.JAPANESE, 19, 2, 0.5f).isBlackFirst());
	}

	@Test
	void boardCoordinatesSkipTheLetterIAndCountRowsFromTheBottom() {
		assertEquals(Loc.get(0, 8), Loc.get("A1", 9));
		// J is column 8 because COLUMNS skips I, and row 9 of 9 is y 0.
		assertEquals(Loc.get(8, 0), Loc.get("J9", 9));
		assertEquals(Loc.get(-1, -1), Loc.get("PASS", -1));
	}
}
