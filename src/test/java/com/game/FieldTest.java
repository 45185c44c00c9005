/*
 * Checks the town and field maps after one new game shared by every test: walking with held
 * direction keys, walls, camera limits, wandering NPCs, the south door, the world map view,
 * monster chasing, collision boxes, map loading and sprite frames. Because all tests run on the
 * same game, the map, party and positions carry over from one test to the next. Tests that build
 * objects or load a map do so under the screen's lock, so the game loop does not run over them.
 * Private state is read through the base class's reflective field helper.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.NewMap;

/** A new game on the field map: walking, walls, the camera, NPCs, doors and the world map. */
public class FieldTest extends GameTestBase {

	@BeforeClass
	public static void startNewGame() {
		newGame();
	}

	private static Role leader() {
		return GameData.party[0];
	}

	@Test
	public void newGameStartsAliveOnTheTown() {
		assertEquals(6, GameScreen.gameState);
		assertEquals(1, GameData.currentMap.mapId);
		// At the start, party and partyRoles are the same array.
		assertTrue(GameData.party == GameData.partyRoles);
		assertTrue(leader().hp > 0);
		assertFalse(leader().isDead());
		assertEquals(9, GameData.npcs.length);
	}

	@Test
	public void walkingMovesInFourDirectionsAndWallsStop() {
		leader().setPosition(240, 150);
		int x = leader().posX;
		int y = leader().posY;
		// The hero moves left for 3 frames, then right for 6 to pass the start point. Down (-2)
		// raises posY and up (-1) lowers it.
		hold(-3, 3);
		assertTrue(leader().posX < x);
		hold(-4, 3);
		hold(-4, 3);
		assertTrue(leader().posX > x);
		hold(-2, 2);
		assertTrue(leader().posY > y);
		y = leader().posY;
		hold(-1, 2);
		assertTrue(leader().posY < y);
		// The town's east wall: holding right for long stops at it.
		int stopped;
		// Holding right in 10-frame bursts ends once a burst leaves posX unchanged.
		do {
			stopped = leader().posX;
			hold(-4, 10);
		} while (leader().posX != stopped);
		// The screen is 240 wide, so a camera at 480 - 240 is the right-most one for a 480-wide
		// map, as cameraStaysInsideTheMap checks.
		assertTrue(stopped > 400 && stopped < 480 - 24);
		// The camera followed, kept inside the map.
		assertEquals(480 - 240, GameData.currentMap.cameraX);
	}

	@Test
	public void npcsWanderInsideTheirHome() {
		Wanderer villager = GameData.npcs[2];
		int x = villager.posX;
		int y = villager.posY;
		boolean moved = false;
		// Idle half the time and refused at its home's edges, a villager can stand still for
		// seconds, so the wait is long; it ends as soon as the villager moves.
		for (int i = 0; i < 500 && !moved; i++) {
			sleepFrames(1);
			moved = villager.posX != x || villager.posY != y;
		}
		assertTrue(moved);
		// Once it first moves, the villager has gone at most 16 pixels on either axis.
		assertTrue(Math.abs(villager.posX - x) <= 16 && Math.abs(villager.posY - y) <= 16);
	}

	@Test
	public void theDoorLeadsToTheFieldAndBack() {
		// From y 390 in the town, holding down reaches the south door to the field (map 2).
		leader().setPosition(240, 390);
		hold(-2, 8);
		waitUntil(() -> GameData.currentMap.mapId == 2);
		finishScript();
		assertTrue(GameData.monsters.length > 0);
		// A step down and then up on the field re-enters the door, and the party arrives in the
		// town below y 380.
		hold(-2, 4);
		hold(-1, 8);
		waitUntil(() -> GameData.currentMap.mapId == 1);
		assertTrue(leader().posY > 380);
	}

	@Test
	public void key7OpensTheWorldMapWhichScrollsAndCloses() {
		// Key code 55 is the character '7'. subState 9 is the world map and subState 1 is walking.
		press(55);
		assertEquals(9, GameScreen.subState);
		Object view = field(GameScreen.class, null, "worldMap");
		int before = (Integer) field(unnamed.MapView.class, view, "scrollX");
		press(-4);
		assertNotEquals(before, field(unnamed.MapView.class, view, "scrollX"));
		press(-7);
		assertEquals(1, GameScreen.subState);
		// Closing the map also drops the view, so worldMap reads null again.
		assertNull(field(GameScreen.class, null, "worldMap"));
		// Node 7 (x 265) is centred; node 11 (x 6000, past the map) shows the map's right edge.
		assertEquals(120 - 265, field(unnamed.MapView.class, new unnamed.MapView(7), "scrollX"));
		unnamed.MapView hub = new unnamed.MapView(11);
		// A scroll of 240 - imageWidth puts the image's right edge at the screen's right edge. For
		// example, imageWidth 800 gives -560.
		assertEquals(240 - (Integer) field(unnamed.MapView.class, hub, "imageWidth"), field(unnamed.MapView.class, hub, "scrollX"));
	}

	@Test
	public void aChasingMonsterStepsThroughItsWalkFrames() {
		synchronized (GameScreen.instance) {
			// The monster stands 100 pixels right of the leader, inside a 300 × 100 wander box
			// that holds both. Two updates show it facing direction 5 and changing frame.
			Monster monster = new Monster(1, 1, leader().posX + 100, leader().posY);
			monster.wanderX = leader().posX - 150;
			monster.wanderY = leader().posY - 50;
			monster.wanderWidth = 300;
			monster.wanderHeight = 100;
			monster.update();
			int frame = monster.frame;
			monster.update();
			assertEquals(5, monster.direction);
			assertNotEquals(frame, monster.frame);
		}
	}

	@Test
	public void cameraStaysInsideTheMap() {
		NewMap map = GameData.currentMap;
		// follow clamps the camera: the origin gives 0, 0, and a far point gives the map size
		// minus the 240 × 320 screen.
		map.follow(0, 0);
		assertEquals(0, map.cameraX);
		assertEquals(0, map.cameraY);
		map.follow(10000, 10000);
		assertEquals(map.getWidth() - 240, map.cameraX);
		assertEquals(map.getHeight() - 320, map.cameraY);
	}

	@Test
	public void boxesThatOnlyTouchDoNotCollide() {
		// Boxes are x, y, width, height. The spans [0,10) and [9,19) overlap by one pixel, while
		// [0,10) and [10,20) only touch.
		assertTrue(Collide.intersects(0, 0, 10, 10, 9, 9, 10, 10));
		assertFalse(Collide.intersects(0, 0, 10, 10, 10, 0, 10, 10));
		assertFalse(Collide.intersects(0, 0, 10, 10, 0, 10, 10, 10));
	}

	@Test
	public void mapReaderKnowsBlockedCellsAndZones() {
		synchronized (GameScreen.instance) {
			Wanderer[] npcs = GameData.npcs;
			Monster[] monsters = GameData.monsters;
			try {
				// Loading map 2 replaces GameData.npcs and monsters, so the running game's arrays
				// are saved and restored in finally.
				NewMap map = new NewMap();
				map.loadMap(2);
				assertEquals(24, map.columns);
				assertTrue(map.isBlocked(5, 5, true));
				// Cells off the map count as blocked. The cell at (5 × 24 + 2, 6 × 24 + 2) is
				// blocked for one value of the flag and not the other.
				assertTrue(map.isBlocked(-1, 100, true));
				assertFalse(map.isBlocked(100, 100, false));
				assertTrue(map.isBlocked(5 * 24 + 2, 6 * 24 + 2, false));
				assertFalse(map.isBlocked(5 * 24 + 2, 6 * 24 + 2, true));
				// A 10 × 10 box at (270, 5) lies in door 1, and one at (100, 100) lies in no door.
				assertEquals(1, map.findZone(NewMap.DOOR, 270, 5, 10, 10).id);
				assertNull(map.findZone(NewMap.DOOR, 100, 100, 10, 10));
				assertEquals(3, GameData.monsters.length);
				assertEquals(100, GameData.monsters[0].wanderX);
			} finally {
				GameData.npcs = npcs;
				GameData.monsters = monsters;
			}
		}
	}

	@Test
	public void spriteFramesLoopOrStopOnePastTheEnd() {
		Sprite sprite = new Sprite("/spx/h1.sprite", "/spx/h1.png");
		sprite.setAction(1);
		int count = sprite.getFrameCount();
		assertTrue(count > 1);
		// count steps run past the last frame, so getFrame reads lastFrame + 1 and isDone is true.
		// Setting the same action again keeps that position.
		for (int i = 0; i < count; i++) {
			sprite.nextFrame();
		}
		assertTrue(sprite.isDone());
		assertEquals(sprite.lastFrame + 1, sprite.getFrame());
		sprite.setAction(1);
		assertEquals(sprite.lastFrame + 1, sprite.getFrame());
		// Switching to another action and back restarts action 1. With loop on, count steps wrap
		// back to frame 0.
		sprite.setAction(0);
		sprite.setAction(1);
		sprite.loop = true;
		for (int i = 0; i < count; i++) {
			sprite.nextFrame();
		}
		assertEquals(0, sprite.getFrame());
		assertFalse(sprite.isDone());
	}
}
