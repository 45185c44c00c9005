/*
 * Plain data holder for one sprite frame: a kind byte, an icon image, a horizontal offset and a
 * highlight image.
 */
package com.game;

import javax.microedition.lcdui.Image;

public final class SpriteFrame {
	byte kind;
	public Image icon;
	public short offsetX;
	public Image highlight;
}
