package com.game;

import java.io.DataInputStream;

/**
 * The consumables table, read from /hud.bin, and its records. A record is a shop item of the
 * consumable row (category 0); kind is its effect (1 hp %, 2 party hp %, 3 mp, 4 party mp,
 * 5 attack, 6 max hp, 7 level, 8 max mp, 9 hp, 10 mp %), amount and mpAmount its values.
 */
public final class HudScreen extends Material {
	public int kind;
	public int amount;
	public int mpAmount;
	private HudScreen[] items;

	/** Reads 12 records: byte id, UTF name, UTF description, byte kind, ints amount, mpAmount, price. */
	public final void init() {
		items = new HudScreen[12];
		DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/hud.bin"));
		try {
			for (int i = 0; i < items.length; i++) {
				items[i] = new HudScreen();
				items[i].id = din.readByte();
				items[i].name = din.readUTF();
				items[i].description = din.readUTF();
				items[i].kind = din.readByte();
				items[i].amount = din.readInt();
				items[i].mpAmount = din.readInt();
				items[i].price = din.readInt();
			}
			din.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Ids are 1-based; 0 or an id past the table gives null. */
	public final HudScreen getItem(int id) {
		if (id < 1 || id > items.length) {
			return null;
		}
		return items[id - 1];
	}
}
