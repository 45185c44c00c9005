/*
 * Playable hero built from a per-type binary resource, with starting skills and gear set for types
 * 1 to 3. Stats flow one way: level and pills feed updateLevelStats and the base HP and MP
 * formulas. recalcEquipment then adds the GameData.weapons bonuses of the worn ids to give the
 * maxima, damage range, defense, speed, luck and crit, and resetStats and levelUp both end with
 * that pair of calls. Skills sit in parallel slot arrays filled by addSkill and advanced by
 * levelUpSkills. draw picks heroSprite or sprite by game state.
 */
package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**人物类*/
public final class Role
extends Actor implements Drawable {

	public int level; // 等级
	public int exp;
	/**
	 * updateLevelStats sets this to 15 * level + 5, so 20 at level 1. It runs after levelUp's own
	 * increase, so that formula value is the one left.
	 */
	public int expNeeded;

	/**
	 * Read from the resource, then replaced by updateLevelStats whenever resetStats or levelUp
	 * run.
	 */
	public int attackBase;
	
	
	public int evasion;
	public int attackMode;
	public int hitCount;
	
	/**
	 * Item ids looked up in GameData.weapons; 0 means nothing in that slot.
	 */
	public byte weaponId, armorId, helmetId, charmId, accessoryId; // 都是对应的id
	/**
	 * Parallel arrays of 10 slots: a skill's id, level and exp share one index, and id 0 marks a
	 * free slot.
	 */
	public byte[] skillIds;
	public byte[] skillLevels;
	public short[] skillExp;
	public int frame;
	public boolean visible=true;
	/**为true时命中率不加成*/
	public boolean noHitBonus;
	
	Inventory inventory;
	
	public Sprite defaultSprite;
	public boolean acted;
	
	/**装备栏*/
	public Material[] equipment;
	
	/**基础属性范围*/
	private int baseHpMax, baseMpMax, baseDefense, baseSpeed, baseLuck;
	private byte baseTier, baseCrit;
	
    /**
     * When set, draw uses sprite with shadowImage2 instead of heroSprite, just as it does in game
     * state 7.
     */
    public boolean hidden = false;
    public boolean facingRight = true;
    /**
     * Each attack pill adds 400 to attackBase, each HP pill 350 and each MP pill 150 to the base
     * maxima; levelUp also adds the HP and MP amounts to hpMax and mpMax.
     */
    public byte attackPills = 0;
    public byte hpPills = 0;
    public byte levelPills = 0;
    public byte mpPills = 0;
    int skillSlot;
	/**
	 * Cached by getHitbox and moved in place on each call.
	 */
	Rect hitbox;

	public int coins;
	/** Attack base kept while an item raises it (MenuPanel). */
	public int attackBackup;

	/** Battle state: while defending, defense counts defendBonus times more. */
	public boolean defending;
	public int defendBonus = 1;
	/** A critical hit deals this percent of the damage. */
	public int critPercent = 150;
	public int statusTurns;
	public boolean resting;

	/**
	 * Percent bonus added to baseHit in rollHit when noHitBonus is false.
	 */
	public byte hitBonus = 30;

	public Role(int type, int x, int y) {
		this.typeId = ( byte ) type;
		this.posX = x;
		this.posY = y;
		if( heroSprite == null ){
			// An existing heroSprite is kept; otherwise one is loaded from the spx files named by
			// the type argument.
			heroSprite = new Sprite( "/spx/h" + type + ".sprite", "/spx/h" + type + ".png" );
		}
		if( defaultSprite == null ){
	    	defaultSprite = new Sprite( "/spx/b.sprite", "/spx/b.png" );
		}
		skillIds = new byte[10];
		skillLevels = new byte[10];
		skillExp = new short[10];
		inventory = new Inventory();
		equipment = new Material[4];
		
		InputStream input = this.getClass().getResourceAsStream( "/role" + typeId + ".bin" );
        DataInputStream is = new DataInputStream( input );

		try {
            // Fields must be read in the resource's order and widths. The second attack int
            // replaces the first, but both reads are needed to stay aligned with the fields that
            // follow.
            typeId = is.readByte();
            name = is.readUTF();
            baseHpMax = is.readInt();
            baseMpMax = is.readInt();
            attackBase = is.readInt();
            attackBase = is.readInt();
            baseDefense = is.readByte();
            baseCrit = is.readByte();
            baseSpeed = is.readByte();
            baseLuck = is.readInt();
            baseTier = is.readByte();
            weaponId = is.readByte();
            armorId = is.readByte();
            helmetId = is.readByte();
            charmId = is.readByte();
            accessoryId = is.readByte();
            
            // Types 1 to 3 start with weapon 1 and helmet 7 in place of the file's gear, level 1,
            // hp and mp filled from the file's base maxima, and a first skill of 1, 13 or 25.
            // Other types keep the file's gear and level 0.
            if( typeId == 1 ){
            	skillIds[0] = 1;
            	weaponId = 1;
            	helmetId = 7;
            	level = 1;
            	attackMode = 0;
            	hp = this.baseHpMax;
                mp = this.baseMpMax;
                exp = 0;
            }
            
            if( typeId == 2 ){
            	skillIds[0] = 13;
            	weaponId = 1;
            	helmetId = 7;
            	level = 1;
            	hp = this.baseHpMax;
                mp = this.baseMpMax;
                exp = 0;
            }
            
            if( typeId == 3 ){
            	skillIds[0] = 25;
            	weaponId = 1;
            	helmetId = 7;
            	level = 1;
            	hp = this.baseHpMax;
                mp = this.baseMpMax;
                exp = 0;
            }
            
        } catch (IOException e) {
            // If a read fails, fields read before it keep their values and the rest keep their
            // defaults.
            e.printStackTrace();
        }
        try{
	        input.close();
        }catch ( Exception ex ){
        	ex.printStackTrace();
        }
        noHitBonus = false; // 命中率加成
        action = 1;
	}
	
	public final void addSkill( int id ){
		// The first pass zeroes id if the hero already knows it; the second puts it into the first
		// free slot, once. A full list or id 0 changes nothing.
		for( int i = 0; i < skillIds.length; i++ ){
			if( skillIds[i] == id ){
				id = 0;
			}
		}
		
		for( int i = 0; i < skillIds.length; i++ ){
			if( skillIds[i] == 0 && id != 0 ){
				skillIds[i] = ( byte ) id;
				id = 0;
			}
		}
	}
	
	/**
	 * Each skill with 100 or more exp gains at most one level per call, up to level 3, which is
	 * shown as 4. The id moves on by one per level, so each skill takes consecutive ids, and the
	 * message reads the new id's name from GameData.skills.
	 */
	public final void levelUpSkills(){
		for( int i = 0; i < skillIds.length; i++ ){
			if( skillIds[i] != 0 ){
				if( skillExp[i] >= 100 ){
					if( skillLevels[i] < 3 ){
						skillLevels[i]++;
						skillIds[i]++;
						skillExp[i] = 0;
						// When several skills level up in one call, each overwrites message, so
						// only the last text shows.
						BattleScene.message = GameData.skills.getSkill( skillIds[i] ).name + "升至" + ( skillLevels[i] + 1 ) + "级";
						BattleScene.globalBlocked = true;
						BattleScene.state = 7;
					}
				}
			}
		}
	}
	
	public final Rect getHitbox() {
	    if(this.hitbox == null) {
	        // The box is 20 by 13, with its top-left corner 10 pixels left of and above the
	        // position. The same Rect is returned each time, so a caller holding it sees it move
	        // on the next call.
	        this.hitbox = new Rect(this.posX - 10, this.posY - 10, 20, 13);
	    } else {
	        Rect r = this.hitbox;
	        r.x = this.posX - 10;
	        r.y = this.posY - 10;
	        r.height = 13;
	        r.width = 20;
	    }
	    return this.hitbox;
	}
		
	/**移动*/
	public final void move( int x, int y ){
		this.posX += x;
		this.posY += y;
	}
	
	public final int getX() {
		return posX;
	}
	
	public final int getY() {
		return posY;
	}
	
	public final void draw( Graphics g, int xOffset, int yOffset ) {
		// 绘制流程状态
		if(GameScreen.gameState != 7 && !this.hidden) {
			if(this.visible) {
				heroSprite.loop=true;
				// Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the shadow is centred on the
				// position, 5 pixels below it.
				g.drawImage( GameScreen.shadowImage1, this.posX - xOffset, this.posY - yOffset +5 , 33 );
	            heroSprite.setPosition( this.posX - xOffset, this.posY - yOffset );
	            heroSprite.paint(g);
	            heroSprite.nextFrame();
			}
		} else {
			// No shadow is drawn while sprite is on action 3, 4 or 5.
			if(sprite.getAction() != 3 && sprite.getAction() != 4 && sprite.getAction() != 5) {
				g.drawImage( GameScreen.shadowImage2, this.posX - xOffset, this.posY - yOffset + 8, 33 );
			}
			
			sprite.setPosition( this.posX - xOffset, this.posY - yOffset );
			sprite.paint( g );
			sprite.nextFrame();
            // Once a facing-left animation finishes, the sprite returns to action 0 facing right
            // and GameScreen.flow goes back to 0.
            if( !this.facingRight && this.isAnimationDone() ) {
                sprite.setAction( 0 );
                this.facingRight = true;
                GameScreen.flow = 0;
            }
	                    
		}
	}
	
	/**
	 * recalcEquipment repeats these baseHpMax and baseMpMax formulas, so change both together.
	 * Example, type 1 at level 3 with no bonus: baseHpMax 240, baseMpMax 120.
	 */
	public final void resetStats() {
        if( typeId == 1 ) {
			this.baseHpMax = 180 + ( this.level - 1 ) * 30 + this.hpPills * 350;
			this.baseMpMax = 100 + ( this.level - 1 ) * 10 + this.mpPills * 150;
        } else if ( typeId == 2 ){
        	this.baseHpMax = 315 + ( this.level - 1 ) * 60 + this.hpPills * 350;
			this.baseMpMax = 74 + ( this.level - 1 ) * 6 + this.mpPills * 150;
		} else if ( typeId == 3 ){
			this.baseHpMax = 245 + ( this.level - 1 ) * 45 + this.hpPills * 350;
			this.baseMpMax = 50 + ( this.level - 1 ) * 5 + this.mpPills * 150;
		}
        // updateLevelStats must run first, because recalcEquipment builds dmgMin and dmgMax from
        // the attackBase it sets.
        updateLevelStats();
        recalcEquipment();
	}

	/**
	 * Sets attackBase, which levelUp and recalcEquipment use as the base of dmgMin and dmgMax. Example,
	 * type 1 at level 2: attackBase 97 + 16 = 113, expNeeded 35.
	 */
	private void updateLevelStats() {
        if (typeId == 1) {
        	// level << 3 is level * 8. Type 3 at level 1 gets 210 + 20 = 230, and type 2 at level
        	// 1 gets 125.
        	this.attackBase = 97 + (this.level << 3) + this.attackPills * 400;
        	this.expNeeded = 15 * this.level + 5;
        } else if (typeId == 2) {
        	this.attackBase = 125 + (this.level - 1) * 15 + this.attackPills * 400;
        	this.expNeeded = 15 * this.level + 5;
        } else if (typeId == 3) {
        	this.attackBase = 210 + this.level * 20 + this.attackPills * 400;
        	this.expNeeded = 15 * this.level + 5;
        }
    }

    public final void levelUp() {
    	// levelUp does not change level; its skill unlocks and formulas read the value already
    	// stored.
    	if( typeId == 1 ){
			this.hpMax += 30 + this.hpPills * 350;
			this.mpMax += 10 + this.mpPills * 150;
    	} else if( typeId == 2 ){
    		this.hpMax += 50 + this.hpPills * 350;
			this.mpMax += 3 + this.mpPills * 150;
    	} else if( typeId == 3 ){
    		this.hpMax += 30 + this.hpPills * 350;
			this.mpMax += 10 + this.mpPills * 150;
    	}
    	
		// These full values pass through recalcEquipment, which rebuilds hpMax and mpMax and sets
		// hp and mp to them only when they are at least the new base maxima.
		this.hp = this.hpMax; // Full heal on level up
		this.mp = this.mpMax;
		
		if( typeId == 1 ){
			this.dmgMin += 5;
			this.dmgMax += 10;
			this.expNeeded += 10;
		} else if( typeId == 2 ){
			this.dmgMin += 11;
			this.dmgMax += 16;
			this.expNeeded += 10;
		} else if( typeId == 3 ){
			this.dmgMin += 13;
			this.dmgMax += 25;
			this.expNeeded += 10;
		}
		
		// Only attackMinFromEquip picks the branch here; recalcEquipment at the end sets both
		// values again from the updated attackBase.
		if( attackMinFromEquip > 0 ){
			this.dmgMin = this.attackBase + attackMinFromEquip;
			this.dmgMax = this.attackBase + attackMaxFromEquip;
		} else {
			this.dmgMin = this.attackBase;
	    	this.dmgMax = this.attackBase + 10;
		}
		
		// Unlocks come at levels 3, 5 and 8 for each type. addSkill ignores an id already known,
		// so reaching a level twice adds nothing.
		if( typeId == 1 && this.level == 3 ){
			addSkill( 4 );
		} else if( typeId == 1 && this.level == 5 ){
			addSkill( 7 );
		} else if( typeId == 1 && this.level == 8 ){
			addSkill( 10 );
		}
		
		if( typeId == 2 && this.level == 3 ){
			addSkill( 16 );
		} else if( typeId == 2 && this.level == 5 ){
			addSkill( 19 );
		} else if( typeId == 2 && this.level == 8 ){
			addSkill( 22 );
		}
		
		if( typeId == 3 && this.level == 3 ){
			addSkill( 31 );
		} else if( typeId == 3 && this.level == 5 ){
			addSkill( 34 );
		} else if( typeId == 3 && this.level == 8 ){
			addSkill( 28 );
		}
		
        updateLevelStats();
        recalcEquipment();
    }
    
    /**
     * Rebuilds all derived stats from scratch. It refreshes the equipment array, clears the bonus
     * sums and adds the bonuses of all five worn ids. Then it recomputes the base maxima for level
     * and pills and combines base and bonus. Slots 0 to 3 hold weapon, armor, helmet and
     * accessory; charmId adds bonuses but has no slot.
     */
    public final void recalcEquipment() {
    	//刷新装备栏
    	if( weaponId != 0 ){
    		// Every slot, armour included, is looked up in GameData.weapons.
    		equipment[0] = GameData.weapons.getWeapon( weaponId );
    	} else {
    		equipment[0] = null;
    	}
    	if( armorId != 0 ){
    		equipment[1] = GameData.weapons.getWeapon( armorId );
    	} else {
    		equipment[1] = null;
    	}
    	if( helmetId != 0 ){
    		equipment[2] = GameData.weapons.getWeapon( helmetId );
    	} else {
    		equipment[2] = null;
    	}
    	if( accessoryId != 0 ){
    		equipment[3] = GameData.weapons.getWeapon( accessoryId );
    	} else {
    		equipment[3] = null;
    	}
    	
    	//清空所有装备属性
    	this.hpFromEquip=0;
    	this.mpFromEquip=0;
    	this.attackMinFromEquip=0;
    	this.attackMaxFromEquip=0;
    	this.speedFromEquip=0;
    	this.luckFromEquip=0;
    	this.critFromEquip=0;
    	this.defenseFromEquip=0;
    	this.knockbackFromEquip=0;
    	//装备栏属性相加
    	this.addEquipmentBonus( this.weaponId );
    	this.addEquipmentBonus( this.armorId );
    	this.addEquipmentBonus( this.helmetId );
    	this.addEquipmentBonus( this.charmId );
    	this.addEquipmentBonus( this.accessoryId );
    	//重置基础属性
    	if( typeId == 1 ){
			this.baseHpMax = 180 + ( this.level - 1 ) * 30 + this.hpPills * 350;
			this.baseMpMax = 100 + ( this.level - 1 ) * 10 + this.mpPills * 150;
		} else if ( typeId == 2 ){
    	this.baseHpMax = 315 + ( this.level - 1 ) * 60 + this.hpPills * 350;
		this.baseMpMax = 74 + ( this.level - 1 ) * 6 + this.mpPills * 150;
		} else if ( typeId == 3 ){
		this.baseHpMax = 245 + ( this.level - 1 ) * 45 + this.hpPills * 350;
		this.baseMpMax = 50 + ( this.level - 1 ) * 5 + this.mpPills * 150;
		}
    	//重新计算属性
    	this.hpMax = this.baseHpMax + this.hpFromEquip;
    	this.mpMax = this.baseMpMax + this.mpFromEquip;
    	// Refills to the new maximum only if the value was at least the new base. Example: baseHpMax
    	// 240 and equipment attack 50 give hpMax 290; hp 250 becomes 290, while hp 200 stays 200.
    	if( this.hp >= this.baseHpMax ){
    		this.hp = this.hpMax;	//全给回复
    	}
    	if( this.mp >= this.baseMpMax ){
    		this.mp = this.mpMax;
    	}
    	
    	// Defense, speed and luck have no level formula; their bases come only from the resource.
    	this.defense = this.baseDefense + this.defenseFromEquip;
    	this.speed = this.baseSpeed + this.speedFromEquip;
    	this.luck = this.baseLuck + this.luckFromEquip;
    	
    	// With no equipment attack the spread is fixed at 10: attackBase 113 gives 113 to 123.
    	if( this.attackMinFromEquip > 0 || this.attackMaxFromEquip > 0 ){
    		this.dmgMin = this.attackBase + this.attackMinFromEquip;
    		this.dmgMax = this.attackBase+ this.attackMaxFromEquip;
    	} else {
    		this.dmgMin = this.attackBase;
        	this.dmgMax = this.attackBase + 10;
    	}
    	
    	// critFromEquip is a byte summed with += and the total is cast back to byte, so a sum
    	// above 127 wraps to negative.
    	this.crit = ( byte )( this.baseCrit + this.critFromEquip );
    }
    
    private int hpFromEquip;
    private int mpFromEquip;
    private int speedFromEquip;
    private int luckFromEquip;
    
    private int attackMinFromEquip, attackMaxFromEquip;
    private int defenseFromEquip;
    private byte critFromEquip, knockbackFromEquip;
	
	/**增加基础属性及攻击力*/
    private void addEquipmentBonus( byte id ) {
    	if( id > 0 ){
			this.attackMinFromEquip += GameData.weapons.getWeapon( id ).attackMinBonus;
	    	this.attackMaxFromEquip += GameData.weapons.getWeapon( id ).attackMaxBonus;
			this.speedFromEquip += GameData.weapons.getWeapon( id ).speed;
			this.luckFromEquip += GameData.weapons.getWeapon( id ).luckBonus;
			this.critFromEquip += GameData.weapons.getWeapon( id ).critBonus;
			this.defenseFromEquip += GameData.weapons.getWeapon( id ).defenseBonus;
			this.hpFromEquip += GameData.weapons.getWeapon( id ).maxHpBonus;
			this.mpFromEquip += GameData.weapons.getWeapon( id ).maxMpBonus;
			this.knockbackFromEquip += GameData.weapons.getWeapon( id ).reach;
    	}
	}
    
    /**
     * Drops the status turns and the rest a skill or a victory leaves on the hero. Defending and
     * guard stay: they last until the enemies' round ends.
     */
    public final void resetState() {
        this.statusTurns = 0;
        this.resting = false;
    }

    public final boolean isDead() {
        if(this.hp <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**播放动画*/
    public final void playAnimation() {
        // Only an hp of exactly 0 plays action 8. An hp of 1 to 49 plays action 7, and a negative
        // hp falls through to action 0.
        if( this.hp == 0 ){
        	sprite.setAction( 8 );	//死亡动画
        } else {
        	if( this.hp > 0 && this.hp < 50 ){
        		sprite.setAction( 7 );
        	} else {
        		sprite.setAction( 0 );	//空闲等待动画
        	}
        }
    }
    
    public final int randomDamage() {
        // Collide.random gets the spread dmgMax - dmgMin, which is 10 when no equipment adds
        // attack, and dmgMin is added to its result.
        return Collide.random(this.dmgMax - this.dmgMin) + this.dmgMin;
    }
    
    public final boolean isAnimationDone() {
    	// draw calls this after nextFrame to return a finished facing-left animation to action 0.
    	if( sprite.getFrame() == sprite.lastFrame + 1) {
        	return true;
        } else {
            return false;
        }
    }
    
    public final void setAction(int action) {
        // Changes heroSprite, not the sprite that playAnimation and the state-7 drawing use.
        this.heroSprite.setAction(action);
    }
    
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }
    
    /** Returns true if the attack is successful; noHitBonus true leaves out the hitBonus. */
	public final boolean rollHit() {
		if ( this.noHitBonus ) {
			return Collide.chance( this.baseHit );
		} else {
			// Integer math: baseHit 60 with hitBonus 30 gives 60 + 18 = 78.
			int finalHitChance = this.baseHit + ( this.baseHit * this.hitBonus / 100 );
			return Collide.chance( finalHitChance );
		}
	}

}
