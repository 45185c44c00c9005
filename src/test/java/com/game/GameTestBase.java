package com.game;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;

/** Boots the real MIDlet in MicroEmulator, once a JVM, and drives it through the canvas. */
public abstract class GameTestBase {
	private static boolean booted;

	@BeforeClass
	public static void boot() {
		if (booted) {
			return;
		}
		booted = true;
		Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
				"--rms", "memory", "--resizableDevice", "240", "320", "com.game.GameMIDlet" }));
		host.setDaemon(true);
		host.start();
		waitUntil(() -> GameScreen.gameState >= 2);
		press(-5);
		waitUntil(() -> GameScreen.gameState == 5 && GameScreen.uiAssets != null && field(GameScreen.class, null, "mainMenu") != null);
	}

	static void press(int key) {
		GameScreen.instance.keyPressed(key);
		GameScreen.instance.keyReleased(key);
	}

	/** Holds a key down for frames frames of the game loop. */
	static void hold(int key, int frames) {
		GameScreen.instance.keyPressed(key);
		sleepFrames(frames);
		GameScreen.instance.keyReleased(key);
	}

	static void sleepFrames(int frames) {
		try {
			Thread.sleep(frames * 60L + 30);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for the condition, read between two frames of the game loop. */
	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			sleepFrames(1);
		}
	}

	/** Presses fire, a frame apart, until the condition holds (text types out, then pages). */
	static void fireUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			press(-5);
			sleepFrames(1);
		}
	}

	static boolean holds(BooleanSupplier condition) {
		if (GameScreen.instance == null) {
			return condition.getAsBoolean();
		}
		synchronized (GameScreen.instance) {
			return condition.getAsBoolean();
		}
	}

	/** A private field of the object (or class, for a static field). */
	static Object field(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** From the title: 新游戏, then fire through the opening until the player walks. */
	static void newGame() {
		if (titleState() == 0) {
			press(-5);
		}
		while (((Number) field(MainMenuCanvas.class, title(), "selectedIndex")).intValue() != 0) {
			press(-4);
		}
		press(-5);
		waitUntil(() -> GameScreen.gameState == 6);
		finishScript();
	}

	/** Presses fire until the running script has ended and the player walks again. */
	static void finishScript() {
		long end = System.currentTimeMillis() + 30000;
		while (!holds(() -> GameScreen.flow == 1 && GameScreen.subState == 1)) {
			if (System.currentTimeMillis() > end) {
				fail("script did not end");
			}
			if (GameScreen.subState == 2 || GameScreen.subState == 6) {
				press(-5);
			}
			sleepFrames(1);
		}
	}

	static MainMenuCanvas title() {
		return (MainMenuCanvas) field(GameScreen.class, null, "mainMenu");
	}

	static int titleState() {
		return ((Number) field(MainMenuCanvas.class, title(), "state")).intValue();
	}
}
