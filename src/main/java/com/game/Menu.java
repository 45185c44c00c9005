/*
 * Draws a centred list of labels inside a MenuPanel frame, with a highlight bar on the selected
 * row. onKey moves the selection with wrap-around. On confirm it parses the matching values entry,
 * jumps the script runner to it and sets GameScreen.flow to 0.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Menu {

	private String[] labels;
	private String[] values;
	
    /**
     * Indexes both labels and values, so the two arrays must have the same length.
     */
    private byte selected;

    public Menu( String[] labels, String[] values ) {
    	    this.labels = labels;
    	    this.values = values;
    }

    public final void draw( Graphics g ) {
		MenuPanel.drawFrame( g, ( GameData.screenWidth - 106 ) >> 1, ( GameData.screenHeight - ( labels.length * 17 + 14) ) >> 1, 106, labels.length * 20 + 14, 1, 0xce893b, GameScreen.uiAssets.iconImages[27] );
    	g.setColor( 0x000000 );
    	g.setFont( GameData.font );
    	
    	g.setColor( 0x1b9bf4 );
    	// The bar top is the frame's centring plus 8, then 20 pixels per row: with 3 labels on a
    	// 320-pixel screen it starts at 127 + 8 = 135, or 155 for row 1.
    	g.fillRect( ( GameData.screenWidth - 106 ) >> 1, ( GameData.screenHeight - ( labels.length * 17 + 14) ) / 2 + 8 + selected * 20, 106, 17 );
    	
    	for ( int i = 0; i < labels.length; i++ ) {
    		g.setColor( 0x000000 );
    		if ( i != selected ) {
		    g.drawString( labels[ i ],
		    		( GameData.screenWidth - ( GameData.font.stringWidth( labels[ i ] ) ) ) >> 1,
		    		( BaseCanvas.screenHeight >> 1 ) - ( ( labels.length * 17 ) >> 1 ) + i * 20,
		    		0 );
    		} else {
                g.setColor( 0xffffff );
		    g.drawString( labels[ i ],
		    		( GameData.screenWidth - ( GameData.font.stringWidth( labels[ i ] ) ) ) >> 1,
		    		( BaseCanvas.screenHeight >> 1 ) - ( ( labels.length * 17 ) >> 1 ) + i * 20,
		    		0 );
    		}
    	}
    }
    
    /**按键控制*/
    public final void onKey( ScriptRunner runner, int keyState, int keyCode ) {
        switch ( keyCode ) {
        // 50, 56 and 53 are the MIDP key codes for number keys 2, 8 and 5; each shares its case
        // with a negative code.
        case -1:
        case 50:
            selected--;
            if (selected < 0) {
                this.selected = (byte) ( labels.length - 1 );
            }
            break;
        case -2:
        case 56:
            // Increment first, then take the remainder: with 3 labels, index 2 goes to 0.
            this.selected = ( byte ) ( ++this.selected % (this.labels.length) );
            break;
        case -5:
        case 53:
        	//根据选择分支到场景
        	runner.jumpTo( ( byte ) Integer.parseInt( values[ selected ] ) );
        	GameScreen.flow=0;
        	break;
        }
    }
    
}
