package com.game;

public final class DefaultInventory {
	
	/**
	 * Needs GameData.animations[0] built first. It puts material ids 1 to 26 into slots 0 to 25 of row 2
	 * but leaves their counts at 0. getName for row 2 reads counts, so these slots still show no
	 * name.
	 */
	public DefaultInventory(){
		
		GameData.animations[0].inventory.items[2][0] = 1;
		GameData.animations[0].inventory.items[2][1] = 2;
		GameData.animations[0].inventory.items[2][2] = 3;
		GameData.animations[0].inventory.items[2][3] = 4;
		GameData.animations[0].inventory.items[2][4] = 5;
		
		GameData.animations[0].inventory.items[2][5] = 6;
		GameData.animations[0].inventory.items[2][6] = 7;
		GameData.animations[0].inventory.items[2][7] = 8;
		
		GameData.animations[0].inventory.items[2][8] = 9;
		GameData.animations[0].inventory.items[2][9] = 10;
		GameData.animations[0].inventory.items[2][10] = 11;
		
		GameData.animations[0].inventory.items[2][11] = 12;
		GameData.animations[0].inventory.items[2][12] = 13;
		GameData.animations[0].inventory.items[2][13] = 14;
		GameData.animations[0].inventory.items[2][14] = 15;
		
		GameData.animations[0].inventory.items[2][15] = 16;
		GameData.animations[0].inventory.items[2][16] = 17;
		GameData.animations[0].inventory.items[2][17] = 18;
		
		GameData.animations[0].inventory.items[2][18] = 19;
		GameData.animations[0].inventory.items[2][19] = 20;
		GameData.animations[0].inventory.items[2][20] = 21;
		
		GameData.animations[0].inventory.items[2][21] = 22;
		GameData.animations[0].inventory.items[2][22] = 23;
		GameData.animations[0].inventory.items[2][23] = 24;
		
		GameData.animations[0].inventory.items[2][24] = 25;
		GameData.animations[0].inventory.items[2][25] = 26;
	}
	
}
