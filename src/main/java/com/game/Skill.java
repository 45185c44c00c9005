/*
 * Holds one skill record. On the instance that loads them, it also holds a table of 36 skills read
 * in order from /skill.bin. loadSkills allocates the table once and refills it on each call,
 * reload included, and getSkill finds entries by a 1-based id.
 */
package com.game;

import java.io.DataInputStream;

public final class Skill {
	private Skill[] skills;
	byte id;
	String name, description;
	int mpCost;
	byte screenEffect;
	byte power;
	byte effectAction;
	byte targetType;

	public final void loadSkills() {
		if (skills == null)
			skills = new Skill[36];
		DataInputStream dataInputStream = new DataInputStream(
				getClass().getResourceAsStream("/skill.bin"));
		for (int i = 0; i < skills.length; i++) {
			try {
				skills[i] = new Skill();
				skills[i].id = dataInputStream.readByte();
				skills[i].name = dataInputStream.readUTF();
				// Several fields are read and discarded so the stream stays aligned with each
				// record's layout.
				dataInputStream.readByte();
				skills[i].description = dataInputStream.readUTF();
				skills[i].mpCost = dataInputStream.readInt();
				skills[i].effectAction = dataInputStream.readByte();
				dataInputStream.readInt();
				skills[i].targetType = dataInputStream.readByte();
				dataInputStream.readByte();
				dataInputStream.readInt();
				dataInputStream.readByte();
				skills[i].power = dataInputStream.readByte();
				skills[i].screenEffect = dataInputStream.readByte();
			} catch (Exception e) { e.printStackTrace(); }
		}
		try { dataInputStream.close(); } catch (Exception e) { e.printStackTrace(); }
	}

	/** Reads the table again, as the file has it. */
	public final void reload() {
		loadSkills();
	}

	public final Skill getSkill(int id) {
		// Id 1 maps to index 0, and id 0 or anything above 36 throws.
		return skills[(id - 1)];
	}
}
