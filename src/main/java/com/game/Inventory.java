/*
 * Stores one character's items as two parallel 3-by-55 byte grids, one of ids and one of counts.
 * The add methods stack onto a slot already holding the id or else take the first free slot. The
 * remove methods step a count down and clear the slot at 1, and getName resolves a slot through
 * the GameData tables.
 */
package com.game;

/**
 * Row 0 holds consumables, row 1 equipment and row 2 materials, 55 entries each. counts mirrors items,
 * and id 0 marks a free slot.
 */
public final class Inventory {

    byte[][] items;
    byte[][] counts;

    public Inventory() {
        this.items = new byte[3][55];
        this.counts = new byte[3][55];
    }

    /**
     * A material id maps straight to slot id - 1 of counts row 2, so id 1 is slot 0 and only ids 1
     * to 55 fit; items row 2 is not touched.
     */
    public final void addMaterial(byte id) {
        ++this.counts[2][id - 1];
        System.out.println("添加材料");
    }

    public final void addConsumable(int id) {
        for (int i = 0; i < this.items[0].length; i++) {
            // Once a match is counted, id is set to 0, which stops later matches and skips the
            // free-slot search; the id != 0 test also keeps id 0 from counting empty slots.
            if (this.items[0][i] == id  &&  id != 0 ) {
                ++this.counts[0][i];
                id = 0;
            }
        }
        if (id!= 0){//new consumable
            // With no free slot the item is dropped without notice.
            for (int i = 0; i < this.items[0].length; i++) {
                if (this.items[0][i] == 0) {
                    this.items[0][i] = (byte)id;
                    ++this.counts[0][i];
                    break;
                }
            }
        }
    }

    public final void addEquipment(int id) {
        for (int i = 0; i < this.items[1].length; i++) {
            if (this.items[1][i] == id  &&  id!=0 ) {
                ++this.counts[1][i];
                id=0;
            }
        }
        if (id!=0) {//new equipment
            for (int i = 0; i < this.items[1].length; i++) {
                if (this.items[1][i] == 0) {
                    this.items[1][i] = (byte)id;
                    ++this.counts[1][i];
                    break;
                }
            }
        }
    }

    public final void removeConsumable(int id) {
        // Every slot holding id is changed, not just the first; a count of 1 or less empties the
        // slot.
        for (int i = 0; i < this.items[0].length; i++) {
            if (this.items[0][i] == id) {
                if (this.counts[0][i] > 1) {
                    --this.counts[0][i];
                }
                else {
                	this.counts[0][i] = 0;
                	this.items[0][i] = 0;
                    
                }
            }
        }
    }
    public final void removeEquipment(int equipId) {
        // The bound comes from row 0, which has the same 55 entries as row 1, so both rows must
        // keep equal length.
        for (int i = 0; i < this.items[0].length; i++) {
            if (this.items[1][i] == equipId) {
                if (this.counts[1][i] > 1) {
                    --this.counts[1][i];
                }
                else {
                	this.counts[1][i] = 0;
                	this.items[1][i] = 0;

                }
            }
        }
    }

    /**
     * Returns null for an empty slot or an unknown row. Row 2 is tested by its count, not by
     * items.
     */
    public final String getName(int row, int slot) {
        switch (row) {
            case 0: {
                if (this.items[row][slot] != 0) {
                    return GameData.consumables.getItem(this.items[row][slot]).name;
                }
                break;
            } 
            case 1: {
                if (this.items[row][slot] != 0) {
                    return GameData.weapons.getWeapon(this.items[row][slot]).name;
                }
                break;
            }            
            case 2: {
                if (this.counts[row][slot] != 0) {
                    // Materials are named by slot, matching addMaterial's slot = id - 1 layout.
                    return GameData.materials[slot].name;
                }
                break;
            }
        }
        return null;
    }
}
