/*
 * Each update acts on the current mode, idling or stepping two pixels in one of four directions.
 * When the pause counter runs out, it rolls new modes until one gets a pause. draw paints a
 * shadow, the sprite and an optional state icon, then refreshes the hitbox. Because hitX/hitY
 * change only in draw, the collision checks in update use the position from the last draw.
 * Movement is refused when the shifted hitbox would meet party[0]'s hitbox.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Wanderer implements Drawable {
    public int index;
    public int posY;
    public int hitY;
    public int group;
    public int hitW;
    public int hitH;
    public int typeCode;
    public Sprite sprite;
    public int hitX;
    public byte state;
    public int posX;
    private int rangeX;
    private int rangeY;
    private int rangeW;
    private int rangeH;
    private byte speed = 2;
    private int mode;
    private int pause;
    public int spriteId;
    /** The sprite's action while its sprite is released for a battle. */
    public int animIndex;

    public Wanderer(int index, int spriteId, int posX, int posY, int typeCode) {
        this.index = index;
        this.typeCode = typeCode;
        this.posX = posX;
        this.posY = posY;
        this.spriteId = spriteId;
        // Hitbox is 20x15 with its corner 10 pixels up and left of the position.
        this.hitX = posX - 10;
        this.hitY = posY - 10;
        this.hitW = 20;
        this.hitH = 15;
        // Home area is 30x30 centred on the spawn point; move enforces it only for the listed
        // typeCodes.
        this.rangeX = posX - 15;
        this.rangeY = posY - 15;
        this.rangeW = 30;
        this.rangeH = 30;
        this.state = 0;
        // Sprite id 30 always loads the h4 files instead of an n-numbered sprite.
        if(spriteId != 30) {
            // Reuse the sprite of an already loaded wanderer with the same sprite id
            for(int idx = 0; idx < GameData.npcs.length; ++idx) {
                // With no break, the last matching wanderer supplies the copied sprite.
                if(GameData.npcs[idx].spriteId == spriteId) {
                    this.sprite = new Sprite(GameData.npcs[idx].sprite);
                }
            }
            
            if(this.sprite == null) {
                this.sprite = new Sprite("/spx/n" + spriteId + ".sprite", "/spx/n" + spriteId + ".png");
            }
        } else {
            this.sprite = new Sprite("/spx/h4.sprite", "/spx/h4.png");
        }
    }

    public final void draw(Graphics g, int camX, int camY) {
        if(com.game.Collide.intersects(this.posX, this.posY - this.sprite.getHeight(), this.sprite.getWidth(), this.sprite.getHeight(), camX, camY, GameData.screenWidth, GameData.screenHeight)) {
            // No shadow for sprite ids 43 and above, nor for 1, 20, 21, 22 and 36.
            if(this.spriteId < 43 && this.spriteId != 1 && this.spriteId != 36 && this.spriteId != 21 && this.spriteId != 22 && this.spriteId != 20) {
                g.drawImage(GameScreen.shadowImage1, this.posX - 10 - camX, this.posY - 5 - camY, 0);
            }
            
            this.sprite.setPosition(this.posX - camX, this.posY - camY);
            this.sprite.paint(g);

            this.sprite.nextFrame();
            // States 1 to 4 add an icon 65 to 68 pixels above the position; any other state draws
            // none.
            switch(this.state) {
            case 1: 
                g.drawImage(GameScreen.gantImage, this.posX - 12 - camX, this.posY - 68 - camY, 0);
                           
                    break;
                case 2:
                    g.drawImage(GameScreen.tbImages[0], this.posX - 11 - camX, this.posY - 65 - camY, 0);
                    
                    break;
                case 3:
                    g.drawImage(GameScreen.tbImages[1], this.posX - 9 - camX, this.posY - 65 - camY, 0);
                    
                    break;
                case 4:
                    g.drawImage(GameScreen.tbImages[2], this.posX - 5 - camX, this.posY - 65 - camY, 0);
            }
        }

        // Runs even when the wanderer is culled, so update always sees the latest position.
        this.hitX = this.posX - 10;
        this.hitY = this.posY - 10;
    }

    public final void move(int dx, int dy) {
        // These types may only move inside their home area
        if(this.typeCode == 412 || this.typeCode == 409 || this.typeCode == 710 || this.typeCode == 708 || this.typeCode == 304 || this.typeCode == 203
                || this.typeCode == 105 || this.typeCode == 108 || this.typeCode == 109) {
            // The new position must lie inside the area with the low edge excluded, e.g. a spawn x
            // of 100 gives rangeX 85 and allows x 86 to 115.
            if(this.posX + dx <= this.rangeX || this.posX + dx > this.rangeX + this.rangeW || this.posY + dy <= this.rangeY || this.posY + dy > this.rangeY + this.rangeH) {
                // A refused step sets idle with pause 0, so the next update rolls a new mode at
                // once.
                this.mode = 0;
                this.pause = 0;
                return;
            }
        }

        this.posX += dx;
        this.posY += dy;
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    public final void update() {
        int roll;
        
        switch(this.mode) {
            case 0:
                // Idle turns an odd action into the even one below it, e.g. 5 becomes 4; even
                // actions stay as they are.
                if(this.sprite.getAction() % 2 == 1) {
                    this.sprite.setAction(this.sprite.getAction() - 1);
                }
                break;
            case 1:
                // Each walking mode sets its action on every update and moves only if the hitbox
                // shifted by one step stays clear of party[0]'s hitbox.
                this.sprite.setAction(3);
                if(!com.game.Collide.intersects(this.hitX, this.hitY - this.speed, this.hitW, this.hitH, GameData.party[0].getHitbox().x, GameData.party[0].getHitbox().y, GameData.party[0].getHitbox().width, GameData.party[0].getHitbox().height)) {
                    this.move(0, -this.speed);
                }
                break;
            case 2:
                this.sprite.setAction(1);
                if(!com.game.Collide.intersects(this.hitX, this.hitY + this.speed, this.hitW, this.hitH, GameData.party[0].getHitbox().x, GameData.party[0].getHitbox().y, GameData.party[0].getHitbox().width, GameData.party[0].getHitbox().height)) {
                    this.move(0, this.speed);
                }
                break;
            case 3:
                this.sprite.setAction(5);
                if(!com.game.Collide.intersects(this.hitX - this.speed, this.hitY, this.hitW, this.hitH, GameData.party[0].getHitbox().x, GameData.party[0].getHitbox().y, GameData.party[0].getHitbox().width, GameData.party[0].getHitbox().height)) {
                    this.move(-this.speed, 0);
                }
                break;
            case 4:
                this.sprite.setAction(7);
                if(!com.game.Collide.intersects(this.hitX + this.speed, this.hitY, this.hitW, this.hitH, GameData.party[0].getHitbox().x, GameData.party[0].getHitbox().y, GameData.party[0].getHitbox().width, GameData.party[0].getHitbox().height)) {
                    this.move(this.speed, 0);
                }
        }

        // pause drops by one per update; at zero or below a new mode is rolled.
        if(this.pause <= 0) {
            // Roll a new mode until one with a free path is found
            while(this.pause <= 0) {
                roll = com.game.Collide.random(100);
                
                // Half the rolls give idle; 51-59 up, 61-69 down, 71-79 left, 81-89 right. Rolls
                // of 50, 60, 70, 80 and 90-99 keep the previous mode.
                if(roll < 50) {
                    this.mode = 0;
                } else if(roll > 50 && roll < 60) {
                    this.mode = 1;
                } else if(roll > 60 && roll < 70) {
                    this.mode = 2;
                } else if(roll > 70 && roll < 80) {
                    this.mode = 3;
                } else if(roll > 80 && roll < 90) {
                    this.mode = 4;
                }

                // Idle always gets randomRange(5, 10) as its pause, but a walking mode gets one
                // only if its first step is clear, e.g. roll 65 with the player just below leaves
                // pause at 0 and loops again.
                switch(this.mode) {
                    case 0:
                        this.pause = com.game.Collide.randomRange(5, 10);
                        break;
                    case 1:
                        if(!com.game.Collide.intersects(this.hitX, this.hitY - this.speed, this.hitW, this.hitH, GameData.party[0].getHitbox().x, GameData.party[0].getHitbox().y, GameData.party[0].getHitbox().width, GameData.party[0].getHitbox().height)) {
                            this.pause = com.game.Collide.randomRange(5, 10);
                        }
                        break;
                    case 2:
                        if(!com.game.Collide.intersects(this.hitX, this.hitY + this.speed, this.hitW, this.hitH, GameData.party[0].getHitbox().x, GameData.party[0].getHitbox().y, GameData.party[0].getHitbox().width, GameData.party[0].getHitbox().height)) {
                            this.pause = com.game.Collide.randomRange(5, 10);
                        }
                        break;
                    case 3:
                        if(!com.game.Collide.intersects(this.hitX - this.speed, this.hitY, this.hitW, this.hitH, GameData.party[0].getHitbox().x, GameData.party[0].getHitbox().y, GameData.party[0].getHitbox().width, GameData.party[0].getHitbox().height)) {
                            this.pause = com.game.Collide.randomRange(5, 10);
                        }
                        break;
                    case 4:
                        if(!com.game.Collide.intersects(this.hitX + this.speed, this.hitY, this.hitW, this.hitH, GameData.party[0].getHitbox().x, GameData.party[0].getHitbox().y, GameData.party[0].getHitbox().width, GameData.party[0].getHitbox().height)) {
                            this.pause = com.game.Collide.randomRange(5, 10);
                        }
                }
            }
        } else {
            --this.pause;
        }

    }
}
