/*
 * Tests the story script interpreter in two ways: through real play (the opening, NPC talks with
 * choices, the well, the boat and a follower) and by feeding ScriptRunner hand-built byte arrays.
 * The class setup plays the opening once and records what it saw in static flags. Every test then
 * runs in that same shared game, so each ends with finishScript() or restores the values it
 * changed. The byte-level tests put data into ScriptRunner's private field by reflection, call
 * jumpTo to pick a table entry, then call execute once for each op, including ops a false
 * condition skips.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Story scripts: the opening, NPC entries with choices, rewards and conditions, and the interpreter. */
public class ScriptTest extends GameTestBase {
	/**
	 * Set during playTheOpening while the opening plays, then asserted by
	 * theOpeningPlaysTextFadeBubblesAndAWalk.
	 */
	private static boolean sawTitle;
	private static boolean sawFade;
	private static boolean sawBubble;
	private static boolean elderWalked;

	@BeforeClass
	public static void playTheOpening() {
		// Fire leaves the splash only when titleState is 0. The next fire picks the first title
		// entry.
		if (titleState() == 0) {
			press(-5);
		}
		press(-5);
		waitUntil(() -> GameScreen.gameState == 6);
		int elderX = GameData.npcs[0].posX;
		long end = System.currentTimeMillis() + 30000;
		// Loops until flow is 1 and subState is 1, with a 30-second limit. Each frame it ORs what
		// it observes into the flags and fires through subStates 2 and 6 so the script does not
		// wait on input.
		while ((GameScreen.flow != 1 || GameScreen.subState != 1) && System.currentTimeMillis() < end) {
			sawTitle |= GameScreen.subState == 6 && field(SpeechBubble.class, GameScreen.dialog, "textMode").equals(true);
			sawFade |= GameScreen.fading;
			sawBubble |= GameScreen.subState == 2;
			// Only counts as a walk if the elder moves more than 30 px right of where the opening
			// started.
			elderWalked |= GameData.npcs[0].posX > elderX + 30;
			if (GameScreen.subState == 2 || GameScreen.subState == 6) {
				press(-5);
			}
			sleepFrames(1);
		}
	}

	/** Stands the leader below NPC number id, facing it, and presses fire. */
	private static void talkTo(int id) {
		finishScript();
		// NPC ids start at 1, so id 1 is npcs[0]. The leader is placed 22 px below it, with action
		// 2 facing it.
		Wanderer npc = GameData.npcs[id - 1];
		GameData.party[0].setPosition(npc.posX, npc.posY + 22);
		GameData.party[0].heroSprite.setAction(2);
		press(-5);
		// Waiting for flow to leave 1 ensures the fire press actually started the NPC's script
		// before the test reads anything.
		waitUntil(() -> GameScreen.flow != 1);
	}

	private static String bubbleText() {
		waitUntil(() -> GameScreen.subState == 2);
		// textLines is a static field, hence the null instance. Its lines are joined so a phrase
		// split across lines can still be found.
		String[] lines = (String[]) field(SpeechBubble.class, null, "textLines");
		return String.join("", lines);
	}

	@Test
	public void theOpeningPlaysTextFadeBubblesAndAWalk() {
		assertTrue(sawTitle);
		assertTrue(sawFade);
		assertTrue(sawBubble);
		assertTrue(elderWalked);
		assertEquals(1, GameScreen.flow);
		assertEquals(0, GameScreen.questEntry);
		assertTrue(Math.abs(GameData.npcs[0].posX - 120) <= 16);
	}

	@Test
	public void theElderAsksAndEachAnswerLeadsElsewhere() {
		talkTo(1);
		assertTrue(bubbleText().contains("山贼"));
		// The first answer is followed by the second one (-2 then fire) and ends with missionIndex
		// 1. Talking again and taking the first answer gives items, level 2 and missionIndex 2.
		fireUntil(() -> GameScreen.subState == 7);
		press(-2);
		press(-5);
		assertTrue(bubbleText().contains("算了"));
		finishScript();
		assertEquals(1, GameScreen.missionIndex);
		talkTo(1);
		bubbleText();
		fireUntil(() -> GameScreen.subState == 7);
		press(-5);
		assertTrue(bubbleText().contains("兵器"));
		finishScript();
		assertEquals(2, GameScreen.missionIndex);
		assertEquals(1, GameScreen.questEntry);
		assertEquals(1, GameData.party[0].inventory.items[0][0]);
		assertEquals(2, GameData.party[0].inventory.items[1][0]);
		assertEquals(2, GameData.party[0].level);
	}

	@Test
	public void theVillagerReadsTheBag() {
		// Ten removals empty consumable 1 from the bag, so the first talk sees none. Adding one
		// must change what the villager says.
		for (int i = 0; i < 10; i++) {
			GameData.party[0].inventory.removeConsumable(1);
		}
		talkTo(3);
		String before = bubbleText();
		finishScript();
		GameData.party[0].inventory.addConsumable(1);
		talkTo(3);
		assertNotEquals(before, bubbleText());
		assertTrue(bubbleText().contains("金疮药"));
		finishScript();
	}

	@Test
	public void theWellJumpsIntoTheFieldChunkByRegister() {
		finishScript();
		GameData.party[0].setPosition(60, 300);
		hold(-1, 3);
		// Walking up from (60, 300) triggers the script. The test fires through it until a bubble
		// containing 井底 shows.
		waitUntil(() -> GameScreen.subState == 6);
		fireUntil(() -> GameScreen.subState == 2);
		assertTrue(bubbleText().contains("井底"));
		finishScript();
	}

	/** Talks to the boatman and takes the boat (op 31); returns the leader. */
	private static Role takeTheBoat() {
		talkTo(7);
		fireUntil(() -> GameScreen.subState == 7);
		press(-5);
		finishScript();
		return GameData.party[0];
	}

	@Test
	public void theBoatCrossesThePondAndLandsWhereThePartyCanWalkOn() {
		Role leader = takeTheBoat();
		// On the water, clear of the bank whose sign may still be read out from the talk.
		leader.setPosition(372, 290);
		sleepFrames(2);
		finishScript();
		hold(-4, 14);
		waitUntil(() -> GameScreen.subState == 6);
		finishScript();
		int x = leader.posX;
		int y = leader.posY;
		// After landing, moving right then down increases both coordinates, so the party walks
		// freely on land.
		hold(-4, 2);
		hold(-2, 2);
		assertTrue(leader.posX > x && leader.posY > y);
		// Landed, the boat is gone: walking back stops at the water.
		hold(-3, 8);
		// Walking left for 8 frames keeps posX at 418 or more, so the water stops the party once
		// the boat is gone.
		assertTrue(leader.posX - 10 >= 408);
	}

	@Test
	public void theSingerFollowsAndIsLetGoWithoutBlockingTheLeader() {
		talkTo(9);
		finishScript();
		Role leader = GameData.party[0];
		Wanderer singer = GameData.npcs[8];
		// Holds the GameScreen.instance lock while placing both, so all the assignments are made
		// as one step for any code that locks the same object.
		synchronized (GameScreen.instance) {
			leader.setPosition(240, 300);
			singer.posX = 236;
			singer.posY = 304;
		}
		sleepFrames(1);
		hold(-2, 2);
		hold(-3, 2);
		assertTrue(leader.posX < 240 && leader.posY > 300);
		// Let go while she overlaps him (at the well), she does not hold him in place.
		synchronized (GameScreen.instance) {
			singer.posX = leader.posX - 4;
			singer.posY = leader.posY - 4;
			// The singer's hit point is set 10 px up and left of her position so she overlaps the
			// leader when setFollower(0) releases her.
			singer.hitX = singer.posX - 10;
			singer.hitY = singer.posY - 10;
			GameScreen.instance.setFollower(0);
		}
		int x = leader.posX;
		hold(-4, 2);
		assertTrue(leader.posX > x);
	}

	@Test
	public void theBoatCrossesOnlyWaterAndStaysBehindAtADoor() {
		Role leader = takeTheBoat();
		// The east wall (x 456 on) still stops the party on the boat.
		leader.setPosition(420, 150);
		hold(-4, 12);
		// Eight or more frames of moving right still leave posX + 9 short of 456.
		assertTrue(leader.posX + 9 < 456);
		leader.setPosition(240, 390);
		hold(-2, 8);
		waitUntil(() -> GameData.currentMap.mapId == 2);
		finishScript();
		// After the door at (240, 390) leads to map 2, flying is false. Walking back up then
		// returns to map 1.
		assertFalse((Boolean) field(GameScreen.class, null, "flying"));
		hold(-2, 4);
		hold(-1, 8);
		waitUntil(() -> GameData.currentMap.mapId == 1);
	}

	private static ScriptRunner runner(int... bytes) {
		ScriptRunner runner = new ScriptRunner();
		// Taking ints lets tests write values such as 0x90 or 0xFF directly. The cast keeps only
		// the low 8 bits, so 0xFF becomes byte -1.
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		try {
			// ScriptRunner reads its ops from the private data field, so the test replaces it by
			// reflection instead of loading a script.
			java.lang.reflect.Field f = ScriptRunner.class.getDeclaredField("data");
			f.setAccessible(true);
			f.set(runner, data);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		return runner;
	}

	@Test
	public void tableOffsetsCountFromEachEntrysEnd() {
		int saved = GameScreen.missionIndex;
		// Two entries: entry 0 at byte 4 (offset 2), entry 1 at byte 6 (offset 2 from byte 4).
		ScriptRunner runner = runner(2, 0, 2, 0, 75, 7, 75, 9);
		runner.jumpTo((byte) 1);
		runner.execute(GameScreen.instance);
		assertEquals(9, GameScreen.missionIndex);
		runner.jumpTo((byte) 0);
		runner.execute(GameScreen.instance);
		assertEquals(7, GameScreen.missionIndex);
		GameScreen.missionIndex = saved;
	}

	@Test
	public void conditionsSkipUntilElseAndEndIf() {
		int saved = GameScreen.missionIndex;
		GameScreen.missionIndex = 3;
		// if missionIndex == 4: set 10, else: set 11, end; set 12 if > 2 ... end
		ScriptRunner runner = runner(0, 0, 76, 4, 75, 10, 62, 75, 11, 39, 77, 2, 75, 12, 39);
		runner.jumpTo((byte) 0);
		for (int i = 0; i < 5; i++) {
			runner.execute(GameScreen.instance);
		}
		assertEquals(11, GameScreen.missionIndex);
		for (int i = 0; i < 3; i++) {
			runner.execute(GameScreen.instance);
		}
		assertEquals(12, GameScreen.missionIndex);
		GameScreen.missionIndex = saved;
	}

	@Test(timeout = 10000)
	public void stringsDecodeThreeAndFourByteCharacters() {
		int saved = GameScreen.missionIndex;
		GameScreen.missionIndex = 0;
		// if missionIndex == 1 (no, so op 5 only reads its text): U+0905 and U+1F600, end
		ScriptRunner runner = runner(0, 0, 76, 1, 5, 0, 7, 0xE0, 0xA4, 0x85, 0xF0, 0x9F, 0x98, 0x80, 39);
		runner.jumpTo((byte) 0);
		runner.execute(GameScreen.instance);
		runner.execute(GameScreen.instance);
		assertEquals("\u0905\uD83D\uDE00", field(ScriptRunner.class, runner, "text1"));
		GameScreen.missionIndex = saved;
	}

	@Test
	public void aCapitalRWithoutADigitTypesLikeAnyLetter() {
		finishScript();
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
		synchronized (GameScreen.instance) {
			// Four draws of an "RaR" bubble leave charIndex at 3, so each R was typed as one
			// letter.
			GameScreen.showBubble(0, 1, 0, 0, "", "RaR");
			for (int i = 0; i < 4; i++) {
				GameScreen.dialog.drawBubble(g);
			}
			assertEquals(3, field(SpeechBubble.class, GameScreen.dialog, "charIndex"));
		}
		finishScript();
	}

	@Test
	public void intsAreLittleEndianWithTheLowByteUnsigned() {
		// A reference to the slotX array is kept before running the op. The assertion then checks
		// the same array that the op writes into.
		int[] slotX = GameData.currentMap.slotX;
		// op 53: x = 0x0190 (400), y = bytes 00 FF 00 00 (-256), frame 0, slot 1
		ScriptRunner runner = runner(0, 0, 53, 0x90, 1, 0, 0, 0, 0xFF, 0, 0, 0, 1);
		runner.jumpTo((byte) 0);
		runner.execute(GameScreen.instance);
		// Only the lowest byte is read unsigned: 0x90 gives 144, and 144 + 1 × 256 = 400 (read
		// signed it would be -112). For y, the signed 0xFF in the second byte gives -1 × 256 =
		// -256.
		assertEquals(400, slotX[0]);
		assertEquals(-256, GameData.currentMap.slotY[0]);
		assertEquals(1, GameData.currentMap.slotCount);
		assertFalse(GameData.currentMap.slotFrame[0] != 0);
		// reset() clears the slot that was just written, so later tests see an empty slot list.
		GameData.currentMap.reset();
	}
}
