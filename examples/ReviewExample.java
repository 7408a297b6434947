/*
 * Builds a 9x9 game with a main line and one variation, passes it with a listener to AI.register
 * and blocks until that listener sees a valid state. It prints the win rates, scores and each
 * position's analysis while holding the state's lock. Then it makes the variation the active node,
 * polls until that node has an analysis, prints the analyses from the branch point down,
 * unregisters and exits.
 */
import com.fenletro.ai.AI;
import com.fenletro.ai.AI.AIReviewState;
import com.fenletro.ai.AI.AIReviewState.MoveAnalysis;
import com.fenletro.igoweb.go.Loc;
import com.fenletro.igoweb.go.Rules;
import com.fenletro.igoweb.go.sgf.Node;
import com.fenletro.igoweb.go.sgf.Prop;
import com.fenletro.igoweb.go.sgf.Tree;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The caller's part: reviews a small 9x9 game with one variation, then unsubscribes.
 */
public class ReviewExample {
	/**
	 * Each new node becomes the parent's last child, so the first child created under a node stays
	 * its main line; "E5" on 9 lines gives x 4, y 9 - 5 = 4.
	 */
	static Node move(Node parent, int color, String point) {
		Node node = new Node(parent);
		node.addProp(new Prop(Prop.MOVE, color, Loc.get(point, 9)));
		return node;
	}

	static void print(String label, MoveAnalysis analysis) {
		System.out.printf("%s: move %d %s win rate %.3f score %.1f%n", label, analysis.move_number, analysis.move, analysis.win_rate, analysis.score);
		for (MoveAnalysis.Branch branch : analysis.branches) {
			System.out.printf("    branch %s visits %d win rate %.3f score %.1f%s%n", branch.moves, branch.visits, branch.win_rate, branch.score, branch.is_next_move ? " (next move)" : "");
		}
	}

	public static void main(String[] args) throws InterruptedException {
		AI.setHostInformation("goserver-dev.kgsai.com", 2379);
		AI.setClient("example", "not-a-real-hash");

		Tree tree = new Tree(new Rules(Rules.JAPANESE, 9, 0, 6.5f));
		tree.root.addProp(new Prop(Prop.PLAYER_NAME, Prop.BLACK, "ann"));
		tree.root.addProp(new Prop(Prop.PLAYER_NAME, Prop.WHITE, "bob"));
		Node second = move(move(tree.root, Prop.BLACK, "E5"), Prop.WHITE, "C3");
		// Created before the C7 child of second, so G7 is child 0 and stays on the main line,
		// while the C7 line below becomes the variation.
		move(move(move(second, Prop.BLACK, "G7"), Prop.WHITE, "C7"), Prop.BLACK, "G3");
		Node variation = move(move(second, Prop.BLACK, "C7"), Prop.WHITE, "G7");

		CountDownLatch reviewed = new CountDownLatch(1);
		AtomicReference<AIReviewState> reviewState = new AtomicReference<AIReviewState>();
		// Every call replaces the stored state, but only a valid one releases main; later
		// countDown calls on a latch already at zero do nothing.
		AI.UpdateListener listener = state -> {
			reviewState.set(state);
			if (state.valid) {
				reviewed.countDown();
			}
		};
		AI.register(listener, 1, tree);
		reviewed.await();
		AIReviewState state = reviewState.get();
		state.lock();
		try {
			System.out.println("win rates: " + Arrays.toString(state.metadata.getWinRatesArray()));
			System.out.println("scores: " + Arrays.toString(state.metadata.getScoresArray()));
			for (int n = 0; n < state.metadata.win_rates.size(); n++) {
				print("position " + n, state.getMoveAnalysis(n));
			}
		} finally {
			state.unlock();
		}

		tree.setActiveNode(variation);
		MoveAnalysis analysis;
		// Polls every 100 ms with no time limit.
		while ((analysis = state.getMoveAnalysis(state, variation)) == null) {
			Thread.sleep(100);
		}
		print("variation", analysis);
		MoveAnalysis[] path = state.getAllMoveAnalysisToBranchPoint(state, variation);
		// Entry i belongs to the node i + 1 steps below the branch point, which is why each label
		// adds 1.
		for (int i = 0; i < path.length; i++) {
			if (path[i] == null) {
				System.out.println("branch point + " + (i + 1) + ": not analysed");
			} else {
				print("branch point + " + (i + 1), path[i]);
			}
		}

		AI.unregister(listener);
		System.exit(0);
	}
}
