package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton with one sprite: the first drawSkill after a releaseIfDone picks the sprite by its effectId,
 * and later ids are ignored until releaseIfDone frees it.
 */
public final class SkillEffect {
	private Sprite sprite;
	private boolean finished;
	private static SkillEffect instance;
	
	public static SkillEffect getInstance() {
	    if (instance == null) {
	        instance = new SkillEffect();
	    }
	    return instance;
	}
	public final void drawSkill( Graphics g,int effectId, int actId, int x,int y ) {
		
		if ( sprite == null ) {
			if ( effectId < 14 ) {
		    sprite = new Sprite( "/spx/skill_"+effectId+".sprite", "/spx/skill_"+effectId+".png" );
			}
			// Ids from 14 on share the image /spx/skill4.png.
			if ( effectId > 13 ) {
			    sprite = new Sprite( "/spx/skill_"+effectId+".sprite", "/spx/skill4.png" );
			}
		}
		
		// actId is 1-based.
		sprite.setAction( actId-1 );
		sprite.setPosition( x, y );
		sprite.paint( g );
		sprite.nextFrame();
	}
	/**技能动画完毕返回true,否则返回false*/
	public final boolean releaseIfDone() {
		finished = (this.sprite.getFrame() == this.sprite.lastFrame + 1);
		if ( finished ) {
			this.sprite.setFrame( 0 );
			this.sprite.dispose();
			this.sprite=null;
			System.gc();
		}
		return finished;
	}
	
}
