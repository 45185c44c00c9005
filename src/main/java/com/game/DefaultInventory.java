package com.game;

public final class DefaultInventory {
	
	/**
	 * Needs Game.roles[0] built first. It puts material ids 1 to 26 into slots 0 to 25 of row 2
	 * but leaves their counts at 0. getName for row 2 reads counts, so these slots still show no
	 * name.
	 */
	public DefaultInventory(){
		
		Game.roles[0].inventory.items[2][0] = 1;
		Game.roles[0].inventory.items[2][1] = 2;
		Game.roles[0].inventory.items[2][2] = 3;
		Game.roles[0].inventory.items[2][3] = 4;
		Game.roles[0].inventory.items[2][4] = 5;
		
		Game.roles[0].inventory.items[2][5] = 6;
		Game.roles[0].inventory.items[2][6] = 7;
		Game.roles[0].inventory.items[2][7] = 8;
		
		Game.roles[0].inventory.items[2][8] = 9;
		Game.roles[0].inventory.items[2][9] = 10;
		Game.roles[0].inventory.items[2][10] = 11;
		
		Game.roles[0].inventory.items[2][11] = 12;
		Game.roles[0].inventory.items[2][12] = 13;
		Game.roles[0].inventory.items[2][13] = 14;
		Game.roles[0].inventory.items[2][14] = 15;
		
		Game.roles[0].inventory.items[2][15] = 16;
		Game.roles[0].inventory.items[2][16] = 17;
		Game.roles[0].inventory.items[2][17] = 18;
		
		Game.roles[0].inventory.items[2][18] = 19;
		Game.roles[0].inventory.items[2][19] = 20;
		Game.roles[0].inventory.items[2][20] = 21;
		
		Game.roles[0].inventory.items[2][21] = 22;
		Game.roles[0].inventory.items[2][22] = 23;
		Game.roles[0].inventory.items[2][23] = 24;
		
		Game.roles[0].inventory.items[2][24] = 25;
		Game.roles[0].inventory.items[2][25] = 26;
	}
	
}
