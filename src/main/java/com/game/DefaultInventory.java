package com.game;

public final class DefaultInventory {
	
	/**
	 * Needs GameData.party[0] built first. It puts material ids 1 to 26 into slots 0 to 25 of row 2
	 * but leaves their counts at 0. getName for row 2 reads counts, so these slots still show no
	 * name.
	 */
	public DefaultInventory(){
		
		GameData.party[0].inventory.items[2][0] = 1;
		GameData.party[0].inventory.items[2][1] = 2;
		GameData.party[0].inventory.items[2][2] = 3;
		GameData.party[0].inventory.items[2][3] = 4;
		GameData.party[0].inventory.items[2][4] = 5;
		
		GameData.party[0].inventory.items[2][5] = 6;
		GameData.party[0].inventory.items[2][6] = 7;
		GameData.party[0].inventory.items[2][7] = 8;
		
		GameData.party[0].inventory.items[2][8] = 9;
		GameData.party[0].inventory.items[2][9] = 10;
		GameData.party[0].inventory.items[2][10] = 11;
		
		GameData.party[0].inventory.items[2][11] = 12;
		GameData.party[0].inventory.items[2][12] = 13;
		GameData.party[0].inventory.items[2][13] = 14;
		GameData.party[0].inventory.items[2][14] = 15;
		
		GameData.party[0].inventory.items[2][15] = 16;
		GameData.party[0].inventory.items[2][16] = 17;
		GameData.party[0].inventory.items[2][17] = 18;
		
		GameData.party[0].inventory.items[2][18] = 19;
		GameData.party[0].inventory.items[2][19] = 20;
		GameData.party[0].inventory.items[2][20] = 21;
		
		GameData.party[0].inventory.items[2][21] = 22;
		GameData.party[0].inventory.items[2][22] = 23;
		GameData.party[0].inventory.items[2][23] = 24;
		
		GameData.party[0].inventory.items[2][24] = 25;
		GameData.party[0].inventory.items[2][25] = 26;
	}
	
}
