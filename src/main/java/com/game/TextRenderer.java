package com.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text and number drawing with the game font. The game's texts use the letter n as their line
 * break.
 */
public final class TextRenderer {

	/** Draws in the current colour; an anchor with VCENTER centres the line on y. */
	public static void drawText(Graphics g, String s, int x, int y, int anchor) {
		Font font = GameData.font;
		g.setFont(font);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() / 2;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}
		g.drawString(s, x, y, anchor);
	}

	/** Draws value with the digits 0 to 9 that stand in a row on the strip, each cellW wide. */
	public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int cellW, int cellH, int anchor) {
		String s = String.valueOf(Math.abs(value));
		int width = s.length() * cellW;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= cellH / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= cellH;
		}
		for (int i = 0; i < s.length(); i++) {
			g.drawRegion(digits, (s.charAt(i) - '0') * cellW, 0, cellW, cellH, 0, x + i * cellW, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Breaks s at the letter n and where a line would grow wider than width. */
	public static String[] wrapText(String s, int width) {
		Font font = GameData.font;
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == 'n') {
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Draws lines from the top of the box down, as many as fit in its height. */
	public static void drawLines(Graphics g, String[] lines, int x, int y, int width, int height) {
		int lineHeight = GameData.font.getHeight();
		for (int i = 0; i < lines.length && (i + 1) * lineHeight <= height; i++) {
			drawText(g, lines[i], x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Wraps s to the width of the box and draws what fits in it. */
	public static void drawWrapped(Graphics g, String s, int x, int y, int width, int height, int anchor) {
		drawLines(g, wrapText(s, width), x, y, width, height);
	}

	/** Draws the image centred on x, y; it blinks, shown for 100 ms in every 200. */
	public static void drawEffect(Graphics g, Image image, int x, int y, long millis) {
		if (millis / 100 % 2 == 0) {
			g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
