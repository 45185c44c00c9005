package com.game;

/**
 * Plain mutable pair of public int coordinates.
 */
public final class Point {
	public int x;
	public int y;

	public Point(int x1, int y1) {
		x = x1;
		y = y1;
	}
}
