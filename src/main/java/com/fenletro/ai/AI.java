/*
 * Keeps a client connected over Socket.IO to a remote analysis server and turns its streamed
 * results into per-game review state for go game trees. register serialises a tree to JSON and
 * derives a content-based uid, so identical trees share one Subscription. It then subscribes that
 * Subscription and opens the socket on first use; the connect handler authenticates and re-sends
 * every subscription. The server answers a subscription with a game-uuid event, after which
 * updates on an event named by that uuid are merged into the subscription's AIReviewState under
 * its lock and pushed to every registered UpdateListener. Variation results are looked up by keys
 * built from the branch point's move number and a two-letters-per-move string, and are requested
 * on demand at most once per key.
 */
package com.fenletro.ai;

import com.fenletro.igoweb.go.Loc;
import com.fenletro.igoweb.go.Rules;
import com.fenletro.igoweb.go.sgf.Node;
import com.fenletro.igoweb.go.sgf.Prop;
import com.fenletro.igoweb.go.sgf.ShadowTree;
import com.fenletro.igoweb.go.sgf.Tree;
import com.fenletro.igoweb.igoweb.Config;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class AI {

	/**
	 * Analysis results for one subscribed game, shared by every listener registered on the same
	 * tree uid; socket callbacks write it through update while callers read it, so readers wanting
	 * a consistent view should bracket access with lock and unlock.
	 */
	public static class AIReviewState {
		public static class MetaData {
			public String uuid;
			public String type;
			public String engine;
			public String engine_version;
			public String network;
			public String network_size;
			public int strength;
			public long date;
			public float win_rate;

			public Vector<Float> win_rates = new Vector<Float>();
			/**
			 * Stays null until a metadata block carrying scores arrives; a later metadata block
			 * without scores leaves the previous list in place.
			 */
			public Vector<Float> scores = null;
			public String error = null;
			/**
			 * Unboxes into a fresh array; a null or empty list yields a zero-length array rather
			 * than null, so callers can use its length without a null check.
			 */
			public float [] getScoresArray() {
				if (scores == null || scores.size() == 0) {
					return new float[0];
				}
				float[] ret = new float[scores.size()];
				for (int i=0;i<scores.size();i++) {
					ret[i] = scores.get(i);
				}
				return ret;
			}
			/**
			 * Same conversion for win rates, whose list is replaced wholesale by each metadata
			 * block.
			 */
			public float [] getWinRatesArray() {
				if (win_rates == null || win_rates.size() == 0) {
					return new float[0];
				}
				float[] ret = new float[win_rates.size()];
				for (int i=0;i<win_rates.size();i++) {
					ret[i] = win_rates.get(i);
				}
				return ret;
			}
			
		};

		/**
		 * Result for one position: the move played to reach it, its evaluation and the candidate
		 * continuations the engine examined.
		 */
		public static class MoveAnalysis {
			public int move_number;
			public Loc move;
			public float score = 0;
			public float win_rate;

			public static class Branch {
				public int visits;
				public float win_rate;
				public Vector<Loc> moves = new Vector<Loc>();
				public float score = 0;
				public float score_mean = 0;
				public float score_stdev = 0;
				public float utility = 0;
				public float lcb = 0;
				public float utility_lcb = 0;
				/**
				 * Set by ensureNextMoveBranchesArePresent on the branch whose first move matches
				 * the move actually played next.
				 */
				public boolean is_next_move = false;
			}
			public Vector<MoveAnalysis.Branch> branches = new Vector<MoveAnalysis.Branch>();
		};

		/**
		 * Becomes true when the first metadata block is processed and is never reset.
		 */
		public boolean valid = false;

		public boolean show_win_rate = true;

		public AIReviewState.MetaData metadata = new AIReviewState.MetaData();
		/**
		 * Main-line results are keyed by the decimal move number, such as "12"; variation results
		 * are keyed by the server's key, "variation-<from>-<moves>".
		 */
		public HashMap<String, MoveAnalysis> moves = new HashMap<String, MoveAnalysis>();
		public Tree tree;

		/**
		 * Move number of the last node on the first-child chain from the root; branch paths are
		 * measured against it.
		 */
		public int lastOfficialMoveNumber = 0;

		public ReentrantLock _lock = new ReentrantLock();

		AIReviewState(Tree tree) {
			setTree(tree);
		}

		public void lock() {
			_lock.lock();
		}

		public void unlock() {
			_lock.unlock();
		}

		/**
		 * Follows child 0 from the root to the end, keeping the last node's move number; a tree
		 * whose root has no child leaves it at 0. Called again when another registration on the
		 * same uid swaps in its tree.
		 */
		public void setTree(Tree tree) {
			this.tree = tree;
			lastOfficialMoveNumber = 0;
			Node cur = tree.root;
			while (cur.getChild(0) != null) {
				cur = cur.getChild(0);
				lastOfficialMoveNumber = cur.getMoveNum();
			}
		}

		/**
		 * Returns null when no result for that move has arrived.
		 */
		public MoveAnalysis getMoveAnalysis(int move_number) {
			return moves.get("" + move_number);
		}

		/**
		 * One flag per win-rate entry, telling whether a main-line result exists at that index;
		 * e.g. three win rates with results for 0 and 2 give [true, false, true].
		 */
		public boolean[] getMoveAnalysisExistance() {
			boolean[] ret = new boolean[metadata.win_rates.size()];
			for (int i=0;i<metadata.win_rates.size();i++) {
				ret[i] = moves.containsKey("" + i);
			}
			return ret;
		}

		/**
		 * Splits the path at its branch point off the main line. An empty variation string means
		 * the node is on the main line, so the result is looked up by move number. Otherwise the
		 * variation key is used, and for reviews whose type is not "fast" a server request is sent
		 * first. The lookup returns null until update has stored the server's answer.
		 */
		public MoveAnalysis getMoveAnalysis(AIReviewState state, Node active_node) {
			Node.BranchPath branch_path = active_node.getBranchPath(lastOfficialMoveNumber);
			int from = branch_path.branch_point.getMoveNum();
			String variation = AI.computeVariationString(state, branch_path.path);
			if (variation.length() == 0) {
				return getMoveAnalysis(from);
			} else {
				if (!state.metadata.type.equals("fast")) {
					AI.requestMoveAnalysis(state, tree.getActiveNode());
				}
				return moves.get("variation-" + from + "-" + variation);
			}
		}

		/**
		 * Element i is the result after the first i+1 moves of the path from the branch point, and
		 * is null where none has arrived; e.g. from move 10 via moves at (3,3) then (15,15) the
		 * keys are "variation-10-dd" and "variation-10-ddpp".
		 */
		public MoveAnalysis [] getAllMoveAnalysisToBranchPoint(AIReviewState state, Node active_node) {
			Node.BranchPath branch_path = active_node.getBranchPath(lastOfficialMoveNumber);
			int from = branch_path.branch_point.getMoveNum();
			MoveAnalysis [] ret = new MoveAnalysis[branch_path.path.size()];

			for (int i=0;i<branch_path.path.size();i++) {
				String variation = AI.computeVariationString(state, new ArrayList<Node>(branch_path.path.subList(0, i + 1)));

				if (variation.length() == 0) {
					ret[i] = getMoveAnalysis(from);
				} else {
					ret[i] = moves.get("variation-" + from + "-" + variation);
				}
			}
			return ret;
		}

		/**
		 * An x of -1 denotes a pass, and y is then ignored.
		 */
		Loc make_loc(JSONObject mv) {
			int x = mv.getInt("x");
			int y = mv.getInt("y");
			if (x == -1) {
				return Loc.get("PASS", -1);
			} else {
				return Loc.get(x, y);
			}
		}

		/**
		 * Merges one server message into the state while holding the lock. Metadata replaces the
		 * summary fields, each move- entry replaces the result for its move number, each
		 * variation- entry is stored under its own key, and other keys are only logged. A missing
		 * required field throws from the JSON library, the lock is released in finally, and keys
		 * handled earlier stay applied.
		 */
		void update(JSONObject obj) {
			lock();
			try {
				Iterator<String> keys = obj.keys();
				while(keys.hasNext()) {
					String key = keys.next();

					if (key.equals("metadata")) {
						valid = true;
						JSONObject json_metadata = obj.getJSONObject(key);

						metadata.uuid = json_metadata.getString("uuid");
						metadata.type = json_metadata.getString("type");
						metadata.engine = json_metadata.getString("engine");
						metadata.engine_version = json_metadata.getString("engine_version");
						metadata.network = json_metadata.getString("network");
						metadata.network_size = json_metadata.getString("network_size");
						metadata.strength = json_metadata.getInt("strength");
						metadata.date = json_metadata.getLong("date");
						metadata.win_rate = json_metadata.getFloat("win_rate");
						metadata.win_rates = new Vector<Float>();
						JSONArray json_win_rates = json_metadata.getJSONArray("win_rates");
						for (int i=0;i<json_win_rates.length();i++) {
							metadata.win_rates.add(new Float((float) json_win_rates.getDouble(i)));
						}
						if (json_metadata.has("scores")) {
							metadata.scores = new Vector<Float>();
							JSONArray json_scores = json_metadata.getJSONArray("scores");
							for (int i=0;i<json_scores.length();i++) {
								metadata.scores.add(new Float((float)json_scores.getDouble(i)));
							}
						}
						metadata.error = json_metadata.optString("error");

						continue;
					} else if (key.startsWith("move-")) {
						JSONObject json_move = obj.getJSONObject(key);
						MoveAnalysis move = new MoveAnalysis();

						move.move_number = json_move.getInt("move_number");
						move.move = make_loc(json_move.getJSONObject("move"));
						move.win_rate = json_move.getFloat("win_rate");
						// optFloat yields NaN when the field is absent, so a missing score
						// replaces the default of 0.
						move.score = json_move.optFloat("score");
						JSONArray branches = json_move.getJSONArray("branches");
						for (int i=0;i<branches.length();i++) {
							JSONObject json_branch = branches.getJSONObject(i);
							MoveAnalysis.Branch branch = new MoveAnalysis.Branch();
							branch.visits = json_branch.getInt("visits");
							branch.win_rate = json_branch.getFloat("win_rate");
							JSONArray json_moves = json_branch.getJSONArray("moves");
							for (int j=0;j<json_moves.length();j++) {
								branch.moves.add(make_loc(json_moves.getJSONObject(j)));
							}

							branch.score = json_branch.optFloat("score");
							branch.score_mean = json_branch.optFloat("score_mean");
							branch.score_stdev = json_branch.optFloat("score_stdev");
							branch.utility = json_branch.optFloat("utility");
							branch.lcb = json_branch.optFloat("lcb");
							branch.utility_lcb = json_branch.optFloat("utility_lcb");

							move.branches.add(branch);
						}
						// Keyed by the move_number inside the entry, not by the message key.
						moves.put("" + move.move_number, move);
						continue;
					} else if (key.startsWith("variation-")) {
						JSONObject json_move = obj.getJSONObject(key);
						MoveAnalysis move = new MoveAnalysis();

						move.move_number = json_move.getInt("move_number");
						move.move = make_loc(json_move.getJSONObject("move"));
						move.win_rate = json_move.getFloat("win_rate");
						move.score = json_move.optFloat("score");
						JSONArray branches = json_move.getJSONArray("branches");
						for (int i=0;i<branches.length();i++) {
							JSONObject json_branch = branches.getJSONObject(i);
							MoveAnalysis.Branch branch = new MoveAnalysis.Branch();
							branch.visits = json_branch.getInt("visits");
							branch.win_rate = json_branch.getFloat("win_rate");
							JSONArray json_moves = json_branch.getJSONArray("moves");
							for (int j=0;j<json_moves.length();j++) {
								branch.moves.add(make_loc(json_moves.getJSONObject(j)));
							}

							branch.score = json_branch.optFloat("score");
							branch.score_mean = json_branch.optFloat("score_mean");
							branch.score_stdev = json_branch.optFloat("score_stdev");
							branch.utility = json_branch.optFloat("utility");
							branch.lcb = json_branch.optFloat("lcb");
							branch.utility_lcb = json_branch.optFloat("utility_lcb");

							move.branches.add(branch);
						}
						// Stored under the message key itself, which is the form the lookups build
						// from branch point and variation string.
						moves.put(key, move);
						continue;
					} else {
						AI.warn("Unhandled key in ai review stream: " + key);
					}
				} // iterate over keys
				// Ensure next move branches are present
				ensureNextMoveBranchesArePresent();
			} finally {
				unlock();
			}
		} // update

		/**
		 * For each main-line result, finds or adds the branch for the move actually played next
		 * and flags it. When a result for the next move exists, its win rate and score are copied
		 * onto that branch. Without one, the move comes from the tree's main branch, and a newly
		 * added branch keeps zero values. Added branches have no visits; reruns after each update
		 * find them again instead of adding duplicates.
		 */
		void ensureNextMoveBranchesArePresent() {
			for (Map.Entry<String, MoveAnalysis> entry : moves.entrySet()) {
				if (entry.getKey().startsWith("variation")) {
					continue;
				}
				MoveAnalysis move = entry.getValue();
				MoveAnalysis next_move = getMoveAnalysis(move.move_number + 1);
				if (next_move != null) {
					MoveAnalysis.Branch next_move_branch = null;
					for (MoveAnalysis.Branch branch : move.branches) {
						if (branch.moves.size() > 0 && branch.moves.get(0).equals(next_move.move)) {
							next_move_branch = branch;
							break;
						}
					}

					if (next_move_branch == null) {
						next_move_branch = new MoveAnalysis.Branch();
						next_move_branch.visits = 0;
						next_move_branch.moves.add(next_move.move);
						move.branches.add(next_move_branch);
					}

					next_move_branch.is_next_move = true;
					next_move_branch.win_rate = next_move.win_rate;
					next_move_branch.score = next_move.score;
				} else {
					Node next = tree.getMainBranchMove(move.move_number + 1);
					if (next != null) {
						MoveAnalysis.Branch next_move_branch = null;
						for (MoveAnalysis.Branch branch : move.branches) {
							if (branch.moves.size() > 0 && branch.moves.get(0).equals(next.getMoveLoc())) {
								next_move_branch = branch;
								break;
							}
						}

						if (next_move_branch == null) {
							next_move_branch = new MoveAnalysis.Branch();
							next_move_branch.visits = 0;
							next_move_branch.moves.add(next.getMoveLoc());
							move.branches.add(next_move_branch);
						}

						next_move_branch.is_next_move = true;
					}
				}
			}
		} // ensureNextMoveBranchesArePresent

	}; // class AIReviewState

	/**
	 * Called once at registration with the current state, then from inside the socket event
	 * listener after every merged update.
	 */
	public interface UpdateListener {
		abstract void AIReviewUpdated(AIReviewState state);
	};

	///////////////////////////////////////////////////////////////////////////

	private static class Registration {
		/**
		 * Links one listener to the Subscription it shares with the other listeners of the same
		 * tree uid.
		 */
		UpdateListener listener;
		Subscription subscription;
	};
	private static class Subscription {
		/**
		 * A concurrent set, since socket listeners iterate it while register and unregister change
		 * it.
		 */
		Set<Registration> registrations = ConcurrentHashMap.newKeySet();
		/**
		 * Sent in full on every subscribe, including the re-subscriptions after each connect.
		 */
		JSONObject tree_json;
		Integer tree_uid;
		AIReviewState state;
	};

	///////////////////////////////////////////////////////////////////////////

	private static AI singleton = new AI();

	private static OkHttpClient sOkHttpClient;
	/**
	 * Created lazily by connect on the first register and kept for the life of the process.
	 */
	private static Socket socket = null;

	/**
	 * Keyed by the listener's identity hash, so each listener object holds one registration entry
	 * at a time.
	 */
	private static HashMap<Integer, Registration> registrations = new HashMap<Integer, Registration>();
	/**
	 * Maps tree uid to its live Subscription; an entry leaves when its last registration is
	 * removed.
	 */
	private static ConcurrentHashMap<Integer, Subscription> subscriptions = new ConcurrentHashMap<Integer, Subscription>();

	/**
	 * Uids start at 1.
	 */
	private static int last_tree_uid = 0;
	/**
	 * Content string to uid; entries are never removed, so a tree seen before always gets its
	 * earlier uid.
	 */
	private static HashMap<String, Integer> tree_uids = new HashMap<String, Integer>();

	/**
	 * Records every variation request sent, keyed by uuid, branch point and variation string; it
	 * is never cleared, so each distinct variation is asked for at most once.
	 */
	private static HashMap<String, Boolean> move_analysis_requested = new HashMap<String, Boolean>();

	public static String username;
	private static String hashed_password;
	/**
	 * Empty until setHostInformation is called, which makes the server choice below fall to the
	 * default.
	 */
	private static String kgs_host = "";
	private static int kgs_port;
	
	private AI() {
	}

	public static void setHostInformation(String host, int port) {
		kgs_host = host;
		kgs_port = port;
	}
	
	/**
	 * Picks the analysis server by the configured game host; an unset or unrecognised host gets
	 * the default.
	 */
	public static String getServerURI() {
		if (kgs_host.equals("goserver-dev.kgsai.com"))
			return "http://ai-dev.kgsai.com:13284";
		else if (kgs_host.equals("goserver-beta.fenletro.com"))
			return "https://ai-beta.kgsai.com";
		else
			return "https://ai.kgsai.com";
	}

	/**
	 * Same host-to-site choice as getServerURI.
	 */
	public static String getKGSAIWebsite() {
		if (kgs_host.equals("goserver-dev.kgsai.com"))
			return "http://dev.kgsai.com";
		else if (kgs_host.equals("goserver-beta.fenletro.com"))
			return "https://beta.kgsai.com";
		else
			return "https://kgsai.com";
	}

	///////////////////////////////////////////////////////////////////////////
	// Public API
	///////////////////////////////////////////////////////////////////////////

	public static void register(UpdateListener listener, int game_id, Tree tree) {
		// Serialised first because the uid comes from the game content, not from game_id or tree
		// identity.
		JSONObject tree_json = tree2json(game_id, tree);
		Integer tree_uid = computeJSONUid(tree_json);
		Registration registration = new Registration();

		registration.listener = listener;
		registrations.put(System.identityHashCode(listener), registration);

		// An existing subscription is reused and its state switched to this tree, so all listeners
		// on it read the same state.
		if (subscriptions.containsKey(tree_uid)) {
			registration.subscription = subscriptions.get(tree_uid);
			registration.subscription.state.setTree(tree);
			debug("AI subscription alread existed, switching active tree for tree_uid " + tree_uid + " to " + hexhash(tree));
		} else {
			registration.subscription = new Subscription();
			registration.subscription.tree_json = tree_json;
			registration.subscription.tree_uid = tree_uid;
			registration.subscription.state = new AIReviewState(tree);
			subscriptions.put(tree_uid, registration.subscription);
			// On the very first register the socket does not exist yet, so this only logs; the
			// connect handler sends the subscription later.
			sendSubscribe(registration.subscription);
		}
		
		registration.subscription.registrations.add(registration);
		// Immediate callback so the listener can show whatever the state already holds, which is
		// empty and invalid for a fresh subscription.
		listener.AIReviewUpdated(registration.subscription.state);

		// Opened last; it does nothing when the socket already exists.
		connect();
	}

	/**
	 * Needs the review's uuid from a metadata block. Main-line positions produce an empty
	 * variation string and send nothing. When not connected, nothing is recorded as requested, so
	 * a later call can still send it.
	 */
	public static void requestMoveAnalysis(AIReviewState state, Node active_node) {
		if (socket != null && socket.connected()) {
			Node.BranchPath branch_path = state.tree.getActiveNode().getBranchPath(state.lastOfficialMoveNumber);
			String varstring = AI.computeVariationString(state, branch_path.path);
			if (varstring.length() == 0) {
				return;
			}

			JSONObject req = new JSONObject();
			req.put("uuid", state.metadata.uuid);
			req.put("from", branch_path.branch_point.getMoveNum());
			req.put("variation", varstring);
			String move_analysis_key = String.format("%s-%d-%s",
					req.getString("uuid"),
					req.getInt("from"),
					req.getString("variation"));

			// The key is recorded before emitting, whether or not the server ever answers.
			if (move_analysis_requested.containsKey(move_analysis_key))
				return;
			else
				move_analysis_requested.put(move_analysis_key, true);

			socket.emit("cgoban-analyze-variation", req);
		} else {
			warn("Not connected to AI server, no per move analysis is available");
		}
	}

	public static void setShowWinRate(AIReviewState state, boolean tf) {
		state.show_win_rate = tf;
	}

	///////////////////////////////////////////////////////////////////////////

	private static String computeVariationString(AIReviewState state, ArrayList<Node> path) {
		state.tree.root.findProp(Prop.RULES).getRules();
		// Two characters per node, so the string is twice as long as the path.
		String varstring = "";
		for (Node p : path) {
			varstring += loc2string(p.getMoveLoc());
		}
		return varstring;
	}

	///////////////////////////////////////////////////////////////////////////

	private static char num2char(int num) {
		// Coordinates map 0 to 'a', 1 to 'b' and so on; a value above 25 throws from charAt.
		if (num == -1) {
			return '.'; // PASS
		} else {
			return "abcdefghijklmnopqrstuvwxyz".charAt(num);
		}
	}

	/**
	 * E.g. the location (3, 15) becomes "dp".
	 */
	private static String loc2string(Loc loc) {
		return "" + num2char(loc.x) + num2char(loc.y);
	}

	/**
	 * Builds the game_state message sent on subscribe. It holds the board size from the root
	 * rules, the rule name, komi, handicap and first player. It adds player names with optional
	 * ranks, the root stones of property type 17 for each colour, and the main-line moves.
	 */
	private static JSONObject tree2json(int game_id, Tree tree) {
		JSONObject ret = new JSONObject();
		ret.put("game_id", game_id);

		Rules rules = tree.root.findProp(Prop.RULES).getRules();
		ret.put("width", rules.getSize());
		// Height repeats the single rule size, so the board is sent as square.
		ret.put("height", rules.getSize());
		String rule_name = Rules.getTypeName(rules.getType());

		if ("new_zealand".equals(rule_name)) {
			rule_name = "nz";
		}
		ret.put("rules", rule_name);
		ret.put("komi", rules.getKomi());
		ret.put("handicap", rules.getHandicap());
		ret.put("initial_player", rules.isBlackFirst() ? "black" : "white");
		Prop blackNameProp = tree.root.findProp(Prop.PLAYER_NAME, Prop.BLACK);
		Prop whiteNameProp = tree.root.findProp(Prop.PLAYER_NAME, Prop.WHITE);

		JSONObject players = new JSONObject();
		JSONObject black = new JSONObject();
		JSONObject white = new JSONObject();
		// Player ids are always sent as 0.
		black.put("id", 0);
		white.put("id", 0);
		black.put("username", blackNameProp.getText());
		white.put("username", whiteNameProp.getText());
		// Ranks are optional; a player whose rank property is missing gets no "rank".
		try {
			Prop blackRankProp = tree.root.findProp(3, Prop.BLACK);
			Prop whiteRankProp = tree.root.findProp(3, Prop.WHITE);
			if (blackRankProp != null) black.put("rank", blackRankProp.getInt());
			if (whiteRankProp != null) white.put("rank", whiteRankProp.getInt());
		} catch (NullPointerException e) {
		}
		players.put("black", black);
		players.put("white", white);

		ret.put("players", players);
		JSONObject initial_state = new JSONObject();
		String black_initial_state = new String();
		String white_initial_state = new String();
		// Root properties of type 17 are collected per colour as two-letter location strings.
		for (Prop p : tree.root) {
			if (p.type != 17) {
				continue;
			}
			if (p.getColor() == Prop.BLACK) {
				black_initial_state += loc2string(p.getLoc());
			}
			if (p.getColor() == Prop.WHITE) {
				white_initial_state += loc2string(p.getLoc());
			}
		}
		initial_state.put("black", black_initial_state);
		initial_state.put("white", white_initial_state);
		ret.put("initial_state", initial_state);

		Node cur = tree.root;
		JSONArray moves = new JSONArray();
		if (tree instanceof ShadowTree) {
			tree = ((ShadowTree) tree).getMaster();
		}
		int sanity = 1;
		// Walks the first-child chain; nodes without a move location are skipped and do not
		// advance the expected move number.
		while (cur.getChild(0) != null) {
			JSONArray mv = new JSONArray();
			cur = cur.getChild(0);
			Prop move_prop = cur.findProp(Prop.MOVE);
			if (move_prop == null || move_prop.getLoc() == null) {
				continue;
			}
			// With assertions enabled, checks that the recorded moves are numbered 1, 2, 3 and so
			// on without gaps.
			assert sanity == cur.getMoveNum();
			sanity += 1;
			mv.put(move_prop.getLoc().x);
			mv.put(move_prop.getLoc().y);
			mv.put(0);
			// Each move is [x, y, 0, colour], with colour 1 for a black move and 2 otherwise.
			mv.put(move_prop.getColor() == Prop.BLACK ? 1 : 2);
			moves.put(mv);
		}
		ret.put("moves", moves);

		return ret;
	}

	/**
	 * Renders moves as "x,y" pairs separated by spaces and leaves out colour; e.g.
	 * [[3,3,0,1],[15,15,0,2]] gives "3,3 15,15".
	 */
	private static String moveListToString(JSONArray arr) {
		String ret = "";
		for (int i=0;i<arr.length();i++) {
			if (i != 0) ret += " ";
			JSONArray mv = arr.getJSONArray(i);
			ret += mv.getInt(0) + "," + mv.getInt(1);
		}
		return ret;
	}

	/**
	 * Games with the same rules, size, komi, handicap, first player, root stones and move
	 * coordinates get equal uids. game_id and player names are not part of the string, so
	 * different games with identical content share one subscription.
	 */
	private static int computeJSONUid(JSONObject json) {
		String uid_string = "";
		uid_string += "rules=" + json.getString("rules");
		uid_string += " width=" + json.getInt("width");
		uid_string += " komi=" + json.getFloat("komi");
		uid_string += " handicap=" + json.getInt("handicap");
		uid_string += " initial_player=" + json.getString("initial_player");
		uid_string += " initial_state_black=" + json.getJSONObject("initial_state").getString("black");
		uid_string += " initial_state_white=" + json.getJSONObject("initial_state").getString("white");
		uid_string += " moves=" + moveListToString(json.getJSONArray("moves"));

		if (!tree_uids.containsKey(uid_string)) {
			tree_uids.put(uid_string, ++last_tree_uid);
		}
		return tree_uids.get(uid_string);
	}

	/**
	 * Unknown listeners are ignored. The subscription is dropped and the server told to stop only
	 * when no registration remains; the socket stays open and the content-to-uid entry is kept.
	 */
	public static void unregister(UpdateListener listener) {
		Registration reg = registrations.get(System.identityHashCode(listener));

		if (reg != null) {
			registrations.remove(System.identityHashCode(listener));
			reg.subscription.registrations.remove(reg);
			if (reg.subscription.registrations.size() == 0) {
				subscriptions.remove(reg.subscription.tree_uid);
				sendUnsubscribe(reg.subscription);
			}
		}
	}

	/**
	 * Sends the stored credentials with version numbers from Config; the major, minor and bugfix
	 * values must parse as integers.
	 */
	private static void sendAuthentication() {
		if (socket != null && socket.connected()) {
			JSONObject msg = new JSONObject();
			msg.put("username", username);
			msg.put("hashed_password", hashed_password);

			msg.put("version_major", Integer.valueOf(Config.get("version.major")));
			msg.put("version_minor", Integer.valueOf(Config.get("version.minor")));
			msg.put("version_bugfix", Integer.valueOf(Config.get("version.bugfix")));
			msg.put("version_beta", Config.get("version.beta"));

			socket.emit("cgoban-authenticate", msg);
		} else {
			debug("Not connected yet, not authenticating");
		}
	}

	private static void sendSubscribe(Subscription sub) {
		if (socket != null && socket.connected()) {
			JSONObject msg = new JSONObject();
			// The tree uid goes out as client_uid, which the server echoes in game-uuid so updates
			// can be routed back.
			msg.put("client_uid", sub.tree_uid);
			msg.put("game_state", sub.tree_json);
			socket.emit("cgoban-game", msg);
		} else {
			debug("Not connected yet, not subscribing to " + sub.tree_uid);
		}
	}

	/**
	 * Sends nothing while disconnected, and the subscription has already been removed, so it is
	 * not re-sent on the next connect either.
	 */
	private static void sendUnsubscribe(Subscription sub) {
		if (socket != null && socket.connected()) {
			debug("Should be unsubscribing from " + sub.tree_uid);
			JSONObject msg = new JSONObject();
			msg.put("client_uid", sub.tree_uid);
			socket.emit("cgoban-unsubscribe", msg);
		}
	}

	/**
	 * Credentials stored here are reused on every later connect; if the socket exists they are
	 * sent now, provided it is connected.
	 */
	public static void setClient(String username, String hashed_password) {
		AI.username = username;
		AI.hashed_password = hashed_password;
		if (AI.socket != null) {
			sendAuthentication();
		}
	}

	/**
	 * Creates the socket once, as a new websocket-only manager backed by one OkHttp client,
	 * registers its handlers, then starts connecting. A bad server URI only prints an error and
	 * leaves socket null, so the next register tries again.
	 */
	private static void connect() {
		if (AI.socket == null) {
			try {
				sOkHttpClient = new OkHttpClient.Builder().build();
				
				IO.Options opts = new IO.Options();
				opts.forceNew = true;
				opts.callFactory = sOkHttpClient;
				opts.webSocketFactory = sOkHttpClient;
				opts.transports = new String[] { "websocket" };

				IO.setDefaultOkHttpWebSocketFactory(sOkHttpClient);
				IO.setDefaultOkHttpCallFactory(sOkHttpClient);
				AI.socket = IO.socket(getServerURI(), opts);
				// On every connect, reconnects included, authentication and every live
				// subscription are re-sent; this is how subscriptions made while offline reach the
				// server.
				AI.socket.on("connect", new Emitter.Listener() {
					public void call(Object... args) {
						info("Connected to " + getServerURI() + " " + Arrays.toString(args));
						if (AI.username != null)
							sendAuthentication();

						for (Subscription sub : subscriptions.values()) {
							sendSubscribe(sub);
						}
					}
				});
				AI.socket.on("disconnect", new Emitter.Listener() {
					public void call(Object... args) {
						info("Disconnected from " + getServerURI() + " " + Arrays.toString(args));
					}
				});
				AI.socket.on("connect_error", new Emitter.Listener() {
					public void call(Object... args) {
						err("Error connecting to " + getServerURI() + " " + Arrays.toString(args));
					}
				});
				// The server assigns a uuid to a subscription; updates for it then arrive as
				// events named by that uuid and are routed by the client_uid captured here.
				AI.socket.on("game-uuid", new Emitter.Listener() {
					public void call(Object... args) {
						JSONObject obj = (JSONObject) args[0];
						String uuid = obj.getString("uuid");
						int client_uid = obj.getInt("client_uid");
						// A repeated game-uuid replaces the old listener, so each update is applied once.
						AI.socket.off(uuid);
						AI.socket.on(uuid, new Emitter.Listener() {
							public void call(Object... update_arr) {
								JSONObject update = (JSONObject) update_arr[0];

								// A uid whose last listener has unregistered finds no
								// subscription, and the update is dropped.
								if (!subscriptions.containsKey(client_uid)) {
									err("Received AI message with invalid client_uid: " + client_uid);
								} else {
									Subscription subscription = subscriptions.get(client_uid);
									// Merged under the state's lock before any listener is called,
									// so each listener sees the completed update.
									subscription.state.update(update);
									if (subscription.state == null) {
										info("State was null");
									}
									for (Registration registration : subscription.registrations) {
										registration.listener.AIReviewUpdated(subscription.state);
									}
								}
							}});
					}});

				debug("Initiating connect");
				AI.socket.connect();
			} catch (URISyntaxException e) {
				System.err.println("Invalid AI server URI: " + getServerURI());
			}
		}
	}

	/**
	 * Index 0 is getStackTrace, 1 this method and 2 the logging method, so 3 is the code that
	 * called the logger; the result is left-aligned to 25 characters.
	 */
	private static String callerInfo() {
		StackTraceElement [] stack_trace = Thread.currentThread().getStackTrace();
		StackTraceElement elt = stack_trace[3];
		return String.format("%-25s", elt.getFileName() + ":" + elt.getLineNumber());
	}

	/**
	 * Each logger prefixes the caller location and a padded level tag; err writes its tag and
	 * message to standard error, the others to standard output.
	 */
	public static <T> void debug(T msg) {
		System.out.print(callerInfo());
		System.out.print(" debug [AI] ");
		System.out.println(msg);
	}
	public static <T> void log(T msg) {
		System.out.print(callerInfo());
		System.out.print(" log   [AI] ");
		System.out.println(msg);
	}
	public static <T> void info(T msg) {
		System.out.print(callerInfo());
		System.out.print(" info  [AI] ");
		System.out.println(msg);
	}
	public static <T> void err(T msg) {
		System.out.print(callerInfo());
		System.err.print(" error [AI] ");
		System.err.println(msg);
	}
	public static <T> void warn(T msg) {
		System.out.print(callerInfo());
		System.out.print(" warn  [AI] ");
		System.out.println(msg);
	}

	/**
	 * Copies base's keys into a new object, then puts every overlay key, so overlay values win on
	 * clashes and neither input is changed.
	 */
	private static JSONObject merge(JSONObject base, JSONObject overlay) {
		JSONObject merged = new JSONObject(base, JSONObject.getNames(base));
		for (String key : JSONObject.getNames(overlay)) {
			merged.put(key, overlay.get(key));
		}
		return merged;
	}

	public static String hexhash(Object obj) {
		return String.format("@%08x", obj.hashCode());
	}

}; // class AI
