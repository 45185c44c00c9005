package com.game;

import javax.microedition.lcdui.Graphics;

/**点阵淡入淡出效果*/
public final class GridEffect {

	private int width;
	private int height;
	private int dir=1;
	private int squareWidth;
	private int squareHeight;
	
	public GridEffect( int x, int y, int w, int h, boolean isOpen ) {
		// step's initializer runs before this body, so squareWidth and squareHeight start at 10 even
		// though step is declared below.
		squareWidth = squareHeight=step;
		this.dir=-1;
		
		this.width = w;
		this.height = h;
	}

    private int step = 10;
    
    /**
     * Each call fills every 10-pixel cell with a black square one pixel smaller than the last:
     * sides 10, 9 and so on down to 0, 11 calls in all. Then the size resets to 10 and
     * GameScreen.fading is cleared, so the effect repeats until the caller stops.
     */
    public final void drawGrid( Graphics g, int waitTime ) {
        g.setColor( 0x000000 );
        // The +1 covers the last partial cell; for example, a width of 240 gives 25 cells.
        int rows = height / step + 1;
        int columns = width / step + 1;
        for ( int m =0; m < rows; m++ ) {
            for ( int n = 0; n < columns; n++ ) {
                g.fillRect( step * n, step * m, squareWidth, squareHeight );
            }
        }
        squareWidth = squareWidth + dir;
        squareHeight = squareHeight + dir;
        if ( squareWidth > step - 1 || squareWidth < 0 ) {
            squareWidth = squareHeight = step;
            dir = -1;
            GameScreen.fading = false;
        }
    }

}
