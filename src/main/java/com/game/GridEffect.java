package com.game;

import javax.microedition.lcdui.Graphics;

/**点阵淡入淡出效果*/
public final class GridEffect {

	private int width;
	private int height;
	private int dir=1;
	private int i;
	private int j;
	
	public GridEffect( int x, int y, int w, int h, boolean isOpen ) {
		// step's initializer runs before this body, so i and j start at 10 even though step is
		// declared below.
		i = j=step;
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
        int col = height / step + 1;
        int row = width / step + 1;
        for ( int m =0; m < col; m++ ) {
            for ( int n = 0; n < row; n++ ) {
                g.fillRect( step * n, step * m, i, j );
            }
        }
        i = i + dir;
        j = j + dir;
        if ( i > step - 1 || i < 0 ) {
            i = j = step;
            dir = -1;
            GameScreen.fading = false;
        }
    }

}
