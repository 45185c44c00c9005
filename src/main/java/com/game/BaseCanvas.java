/*
 * Abstract canvas base that copies the screen size from GameData and gives static helpers to paint
 * the whole screen one colour and to load images from the resource root.
 */
package com.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas{
	public final static int screenWidth = GameData.screenWidth;
	public final static int screenHeight = GameData.screenHeight;

	public void setFullScreenMode(boolean mode) {
		super.setFullScreenMode(mode);
	}

	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Adds a leading slash for the lookup but tests the extension on the given path, ignoring
	 * case. An empty path, a .ps path, any other extension and a failed createImage all give null.
	 */
	public static Image loadImage(String path) {

		if (path.equals("")) {
			return null;
		}

		String fullPath = path;
		if (!path.startsWith("/")) {
			fullPath = "/"+path;
		}

		try {
			
			if(path.toLowerCase().endsWith(".png")||path.toLowerCase().endsWith(".jpg")||path.toLowerCase().endsWith(".gif")) {
				return Image.createImage(fullPath);
			}else if(path.toLowerCase().endsWith(".ps")) {
				return null;
			}else {
				System.out.println("不支持读取的文件格式"+path);
				return null;
			}
		} catch (IOException e) {

		}
		return null;
	}

}
