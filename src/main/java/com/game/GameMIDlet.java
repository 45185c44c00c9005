/*
 * Runs the MIDP lifecycle for the game. The first startApp builds a GameScreen and shows it, and
 * later starts resume it. pauseApp passes the pause to the screen, and exit shuts the MIDlet down.
 */
package com.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet{
	/**
	 * Static and set once in the constructor, so startApp can reach it.
	 */
	private static Display display;
	private GameScreen screen;
	
	public GameMIDlet() {
		GameMIDlet.display = Display.getDisplay(this);
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

	protected void pauseApp() {
		this.screen.pause();
	}

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen(this);
			display.setCurrent(screen);
		} else
			screen.resume();
	}

	public final void exit() {
		try {
			// Clearing the reference before System.gc lets the screen be collected.
			// notifyDestroyed then tells the platform the MIDlet has ended.
			screen = null;
			System.gc();
			destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException e) {
			System.out.println(e.toString());
		}
	}
}
