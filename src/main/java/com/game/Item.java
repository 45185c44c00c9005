package com.game;

public final class Item extends Material
{
    public Item()
    {
    }

    /**
     * category is always 5, whatever the arguments.
     */
    public Item(byte type, String name, String desc)
    {
        this.id = type;
        this.name = name;
        description = desc;
        category = 5;
    }
}
