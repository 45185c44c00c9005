package com.game;

public final class Item extends Material
{
    public Item()
    {
    }

    /**
     * hpBonus is always 5, whatever the arguments.
     */
    public Item(byte type, String name, String desc)
    {
        this.type = type;
        this.name = name;
        description = desc;
        hpBonus = 5;
    }
}
