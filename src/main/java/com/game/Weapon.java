/*
 * Reads weapon records from the /weapon.bin resource into an array, and getWeapon then looks them
 * up by a 1-based index, so load must run first. Each record is a fixed sequence of byte, UTF
 * string and int fields read in order, some stored in fields inherited from Material.
 */
package com.game;

import java.io.DataInputStream;

public final class Weapon extends Material {
    public int luckBonus;
    public int attackMinBonus;
    public int level;
    public byte flags;
    public int attackMaxBonus;
    public int critBonus;
    public int speed;
    public int defenseBonus;
    public int reach;
    /**
     * Filled by load with new Weapon objects, whose own arrays stay null.
     */
    private Weapon[] weapons;

    public final void load() {
        if(this.weapons == null) {
            this.weapons = new Weapon[24];
        }
        
        DataInputStream din = new DataInputStream(this.getClass().getResourceAsStream("/weapon.bin"));
        
        try {
            // Any exception ends the loop early and leaves later slots as they were; the stream is
            // closed either way.
            for(int idx = 0; idx < this.weapons.length; ++idx) {
                this.weapons[idx] = new Weapon();
                this.weapons[idx].id = din.readByte();
                this.weapons[idx].name = din.readUTF();
                this.weapons[idx].category = din.readByte();
                // readByte values are signed, so byte-read fields range from -128 to 127.
                this.weapons[idx].luckBonus = din.readByte();
                this.weapons[idx].description = din.readUTF();
                this.weapons[idx].maxHpBonus = din.readInt();
                this.weapons[idx].maxMpBonus = din.readInt();
                this.weapons[idx].attackMaxBonus = din.readInt();
                this.weapons[idx].price = din.readInt();
                this.weapons[idx].attackMinBonus = din.readByte();
                this.weapons[idx].level = din.readByte();
                this.weapons[idx].critBonus = din.readInt();
                this.weapons[idx].speed = din.readInt();
                this.weapons[idx].defenseBonus = din.readInt();
                this.weapons[idx].reach = din.readByte();
                this.weapons[idx].flags = din.readByte();
                // trailing byte of each record is skipped
                din.readByte();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            din.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final Weapon getWeapon(int index) {
        // Index 1 returns the first record, so valid indices run from 1 to 24.
        return this.weapons[index - 1];
    }
}
