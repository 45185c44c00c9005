/*
 * Plain record of one item's id, name, text, price, stat bonuses and quantity.
 */
package com.game;

public class Material {
	public int price;
	public int maxHpBonus;
	public int maxMpBonus;
	public int category;
	public byte id;
	public int quantity;
	public String name;
	public String description;
}
