package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit from the title: the prompt, the logo screen, and the right soft key ends the MIDlet. */
public class TitleExitTest extends GameTestBase {

	@Test
	public void exitPromptThenLogoThenTheMidletEnds() {
		press(-5);
		press(-3);
		press(-5);
		assertEquals(6, titleState());
		press(-5);
		assertEquals(7, titleState());
		press(-7);
		assertFalse((Boolean) field(GameScreen.class, null, "running"));
	}
}
