/*
 * Loads a fixed table of 24 enemy records from the /enemy.bin resource into Hero objects and hands
 * them out by 1-based number. load reads every record from one stream, so fields must be read in
 * exactly the file's order. getEnemy returns the array's own Hero object and needs load to have
 * run first.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class EnemyTable
{
    private Hero[] enemies;

    public final void load()
    {
        // A second load reuses the array but replaces every slot with a new Hero.
        if (enemies == null)
        {
            enemies = new Hero[24];
        }

        InputStream in = this.getClass().getResourceAsStream("/enemy.bin");
        DataInputStream dis = new DataInputStream(in);

        // Failures are caught per record. Each slot still holds a Hero, with default values for
        // any field not read.
        for (int i = 0; i < enemies.length; i++)
        {
            try
            {
                // Each record is 43 fixed bytes plus the readUTF name, which is a 2-byte length
                // followed by that many bytes. For example, a 6-byte name makes a 51-byte record.
                enemies[i] = new Hero();

                enemies[i].typeId = dis.readByte();
                enemies[i].name = dis.readUTF();
                enemies[i].level = dis.readByte();
                enemies[i].hp = dis.readInt();
                enemies[i].minAttack = dis.readInt();
                enemies[i].defense = dis.readInt();
                enemies[i].maxAttack = dis.readInt();
                enemies[i].rank = dis.readByte();
                enemies[i].element = dis.readByte();
                enemies[i].expGain = dis.readInt();
                enemies[i].goldGain = dis.readInt();
                enemies[i].dropItem1 = dis.readInt();
                enemies[i].noEscape = dis.readByte() != 0;
                enemies[i].color = dis.readByte();
                enemies[i].dropChance1 = dis.readByte();
                enemies[i].dropItem2 = dis.readByte();
                enemies[i].dropChance2 = dis.readByte();
                enemies[i].dropItem3 = dis.readByte();
                enemies[i].dropChance3 = dis.readByte();
                enemies[i].luck = dis.readByte();
                enemies[i].armorPierce = dis.readByte();
                enemies[i].actionRate = dis.readByte();
                enemies[i].size = dis.readByte();
                enemies[i].hpMax = enemies[i].hp; // 保存最大血量

                // Slot 23, returned by getEnemy(24), has its defense overwritten after reading.
                if (i == 23)
                {
                    enemies[i].defense = 1000;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final Hero getEnemy(int index)
    {
        // getEnemy(1) returns enemies[0]; 0 or any number above 24 throws.
        return enemies[index - 1];
    }
}
