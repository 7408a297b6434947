/*
 * Turns board coordinates into immutable x/y points that compare by value, so a separately built
 * (-1, -1) equals the shared PASS.
 */
package com.fenletro.igoweb.go;

/**
 * A point of the board, x counted from the left and y from the top, both from 0; the pass
 * location has x = y = -1.
 */
public final class Loc {
	public static final Loc PASS = new Loc(-1, -1);

	// Board coordinates skip the letter I.
	private static final String COLUMNS = "ABCDEFGHJKLMNOPQRSTUVWXYZ";

	public final int x;
	public final int y;

	private Loc(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public static Loc get(int x, int y) {
		return new Loc(x, y);
	}

	/**
	 * Reads a board coordinate such as "D4" on a board of the given size, rows counted from the
	 * bottom; "PASS" needs no size.
	 */
	public static Loc get(String name, int size) {
		if (name.equals("PASS")) {
			return PASS;
		}
		// Lower-case letters are accepted, and the column is the letter's index in COLUMNS, so J
		// is 8.
		int x = COLUMNS.indexOf(Character.toUpperCase(name.charAt(0)));
		int row = Integer.parseInt(name.substring(1));
		// On a 9-line board "D4" gives x 3 and y 9 - 4 = 5.
		return new Loc(x, size - row);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Loc && ((Loc) other).x == x && ((Loc) other).y == y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return x == -1 ? "PASS" : "(" + x + "," + y + ")";
	}
}
