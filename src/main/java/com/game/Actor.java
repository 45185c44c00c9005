package com.game;

/** What a hero (Role) and a battle enemy (Hero) share: place, stats and sprites. */
public abstract class Actor {
	public byte typeId;
	public int posX;
	public int posY;
	public String name;
	public int hp;
	public int mp;
	public int hpMax;
	public int mpMax;
	public int dmgMin;
	public int dmgMax;
	public int speed;
	public int luck;
	public byte crit;
	public int defense;
	public int baseHit;
	public int action;
	/** Map sprite. */
	public Sprite heroSprite;
	/** Battle sprite. */
	public Sprite sprite;
	public int role;
	public int kind;
	public int minAttack;
	public int maxAttack;
	/** Chance in 100 that an enemy acts this round. */
	public int actionRate;
	public int guard;
	/** Percent of a blow's damage that a counter returns. */
	public int counterPercent;
	public int pendingHits;
	public int waitTurns;

	public abstract void setAction(int action);

	/** True when the blow lands, with the chance of baseHit in 100. */
	public boolean rollHit() {
		return Collide.chance(baseHit);
	}
}
