/*
 * Runs node on stubs/ai-server/server.js for the whole class and copies every line it prints into
 * standInLog from a daemon thread. It waits for the server's listening line before pointing AI at
 * the dev host. Each test drives AI only through register, unregister and the setters. It then
 * asserts either on the states the recording Listener receives or on printed lines, matched with
 * count and polled with await.
 */
package com.fenletro.ai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenletro.ai.AI.AIReviewState;
import com.fenletro.ai.AI.AIReviewState.MoveAnalysis;
import com.fenletro.igoweb.go.Loc;
import com.fenletro.igoweb.go.Rules;
import com.fenletro.igoweb.go.sgf.Node;
import com.fenletro.igoweb.go.sgf.Prop;
import com.fenletro.igoweb.go.sgf.Tree;
import com.fenletro.igoweb.igoweb.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs through AI's public calls, against the stand-in in stubs/ai-server, which this class
 * starts and stops; the JVM resolves the dev AI server to this machine through stubs/hosts.
 */
class AITest {
	private static final String DEV_HOST = "goserver-dev.kgsai.com";

	private static Process standIn;
	/**
	 * Copy-on-write because the reader thread appends while test threads stream over the list;
	 * each stream reads a snapshot.
	 */
	private static final List<String> standInLog = new CopyOnWriteArrayList<String>();

	/**
	 * Records the valid flag of every call in order; state is volatile so the test thread sees the
	 * latest state delivered.
	 */
	static class Listener implements AI.UpdateListener {
		final List<Boolean> validWhenCalled = new CopyOnWriteArrayList<Boolean>();
		volatile AIReviewState state;

		public void AIReviewUpdated(AIReviewState state) {
			this.state = state;
			validWhenCalled.add(state.valid);
		}

		boolean reviewed() {
			return validWhenCalled.contains(true);
		}
	}

	@BeforeAll
	static void startStandIn() throws Exception {
		// Merging stderr into stdout puts the server's errors into the same log, which await
		// prints on timeout.
		standIn = new ProcessBuilder("node", "stubs/ai-server/server.js").redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()))) {
				for (String line = out.readLine(); line != null; line = out.readLine()) {
					standInLog.add(line);
				}
			} catch (IOException e) {
			}
		});
		// A daemon thread does not keep the JVM alive after the tests end.
		reader.setDaemon(true);
		reader.start();
		await(() -> count("AI review stand-in listening") == 1);
		AI.setHostInformation(DEV_HOST, 2379);
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 10 s, and on timeout the assertion fails with the whole log.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out; stand-in log: " + standInLog);
			Thread.sleep(20);
		}
	}

	private static long count(String text) {
		// Counts lines, not occurrences: a line holding the text twice counts once.
		return standInLog.stream().filter(line -> line.contains(text)).count();
	}

	private static Node play(Node parent, String point) {
		Node node = new Node(parent);
		// The colour is read before the move property is added, so it is the parent's move count
		// mod 2: the first move gets 0 (BLACK), the second 1 (WHITE).
		node.addProp(new Prop(Prop.MOVE, node.getMoveNum() % 2, Loc.get(point, 9)));
		return node;
	}

	private static Tree game(String... moves) {
		Tree tree = new Tree(new Rules(Rules.JAPANESE, 9, 0, 6.5f));
		tree.root.addProp(new Prop(Prop.PLAYER_NAME, Prop.BLACK, "ann"));
		tree.root.addProp(new Prop(Prop.PLAYER_NAME, Prop.WHITE, "bob"));
		Node cur = tree.root;
		for (String move : moves) {
			cur = play(cur, move);
		}
		return tree;
	}

	@Test
	void hostChoosesServerAndWebsite() {
		AI.setHostInformation("goserver-beta.fenletro.com", 2379);
		assertEquals("https://ai-beta.kgsai.com", AI.getServerURI());
		assertEquals("https://beta.kgsai.com", AI.getKGSAIWebsite());
		AI.setHostInformation("goserver.example.org", 2379);
		assertEquals("https://ai.kgsai.com", AI.getServerURI());
		assertEquals("https://kgsai.com", AI.getKGSAIWebsite());
		// Ends on the dev host so tests that run afterwards still reach the local server.
		AI.setHostInformation(DEV_HOST, 2379);
		assertEquals("http://ai-dev.kgsai.com:13284", AI.getServerURI());
		assertEquals("http://dev.kgsai.com", AI.getKGSAIWebsite());
	}

	@Test
	void setClientSignsInWithTheConfiguredVersion() throws Exception {
		Listener listener = new Listener();
		AI.register(listener, 1, game("D4"));
		// Called after register; the test then waits for the server to log a line naming this
		// user.
		AI.setClient("carol", "hashed");

		await(() -> count("\"username\":\"carol\"") > 0);
		String line = standInLog.stream().filter(l -> l.contains("\"username\":\"carol\"")).findFirst().get();
		assertTrue(line.startsWith("cgoban-authenticate "), line);
		// Numeric version fields must appear unquoted, and the beta field as a quoted string.
		assertTrue(line.contains("\"version_major\":" + Config.get("version.major")), line);
		assertTrue(line.contains("\"version_minor\":" + Config.get("version.minor")), line);
		assertTrue(line.contains("\"version_bugfix\":" + Config.get("version.bugfix")), line);
		assertTrue(line.contains("\"version_beta\":\"" + Config.get("version.beta") + "\""), line);
		AI.unregister(listener);
	}

	@Test
	void registerDeliversOneAnalysisPerMoveAndSharesTheState() throws Exception {
		Tree tree = game("E5", "C3", "G7");
		Listener listener = new Listener();
		AI.register(listener, 2, tree);
		// Read with no wait, so register must already have called the listener once, with valid
		// false.
		assertFalse(listener.validWhenCalled.get(0));
		await(listener::reviewed);

		AIReviewState state = listener.state;
		// Three moves give four positions, 0 to 3.
		assertArrayEquals(new boolean[] { true, true, true, true }, state.getMoveAnalysisExistance());
		float[] winRates = state.metadata.getWinRatesArray();
		float[] scores = state.metadata.getScoresArray();
		for (int n = 0; n <= 3; n++) {
			MoveAnalysis analysis = state.getMoveAnalysis(n);
			assertEquals(n, analysis.move_number);
			assertEquals(winRates[n], analysis.win_rate);
			assertEquals(scores[n], analysis.score);
			Node next = tree.getMainBranchMove(n + 1);
			List<MoveAnalysis.Branch> flagged = analysis.branches.stream().filter(b -> b.is_next_move).toList();
			// Only the branch matching the move actually played next is flagged, and none at
			// position 3, where the main line ends.
			assertEquals(next == null ? 0 : 1, flagged.size());
			if (next != null) {
				assertEquals(next.getMoveLoc(), flagged.get(0).moves.get(0));
				// The flagged branch's win rate must equal the analysis of the following position.
				assertEquals(state.getMoveAnalysis(n + 1).win_rate, flagged.get(0).win_rate);
			}
		}

		Listener second = new Listener();
		AI.register(second, 3, game("E5", "C3", "G7"));
		// Checked with no wait: registering an identical game must hand the second listener the
		// same state object at once.
		assertSame(state, second.state);
		AI.unregister(listener);
		AI.unregister(second);
	}

	@Test
	void activeVariationIsAnalysedOnce() throws Exception {
		Tree tree = game("D5", "F5", "E3");
		// Leaves the main line after F5 with E7 and C4, so the leaf is move 4, two nodes below the
		// move-2 node.
		Node leaf = play(play(tree.getMainBranchMove(2), "E7"), "C4");
		Listener listener = new Listener();
		AI.register(listener, 4, tree);
		await(listener::reviewed);
		AIReviewState state = listener.state;

		tree.setActiveNode(leaf);
		await(() -> state.getMoveAnalysis(state, leaf) != null);
		MoveAnalysis analysis = state.getMoveAnalysis(state, leaf);
		assertEquals(4, analysis.move_number);
		assertEquals(leaf.getMoveLoc(), analysis.move);
		MoveAnalysis[] toBranchPoint = state.getAllMoveAnalysisToBranchPoint(state, leaf);
		assertEquals(2, toBranchPoint.length);
		// The E7 node, never active, has no analysis, and entry 1 is the same object returned for
		// the leaf.
		assertNull(toBranchPoint[0]);
		assertSame(analysis, toBranchPoint[1]);

		long unsubscribed = count("cgoban-unsubscribe");
		AI.unregister(listener);
		await(() -> count("cgoban-unsubscribe") > unsubscribed);
		// The count is taken only after a new unsubscribe line appears, and exactly one logged
		// line may carry this review's uuid.
		assertEquals(1, count("\"uuid\":\"" + state.metadata.uuid + "\""));
	}

	@Test
	void unregisteringTheLastListenerUnsubscribes() throws Exception {
		Listener first = new Listener();
		Listener last = new Listener();
		AI.register(first, 5, game("C5", "G5"));
		AI.register(last, 6, game("C5", "G5"));
		await(last::reviewed);
		long unsubscribed = count("cgoban-unsubscribe");
		long subscribed = count("cgoban-game");

		// With two listeners on one game, unregistering both must cause exactly one unsubscribe,
		// and registering again exactly one new game subscription.
		AI.unregister(first);
		AI.unregister(last);
		int calls = last.validWhenCalled.size();
		Listener later = new Listener();
		AI.register(later, 7, game("C5", "G5"));
		await(later::reviewed);
		assertEquals(unsubscribed + 1, count("cgoban-unsubscribe"));
		assertEquals(subscribed + 1, count("cgoban-game"));
		// The unregistered listener must get no further calls.
		assertEquals(calls, last.validWhenCalled.size());
		AI.unregister(later);
	}

	@Test
	void badMessagesAndUnknownListenersChangeNothing() {
		// Built directly, outside register, so update can be fed single messages.
		AIReviewState state = new AIReviewState(game("E5"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures System.out to read the warning; it is restored in finally so later output is
		// not lost.
		System.setOut(new PrintStream(printed, true));
		try {
			state.update(new JSONObject().put("colour-scheme", 1));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("warn  [AI] Unhandled key in ai review stream: colour-scheme"));
		assertFalse(state.valid);
		assertTrue(state.moves.isEmpty());

		JSONObject noMove = new JSONObject().put("move_number", 1).put("win_rate", 0.5).put("branches", List.of());
		// A move entry missing its move field must throw, leave the lock released and add no
		// moves.
		assertThrows(JSONException.class, () -> state.update(new JSONObject().put("move-1", noMove)));
		assertFalse(state._lock.isLocked());
		assertTrue(state.moves.isEmpty());

		assertDoesNotThrow(() -> AI.unregister(new Listener()));
	}
}
