/*
 * Holds a game's immutable rule type, board size, handicap and komi; getTypeName maps a rule type
 * number to its entry in TYPE_NAMES.
 */
package com.fenletro.igoweb.go;

public class Rules {
	public static final int JAPANESE = 0;

	private static final String[] TYPE_NAMES = { "japanese", "chinese", "aga", "new_zealand" };

	private final int type;
	private final int size;
	private final int handicap;
	private final float komi;

	public Rules(int type, int size, int handicap, float komi) {
		this.type = type;
		this.size = size;
		this.handicap = handicap;
		this.komi = komi;
	}

	public static String getTypeName(int type) {
		return TYPE_NAMES[type];
	}

	public int getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	public int getHandicap() {
		return handicap;
	}

	public float getKomi() {
		return komi;
	}

	/**
	 * White moves first once handicap stones are placed, that is with a handicap of 2 or more.
	 */
	public boolean isBlackFirst() {
		// So handicaps 0 and 1 both give true, and 2 gives false.
		return handicap < 2;
	}
}
