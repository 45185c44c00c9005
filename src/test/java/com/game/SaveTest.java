/*
 * Drives the in-game system menu with simulated key presses and checks what each option does to
 * the record store, the party, the music player and the return to the title. Every test starts
 * from the state playing() leaves, and all tests share one running game, so each must close the
 * menu before it ends. Helpers read MenuPanel's private fields by reflection through field().
 * choose() is the common entry point: it opens the menu, steps the cursor to an option and fires
 * it.
 */
package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The system menu (right soft key): save, load, sound, help, back to the title; Continue. */
public class SaveTest extends GameTestBase {

	@Before
	public void playing() {
		// The game is static and shared across tests, so a new game and the elder's help run only
		// when gameState is not already 6.
		if (GameScreen.gameState != 6) {
			newGame();
			PartyMenuTest.helpTheElder();
		}
		// Presses the right soft key while subState stays 4, so nothing from an earlier test is
		// left open. finishScript() then lets any running script end.
		while (GameScreen.subState == 4) {
			press(-7);
		}
		finishScript();
	}

	/**
	 * The field comes back boxed, which is why callers cast it to Number or Boolean.
	 */
	private static Object menu(String name) {
		return field(MenuPanel.class, GameScreen.uiAssets, name);
	}

	/** Opens the system menu and fires on option (0 save .. 4 back to the title). */
	private static void choose(int option) {
		// The first press opens the menu. Then -2 moves optionIndex one step at a time until it
		// equals option (the tests pass 0 to 4), and fire activates it.
		press(-7);
		while (((Number) menu("optionIndex")).intValue() != option) {
			press(-2);
		}
		press(-5);
	}

	private static void saveHere() {
		choose(0);
		assertEquals("存档成功！", menu("message"));
		// Fire dismisses the success message and the right soft key closes the menu, so play can
		// continue straight after a save.
		press(-5);
		press(-7);
	}

	private static void emptyStore() throws Exception {
		try {
			// Removing the store makes the test start with no save. The exception thrown when no
			// store exists yet is ignored on purpose.
			RecordStore.deleteRecordStore(GameData.recordStoreName);
		} catch (Exception e) {
			// no store yet
		}
	}

	@Test
	public void saveIsRefusedInTheCave() throws Exception {
		emptyStore();
		// Map 3 is the map where the menu must refuse to save. Map 1 is put back at the end so
		// later tests start on it.
		GameScreen.loadMap(3);
		choose(0);
		assertEquals("此地不能存档！", menu("message"));
		// hasSave stays false because the store was emptied and the refused save wrote nothing.
		assertFalse(MenuPanel.hasSave(null, GameData.recordStoreName));
		press(-5);
		// Once fire dismisses the refusal, busy is false, so one right-soft-key press closes the
		// menu and subState is back at 1.
		assertFalse((Boolean) menu("busy"));
		press(-7);
		assertEquals(1, GameScreen.subState);
		GameScreen.loadMap(1);
	}

	@Test
	public void continueOnTheTitleBringsBackBothRecords() {
		// Changes the party, position, facing, an object state, a flag, a zone and a marker before
		// saving, so the comparisons after loading cover each of these.
		GameScreen.instance.joinParty(3, 2);
		hold(-4, 4);
		Role hero = GameData.party[0];
		hero.heroSprite.setAction(4);
		GameData.currentMap.setObjectState(1, 0);
		GameData.flags[3] = 1;
		GameData.currentMap.zones[0].enabled = false;
		GameScreen.setMarker(50, 60, 1, 0);
		saveHere();
		// The two records are rebuilt from the same state that was just saved, so they must match
		// what the store now holds.
		byte[] record1 = GameData.currentMap.serialize();
		byte[] record2 = GameScreen.saveGameData(GameData.party);
		// Moving and changing coins and the bag after the save means a load that restored nothing
		// would fail the array comparisons below.
		hold(-2, 4);
		hero.coins += 500;
		hero.inventory.addConsumable(3);
		choose(4);
		press(-5);
		waitUntil(() -> GameScreen.gameState == 5 && title() != null);
		// After returning to the title, selectedIndex is already 1, the Continue entry, which
		// TitleTest shows is otherwise not followed when no save exists.
		assertEquals(1, ((Number) field(MainMenuCanvas.class, title(), "selectedIndex")).intValue());
		press(-5);
		press(-5);
		waitUntil(() -> GameScreen.gameState == 6);
		assertArrayEquals(record1, GameData.currentMap.serialize());
		assertArrayEquals(record2, GameScreen.saveGameData(GameData.party));
		assertEquals(2, GameData.party.length);
		assertEquals(3, GameData.party[1].typeId);
		// flow 1 and the leftward move check that the player has control again after the load.
		assertEquals(1, GameScreen.flow);
		int x = GameData.party[0].posX;
		hold(-3, 3);
		assertTrue(GameData.party[0].posX < x);
	}

	@Test
	public void loadPutsBackTheLastSave() {
		saveHere();
		Role hero = GameData.party[0];
		int coins = hero.coins;
		int level = hero.level;
		// Coins and experience change after the save, so matching the earlier coins and level
		// shows the load replaced them.
		hero.coins += 300;
		GameScreen.addExp(200);
		choose(1);
		assertEquals(1, GameScreen.subState);
		assertEquals(coins, GameData.party[0].coins);
		assertEquals(level, GameData.party[0].level);
	}

	@Test
	public void aSaveOverALoneRecordWritesBothAndAFailedSaveSaysSo() throws Exception {
		emptyStore();
		// A store holding one one-byte record does not count as a save. After saveHere there are
		// exactly two records, and the first byte of record 1 is the map id.
		RecordStore store = RecordStore.openRecordStore(GameData.recordStoreName, true);
		store.addRecord(new byte[] { 9 }, 0, 1);
		store.closeRecordStore();
		assertFalse(MenuPanel.hasSave(null, GameData.recordStoreName));
		saveHere();
		store = RecordStore.openRecordStore(GameData.recordStoreName, true);
		assertEquals(2, store.getNumRecords());
		assertEquals(GameData.currentMap.mapId, store.getRecord(1)[0]);
		store.closeRecordStore();
		// A map that cannot be written makes the next save fail.
		unnamed.Hotspot[] zones = GameData.currentMap.zones;
		// The menu reopens with the save option still selected, so fire tries to save while zones
		// is null. zones is put back straight after so the map stays usable.
		press(-7);
		GameData.currentMap.zones = null;
		press(-5);
		GameData.currentMap.zones = zones;
		assertEquals("存档失败！", menu("message"));
		press(-5);
		press(-7);
	}

	@Test
	public void soundSwitchesTheMusicOffAndOn() {
		int before = BgmPlayer.musicOn;
		choose(2);
		assertEquals(1 - before, BgmPlayer.musicOn);
		// Each pass checks that the player is closed exactly when musicOn is 0. The fires between
		// passes leave musicOn unchanged, as the check after the loop confirms.
		for (int i = 0; i < 2; i++) {
			Player player = (Player) field(BgmPlayer.class, GameScreen.bgm, "player");
			assertEquals(BgmPlayer.musicOn == 0, player.getState() == Player.CLOSED);
			press(-5);
		}
		assertEquals(1 - before, BgmPlayer.musicOn);
		// The first right-soft-key press leaves the busy state and the second closes the menu.
		press(-7);
		assertFalse((Boolean) menu("busy"));
		press(-7);
		assertEquals(1, GameScreen.subState);
	}

	@Test
	public void helpPagesTheControls() {
		choose(3);
		String[] lines = (String[]) menu("helpLines");
		assertTrue(lines.length > 9);
		// Three -2 presses leave helpPage at 2, and -1 moves it back one page.
		press(-2);
		press(-2);
		press(-2);
		assertEquals(2, ((Number) menu("helpPage")).intValue());
		press(-1);
		assertEquals(1, ((Number) menu("helpPage")).intValue());
		// Leaving help with the right soft key resets helpPage to 0.
		press(-7);
		assertEquals(0, ((Number) menu("helpPage")).intValue());
		// Round the list once and open help again: it starts on its first page.
		for (int i = 0; i < 5; i++) {
			press(-2);
		}
		press(-5);
		assertEquals(0, ((Number) menu("helpPage")).intValue());
		press(-7);
		press(-7);
	}

	@Test
	public void backToTheTitleAsksFirst() {
		GameScreen.setCountdown(100);
		choose(4);
		assertTrue((Boolean) menu("confirmingReturn"));
		assertEquals(6, GameScreen.gameState);
		press(-5);
		waitUntil(() -> GameScreen.gameState == 5 && title() != null);
		newGame();
		// A countdown of 100 set before returning shows up as 0 after newGame, so starting a new
		// game clears it.
		assertEquals(0, ((Number) field(GameScreen.class, null, "countdown")).intValue());
	}
}
