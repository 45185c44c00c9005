package com.game;

/**
 * Plain record of public fields, with no checks or behaviour.
 */
public class Material {
	public int price;
	public int atkBonus;
	public int defBonus;
	public int hpBonus;
	public byte type;
	public int quantity;
	public String name;
	public String description;
}
