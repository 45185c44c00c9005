/*
 * Holds a combatant's stats, rewards and drop data, and draws its sprite over a ground shadow.
 * Small helpers roll damage, test for death, spot the last animation frame and roll action chance,
 * using fields inherited from Actor.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Hero extends com.game.Actor {
    public byte facing;
    public boolean invincible;
    public int score;
    public int coins;
    public byte combo;
    public byte stance;
    public byte xp;
    public byte level;
    public byte rank;
    public byte mode;
    public byte state;
    public byte ammoMax;
    public byte animFrame;
    public byte lives;
    public byte element;
    public byte color;
    public byte size;
    public int goldGain;
    public int expGain;
    /** Drop 1 is a herb id, drops 2 and 3 equipment ids; each with its chance in 100. */
    public int dropItem1;
    public int dropItem2;
    public int dropItem3;
    public int dropChance1;
    public int dropChance2;
    public int dropChance3;
    /** Armour points the second hit of a combo ignores. */
    public int armorPierce;
    /** While set on any enemy, the party cannot flee. */
    public boolean noEscape;

    public Hero() {
        this.role = 1;
    }

    public final void draw(Graphics graphics) {
        this.sprite.visible = true;
        // Actions 3, 4 and 5 are drawn without the ground shadow.
        if(this.sprite.getAction() != 3 && this.sprite.getAction() != 4 && this.sprite.getAction() != 5) {
            // Anchor 33 is HCENTER|BOTTOM, so the shadow is centred on posX with its bottom 5
            // pixels below posY.
            graphics.drawImage(GameScreen.shadowImage2, this.posX, this.posY + 5, 33);
        }

        this.sprite.setPosition(this.posX, this.posY);
        if(this.kind == 37) {
            this.sprite.setMode(2);
        }

        // Painting before nextFrame means each draw shows the current frame and leaves the next
        // one ready.
        this.sprite.paint(graphics);
        this.sprite.nextFrame();
    }

    public final int rollDamage() {
        // The spread is maxAttack minus minAttack, e.g. min 10 and max 15 add random(5) to 10.
        return this.minAttack + com.game.Collide.random(this.maxAttack - this.minAttack);
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final boolean isDead() {
        // Only exactly zero counts as dead.
        return this.hp == 0;
    }

    public final boolean isLastStep() {
        // True on the final frame, e.g. frameIndex 3 of a 4-frame action.
        return this.sprite.getFrameCount() == this.sprite.frameIndex + 1;
    }

    public final void setAction(int action) {
        this.sprite.setAction(action);
    }

    public final boolean isActionReady() {
        return com.game.Collide.chance(this.actionRate);
    }
}
