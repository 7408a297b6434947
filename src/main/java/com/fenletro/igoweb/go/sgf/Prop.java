/*
 * Pairs a type constant and a colour with an untyped value. Each getter casts that value, so
 * calling a getter that does not match the stored value's class throws ClassCastException.
 */
package com.fenletro.igoweb.go.sgf;

import com.fenletro.igoweb.go.Loc;
import com.fenletro.igoweb.go.Rules;

/**
 * A property of a node: its type, the colour it belongs to (BLACK, WHITE, or -1 for none) and
 * its value, read by the getter that fits the type.
 */
public class Prop {
	public static final int RULES = 0;
	public static final int PLAYER_NAME = 2;
	public static final int MOVE = 14;

	public static final int BLACK = 0;
	public static final int WHITE = 1;

	public final int type;
	private final int color;
	private final Object value;

	public Prop(int type, int color, Object value) {
		this.type = type;
		this.color = color;
		this.value = value;
	}

	public int getColor() {
		return color;
	}

	public Rules getRules() {
		return (Rules) value;
	}

	public String getText() {
		return (String) value;
	}

	public int getInt() {
		// Unboxes, so a null value throws NullPointerException.
		return (Integer) value;
	}

	public Loc getLoc() {
		return (Loc) value;
	}
}
