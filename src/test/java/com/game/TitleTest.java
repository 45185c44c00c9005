/*
 * Tests the title screen with key presses and checks results by reading MainMenuCanvas's private
 * fields by reflection. The class setup records titleState before and after one key on the splash.
 * openTitleMenu fires only while still on state 0, so the tests work in any order. select then
 * presses -4 until selectedIndex reaches the wanted icon. Tests that open a page return to
 * titleState 1 before ending.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title screen: splash, the icon menu and each of its entries, pause and resume. */
public class TitleTest extends GameTestBase {
	private static int stateAtBoot;
	private static int stateAfterKey;

	@BeforeClass
	public static void pressAKeyOnTheSplash() {
		stateAtBoot = titleState();
		// 49 is the MIDP KEY_NUM1 code, so a plain number key (not the fire key) is enough to
		// leave the splash.
		press(49);
		stateAfterKey = titleState();
	}

	private void openTitleMenu() {
		if (titleState() == 0) {
			press(-5);
		}
		assertEquals(1, titleState());
	}

	private void select(int index) {
		openTitleMenu();
		// Moves with -4 until selectedIndex equals index. Because the menu wraps, any of the seven
		// icons is reached this way.
		while (((Number) field(MainMenuCanvas.class, title(), "selectedIndex")).intValue() != index) {
			press(-4);
		}
	}

	@Test
	public void startsOnTheSplashAndAnyKeyShowsTheMenu() {
		assertEquals(5, GameScreen.gameState);
		assertEquals(0, stateAtBoot);
		assertEquals(1, stateAfterKey);
	}

	@Test
	public void arrowsWrapOverTheSevenIcons() {
		select(0);
		// From icon 0, -3 wraps to 6 and -2 wraps back to 0, which shows there are exactly seven
		// icons.
		press(-3);
		assertEquals(6, ((Number) field(MainMenuCanvas.class, title(), "selectedIndex")).intValue());
		press(-2);
		assertEquals(0, ((Number) field(MainMenuCanvas.class, title(), "selectedIndex")).intValue());
	}

	@Test
	public void soundEntryFlipsTheMusic() {
		select(3);
		press(-5);
		assertEquals(4, titleState());
		int before = BgmPlayer.musicOn;
		press(-5);
		assertEquals(1 - before, BgmPlayer.musicOn);
		// The label shows the new setting. If music was on (before == 1), it must now read 声音：关.
		assertEquals(before == 1 ? "声音：关" : "声音：开", field(MainMenuCanvas.class, title(), "soundStatus"));
		press(-5);
		assertEquals(before, BgmPlayer.musicOn);
		press(-7);
		assertEquals(1, titleState());
	}

	/** Each line is the text's next run, ending at an n or where the next character would overflow 150. */
	private static void assertWrappedAt150(String text, String[] lines) {
		javax.microedition.lcdui.Font font = GameData.font;
		// at walks through the text in step with the lines. It checks each line matches the text
		// at at, contains no 'n' and fits in 150.
		int at = 0;
		for (String line : lines) {
			assertTrue(text.startsWith(line, at));
			assertTrue(line.indexOf('n') < 0 && font.stringWidth(line) <= 150);
			at += line.length();
			// After a line, either the next character is 'n', which is consumed, or adding that
			// character's width would pass 150. This proves each break happens as late as the
			// width allows.
			if (text.charAt(at) == 'n') {
				at++;
			} else {
				assertTrue(font.stringWidth(line) + font.charWidth(text.charAt(at)) > 150);
			}
		}
		// Reaching the full length shows that no text was dropped between lines.
		assertEquals(text.length(), at);
	}

	@Test
	public void helpAndAboutPagesBreakAtTheLetterNAndTheBoxWidthAndPage() {
		select(4);
		press(-5);
		// Entry 4 opens state 3 and entry 5 opens state 2. Both are wrapped by the same rule, and
		// -2 and -1 move scrollIndex by one.
		assertEquals(3, titleState());
		assertWrappedAt150((String) field(MainMenuCanvas.class, title(), "aboutText"),
				(String[]) field(MainMenuCanvas.class, title(), "textLines"));
		press(-7);
		select(5);
		press(-5);
		assertEquals(2, titleState());
		assertWrappedAt150(MainMenuCanvas.controlsText, (String[]) field(MainMenuCanvas.class, title(), "textLines"));
		press(-2);
		assertEquals(1, field(MainMenuCanvas.class, title(), "scrollIndex"));
		press(-1);
		assertEquals(0, field(MainMenuCanvas.class, title(), "scrollIndex"));
		press(-7);
		assertEquals(1, titleState());
	}

	@Test
	public void continueWithoutASaveStaysOnTheMenu() {
		select(1);
		press(-5);
		// Without a save, firing Continue leaves gameState at 5 and the menu at state 1.
		assertEquals(5, GameScreen.gameState);
		assertEquals(1, titleState());
	}

	@Test
	public void pauseAndResumeKeepTheScreen() throws Exception {
		select(2);
		GameMIDlet midlet = (GameMIDlet) field(GameScreen.class, null, "midlet");
		// The MIDlet lifecycle methods are called by reflection to simulate the platform pausing
		// and resuming the app.
		java.lang.reflect.Method pause = GameMIDlet.class.getDeclaredMethod("pauseApp");
		java.lang.reflect.Method start = GameMIDlet.class.getDeclaredMethod("startApp");
		pause.setAccessible(true);
		start.setAccessible(true);
		GameScreen before = GameScreen.instance;
		pause.invoke(midlet);
		start.invoke(midlet);
		// The same GameScreen and selectedIndex 2 after resuming show that pausing does not
		// rebuild the screen.
		assertTrue(before == GameScreen.instance);
		assertEquals(2, ((Number) field(MainMenuCanvas.class, title(), "selectedIndex")).intValue());
		assertEquals(1, titleState());
	}
}
