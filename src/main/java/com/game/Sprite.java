package com.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture: frames cut from a .png, grouped into actions by a .sprite file.
 * The .sprite file is text: the first line holds the frame width and height, each later line
 * one action, as the numbers of its frames (cells of the .png counted left to right, then top
 * to bottom). A frame is drawn with its bottom centre on the position.
 */
public final class Sprite {
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int[][] actions;

	private int action = -1;
	private int x;
	private int y;
	private int mode;
	/** The frame of the action now shown; one past the last once a one-shot action ended. */
	public int frameIndex;
	/** Index of the last frame of the action. */
	public int lastFrame;
	/** Whether nextFrame starts the action over after its last frame. */
	public boolean loop;
	public boolean visible = true;
	/** Frames shown since the action was set. */
	public int animTick;

	public Sprite(String spriteFile, String pngFile) {
		image = BaseCanvas.loadImage(pngFile);
		try {
			InputStream in = getClass().getResourceAsStream(spriteFile);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read()) {
				data.write(b);
			}
			in.close();
			String[] lines = split(new String(data.toByteArray(), "UTF-8").trim(), '\n');
			String[] size = split(lines[0].trim(), ' ');
			frameWidth = Integer.parseInt(size[0]);
			frameHeight = Integer.parseInt(size[1]);
			actions = new int[lines.length - 1][];
			for (int i = 1; i < lines.length; i++) {
				String[] cells = split(lines[i].trim(), ' ');
				actions[i - 1] = new int[cells.length];
				for (int j = 0; j < cells.length; j++) {
					actions[i - 1][j] = Integer.parseInt(cells[j]);
				}
			}
		} catch (Exception e) {
			System.out.println("sprite " + spriteFile + ": " + e);
			actions = new int[][] { { 0 } };
			if (image != null) {
				frameWidth = image.getWidth();
				frameHeight = image.getHeight();
			}
		}
		setAction(0);
	}

	/** A sprite of its own that shares the other's picture and actions. */
	public Sprite(Sprite other) {
		image = other.image;
		frameWidth = other.frameWidth;
		frameHeight = other.frameHeight;
		actions = other.actions;
		loop = other.loop;
		setAction(0);
	}

	private static String[] split(String s, char c) {
		java.util.Vector parts = new java.util.Vector();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == c) {
				String part = s.substring(start, i).trim();
				if (part.length() > 0) {
					parts.addElement(part);
				}
				start = i + 1;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Starts the action from its first frame; the same action again keeps the frame. */
	public void setAction(int action) {
		if (action < 0 || action >= actions.length) {
			action = 0;
		}
		if (action != this.action) {
			this.action = action;
			frameIndex = 0;
			animTick = 0;
			lastFrame = actions[action].length - 1;
		}
	}

	public int getAction() {
		return action;
	}

	public void setFrame(int frame) {
		frameIndex = frame % actions[action].length;
	}

	public int getFrame() {
		return frameIndex;
	}

	public int getFrameCount() {
		return actions[action].length;
	}

	/** Steps on; a looping action starts over, another one stops one past its last frame. */
	public void nextFrame() {
		animTick++;
		if (frameIndex < lastFrame) {
			frameIndex++;
		} else if (loop) {
			frameIndex = 0;
		} else {
			frameIndex = lastFrame + 1;
		}
	}

	public boolean isDone() {
		return frameIndex > lastFrame;
	}

	/** 0 draws the frames as they are, 2 mirrored (the transforms of Graphics.drawRegion). */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getWidth() {
		return frameWidth;
	}

	public int getHeight() {
		return frameHeight;
	}

	public void paint(Graphics g) {
		draw(g, x, y);
	}

	public void draw(Graphics g, int x, int y) {
		if (!visible || image == null) {
			return;
		}
		int frame = actions[action][Math.min(frameIndex, lastFrame)];
		int columns = Math.max(1, image.getWidth() / frameWidth);
		int cellX = frame % columns * frameWidth;
		int cellY = frame / columns * frameHeight;
		if (cellY + frameHeight > image.getHeight()) {
			cellX = 0;
			cellY = 0;
		}
		g.drawRegion(image, cellX, cellY, frameWidth, frameHeight, mode, x, y, Graphics.HCENTER | Graphics.BOTTOM);
	}

	public void dispose() {
		image = null;
		actions = new int[][] { { 0 } };
		action = 0;
		frameIndex = 0;
		lastFrame = 0;
	}
}
