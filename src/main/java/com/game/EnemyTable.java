package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class EnemyTable
{
    private Enemy[] enemies;

    /**
     * Reads 24 fixed-layout records from /enemy.bin. The order of reads must match the file, and
     * readUTF expects a 2-byte length prefix.
     */
    public final void load()
    {
        if (enemies == null)
        {
            enemies = new Enemy[24];
        }

        InputStream in = this.getClass().getResourceAsStream("/enemy.bin");
        DataInputStream dis = new DataInputStream(in);
        Exception ex;

        // Failures are caught per record. Each slot still holds an Enemy, with default values for
        // any field not read.
        for (int i = 0; i < enemies.length; i++)
        {
            try
            {
                enemies[i] = new Enemy();

                enemies[i].group = dis.readByte();
                enemies[i].name = dis.readUTF();
                enemies[i].tier = dis.readByte();
                enemies[i].hp = dis.readInt();
                enemies[i].attack = dis.readInt();
                enemies[i].defense = dis.readInt();
                enemies[i].speed = dis.readInt();
                enemies[i].rank = dis.readByte();
                enemies[i].element = dis.readByte();
                enemies[i].exp = dis.readInt();
                enemies[i].gold = dis.readInt();
                enemies[i].drop = dis.readInt();
                enemies[i].flags = dis.readByte();
                enemies[i].color = dis.readByte();
                enemies[i].str = dis.readByte();
                enemies[i].agi = dis.readByte();
                enemies[i].vit = dis.readByte();
                enemies[i].intel = dis.readByte();
                enemies[i].dex = dis.readByte();
                enemies[i].luck = dis.readByte();
                enemies[i].res = dis.readByte();
                enemies[i].resist = dis.readByte();
                enemies[i].size = dis.readByte();
                enemies[i].maxHp = enemies[i].hp; // 保存最大血量

                // The 24th record, returned by getEnemy(24), always gets defense 1000 whatever the
                // file holds.
                if (i == 23)
                {
                    enemies[i].defense = 1000;
                }
            }
            catch (Exception exception)
            {
                ex = exception;
                exception.printStackTrace();
            }
        }

        try
        {
            in.close();
        }
        catch (Exception exception1)
        {
            ex = exception1;
            exception1.printStackTrace();
        }
    }

    /**
     * The index is 1-based, from 1 to 24, and load() must have run first.
     */
    public final Enemy getEnemy(int index)
    {
        return enemies[index - 1];
    }
}
