/*
 * Checks the party menu opened by the left soft key, after a new game in which the elder has been
 * helped. openTab moves the tab cursor and opens a page, and menu reads MenuPanel's private
 * fields. Tests close their pages with back presses, and onTheField presses back while a menu is
 * open (subState 3) and finishes any script, so each test starts with the party walking. The last
 * test builds a fresh Role to check the stat sums for level, pills and equipment without the menu.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The party menu (left soft key): status, items, skills, equipment, quest log, leave; the stat rules. */
public class PartyMenuTest extends GameTestBase {

	@BeforeClass
	public static void startNewGame() {
		newGame();
		helpTheElder();
	}

	/** Talks to the town elder (NPC 1) and chooses 帮忙: money, a 金疮药, weapon 2 and exp. */
	static void helpTheElder() {
		// The leader stands below the elder and taps up to face the elder. Fire starts the talk,
		// dialogue (subState 2) is fired through until the choice (subState 7), and the final fire
		// takes the first option.
		GameData.party[0].setPosition(120, 224);
		hold(-1, 1);
		press(-5);
		waitUntil(() -> {
			if (GameScreen.subState == 2) {
				// The condition runs under the screen's lock, so this press lands between two
				// frames.
				press(-5);
			}
			return GameScreen.subState == 7;
		});
		press(-5);
		finishScript();
	}

	@Before
	public void onTheField() {
		while (GameScreen.subState == 3) {
			press(-7);
		}
		finishScript();
	}

	private static Role leader() {
		return GameData.party[0];
	}

	private static int menu(String name) {
		return ((Number) field(MenuPanel.class, GameScreen.uiAssets, name)).intValue();
	}

	/** Opens the party menu on tab (0 status .. 5 leave) and lets the page slide in. */
	private static void openTab(int tab) {
		press(-6);
		// Right moves the tab cursor.
		while (menu("cursor") != tab) {
			press(-4);
		}
		press(-5);
		sleepFrames(7);
	}

	/** Draws the open page as the canvas does; throws if it cannot. */
	private static void paintPage() {
		// The page is drawn onto an off-screen 240 × 320 image, so a drawing error shows up as an
		// exception in the test.
		GameScreen.uiAssets.paintScene(Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void closingAPageLeavesThePartyWhereItStood() {
		leader().setPosition(200, 300);
		openTab(0);
		// mode 1 is the status page.
		assertEquals(1, menu("mode"));
		paintPage();
		press(-7);
		// The first back returns to the menu (3) and the second closes it (1), and the party has
		// not moved.
		assertEquals(3, GameScreen.subState);
		press(-7);
		assertEquals(1, GameScreen.subState);
		assertEquals(200, leader().posX);
		assertEquals(300, leader().posY);
	}

	@Test
	public void statusPageGoesThroughEachMember() {
		GameScreen.instance.joinParty(2, 3);
		openTab(0);
		// Right moves to member 1 and, from the last member, wraps back to 0.
		press(-4);
		assertEquals(1, menu("memberIndex"));
		paintPage();
		press(-4);
		assertEquals(0, menu("memberIndex"));
		press(-7);
		press(-7);
		// A one-member party is put back, so later tests see the leader alone.
		Role[] one = { leader() };
		GameData.party = one;
		GameData.partyRoles = one;
	}

	@Test
	public void eachItemEffectChangesItsStat() {
		// The table has no party-wide item: 回春膏 and 回元丸 stand in for effects 2 and 4.
		GameData.consumables.getItem(6).kind = 2;
		GameData.consumables.getItem(2).kind = 4;
		// For each of the 12 items, the test sets hp and mp to 1, clears consumable page 0, adds
		// one copy and uses it from tab 0.
		for (int id = 1; id <= 12; id++) {
			HudScreen item = GameData.consumables.getItem(id);
			Role r = leader();
			r.hp = 1;
			r.mp = 1;
			int[] before = { r.hpMax, r.mpMax, r.dmgMin, r.level };
			java.util.Arrays.fill(r.inventory.items[0], (byte) 0);
			java.util.Arrays.fill(r.inventory.counts[0], (byte) 0);
			r.inventory.addConsumable(id);
			openTab(1);
			while (menu("tabIndex") != 0) {
				press(-4);
			}
			sleepFrames(2);
			press(-5);
			press(-5);
			// The party-wide kinds 2 and 4 take one fire fewer than the rest.
			if (item.kind != 2 && item.kind != 4) {
				press(-5);
			}
			press(-7);
			press(-7);
			assertEquals(0, r.inventory.items[0][0]);
			// Row kind - 1 pairs the expected value with the stat it changes. For example, kind 1
			// with amount 30 and hpMax 200 expects 1 + 60 = 61 hp. Kinds 5 to 8 are permanent
			// gains of +400 attack, +350 hpMax, +1 level and +150 mpMax.
			int[][] expected = { { 1 + item.amount * r.hpMax / 100, r.hp }, { 1 + item.amount * r.hpMax / 100, r.hp },
					{ 1 + item.mpAmount, r.mp }, { 1 + item.mpAmount, r.mp }, { before[2] + 400, r.dmgMin },
					{ before[0] + 350, r.hpMax }, { before[3] + 1, r.level }, { before[1] + 150, r.mpMax },
					{ 1 + item.amount, r.hp }, { 1 + item.mpAmount * r.mpMax / 100, r.mp } };
			assertEquals("item " + id, expected[item.kind - 1][0], expected[item.kind - 1][1]);
		}
		// The two kinds changed at the start are restored for later tests.
		GameData.consumables.getItem(6).kind = 1;
		GameData.consumables.getItem(2).kind = 3;
	}

	@Test
	public void skillsPageListsWhatTheHeroHasLearnt() {
		leader().level = 3;
		// Raising the leader to level 3 leaves two entries on the skills page. Down moves from
		// entry 0 to 1 and then wraps back to 0.
		leader().levelUp();
		openTab(2);
		paintPage();
		press(-2);
		assertEquals(1, menu("entryIndex"));
		press(-2);
		assertEquals(0, menu("entryIndex"));
		press(-7);
		press(-7);
	}

	/** On the equipment page: fire opens 更换/卸下/返回, then the entry at popup row. */
	private static void equipAction(int row) {
		press(-5);
		for (int i = 0; i < row; i++) {
			press(-2);
		}
		press(-5);
		sleepFrames(2);
	}

	@Test
	public void equipmentFitsTheSlotAndTheLevelAndSetsTheStats() {
		Role hero = leader();
		// The setup is level 1 with weapon 1 equipped and items 2 and 6 on the equipment page.
		// resetStats puts weapon 1's +2 on top of attackBase.
		hero.level = 1;
		hero.weaponId = 1;
		java.util.Arrays.fill(hero.inventory.items[1], (byte) 0);
		hero.inventory.addEquipment(2);
		hero.inventory.addEquipment(6);
		hero.resetStats();
		int base = hero.attackBase;
		assertEquals(base + 2, hero.dmgMin);
		openTab(3);
		// Popup row 1 unequips: weaponId becomes 0 and dmgMin falls back to attackBase.
		equipAction(1);
		assertEquals(0, hero.weaponId);
		assertEquals(base, hero.dmgMin);
		equipAction(0);
		assertEquals(2, menu("listCount"));
		while (((Material[]) field(MenuPanel.class, GameScreen.uiAssets, "items"))[menu("rowIndex")].id != 2) {
			press(-2);
		}
		press(-5);
		// At level 1, choosing weapon 2 leaves actionStep 3 and equips nothing. The next fire
		// dismisses it.
		assertEquals(3, menu("actionStep"));
		assertEquals(0, hero.weaponId);
		press(-5);
		hero.level = 2;
		hero.levelUp();
		equipAction(0);
		while (((Material[]) field(MenuPanel.class, GameScreen.uiAssets, "items"))[menu("rowIndex")].id != 2) {
			press(-2);
		}
		press(-5);
		assertEquals(2, hero.weaponId);
		// At level 2, weapon 2 fits and adds 5 to dmgMin and 16 to dmgMax over attackBase.
		assertEquals(hero.attackBase + 5, hero.dmgMin);
		assertEquals(hero.attackBase + 16, hero.dmgMax);
		press(-7);
		press(-7);
	}

	@Test
	public void questLogShowsTheEntryOfItemSlot() {
		openTab(4);
		// mode 18 is the quest log, whose title is read from roleInfo at questEntry + 8.
		assertEquals(18, menu("mode"));
		paintPage();
		assertEquals("山贼之患", GameData.roleInfo.getRole(GameScreen.questEntry + 8).name);
		press(-7);
		press(-7);
	}

	@Test
	public void leaveGoesToTheHutAndTheHutSendsThePartyBack() {
		leader().setPosition(200, 300);
		openTab(5);
		// Leave moves the party to map 11 at x 117. Back there runs a script that returns it to
		// map 1 at the spot where the menu was opened.
		assertEquals(11, GameData.currentMap.mapId);
		assertEquals(117, leader().posX);
		press(-7);
		sleepFrames(3);
		finishScript();
		assertEquals(1, GameData.currentMap.mapId);
		assertEquals(200, leader().posX);
		assertEquals(300, leader().posY);
	}

	@Test
	public void statRulesFollowLevelPillsAndEquipment() {
		Role hero = new Role(1, 0, 0);
		hero.resetStats();
		// At level 1 the sums split into base, level and gear parts: hpMax 180 + 5 and dmgMin 97 +
		// 8 + 2. Level 2 adds 30 hp and 8 attack, fills hp, and sets expNeeded to 15 × 2 + 5 = 35.
		assertEquals(180 + 5, hero.hpMax);
		assertEquals(100, hero.mpMax);
		assertEquals(97 + 8 + 2, hero.dmgMin);
		assertEquals(97 + 8 + 10, hero.dmgMax);
		assertEquals(8 + 1, hero.defense);
		assertEquals(6, hero.crit);
		hero.level = 2;
		hero.levelUp();
		assertEquals(180 + 30 + 5, hero.hpMax);
		assertEquals(hero.hpMax, hero.hp);
		assertEquals(15 * 2 + 5, hero.expNeeded);
		hero.hpPills = 1;
		hero.mpPills = 1;
		hero.attackPills = 1;
		// One pill of each kind adds 350 hpMax, 150 mpMax and 400 attack.
		hero.resetStats();
		assertEquals(180 + 30 + 350 + 5, hero.hpMax);
		assertEquals(100 + 10 + 150, hero.mpMax);
		assertEquals(97 + 16 + 400 + 2, hero.dmgMin);
		hero.accessoryId = 24;
		// Accessory 24 adds 60 hpMax, 60 mpMax, 4 defence and 4 crit through recalcEquipment.
		hero.recalcEquipment();
		assertEquals(180 + 30 + 350 + 5 + 60, hero.hpMax);
		assertEquals(100 + 10 + 150 + 60, hero.mpMax);
		assertEquals(8 + 1 + 4, hero.defense);
		assertEquals(6 + 4, hero.crit);
	}
}
