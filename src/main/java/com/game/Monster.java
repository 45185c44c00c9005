/*
 * update moves and animates a monster and then refreshes drawX/drawY. draw culls it against the
 * camera and paints a shadow, then the sprite with the stored direction and frame. Direction codes
 * are 1 down, 3 up, 5 left and 7 right, shared by chasing and target picking. Sprites are copied
 * from an already loaded monster of the same typeId when one exists, otherwise loaded from files
 * named by typeId.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

/**
 * A roaming monster that chases the player while the player stands inside its wander area, and
 * otherwise walks between random points in that area.
 */
public final class Monster implements com.game.Drawable {
    /**
     * Pixels per axis per wandering update; chasing shifts it left by 2, moving 8 pixels.
     */
    private byte speed = 2;
    public boolean active;
    public int drawX;
    public int drawY;
    public int direction;
    public int frame;
    public Sprite sprite;
    public int wanderX;
    public int wanderY;
    public int wanderWidth;
    public int wanderHeight;
    public int posX;
    public int posY;
    public int hitWidth;
    public int hitHeight;
    public int enemyId;
    byte typeId;
    /**
     * Set while walking to targetX/targetY; cleared on arrival or when a chase starts.
     */
    private boolean returning;
    private int targetX;
    private int targetY;

    public Monster(int kind, int typeId, int posX, int posY) {
        this.posX = posX;
        
        this.posY = posY;
        this.enemyId = kind;
        this.typeId = (byte)typeId;
        this.drawX = posX - 2;
        this.drawY = posY - 5;
        this.hitWidth = 18;
        this.hitHeight = 15;
        this.pickTarget();
        
        this.active = true;
        
        // Reuse the sprite of an already loaded monster of the same type
        for(int idx = 0; idx < GameData.monsters.length; idx++) {
            // The loop does not stop at a match, so the last monster with this typeId supplies the
            // copied sprite.
            if(GameData.monsters[idx].typeId == typeId) {
                this.sprite = new Sprite(GameData.monsters[idx].sprite);
            }
        }
        
        if (this.sprite == null) {
            this.sprite = new Sprite("/spx/n" + typeId + ".sprite", "/spx/n" + typeId + ".png");
        }
    }

    
    public final void update() {
        if(this.isNearPlayer()) {
            this.returning = false;
            
            // Faces along the axis with the larger gap; a tie picks the vertical facing.
            if(Math.abs(this.posX - GameData.party[0].posX) > Math.abs(this.posY - GameData.party[0].posY)) {
                if(this.posX > GameData.party[0].posX) {
                    this.setDirection(5);
                } else {
                    this.setDirection(7);
                }
            } else if(this.posY > GameData.party[0].posY) {
                this.setDirection(3);
            } else {
                this.setDirection(1);
            }
            
            // X closes 8 pixels a step but stops 10 pixels short on the side it approached from,
            // e.g. 130 toward a player at 100 goes 122, 114, then clamps to 110.
            if(this.posX > GameData.party[0].posX) {
                this.posX -= this.speed << 2;
                
                if(this.posX < GameData.party[0].posX + 10) {
                    this.posX = GameData.party[0].posX + 10;
                }
            } else if(this.posX < GameData.party[0].posX) {
                this.posX += this.speed << 2;
                if(this.posX > GameData.party[0].posX - 10) {
                    this.posX = GameData.party[0].posX - 10;
                }
            }
            
            // Y snaps to the player's row rather than keeping a gap.
            if(this.posY > GameData.party[0].posY) {
                this.posY -= this.speed << 2;
                if(this.posY < GameData.party[0].posY) {
                    this.posY = GameData.party[0].posY;
                }
            } else if(this.posY < GameData.party[0].posY) {
                this.posY += this.speed << 2;
                if(this.posY > GameData.party[0].posY) {
                    this.posY = GameData.party[0].posY;
                }
            }
            
            this.animate();
        } else if(!this.returning) {
            this.pickTarget();
            this.returning = true;
        } else if(this.posX == this.targetX && this.posY == this.targetY) {
            this.returning = false;
        } else {
            if(this.posX > this.targetX) {
                this.posX -= this.speed;
                if(this.posX < this.targetX) {
                    this.posX = this.targetX;
                }
            } else if(this.posX < this.targetX) {
                this.posX += this.speed;
                if(this.posX > this.targetX) {
                    this.posX = this.targetX;
                }
            }
            
            if(this.posY > this.targetY) {
                this.posY -= this.speed;
                if(this.posY < this.targetY) {
                    this.posY = this.targetY;
                }
            } else if(this.posY < this.targetY) {
                this.posY += this.speed;
                if(this.posY > this.targetY) {
                    this.posY = this.targetY;
                }
            }
            
            this.animate();
        }
        
        // Refreshed after every branch, 10 pixels up and left of the position.
        this.drawX = this.posX - 10;
        this.drawY = this.posY - 10;
    }

    public final void draw(Graphics g, int camX, int camY) {
        // The sprite box has its bottom at posY and is drawn only when it meets the screen-sized
        // camera rectangle and active is set.
        if(com.game.Collide.intersects(this.posX, this.posY - this.sprite.getHeight(), this.sprite.getWidth(), this.sprite.getHeight(), camX, camY, GameData.screenWidth, GameData.screenHeight) && this.active) {
            // Shadow and sprite are placed in screen coordinates by subtracting the camera offset.
            g.drawImage(GameScreen.shadowImage1, this.posX - 10 - camX, this.posY - 5 - camY, 0);
            this.sprite.setAction(this.direction);
            this.sprite.setFrame(this.frame);
            this.sprite.setPosition(this.posX - camX, this.posY - camY);
            this.sprite.paint(g);
            this.sprite.nextFrame();
        }
    }

    /**
     * Same box test as the culling in draw, with px,py as the corner of a screen-sized rectangle
     * rather than a single point.
     */
    public final boolean containsPoint(int px, int py) {
        return com.game.Collide.intersects(this.posX, this.posY - this.sprite.getHeight(), this.sprite.getWidth(), this.sprite.getHeight(), px, py, GameData.screenWidth, GameData.screenHeight);
    }

    public final boolean isNearPlayer() {
        // The player's 20x13 box starts 10 pixels up and left of its position.
        return com.game.Collide.intersects(GameData.party[0].posX - 10, GameData.party[0].posY - 10, 20, 13, this.wanderX, this.wanderY, this.wanderWidth, this.wanderHeight);
    }

    /**
     * The target is wanderX/wanderY plus random offsets bounded by wanderWidth/wanderHeight.
     * Facing uses the same axis rule as chasing.
     */
    private void pickTarget() {
        int dx = com.game.Collide.random(this.wanderWidth + 1);
        int dy = com.game.Collide.random(this.wanderHeight + 1);
        
        this.targetX = this.wanderX + dx;
        this.targetY = this.wanderY + dy;
        
        if(Math.abs(this.posX - this.targetX) > Math.abs(this.posY - this.targetY)) {
            if(this.posX > this.targetX) {
                this.setDirection(5);
            } else {
                this.setDirection(7);
            }
        } else if(this.posY > this.targetY) {
            this.setDirection(3);
        } else {
            this.setDirection(1);
        }
    }

    private void setDirection(int direction) {
        // An unchanged facing keeps the frame counter so a walk cycle continues; a turn restarts
        // it at 0.
        if(this.direction == direction) {
            return;
        }
        this.direction = direction;
        this.frame = 0;
    }

    private void animate() {
        this.sprite.setAction(this.direction);
        this.sprite.setFrame(this.frame);
        // Wraps to 0 after the last frame, e.g. 4 frames run 0, 1, 2, 3, 0.
        this.frame = (this.frame + 1) % this.sprite.getFrameCount();
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }
}
