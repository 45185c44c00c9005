package com.game;

import java.util.Random;

/** Box overlap and the game's random numbers. */
public final class Collide {
	private static final Random random = new Random();

	/** True only when the two boxes overlap; boxes that just touch do not. */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** 0 to n - 1; 0 when n is 0 or less. */
	public static int random(int n) {
		if (n <= 0) {
			return 0;
		}
		return random.nextInt(n);
	}

	/** min to max, both included. */
	public static int randomRange(int min, int max) {
		return min + random(max - min + 1);
	}

	/** True with the chance of pct in 100. */
	public static boolean chance(int pct) {
		return random(100) < pct;
	}
}
