package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The town's shops, refining, the 济世榜 board and the achievements (GameMenu). */
public class ShopTest extends GameTestBase {

	@BeforeClass
	public static void startNewGame() {
		newGame();
	}

	/** Back out of whatever GameMenu screen is open, and let the script that opened it end. */
	@After
	public void leave() {
		waitUntil(() -> {
			if (GameScreen.subState == 5) {
				press(-7);
			}
			return GameScreen.subState != 5;
		});
		finishScript();
	}

	private static Role leader() {
		return GameData.party[0];
	}

	private static Inventory bag() {
		return leader().inventory;
	}

	private static int menuInt(String name) {
		return ((Number) field(GameMenu.class, GameData.gameMenu, name)).intValue();
	}

	/** How many of id row 0 or 1 of the bag holds. */
	private static int held(int row, int id) {
		int count = 0;
		for (int i = 0; i < bag().items[row].length; i++) {
			count += bag().items[row][i] == id ? bag().counts[row][i] : 0;
		}
		return count;
	}

	/** Presses a key and lets the screen paint, since some GameMenu state changes while painting. */
	private static void key(int key) {
		press(key);
		sleepFrames(2);
	}

	/** Stands below town NPC id facing it, talks, and fires through its words until a GameMenu or a choice shows. */
	private static void talkTo(int id) {
		synchronized (GameScreen.instance) {
			for (int i = 0; i < GameData.npcs.length; i++) {
				if (GameData.npcs[i].index == id) {
					leader().setPosition(GameData.npcs[i].posX, GameData.npcs[i].posY + 16);
					leader().heroSprite.setAction(2);
				}
			}
			press(-5);
		}
		waitUntil(() -> {
			if (GameScreen.subState == 2 || GameScreen.subState == 6) {
				press(-5);
			}
			return GameScreen.subState == 5 || GameScreen.subState == 7;
		});
		sleepFrames(2);
	}

	/** Opens GameMenu screen mode as script op 8 does. */
	private static void open(int mode) {
		synchronized (GameScreen.instance) {
			GameScreen.instance.openMenu(mode, true);
		}
		sleepFrames(2);
	}

	/** Picks answer n of the choice the NPC offers, which opens a GameMenu screen. */
	private static void choose(int n) {
		for (int i = 0; i < n; i++) {
			press(-2);
		}
		press(-5);
		waitUntil(() -> GameScreen.subState == 5);
		sleepFrames(2);
	}

	@Test
	public void theMerchantSellsAndBuysPotions() {
		leader().coins = 100;
		int potions = held(0, 1);
		talkTo(2);
		key(-5);
		assertEquals(1, menuInt("mode"));
		// Two 金疮药 at 30.
		key(-5);
		key(-4);
		key(-4);
		key(-5);
		assertTrue((Boolean) field(GameMenu.class, GameData.gameMenu, "purchased"));
		assertEquals(40, leader().coins);
		assertEquals(potions + 2, held(0, 1));
		key(-5);
		// 尾叶远志 at 1800: the box says the money is short, and fire buys nothing.
		for (int i = 0; i < 11; i++) {
			press(-2);
		}
		key(-5);
		key(-4);
		key(-4);
		assertTrue((Boolean) field(GameMenu.class, GameData.gameMenu, "insufficientFunds"));
		key(-5);
		assertEquals(40, leader().coins);
		key(-7);
		key(-7);
		finishScript();
		// Selling one back pays half its price.
		talkTo(2);
		key(-2);
		key(-5);
		assertEquals(2, menuInt("mode"));
		key(-5);
		key(-4);
		key(-5);
		assertEquals(55, leader().coins);
		assertEquals(potions + 1, held(0, 1));
	}

	@Test
	public void theSmithSellsEquipmentAtTheWeaponTablePrice() {
		leader().coins = 120;
		int swords = held(1, 1);
		talkTo(4);
		choose(0);
		key(-5);
		key(-5);
		key(-4);
		key(-4);
		key(-5);
		assertEquals(20, leader().coins);
		assertEquals(swords + 2, held(1, 1));
		key(-5);
	}

	@Test
	public void herbsGoToTheMaterialRowAndSellingEmptiesASlot() {
		leader().coins = 100;
		bag().counts[2][1] = 0;
		open(0);
		key(-5);
		// 芍药, herb id 2, at 20.
		key(-2);
		key(-2);
		key(-2);
		key(-5);
		key(-4);
		key(-4);
		key(-4);
		key(-5);
		assertEquals(40, leader().coins);
		assertEquals(3, bag().counts[2][1]);
		key(-5);
		key(-7);
		// Three 木剑 at 50 sell for 75, and their slot is freed.
		bag().addEquipment(1);
		while (held(1, 1) < 3) {
			bag().addEquipment(1);
		}
		open(0);
		key(-2);
		key(-5);
		while (!"木剑".equals(((Material[]) field(GameMenu.class, GameData.gameMenu, "items"))[menuInt("selectedIndex")].name)) {
			key(-2);
		}
		key(-5);
		key(-4);
		key(-4);
		key(-4);
		key(-4);
		key(-5);
		assertEquals(115, leader().coins);
		assertEquals(0, held(1, 1));
	}

	@Test
	public void theHerbalistRefinesOnlyWithTheMaterials() {
		byte[] materials = bag().counts[2];
		materials[0] = 0;
		materials[11] = 1;
		int made = held(0, 3);
		talkTo(5);
		choose(0);
		// The recipe list, 银花饮药方 picked, then 炼化 and its confirmation.
		key(-5);
		key(-5);
		key(-5);
		key(-5);
		assertEquals(3, menuInt("refineStep"));
		assertEquals(made, held(0, 3));
		key(-5);
		materials[0] = 2;
		key(-5);
		key(-5);
		assertEquals(2, menuInt("refineStep"));
		assertEquals(0, materials[0]);
		assertEquals(1, materials[11]);
		assertEquals(made + 1, held(0, 3));
	}

	@Test
	public void tianHuaSanTakesTheHerbsItsRecipeNames() {
		// 天花散药方: 山荷叶*1, 芍药*2.
		byte[] materials = bag().counts[2];
		materials[0] = 0;
		materials[1] = 2;
		materials[4] = 1;
		materials[15] = 1;
		int made = held(0, 5);
		open(6);
		key(-5);
		for (int i = 0; i < 4; i++) {
			key(-2);
		}
		key(-5);
		key(-5);
		key(-5);
		assertEquals(2, menuInt("refineStep"));
		assertEquals(0, materials[1] + materials[4]);
		assertEquals(made + 1, held(0, 5));
	}

	@Test
	public void theBoardRanksThePlayerByTheirPoints() {
		// A score equal to an entry's stands next to it, in score order.
		GameScreen.addScore(78 - GameScreen.getScore());
		talkTo(5);
		choose(1);
		key(-5);
		Material[] board = (Material[]) field(GameMenu.class, GameData.gameMenu, "items");
		assertEquals(78, board[3].price);
		assertEquals(14, board[4].id);
		assertEquals(78, board[4].price);
		assertEquals(71, board[5].price);
	}

	@Test
	public void anAchievementIsClaimedOnlyWhenItsConditionHolds() {
		leader().level = 1;
		int points = GameScreen.getScore();
		int rare = bag().counts[2][10];
		talkTo(5);
		choose(2);
		// The list, and its last entry: 升到3级, for 地不容 and 8 points.
		key(-5);
		key(-1);
		key(-5);
		key(-5);
		assertEquals(3, menuInt("actionStep"));
		key(-5);
		leader().level = 3;
		key(-5);
		key(-5);
		assertEquals(2, menuInt("actionStep"));
		assertEquals(0, GameData.gameMenu.achievementStates[12]);
		assertEquals(points + 8, GameScreen.getScore());
		assertEquals(rare + 1, bag().counts[2][10]);
	}
}
