/*
 * Drives real battles through the emulated canvas. Each test reaches the field map and starts a
 * fight, either by touching a roaming monster or by calling the private startBattle reflectively.
 * It then presses keys to pick commands and checks the numbers the battle rules produce. The
 * helpers build on one another: enterField and walkInto bring the first hero's turn, command and
 * skill steer the wheel and the skill list, nextTurn waits for the next decision or message, and
 * win attacks until victory. State is read from static and private fields of BattleScene and
 * GameScreen.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Battles from a roaming monster or the script: each command, the rules, victory and defeat. */
public class BattleTest extends GameTestBase {

	private static Role hero() {
		return GameData.party[0];
	}

	private static Hero enemy() {
		return GameData.enemies[0];
	}

	/**
	 * The battle scene is a static field of GameScreen, so no owner object is passed.
	 */
	private static BattleScene scene() {
		return (BattleScene) field(GameScreen.class, null, "battleScene");
	}

	/**
	 * Reading through Number accepts whatever integer type the field is declared with.
	 */
	private static int sceneInt(String name) {
		return ((Number) field(BattleScene.class, scene(), name)).intValue();
	}

	/**
	 * Unlike the fields sceneInt reads, subState is static on BattleScene, hence the null owner.
	 */
	private static int subState() {
		return ((Number) field(BattleScene.class, null, "subState")).intValue();
	}

	private static void stand(int x, int y) {
		// The lock keeps a frame of the game loop from running while the position is being set.
		synchronized (GameScreen.instance) {
			hero().setPosition(x, y);
		}
	}

	/**
	 * The key stays down until the condition holds, so a walk lasts as long as it takes to reach a
	 * door or a monster.
	 */
	private static void walk(int key, java.util.function.BooleanSupplier until) {
		GameScreen.instance.keyPressed(key);
		waitUntil(until);
		GameScreen.instance.keyReleased(key);
	}

	/** Through the town's south door onto the field map, whose monsters come back each time. */
	private static void enterField() {
		// gameState 6 is walking on a map, as newGame waits for, so a new game is started only
		// when the player is not already walking.
		if (GameScreen.gameState != 6) {
			newGame();
		}
		// Already on the field (map 2): the party first walks north into the town (map 1), so
		// every test enters the field through the same south door.
		if (GameData.currentMap.mapId == 2) {
			stand(288, 60);
			sleepFrames(1);
			walk(-1, () -> GameData.currentMap.mapId == 1);
			finishScript();
		}
		stand(240, 380);
		sleepFrames(1);
		walk(-2, () -> GameData.currentMap.mapId == 2);
		finishScript();
	}

	private static void fight(int index) {
		enterField();
		walkInto(index);
	}

	/** Walks into roaming monster index and waits for the first hero's turn. */
	private static void walkInto(int index) {
		Monster monster = GameData.monsters[index];
		// The hero starts 30 pixels above the monster and walks down into it. gameState 7 is the
		// battle, and BattleScene state 2 is the hero's turn to choose.
		stand(monster.posX, monster.posY - 30);
		walk(-2, () -> GameScreen.gameState == 7);
		waitUntil(() -> BattleScene.state == 2);
	}

	/** Picks a command of the wheel (0 attack, 1 skill, 2 item, 3 defend, 4 flee). */
	private static void command(int index) {
		waitUntil(() -> BattleScene.state == 2);
		// Fire opens the wheel, and up turns it until attack (index 0) is selected.
		press(-5);
		while (sceneInt("commandIndex") != 0) {
			press(-1);
		}
		// From attack, each command is one key away: fire takes attack at once, left skill, up
		// item, right defend, down flee.
		press(new int[] { -5, -3, -1, -4, -2 }[index]);
		// Every command but attack was only selected by that key, so a second fire confirms it.
		if (index != 0) {
			press(-5);
		}
	}

	/** Opens the skill list and moves its cursor onto skill id. */
	private static void skill(int id) {
		command(1);
		// Down steps through the list until the cursor's entry is the wanted skill id. If the hero
		// lacks that skill, the loop does not stop.
		while (hero().skillIds[sceneInt("skillIndex")] != id) {
			press(-2);
		}
	}

	private static void nextTurn() {
		// The turn ends either at the hero's next choice (2) or at a message (7), which is also
		// where the end of a fight shows.
		waitUntil(() -> BattleScene.state == 2 || BattleScene.state == 7);
	}

	/** Attacks until the enemy falls, then leaves the loot screen. */
	private static void win() {
		// The loop re-checks state 7 after each turn, so win also serves an enemy that is already
		// down to 1 hp.
		while (BattleScene.state != 7) {
			command(0);
			press(-5);
			nextTurn();
		}
		// The confirms are only sent once the experience animation has finished. Two confirms then
		// leave the loot screen and return to walking (6).
		waitUntil(() -> ((Boolean) field(BattleScene.class, scene(), "expAnimationDone")).booleanValue());
		confirmTwice();
		waitUntil(() -> GameScreen.gameState == 6);
	}

	/** A quick double confirm: both presses land between two frames of the game loop. */
	private static void confirmTwice() {
		synchronized (GameScreen.instance) {
			press(-5);
			press(-5);
		}
	}

	/** The next roll of the game's dice: seeds its generator so that nextInt(100) gives roll. */
	private static void nextRoll(int roll) {
		long seed = 0;
		// The search tries seeds from 0 upward until a fresh Random's first nextInt(100) equals
		// roll. Random is deterministic for a given seed, so giving the game's generator that seed
		// makes its next draw equal roll. Roll must lie in 0 to 99, or the search does not end.
		while (new Random(seed).nextInt(100) != roll) {
			seed++;
		}
		((Random) field(Collide.class, null, "random")).setSeed(seed);
	}

	@Test
	public void walkingIntoAMonsterFightsTheEnemyOfItsKind() {
		fight(1);
		Monster monster = GameData.monsters[1];
		Hero record = GameData.enemyTable.getEnemy(monster.enemyId);
		// While the battle runs, the touched monster is inactive. Afterwards it stays inactive but
		// keeps its sprite.
		assertFalse(monster.active);
		assertEquals(1, GameData.enemies.length);
		assertEquals(record.name, enemy().name);
		assertEquals(record.hpMax, enemy().hp);
		// The battle fights a new object built from the table's record, not the record itself.
		assertTrue(enemy() != record);
		win();
		assertEquals(2, GameData.currentMap.mapId);
		// flow 1 is the plain walking flow that finishScript also waits for.
		waitUntil(() -> GameScreen.flow == 1);
		assertTrue(monster.sprite != null && !monster.active);
	}

	@Test
	public void attackIsCutByDefenceAndACritAddsHalf() {
		fight(2);
		enemy().hp = enemy().hpMax = 1000;
		hero().dmgMin = hero().dmgMax = 100;
		hero().crit = 0;
		command(0);
		press(-5);
		nextTurn();
		// With dmgMin and dmgMax both 100 and no crit, a hit does (100 - defence) × 100 / 100. For
		// example, defence 10 gives 90.
		int plain = (100 - enemy().defense) * 100 / 100;
		assertEquals(1000 - plain, enemy().hp);
		hero().crit = 100;
		command(0);
		press(-5);
		// The critical hit flashes: the background goes dark for a while.
		waitUntil(() -> ((Boolean) field(BattleScene.class, scene(), "flashOn")).booleanValue());
		nextTurn();
		// A certain crit adds half the plain damage: with defence 10 the second hit takes 90 + 45
		// = 135.
		assertEquals(1000 - plain - (plain + plain * 50 / 100), enemy().hp);
		// With 1 hp left, win's first attack ends the fight.
		enemy().hp = 1;
		win();
	}

	@Test
	public void enemyHitsForItsRollCutByTheDoubledDefenceOfADefender() {
		fight(0);
		// Fixing attack at 40 and defence at 10 makes each outcome exact.
		enemy().minAttack = enemy().maxAttack = 40;
		hero().defense = 10;
		// Three rounds show the defending flag being set by the command and cleared again once the
		// enemy has acted.
		for (int i = 0; i < 3; i++) {
			int before = hero().hp;
			command(3);
			assertTrue(hero().defending);
			nextTurn();
			int lost = before - hero().hp;
			// A miss takes nothing, a hit 40 x (100 - 2 x 10) / 100, a critical hit double.
			assertTrue("lost " + lost, lost == 0 || lost == 32 || lost == 64);
			assertFalse(hero().defending);
		}
		win();
	}

	@Test
	public void guardSkillShieldsUntilTheEnemyHasActed() {
		enterField();
		hero().addSkill(16);
		walkInto(0);
		// The same fixed numbers as the defend test let the guard's 50 be read off the loss.
		enemy().minAttack = enemy().maxAttack = 40;
		hero().defense = 10;
		hero().mp = 50;
		int before = hero().hp;
		skill(16);
		press(-5);
		nextTurn();
		int lost = before - hero().hp;
		// Guard 50 leaves 40 x (100 - 10 - 50) / 100, double on a critical hit, 0 on a miss.
		assertTrue("lost " + lost, lost == 0 || lost == 16 || lost == 32);
		// The guard is spent once the enemy has acted.
		assertEquals(0, hero().guard);
		win();
	}

	@Test
	public void fleeingNeedsARollUnder30AndNoEnemyThatForbidsIt() {
		fight(0);
		// noEscape blocks fleeing even on roll 0, the lowest roll.
		enemy().noEscape = true;
		nextRoll(0);
		command(4);
		waitUntil(() -> BattleScene.message != null);
		assertEquals("逃跑失败!", BattleScene.message);
		// Back does not take a failed flee back: only confirm closes it, and the turn is gone.
		press(-7);
		// subState 5 means the failure message is still waiting after the back press.
		assertEquals(5, subState());
		press(-5);
		nextTurn();
		enemy().noEscape = false;
		// Roll 30 fails and roll 29 succeeds, which pins the rule at a roll under 30.
		nextRoll(30);
		command(4);
		waitUntil(() -> BattleScene.message != null);
		assertEquals("逃跑失败!", BattleScene.message);
		press(-5);
		nextTurn();
		nextRoll(29);
		command(4);
		waitUntil(() -> BattleScene.message != null);
		assertEquals("逃跑成功!", BattleScene.message);
		press(-5);
		waitUntil(() -> GameScreen.gameState == 6);
		assertEquals(2, GameData.currentMap.mapId);
		// A successful flight empties the enemy list and leaves the party on the field.
		assertEquals(0, GameData.enemies.length);
	}

	@Test
	public void skillNeedsItsMpThenSpendsItAndHitsWithItsPower() {
		fight(0);
		enemy().hp = enemy().hpMax = 1000;
		hero().dmgMin = hero().dmgMax = 100;
		hero().crit = 0;
		// 5 mp is not enough for the first skill, as the refusal below shows.
		hero().mp = 5;
		command(1);
		assertEquals(2, subState());
		Skill skill = GameData.skills.getSkill(hero().skillIds[0]);
		press(-5);
		assertEquals("没有足够的气量！", BattleScene.message);
		// The refusal is shown in state 7 without spending mp. Confirming returns to state 3 with
		// the skill list (subState 2) still open.
		assertEquals(7, BattleScene.state);
		press(-5);
		assertEquals(3, BattleScene.state);
		assertEquals(2, subState());
		assertEquals(5, hero().mp);
		// Two backs close the skill list and then the wheel.
		press(-7);
		press(-7);
		hero().mp = 50;
		command(1);
		press(-5);
		press(-5);
		nextTurn();
		assertEquals(50 - skill.mpCost, hero().mp);
		// The skill adds its power to the 100 attack before defence cuts it. For example, power 20
		// and defence 10 give 120 × 90 / 100 = 108.
		assertEquals(1000 - (100 + skill.power) * (100 - enemy().defense) / 100, enemy().hp);
		enemy().hp = 1;
		win();
	}

	@Test
	public void aThreeTargetSkillHitsEachShownEnemyOnce() throws Exception {
		enterField();
		hero().addSkill(19);
		// startBattle is private, so it is made accessible and called under the screen's lock,
		// here with four enemies.
		java.lang.reflect.Method start = GameScreen.class.getDeclaredMethod("startBattle", int.class, int[].class);
		start.setAccessible(true);
		synchronized (GameScreen.instance) {
			start.invoke(null, 1, new int[] { 1, 1, 1, 1 });
		}
		waitUntil(() -> BattleScene.state == 2);
		for (Hero e : GameData.enemies) {
			e.hp = e.hpMax = 1000;
		}
		hero().dmgMin = hero().dmgMax = 100;
		hero().crit = 0;
		hero().mp = 50;
		skill(19);
		// Fire picks the skill and then confirms its targets. The checks below show it lands on
		// the first three enemies and leaves the fourth at 1000.
		press(-5);
		press(-5);
		press(-5);
		press(-5);
		nextTurn();
		// All four enemies share one kind and one defence, so a single expected value serves the
		// three that were hit.
		int hit = 1000 - (100 + GameData.skills.getSkill(19).power) * (100 - enemy().defense) / 100;
		assertEquals(hit, GameData.enemies[0].hp);
		assertEquals(hit, GameData.enemies[1].hp);
		assertEquals(hit, GameData.enemies[2].hp);
		assertEquals(1000, GameData.enemies[3].hp);
		for (Hero e : GameData.enemies) {
			e.hp = 1;
		}
		win();
	}

	@Test
	public void desperateSkillIsRefusedWithoutMpToo() {
		enterField();
		hero().addSkill(10);
		walkInto(0);
		hero().mp = 0;
		skill(10);
		press(-5);
		assertEquals("没有足够的气量！", BattleScene.message);
		// After three frames the refusal still stands: state stays 7 and mp stays 0, so the skill
		// did not run.
		sleepFrames(3);
		assertEquals(7, BattleScene.state);
		assertEquals(0, hero().mp);
		press(-5);
		assertEquals(2, subState());
		press(-7);
		press(-7);
		win();
	}

	@Test
	public void aHundredSkillExpLevelsTheSkillUpWithAMessage() {
		fight(0);
		enemy().hp = enemy().hpMax = 1000;
		// Skill exp 95 plus one use reaches 100. Slot 0 then levels up: its id becomes id + 1, its
		// stored level rises by one, and its exp resets to 0. The message shows level + 2, one
		// more than the newly stored level.
		hero().skillExp[0] = 95;
		int level = hero().skillLevels[0];
		int id = hero().skillIds[0];
		command(1);
		press(-5);
		press(-5);
		waitUntil(() -> BattleScene.message != null);
		assertEquals(GameData.skills.getSkill(id + 1).name + "升至" + (level + 2) + "级", BattleScene.message);
		assertEquals(level + 1, hero().skillLevels[0]);
		assertEquals(id + 1, hero().skillIds[0]);
		assertEquals(0, hero().skillExp[0]);
		press(-5);
		nextTurn();
		// After the level-up message, the battle goes on to the hero's next turn.
		assertEquals(2, BattleScene.state);
		enemy().hp = 1;
		win();
	}

	@Test
	public void itemHealsAHeroAndIsUsedUp() {
		fight(0);
		hero().inventory.addConsumable(1);
		HudScreen item = GameData.consumables.getItem(1);
		hero().hp = 50;
		command(2);
		assertEquals(3, subState());
		press(-5);
		press(-5);
		waitUntil(() -> hero().hp > 50);
		// The item heals amount percent of hpMax. For example, amount 30 with hpMax 200 gives 50 +
		// 60 = 110.
		assertEquals(50 + item.amount * hero().hpMax / 100, hero().hp);
		nextTurn();
		// The only copy is used up, so the first slot of consumable page 0 reads 0.
		assertEquals(0, hero().inventory.items[0][0]);
		win();
	}

	@Test
	public void victoryPaysGoldExpAndTheDropAndRaisesTheLevel() {
		enterField();
		Hero record = GameData.enemyTable.getEnemy(GameData.monsters[0].enemyId);
		// A drop chance of 100 makes the first drop certain. It is set on the table's record
		// before the battle builds its enemy from it.
		record.dropChance1 = 100;
		int coins = hero().coins;
		int level = hero().level;
		// Drop counts are indexed by dropItem1 - 1, so item ids start at 1.
		int herbs = hero().inventory.counts[2][record.dropItem1 - 1];
		// The hero is one exp short of the next level, so the gain levels the hero and expGain - 1
		// carries over. For example, expGain 10 leaves 9.
		hero().exp = hero().expNeeded - 1;
		int overflow = record.expGain - 1;
		walkInto(0);
		win();
		assertEquals(coins + record.goldGain, hero().coins);
		assertEquals(level + 1, hero().level);
		assertEquals(overflow, hero().exp);
		assertEquals(herbs + 1, hero().inventory.counts[2][record.dropItem1 - 1]);
	}

	@Test
	public void defeatWithNoMissionReturnsToTheTitle() {
		enterField();
		assertEquals(0, GameScreen.missionId);
		stand(288, 500);
		// Walking down from (288, 500) on the field leads into a battle, possibly through a
		// script. That script's dialogue states (2 and 6) are fired through until gameState is 7.
		walk(-2, () -> GameScreen.gameState == 7 || GameScreen.subState != 1);
		while (GameScreen.gameState != 7) {
			if (GameScreen.subState == 2 || GameScreen.subState == 6) {
				press(-5);
			}
			sleepFrames(1);
		}
		waitUntil(() -> BattleScene.state == 2);
		// With 1 hp, the hero defends each turn until the enemy's blow ends the fight.
		hero().hp = 1;
		while (BattleScene.state != 7) {
			command(3);
			nextTurn();
		}
		waitUntil(() -> "战斗失败".equals(BattleScene.message));
		confirmTwice();
		// With no mission (missionId 0), defeat leads back to the title (gameState 5).
		waitUntil(() -> GameScreen.gameState == 5);
	}
}
