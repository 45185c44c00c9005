/*
 * Runs a timed splash driven by a phase number. Phases 1 and 2 draw the logo centred for 29
 * frames, and phase 2 then advances GameScreen.gameState. Phase 3 waits 60 frames and then
 * finishes. Finishing initializes GameData, sets gameState to 5 and starts background track 0, and
 * skip goes straight to it.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashTimer {
	private int width;
	private int height;
	private boolean finished = false;
	private int frameCount;
	private Image logo = BaseCanvas.loadImage("/logo/a_4.png");

	public SplashTimer() {
		width = GameData.screenWidth;
		height = GameData.screenHeight;
	}

	public final void render(Graphics graphics, int phase) {
		switch (phase) {
		case 1:
			if (++frameCount < 30) {
				BaseCanvas.fillScreen(graphics, 16777215);
				// Anchor 3 is HCENTER | VCENTER, so the logo's centre sits at the screen centre.
				graphics.drawImage(logo, GameData.screenWidth / 2,
						GameData.screenHeight / 2, 3);
			} else {
				// Phase 1 resets the count at the 30th frame and starts drawing again, with no
				// change of state.
				frameCount = 0;
			}
			break;
		case 2:
			if (++frameCount < 30) {
				BaseCanvas.fillScreen(graphics, 16777215);
				graphics.drawImage(logo, GameData.screenWidth / 2,
						GameData.screenHeight / 2, 3);
			} else {
				frameCount = 0;
				GameScreen.gameState += 1;
			}
			break;
		case 3:
			if (++frameCount >= 60) {
				frameCount = 0;
				finishScene();
			}
			break;
		}
	}

	public final void tick() {
		// Advances the same counter render uses, so calling both each frame reaches the thresholds
		// in half the frames.
		frameCount += 1;
	}

	public final void skip() {
		finishScene();
	}

	private void finishScene() {
		// In state 3 the finished flag limits initialization to the first call. From any other
		// state it runs on every call.
		if (GameScreen.gameState == 3) {
			if (!finished) {
				finished = true;
				GameData.initialize();
				GameScreen.gameState = 5;
				GameScreen.bgm.play(0);
			}
		} else {
			frameCount = 0;
			finished = true;
			GameData.initialize();
			GameScreen.gameState = 5;
			GameScreen.bgm.play(0);
		}
	}
}
