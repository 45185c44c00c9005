/*
 * Contract for objects with a position that draw themselves shifted by a view offset.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public interface Drawable {

    int getX();

    int getY();

    void draw( Graphics g, int offsetX, int offsetY );
    
}
