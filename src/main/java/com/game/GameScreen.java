package com.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.Hotspot;
import unnamed.ImageMarker;
import unnamed.MapView;
import unnamed.NewMap;

/**
 * The one canvas: runs the game loop on its own thread and hands paint and keys to whatever is
 * showing. gameState: 1-3 splash, 5 title, 6 field, 7 battle, 8 back to the title. On the field
 * subState says what lies over the map: 1 nothing, 2 a speech bubble, 6 a message box, 3 the
 * party menu, 4 the system menu, 5 the shop, 7 a script choice, 9 the world map. flow: 0 the
 * script runs, 1 the player walks, 2 the script waits.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
	private static final int FRAME_MILLIS = 60;
	private static final int STEP = 4;

	public static int gameState;
	public static int flow = 1;
	public static int subState = 1;
	public static boolean debugMode;
	public static int missionId;
	public static int missionIndex;
	public static int score;
	public static int currentChapter;
	public static boolean resumeSave;
	public static int progress;
	/** Set while a battle is being entered, cleared by its loading. */
	public static boolean enteringBattle;
	/** True while a GridEffect fade runs. */
	public static boolean fading;
	public static boolean inTransition;
	/** The quest-log entry shown, counted from entry 9 of /renwu.bin. */
	public static int questEntry;
	public static Image shadowImage1;
	public static Image shadowImage2;
	public static Image gantImage;
	public static Image[] tbImages;
	public static MenuPanel uiAssets;
	public static BgmPlayer bgm = new BgmPlayer();
	/** The dialogue bubble and message box of the field and of the battle. */
	public static SpeechBubble dialog;

	private static GameMIDlet midlet;
	static GameScreen instance;
	private static SplashTimer splash;
	private static MainMenuCanvas mainMenu;
	private static ScriptRunner runner;
	private static Menu choice;
	private static MapView worldMap;
	private static BattleScene battleScene;
	private static GridEffect fade;
	private static boolean blackout;
	private static boolean running;
	private static boolean paused;
	private static int heldKey;

	private static int waitCount;
	private static boolean inputLocked;
	private static boolean flying;
	private static boolean autoMove;
	private static int sceneMode;
	private static int shakeCount;
	private static int countdown;
	private static String notice;
	private static int noticeCount;
	private static Image cardImage;
	private static String cardText;
	private static int cardCount;
	private static int[] flashRect;
	private static int flashCount;
	private static int fxId;
	private static int fxX;
	private static int fxY;
	private static int markerX;
	private static int markerY;
	private static boolean markerShown;
	private static Wanderer follower;
	private static int cameraTargetX = -1;
	private static int cameraTargetY;
	private static int cameraSpeed;
	private static boolean gameOver;
	private static boolean tutorial;
	/** True from a script's start to its op 88. */
	private static boolean scriptActive;
	private static Hotspot lastZone;

	/** What the script moves: an actor (Role or Wanderer) walking to a target. */
	private static Object[] movers = new Object[0];
	private static int[][] moveTargets = new int[0][];

	private static int savedX;
	private static int savedY;
	private static byte savedMap;

	public GameScreen(GameMIDlet owner) {
		midlet = owner;
		instance = this;
		setFullScreenMode(true);
		gameState = 1;
		splash = new SplashTimer();
		running = true;
		new Thread(this).start();
	}

	public void pause() {
		paused = true;
		bgm.stop();
	}

	public void resume() {
		paused = false;
		if (gameState >= 5 && gameState <= 7) {
			bgm.play(bgm.currentTrack);
		}
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				synchronized (this) {
					try {
						update();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
				repaint();
				serviceRepaints();
			}
			long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One frame of everything but drawing. */
	private void update() {
		switch (gameState) {
		case 1:
			// Phase 1 shows while the canvas loads what the field draws, then the logo runs.
			shadowImage1 = loadImage("/ui/yy1.png");
			shadowImage2 = loadImage("/ui/yy2.png");
			gantImage = loadImage("/ui/gant.png");
			tbImages = new Image[3];
			for (int i = 0; i < tbImages.length; i++) {
				tbImages[i] = loadImage("/ui/tb" + i + ".png");
			}
			dialog = new SpeechBubble();
			gameState = 2;
			break;
		case 5:
			if (uiAssets == null) {
				uiAssets = new MenuPanel();
				// The images MenuPanel leaves to its owner.
				for (int i = 20; i < uiAssets.iconImages.length; i++) {
					uiAssets.iconImages[i] = loadImage("/ui/ju" + i + ".png");
				}
				for (int i = 0; i < uiAssets.boxImages.length; i++) {
					uiAssets.boxImages[i] = loadImage("/ui/k" + i + ".png");
				}
				for (int i = 0; i < uiAssets.tileImages.length; i++) {
					uiAssets.tileImages[i] = loadImage("/ui/t" + i + ".png");
				}
				GameData.gameMenu = new GameMenu();
				// The images GameMenu leaves to its owner: the board's entries and the achievements.
				for (int i = 1; i < GameData.gameMenu.boardIcons.length; i++) {
					GameData.gameMenu.boardIcons[i] = loadImage("/ui/jsb" + i + ".png");
				}
				for (int i = 0; i < GameData.gameMenu.achievementIcons.length; i++) {
					GameData.gameMenu.achievementIcons[i] = loadImage("/ui/cj" + i + ".png");
				}
			}
			if (mainMenu == null) {
				mainMenu = new MainMenuCanvas();
			}
			break;
		case 6:
			updateField();
			break;
		case 7:
			if (BattleScene.state == 17) {
				// The loading screen: one step of the battle's load a frame.
				progress += 5;
				battleScene.load();
				if (progress >= 95) {
					BattleScene.state = 1;
					if (tutorial) {
						tutorial = false;
						battleScene.startTutorial();
					}
				}
			} else {
				battleScene.update();
			}
			break;
		case 8:
			backToTitle();
			break;
		}
	}

	protected void paint(Graphics g) {
		synchronized (this) {
			try {
				paintState(g);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private void paintState(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (gameState) {
		case 1:
		case 2:
		case 3:
			fillScreen(g, 0xffffff);
			splash.render(g, gameState);
			break;
		case 5:
			if (mainMenu != null) {
				mainMenu.paint(g);
			}
			break;
		case 6:
			paintField(g);
			break;
		case 7:
			if (BattleScene.state == 17) {
				fillScreen(g, 0);
				g.setColor(0xffffff);
				TextRenderer.drawText(g, "读取中..." + progress + "%", screenWidth / 2, screenHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				battleScene.paint(g);
			}
			break;
		}
		if (noticeCount > 0) {
			int width = GameData.font.stringWidth(notice) + 20;
			MenuPanel.drawFrame(g, (screenWidth - width) / 2, screenHeight / 2 - 15, width, 30, 1, 0xce893b,
					uiAssets.iconImages[27]);
			g.setColor(0xffffff);
			TextRenderer.drawText(g, notice, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	protected void keyPressed(int keyCode) {
		synchronized (this) {
			try {
				handleKey(keyCode);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	protected void keyReleased(int keyCode) {
		if (keyCode == heldKey) {
			heldKey = 0;
		}
	}

	private void handleKey(int key) {
		switch (gameState) {
		case 2:
		case 3:
			splash.skip();
			break;
		case 5:
			if (mainMenu != null) {
				mainMenu.handleKey(key);
			}
			break;
		case 6:
			fieldKey(key);
			break;
		case 7:
			if (BattleScene.state != 17) {
				battleScene.keyPressed(key);
			}
			break;
		}
	}

	// ---------------------------------------------------------------- title

	/** Back to the title menu (gameState 8: the system menu, a defeat, script op 92). */
	private static void backToTitle() {
		subState = 1;
		flow = 1;
		runner = null;
		scriptActive = false;
		// What a script left running belongs to the game left behind, not to the next one.
		countdown = 0;
		flying = false;
		GameData.initialize();
		mainMenu = new MainMenuCanvas();
		gameState = 5;
		bgm.play(0);
	}

	public static void openPlatformLink() {
		try {
			midlet.platformRequest(GameData.serverUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void exitGame(boolean unconditional) throws MIDletStateChangeException {
		running = false;
		bgm.stop();
		midlet.exit();
	}

	/** Drops the title screen once a game has started from it. */
	public static void releaseMainMenu() {
		mainMenu = null;
	}

	/** Opens the save store for the game being played. */
	public static void openSaveStore() {
		try {
			GameData.recordStore = RecordStore.openRecordStore(GameData.recordStoreName, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Leaves the title: a new game on the first map, or the save when resumeSave is set. */
	public static void startLoadGame() {
		gameState = 6;
		subState = 1;
		if (resumeSave) {
			MenuPanel.loadGame(GameData.recordStore, GameData.recordStoreName, GameData.currentMap);
			resumeSave = false;
		} else {
			changeMap(1);
			Role leader = GameData.party[0];
			for (int i = 0; i < GameData.party.length; i++) {
				GameData.party[i].setPosition(GameData.currentMap.startX, GameData.currentMap.startY);
			}
			GameData.currentMap.follow(leader.posX, leader.posY);
			startScript(0);
		}
	}

	/** Script op 35: the script's own jump to another map with its start point. */
	public static void jumpToMap(int map) {
		changeMap(map);
		for (int i = 0; i < GameData.party.length; i++) {
			GameData.party[i].setPosition(GameData.currentMap.startX, GameData.currentMap.startY);
		}
	}

	// ---------------------------------------------------------------- field

	/** Loads a map with its NPCs and monsters and plays its music; the party stays where it is. */
	private static void changeMap(int id) {
		GameData.currentMap.loadMap(id);
		lastZone = null;
		follower = null;
		flying = false;
		movers = new Object[0];
		moveTargets = new int[0][];
		playMusic(GameData.currentMap.music);
	}

	/** Runs entry of the current map's script chunk (/ms/mss<map id>.bin). */
	private static void startScript(int entry) {
		if (runner == null) {
			runner = new ScriptRunner();
		}
		runner.loadChunk(GameData.currentMap.mapId);
		runner.jumpTo((byte) entry);
		flow = 0;
		scriptActive = true;
	}

	private static boolean scriptWaits() {
		return subState != 1 || waitCount > 0 || movers.length > 0 || fxId != 0 || cardCount > 0
				|| cameraTargetX >= 0 || fading || autoMove;
	}

	private void updateField() {
		// A battle with a roaming monster hands back flow 0 with no script to go on.
		if (flow == 0 && !scriptActive) {
			flow = 1;
		}
		if (subState == 7 && flow == 0) {
			choice = null;
			subState = 1;
		}
		if (noticeCount > 0) {
			noticeCount--;
		}
		if (shakeCount > 0) {
			shakeCount--;
		}
		if (flashCount > 0) {
			flashCount--;
		}
		if (cardCount > 0) {
			cardCount--;
		}
		if (waitCount > 0) {
			waitCount--;
		}
		if (countdown > 0 && --countdown == 0) {
			showGameOverScreen();
		}
		if (gameOver || subState == 3 || subState == 4 || subState == 5 || subState == 9) {
			return;
		}
		moveActors();
		moveCameraStep();
		if (autoMove && !stepLeader(facing(GameData.party[0]))) {
			autoMove = false;
		}
		// The script runs until it waits for something or ends.
		while (flow == 0 && gameState == 6 && !scriptWaits()) {
			runner.execute(this);
		}
		if (gameState != 6) {
			return;
		}
		for (int i = 0; i < GameData.npcs.length; i++) {
			if (GameData.npcs[i] != follower && indexOfMover(GameData.npcs[i]) < 0) {
				GameData.npcs[i].update();
			}
		}
		if (flow == 1 && subState == 1) {
			for (int i = 0; i < GameData.monsters.length; i++) {
				GameData.monsters[i].update();
			}
			if (heldKey != 0 && !inputLocked) {
				int dir = direction(heldKey);
				if (dir != 0) {
					stepLeader(dir);
				}
			}
			Role leader = GameData.party[0];
			if (heldKey == 0 && leader.heroSprite.getAction() % 2 == 1) {
				leader.heroSprite.setAction(leader.heroSprite.getAction() - 1);
			}
			checkZones();
			checkMonsters();
		}
		followLeader();
		if (gameState == 6) {
			Role leader = GameData.party[0];
			GameData.currentMap.follow(leader.posX, leader.posY);
		}
	}

	/** 1 down, 2 up, 3 left, 4 right for a direction key, else 0. */
	private static int direction(int key) {
		switch (key) {
		case -2:
		case 56:
			return 1;
		case -1:
		case 50:
			return 2;
		case -3:
		case 52:
			return 3;
		case -4:
		case 54:
			return 4;
		}
		return 0;
	}

	private static int facing(Role role) {
		return role.heroSprite.getAction() / 2 + 1;
	}

	/** The leader walks one step; false when the map or an NPC is in the way. */
	private static boolean stepLeader(int dir) {
		Role leader = GameData.party[0];
		int dx = dir == 3 ? -STEP : dir == 4 ? STEP : 0;
		int dy = dir == 1 ? STEP : dir == 2 ? -STEP : 0;
		leader.heroSprite.setAction(dir * 2 - 1);
		if (!canStand(leader.posX + dx, leader.posY + dy)) {
			return false;
		}
		leader.move(dx, dy);
		return true;
	}

	/**
	 * True when a hero standing at x, y overlaps no blocked cell and no NPC but the follower and
	 * those the leader already overlaps, which he may step away from.
	 */
	private static boolean canStand(int x, int y) {
		if (GameData.currentMap.isBlocked(x - 10, y - 10, 20, 13, flying)) {
			return false;
		}
		Rect now = GameData.party[0].getHitbox();
		for (int i = 0; i < GameData.npcs.length; i++) {
			Wanderer npc = GameData.npcs[i];
			if (npc != follower && npc.sprite.visible && Collide.intersects(x - 10, y - 10, 20, 13, npc.hitX, npc.hitY, npc.hitW, npc.hitH)
					&& !Collide.intersects(now.x, now.y, now.width, now.height, npc.hitX, npc.hitY, npc.hitW, npc.hitH)) {
				return false;
			}
		}
		return true;
	}

	/** Each other member walks after the one before it. */
	private static void followLeader() {
		for (int i = 1; i < GameData.party.length; i++) {
			if (indexOfMover(GameData.party[i]) < 0) {
				walkTowards(GameData.party[i], GameData.party[i - 1].posX, GameData.party[i - 1].posY, 20);
			}
		}
		if (follower != null) {
			Role last = GameData.party[GameData.party.length - 1];
			walkTowards(follower, last.posX, last.posY, 24);
		}
	}

	/** Steps an actor towards x, y until it is within gap; true once there. */
	private static boolean walkTowards(Object actor, int x, int y, int gap) {
		int posX = actor instanceof Role ? ((Role) actor).posX : ((Wanderer) actor).posX;
		int posY = actor instanceof Role ? ((Role) actor).posY : ((Wanderer) actor).posY;
		Sprite sprite = actor instanceof Role ? ((Role) actor).heroSprite : ((Wanderer) actor).sprite;
		int dx = x - posX;
		int dy = y - posY;
		if (Math.abs(dx) + Math.abs(dy) <= gap) {
			if (sprite.getAction() % 2 == 1) {
				sprite.setAction(sprite.getAction() - 1);
			}
			return true;
		}
		int stepX = Math.max(-STEP, Math.min(STEP, dx));
		int stepY = Math.max(-STEP, Math.min(STEP, dy));
		if (Math.abs(dx) >= Math.abs(dy)) {
			sprite.setAction(dx < 0 ? 5 : 7);
		} else {
			sprite.setAction(dy < 0 ? 3 : 1);
		}
		if (actor instanceof Role) {
			((Role) actor).move(stepX, stepY);
		} else {
			((Wanderer) actor).posX += stepX;
			((Wanderer) actor).posY += stepY;
		}
		return false;
	}

	private static int indexOfMover(Object actor) {
		for (int i = 0; i < movers.length; i++) {
			if (movers[i] == actor) {
				return i;
			}
		}
		return -1;
	}

	/** Sends an actor to x, y; the script waits until all have arrived. */
	private static void addMover(Object actor, int x, int y) {
		int index = indexOfMover(actor);
		if (index < 0) {
			Object[] grown = new Object[movers.length + 1];
			int[][] targets = new int[movers.length + 1][];
			System.arraycopy(movers, 0, grown, 0, movers.length);
			System.arraycopy(moveTargets, 0, targets, 0, movers.length);
			index = movers.length;
			movers = grown;
			moveTargets = targets;
			movers[index] = actor;
		}
		moveTargets[index] = new int[] { x, y };
	}

	private static void moveActors() {
		for (int i = movers.length - 1; i >= 0; i--) {
			if (walkTowards(movers[i], moveTargets[i][0], moveTargets[i][1], 0)) {
				Object[] shrunk = new Object[movers.length - 1];
				int[][] targets = new int[movers.length - 1][];
				System.arraycopy(movers, 0, shrunk, 0, i);
				System.arraycopy(movers, i + 1, shrunk, i, movers.length - i - 1);
				System.arraycopy(moveTargets, 0, targets, 0, i);
				System.arraycopy(moveTargets, i + 1, targets, i, movers.length - i - 1);
				movers = shrunk;
				moveTargets = targets;
			}
		}
	}

	private static void moveCameraStep() {
		if (cameraTargetX < 0) {
			return;
		}
		NewMap map = GameData.currentMap;
		int dx = Math.max(-cameraSpeed, Math.min(cameraSpeed, cameraTargetX - map.cameraX));
		int dy = Math.max(-cameraSpeed, Math.min(cameraSpeed, cameraTargetY - map.cameraY));
		int oldX = map.cameraX;
		int oldY = map.cameraY;
		map.moveView(dx, dy);
		if (map.cameraX == oldX && map.cameraY == oldY) {
			cameraTargetX = -1;
		}
	}

	/** Doors take the party to another map; script zones run their entry on the step in. */
	private static void checkZones() {
		Rect box = GameData.party[0].getHitbox();
		Hotspot door = GameData.currentMap.findZone(NewMap.DOOR, box.x, box.y, box.width, box.height);
		Hotspot zone = GameData.currentMap.findZone(NewMap.SCRIPT, box.x, box.y, box.width, box.height);
		Hotspot entered = door != null ? door : zone;
		Hotspot last = lastZone;
		lastZone = entered;
		if (entered != null && entered != last) {
			if (entered == door) {
				enterDoor(door);
			} else {
				startScript(zone.id);
			}
		}
	}

	/** The party comes out of the door of the other map that leads back here. */
	private static void enterDoor(Hotspot door) {
		int from = GameData.currentMap.mapId;
		changeMap(door.id);
		int x = GameData.currentMap.startX;
		int y = GameData.currentMap.startY;
		for (int i = 0; i < GameData.currentMap.zones.length; i++) {
			Hotspot back = GameData.currentMap.zones[i];
			if (back.kind == NewMap.DOOR && back.id == from) {
				x = back.x + back.width / 2;
				y = back.y + back.height / 2;
				lastZone = back;
			}
		}
		for (int i = 0; i < GameData.party.length; i++) {
			GameData.party[i].setPosition(x, y);
		}
		GameData.currentMap.follow(x, y);
		if (GameData.currentMap.enterEntry >= 0) {
			startScript(GameData.currentMap.enterEntry);
		}
	}

	/** Touching a roaming monster starts a battle with the enemy of its kind. */
	private static void checkMonsters() {
		Rect box = GameData.party[0].getHitbox();
		for (int i = 0; i < GameData.monsters.length; i++) {
			Monster monster = GameData.monsters[i];
			if (monster.active && Collide.intersects(box.x, box.y, box.width, box.height, monster.posX - monster.hitWidth / 2,
					monster.posY - monster.hitHeight, monster.hitWidth, monster.hitHeight)) {
				monster.active = false;
				startBattle(1, new int[] { monster.enemyId });
				return;
			}
		}
	}

	private void fieldKey(int key) {
		if (gameOver) {
			if (key == -5 || key == 53) {
				gameOver = false;
				gameState = 8;
			}
			return;
		}
		switch (subState) {
		case 2:
			dialog.onKey(key);
			return;
		case 6:
			dialog.onKeyBox(key);
			return;
		case 3:
			uiAssets.handleKey(key);
			return;
		case 4:
			uiAssets.handleSystemKey(key);
			return;
		case 5:
			GameData.gameMenu.handleKey(key);
			return;
		case 7:
			choice.onKey(runner, flow, key);
			return;
		case 9:
			if (key == -7) {
				worldMap = null;
				subState = 1;
			} else if (direction(key) != 0) {
				worldMap.scrollBy(new int[] { 0, 2, 1, 3, 4 }[direction(key)], 6);
			}
			return;
		}
		if (flow != 1 || inputLocked) {
			return;
		}
		if (direction(key) != 0) {
			heldKey = key;
			stepLeader(direction(key));
			return;
		}
		switch (key) {
		case -5:
		case 53:
			talk();
			break;
		case -6:
		case -7:
			// Where each member stands: the menus put the party back there when they close.
			for (int i = 0; i < GameData.party.length; i++) {
				GameData.memberX[i] = GameData.party[i].posX;
				GameData.memberY[i] = GameData.party[i].posY;
				GameData.memberAction[i] = GameData.party[i].heroSprite.getAction();
			}
			subState = key == -6 ? 3 : 4;
			break;
		case 55:
			worldMap = new MapView(GameData.currentMap.mapId);
			subState = 9;
			break;
		}
	}

	/** Fire: the NPC in front of the leader, else the zone under the leader. */
	private static void talk() {
		Role leader = GameData.party[0];
		int dir = facing(leader);
		int x = leader.posX + (dir == 3 ? -16 : dir == 4 ? 16 : 0);
		int y = leader.posY + (dir == 1 ? 16 : dir == 2 ? -16 : 0);
		for (int i = 0; i < GameData.npcs.length; i++) {
			Wanderer npc = GameData.npcs[i];
			if (npc.sprite.visible && GameData.currentMap.npcEntries[i] >= 0
					&& Collide.intersects(x - 10, y - 10, 20, 13, npc.hitX, npc.hitY, npc.hitW, npc.hitH)) {
				// The NPC turns to face the leader.
				npc.sprite.setAction((dir % 2 == 1 ? dir : dir - 2) * 2);
				startScript(GameData.currentMap.npcEntries[i]);
				return;
			}
		}
		Rect box = leader.getHitbox();
		Hotspot zone = GameData.currentMap.findZone(NewMap.SCRIPT, box.x, box.y, box.width, box.height);
		if (zone != null) {
			startScript(zone.id);
			return;
		}
		Hotspot sign = GameData.currentMap.findZone(0, x - 10, y - 10, 20, 13);
		if (sign != null) {
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < sign.lines.length; i++) {
				text.append(sign.lines[i]).append('n');
			}
			dialog.setBoxText(text.toString(), false);
		}
	}

	private void paintField(Graphics g) {
		NewMap map = GameData.currentMap;
		int shake = shakeCount > 0 ? (shakeCount % 2 == 0 ? 3 : -3) : 0;
		g.translate(shake, 0);
		fillScreen(g, 0);
		map.paintGround(g);
		// Everything that stands on the map, drawn from the top of the screen down.
		ImageMarker[] objects = map.getStandingObjects();
		Drawable[] all = new Drawable[objects.length + GameData.npcs.length + GameData.monsters.length
				+ GameData.party.length];
		int count = 0;
		for (int i = 0; i < objects.length; i++) {
			all[count++] = objects[i];
		}
		for (int i = 0; i < GameData.npcs.length; i++) {
			if (GameData.npcs[i].sprite.visible) {
				all[count++] = GameData.npcs[i];
			}
		}
		for (int i = 0; i < GameData.monsters.length; i++) {
			all[count++] = GameData.monsters[i];
		}
		for (int i = GameData.party.length - 1; i >= 0; i--) {
			all[count++] = GameData.party[i];
		}
		for (int i = 1; i < count; i++) {
			Drawable d = all[i];
			int j = i - 1;
			for (; j >= 0 && all[j].getY() > d.getY(); j--) {
				all[j + 1] = all[j];
			}
			all[j + 1] = d;
		}
		for (int i = 0; i < count; i++) {
			all[i].draw(g, map.cameraX, map.cameraY);
		}
		if (markerShown && (System.currentTimeMillis() / 200) % 2 == 0) {
			g.drawImage(gantImage, markerX - map.cameraX, markerY - map.cameraY, Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (fxId != 0) {
			SkillEffect.getInstance().drawSkill(g, fxId, 1, fxX - map.cameraX, fxY - map.cameraY);
			if (SkillEffect.getInstance().releaseIfDone()) {
				fxId = 0;
			}
		}
		g.translate(-shake, 0);
		if (sceneMode != 0) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, 30);
			g.fillRect(0, screenHeight - 30, screenWidth, 30);
		}
		if (flashCount > 0) {
			g.setColor(flashRect[4]);
			g.fillRect(flashRect[0], flashRect[1], flashRect[2], flashRect[3]);
		}
		if (blackout) {
			fillScreen(g, 0);
		} else if (fading) {
			fade.drawGrid(g, 0);
		}
		if (countdown > 0) {
			g.setColor(0xffffff);
			TextRenderer.drawText(g, String.valueOf(countdown * FRAME_MILLIS / 1000), screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
		}
		if (cardCount > 0) {
			MenuPanel.drawFrame(g, 20, 110, 200, 100, 1, 0xce893b, uiAssets.iconImages[27]);
			if (cardImage != null) {
				g.drawImage(cardImage, 30, 160, Graphics.LEFT | Graphics.VCENTER);
			}
			g.setColor(0xffffff);
			TextRenderer.drawWrapped(g, cardText, 80, 120, 130, 80, 0);
		}
		switch (subState) {
		case 2:
			dialog.drawBubble(g);
			break;
		case 6:
			dialog.drawPanel(g);
			break;
		case 3:
			uiAssets.paintScene(g);
			break;
		case 4:
			uiAssets.paintSystemMenu(g);
			break;
		case 5:
			GameData.gameMenu.paint(g);
			break;
		case 7:
			choice.draw(g);
			break;
		case 9:
			worldMap.paint(g, GameData.font);
			break;
		}
		if (gameOver) {
			fillScreen(g, 0);
			g.setColor(0xff0000);
			TextRenderer.drawText(g, "游戏结束", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	// ---------------------------------------------------------------- battle

	/** Loads a battle against the enemies of /enemy.bin with these ids. */
	private static void startBattle(int stage, int[] enemyIds) {
		Hero[] enemies = new Hero[enemyIds.length];
		for (int i = 0; i < enemies.length; i++) {
			Hero record = GameData.enemyTable.getEnemy(enemyIds[i]);
			enemies[i] = new Hero();
			enemies[i].typeId = record.typeId;
			enemies[i].name = record.name;
			enemies[i].hp = record.hp;
			enemies[i].hpMax = record.hpMax;
			enemies[i].defense = record.defense;
			enemies[i].minAttack = record.minAttack;
			enemies[i].maxAttack = record.maxAttack;
			enemies[i].luck = record.luck;
			enemies[i].level = record.level;
			enemies[i].rank = record.rank;
			enemies[i].expGain = record.expGain;
			enemies[i].goldGain = record.goldGain;
			enemies[i].dropItem1 = record.dropItem1;
			enemies[i].dropItem2 = record.dropItem2;
			enemies[i].dropItem3 = record.dropItem3;
			enemies[i].dropChance1 = record.dropChance1;
			enemies[i].dropChance2 = record.dropChance2;
			enemies[i].dropChance3 = record.dropChance3;
			enemies[i].armorPierce = record.armorPierce;
			enemies[i].actionRate = record.actionRate;
			enemies[i].noEscape = record.noEscape;
			enemies[i].sprite = new Sprite("/spx/n" + record.typeId + ".sprite", "/spx/n" + record.typeId + ".png");
		}
		GameData.enemies = enemies;
		for (int i = 0; i < GameData.party.length; i++) {
			Role hero = GameData.party[i];
			GameData.memberX[i] = hero.posX;
			GameData.memberY[i] = hero.posY;
			GameData.memberAction[i] = hero.heroSprite.getAction();
			hero.sprite = new Sprite("/spx/b.sprite", "/spx/b.png");
		}
		// endBattle rebuilds the map sprites it finds released.
		for (int i = 0; i < GameData.npcs.length; i++) {
			GameData.npcs[i].animIndex = GameData.npcs[i].sprite.getAction();
			GameData.npcs[i].sprite = null;
		}
		for (int i = 0; i < GameData.monsters.length; i++) {
			GameData.monsters[i].sprite = null;
		}
		battleScene = new BattleScene();
		battleScene.setup(stage, GameData.party, enemies, 0);
		progress = 10;
		enteringBattle = true;
		BattleScene.state = 17;
		playMusic(3);
		gameState = 7;
	}

	/** Script op 12: a battle on stage against enemy id, the script waiting until it ends. */
	public void startBattleAt(int stage, int enemyId) {
		startBattle(stage, new int[] { enemyId });
	}

	/** Script op 83: a battle against the first enemy that opens with the battle tutorial. */
	public static void startTutorial() {
		tutorial = true;
		startBattle(1, new int[] { 1 });
	}

	/** The battle's result music: 0 a defeat, 1 a victory. */
	public static void playResultMusic(int result) {
		playMusic(result == 1 ? 4 : 5);
	}

	/** The map's music again, after a battle or when the sound is switched back on. */
	public static void playMapMusic() {
		playMusic(GameData.currentMap.music);
	}

	// ---------------------------------------------------------------- party

	/**
	 * Raises the 济世榜 score: each achievement claimed adds 8 ("成就点+8") and script op 15 adds
	 * a side quest's reward. A new game sets the score to 0 and a save keeps it.
	 */
	public static void addScore(int amount) {
		score += amount;
	}

	/**
	 * Every member gains exp, and levels while it has enough; as after a battle, a level-up keeps
	 * only the exp that went past the level.
	 */
	public static void addExp(int amount) {
		for (int i = 0; i < GameData.party.length; i++) {
			Role role = GameData.party[i];
			role.exp += amount;
			while (role.exp >= role.expNeeded) {
				role.exp -= role.expNeeded;
				role.level++;
				role.levelUp();
			}
		}
	}

	public static void subtractExp(int amount) {
		for (int i = 0; i < GameData.party.length; i++) {
			GameData.party[i].exp = Math.max(0, GameData.party[i].exp - amount);
		}
	}

	/** One item of this row (0 consumables, 1 equipment, 2 materials) into the inventory. */
	public static void addItemCount(int row, int id) {
		Inventory inventory = GameData.party[0].inventory;
		if (row == 0) {
			inventory.addConsumable(id);
		} else if (row == 1) {
			inventory.addEquipment(id);
		} else {
			inventory.addMaterial((byte) id);
		}
	}

	/** A new member of this type joins at the leader, raised to level. */
	public void joinParty(int type, int newLevel) {
		Role leader = GameData.party[0];
		Role role = new Role(type, leader.posX, leader.posY);
		role.inventory = leader.inventory;
		role.level = 1;
		role.resetStats();
		while (role.level < newLevel) {
			role.level++;
			role.levelUp();
		}
		role.hp = role.hpMax;
		role.mp = role.mpMax;
		Role[] party = new Role[GameData.party.length + 1];
		System.arraycopy(GameData.party, 0, party, 0, GameData.party.length);
		party[party.length - 1] = role;
		GameData.party = party;
		GameData.partyRoles = party;
	}

	/** Places member actor (1-based) at x, y facing dir (1 down, 2 up, 3 left, 4 right). */
	public static void placeMember(int actor, int x, int y, int dir) {
		Role role = GameData.party[actor - 1];
		role.setPosition(x, y);
		role.heroSprite.setAction((dir - 1) * 2);
	}

	public static void setPlayerDirection(int dir) {
		GameData.party[0].heroSprite.setAction((dir - 1) * 2);
	}

	/** Member actor walks to x, y; the script waits. */
	public void startMove(int actor, int x, int y, int speed, int unused) {
		addMover(GameData.party[actor - 1], x, y);
	}

	/** Member actor is pushed distance pixels in dir (1 down, 2 up, 3 left, 4 right). */
	public void startSlide(int actor, int dir, int distance, int speed, int unused1, int unused2) {
		Role role = GameData.party[actor - 1];
		addMover(role, role.posX + (dir == 3 ? -distance : dir == 4 ? distance : 0),
				role.posY + (dir == 1 ? distance : dir == 2 ? -distance : 0));
	}

	/** The party goes to map at x, y. */
	public void teleport(int map, int dir, int x, int y) {
		changeMap(map);
		for (int i = 0; i < GameData.party.length; i++) {
			placeMember(i + 1, x, y, dir);
		}
		GameData.currentMap.follow(x, y);
	}

	/** The leader walks on in the way it faces until something stops it; the script waits. */
	public void enableAutoMove() {
		autoMove = true;
	}

	/** The party may cross the water until clearFlyFlag or another map. */
	public void startFlying() {
		flying = true;
	}

	public void clearFlyFlag() {
		flying = false;
	}

	public void showNoSwim() {
		showMessage("这里不能游泳！", false);
	}

	// ---------------------------------------------------------------- NPCs

	/** The place in GameData.npcs of NPC number id (Wanderer.index), or -1. */
	private static int npcIndex(int id) {
		for (int i = 0; i < GameData.npcs.length; i++) {
			if (GameData.npcs[i].index == id) {
				return i;
			}
		}
		return -1;
	}

	private static Wanderer npc(int id) {
		return GameData.npcs[npcIndex(id)];
	}

	/** A new NPC with this id, sprite and script entry at x, y, facing dir. */
	private static void addWanderer(int id, int spriteId, int x, int y, int dir, int entry) {
		int count = GameData.npcs.length;
		Wanderer npc = new Wanderer(id, spriteId, x, y, id);
		npc.sprite.setAction((dir > 0 ? dir - 1 : 0) * 2);
		Wanderer[] grown = new Wanderer[count + 1];
		System.arraycopy(GameData.npcs, 0, grown, 0, count);
		grown[count] = npc;
		GameData.npcs = grown;
		byte[] entries = new byte[count + 1];
		System.arraycopy(GameData.currentMap.npcEntries, 0, entries, 0, count);
		entries[count] = (byte) entry;
		GameData.currentMap.npcEntries = entries;
	}

	public void addActorFromTable(int id, int spriteId, int x, int dir, int y, int entry, int unused) {
		addWanderer(id, spriteId, x, y, dir, entry);
	}

	public void addActor(int id, int spriteId, int x, int dir, int y, int entry, int unused1, int unused2, int unused3) {
		addWanderer(id, spriteId, x, y, dir, entry);
	}

	public void spawnActor(int id, int spriteId, int x, int dir, int y, int entry, int unused1, int unused2) {
		addWanderer(id, spriteId, x, y, dir, entry);
	}

	/** Like addActor, with the NPC's icon state last. */
	public void addFlaggedActor(int id, int spriteId, int x, int dir, int y, int entry, int unused1, int unused2,
			int unused3, int state) {
		addWanderer(id, spriteId, x, y, dir, entry);
		npc(id).state = (byte) state;
	}

	/** A roaming monster of enemy kind with sprite typeId inside the wander rectangle. */
	public void addMonster(int kind, int unused1, int typeId, int unused2, int x, int y, int width, int height) {
		Monster monster = new Monster(kind, typeId, x + width / 2, y + height / 2);
		monster.wanderX = x;
		monster.wanderY = y;
		monster.wanderWidth = width;
		monster.wanderHeight = height;
		Monster[] grown = new Monster[GameData.monsters.length + 1];
		System.arraycopy(GameData.monsters, 0, grown, 0, GameData.monsters.length);
		grown[GameData.monsters.length] = monster;
		GameData.monsters = grown;
	}

	/** Takes the NPC with this id off the map. */
	public static void removeNpc(int id) {
		int index = npcIndex(id);
		if (index < 0) {
			return;
		}
		Wanderer[] shrunk = new Wanderer[GameData.npcs.length - 1];
		byte[] entries = new byte[shrunk.length];
		System.arraycopy(GameData.npcs, 0, shrunk, 0, index);
		System.arraycopy(GameData.npcs, index + 1, shrunk, index, shrunk.length - index);
		System.arraycopy(GameData.currentMap.npcEntries, 0, entries, 0, index);
		System.arraycopy(GameData.currentMap.npcEntries, index + 1, entries, index, shrunk.length - index);
		GameData.npcs = shrunk;
		GameData.currentMap.npcEntries = entries;
	}

	public void removeActor(int id, int unused) {
		removeNpc(id);
	}

	/** Clears the icon over the NPC's head. */
	public static void clearNpcState(int id) {
		npc(id).state = 0;
	}

	/** The icon over the NPC's head: 1 to 4, 0 none. */
	public void setActorState(int id, int state) {
		npc(id).state = (byte) state;
	}

	public static void setNpcVisible(int id, int visible) {
		npc(id).sprite.visible = visible != 0;
	}

	public static void setNpcDirection(int id, int dir) {
		npc(id).sprite.setAction((dir - 1) * 2);
	}

	public static void setNpcAction(int id, int action) {
		npc(id).sprite.setAction(action);
	}

	public static void setNpcSprite(int id, int spriteId) {
		Wanderer npc = npc(id);
		npc.spriteId = spriteId;
		npc.sprite = new Sprite("/spx/n" + spriteId + ".sprite", "/spx/n" + spriteId + ".png");
	}

	/** The script entry the NPC runs when spoken to; -1 makes it silent. */
	public static void setNpcEntry(int id, int entry) {
		GameData.currentMap.npcEntries[npcIndex(id)] = (byte) entry;
	}

	/** Puts NPC id at x, y. */
	public void placeNpc(int x, int y, int id) {
		Wanderer npc = npc(id);
		npc.posX = x;
		npc.posY = y;
	}

	/** NPC id walks to x, y; the script waits. */
	public void moveNpcTo(int id, int x, int y, int speed) {
		addMover(npc(id), x, y);
	}

	/** NPC id walks dx along, then dy down; the script waits. */
	public void moveNpcPath(int id, int dx, int dy, int speed, int unused1, int unused2) {
		Wanderer npc = npc(id);
		addMover(npc, npc.posX + dx, npc.posY + dy);
	}

	/** Shifts every NPC by dx, dy. */
	public static void moveAllNpcs(int dx, int dy) {
		for (int i = 0; i < GameData.npcs.length; i++) {
			GameData.npcs[i].posX += dx;
			GameData.npcs[i].posY += dy;
		}
	}

	public static void swapNpcs(int a, int b) {
		Wanderer first = npc(a);
		Wanderer second = npc(b);
		int x = first.posX;
		int y = first.posY;
		first.posX = second.posX;
		first.posY = second.posY;
		second.posX = x;
		second.posY = y;
	}

	/** NPC id walks after the party; 0 lets it go. */
	public void setFollower(int id) {
		follower = id == 0 ? null : npc(id);
	}

	// ---------------------------------------------------------------- map

	/** Loads map id; the party stays where it is. */
	public static void loadMap(int id) {
		changeMap(id);
		GameData.currentMap.follow(GameData.party[0].posX, GameData.party[0].posY);
	}

	/** Closes the door zone that leads to map id. */
	public static void lockDoor(int id) {
		for (int i = 0; i < GameData.currentMap.zones.length; i++) {
			if (GameData.currentMap.zones[i].kind == NewMap.DOOR && GameData.currentMap.zones[i].id == id) {
				GameData.currentMap.zones[i].enabled = false;
			}
		}
	}

	public void setTile(int column, int row, int tile) {
		GameData.currentMap.setTile(column, row, tile);
	}

	/** Object index shows frame, shown when visible is not 0. */
	public void setMapItem(int index, int frame, int visible, int unused1, int unused2, int unused3, int unused4) {
		GameData.currentMap.placeObject(index, frame, visible);
	}

	/** A blinking marker over map point x, y; shown 0 takes it away. */
	public static void setMarker(int x, int y, int shown, int unused) {
		markerX = x;
		markerY = y;
		markerShown = shown != 0;
	}

	/** Pans the camera to x, y at speed pixels a frame; the script waits. */
	public static void moveCamera(int unused1, int unused2, int unused3, int unused4, int unused5, int x, int y, int speed) {
		cameraTargetX = x;
		cameraTargetY = y;
		cameraSpeed = speed > 0 ? speed : STEP;
	}

	public static void scrollCamera(int dx, int dy) {
		GameData.currentMap.moveView(dx, dy);
	}

	public static void startShake() {
		shakeCount = 20;
	}

	/** Remembers the map and the leader's place, for getSavedX, getSavedY and getSavedMap. */
	public static void saveLeaderPlace() {
		savedX = GameData.party[0].posX;
		savedY = GameData.party[0].posY;
		savedMap = (byte) GameData.currentMap.mapId;
	}

	public static int getSavedX() {
		return savedX;
	}

	public static int getSavedY() {
		return savedY;
	}

	public static byte getSavedMap() {
		return savedMap;
	}

	// ---------------------------------------------------------------- text

	/** A bubble over NPC targetId (type 1) or member targetId (type 0); the script waits. */
	public static void showBubble(int type, int targetId, int portrait, int unused, String title, String text) {
		dialog.showBubble((byte) type, targetId, portrait, title, text);
	}

	/** A box the script waits on until fire, or with wait false a notice that goes by itself. */
	public static void showMessage(String text, boolean wait) {
		if (wait) {
			dialog.setBoxText(text, true);
		} else {
			notice = text;
			noticeCount = 30;
		}
	}

	public static void showNotice(String text) {
		SpeechBubble.showMessage(text);
	}

	/** Full-screen text. */
	public static void showTitle(String text) {
		dialog.showText(text);
	}

	/** A card with portrait and text for frames; the script waits. */
	public void showCard(int portrait, String text, int frames) {
		cardImage = loadImage("/p" + portrait + ".png");
		cardText = text;
		cardCount = frames;
	}

	/** A choice: labels and jump entries, each list split at the letter n. */
	public void showChoice(String labels, String entries) {
		choice = new Menu(TextRenderer.wrapText(labels, 1000), TextRenderer.wrapText(entries, 1000));
		subState = 7;
		flow = 2;
	}

	/** Closes whatever text is open. */
	public void closeDialog() {
		dialog.reset();
		SpeechBubble.clearMessage();
	}

	// ---------------------------------------------------------------- effects and timing

	/** Skill animation id at map x, y; the script waits until it ends. */
	public static void startFx(int id, int x, int y) {
		fxId = id;
		fxX = x;
		fxY = y;
	}

	/** Skill animation id over the leader. */
	public void playFx(int id) {
		startFx(id, GameData.party[0].posX, GameData.party[0].posY);
	}

	public static void showEffectRect(int x, int y, int width, int height, int color) {
		flashRect = new int[] { x, y, width, height, color };
		flashCount = 10;
	}

	/** Darkens the screen until fadeIn. */
	public static void fadeOut() {
		blackout = true;
		waitCount = 5;
	}

	/** Uncovers the screen square by square; the script waits. */
	public static void fadeIn() {
		blackout = false;
		fade = new GridEffect(0, 0, screenWidth, screenHeight, true);
		fading = true;
	}

	/** Black bars above and below the field while mode is not 0. */
	public static void setSceneMode(int mode) {
		sceneMode = mode;
	}

	public static void waitFrames(int frames) {
		waitCount = frames;
	}

	public static void delay(int millis) {
		waitCount = millis / FRAME_MILLIS;
	}

	/** Frames left before the game is over, shown in seconds. */
	public static void setCountdown(int frames) {
		countdown = frames;
	}

	public static void lockInput() {
		inputLocked = true;
	}

	public static void unlockInput() {
		inputLocked = false;
	}

	public static void playMusic(int track) {
		bgm.play(track);
	}

	public static void stopMusic() {
		bgm.stop();
	}

	// ---------------------------------------------------------------- story

	public static void setStoryFlag(int flag) {
		GameData.flags[flag] = 1;
	}

	public static void setChapter(int chapter) {
		currentChapter = chapter;
	}

	/** Script op 88: the script is over and the player walks again. */
	public void endScript() {
		flow = 1;
		scriptActive = false;
		GameData.currentMap.viewLocked = false;
	}

	/** Script op 97: the herb shop. */
	public void openShop() {
		openMenu(0, true);
	}

	/** Script op 8: a screen of GameMenu; the script goes on when it closes. */
	public void openMenu(int mode, boolean fromScript) {
		GameData.gameMenu.enterMode(mode, 0);
		subState = 5;
		flow = 2;
	}

	/** Leaving a GameMenu screen opened for a purchase straight to the field. */
	public static void closeMenu() {
		subState = 1;
		flow = 1;
	}

	public void showGameOver() {
		showGameOverScreen();
	}

	/** "游戏结束" until fire, then the title. */
	private static void showGameOverScreen() {
		gameOver = true;
		countdown = 0;
	}

	/** The player's 济世榜 score, which addScore raises. */
	public static int getScore() {
		return score;
	}

	/** Script op 9: the quest shown in the quest log. */
	public void setQuestEntry(int entry, int unused1, int unused2, int unused3, int unused4) {
		questEntry = entry;
	}

	public static void clearQuestEntry() {
		questEntry = 0;
	}

	/** Script op 23: the leader takes the path of zone id (its script entry). */
	public void selectPath(int id, int unused) {
		startScript(id);
	}

	// ---------------------------------------------------------------- save

	/**
	 * Record 2 of a save: per member type, level, exp, hp, mp, equipment, skills, pills and
	 * money; then the inventory, the story flags and numbers, the achievements, and what the
	 * script left running: the countdown, the boat (flying), the marker and the place the hut
	 * (map 11) sends the party back to.
	 */
	public static byte[] saveGameData(Role[] party) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(party.length);
			for (int i = 0; i < party.length; i++) {
				Role role = party[i];
				out.writeByte(role.typeId);
				out.writeInt(role.level);
				out.writeInt(role.exp);
				out.writeInt(role.hp);
				out.writeInt(role.mp);
				out.write(new byte[] { role.weaponId, role.armorId, role.helmetId, role.charmId, role.accessoryId });
				out.write(role.skillIds);
				out.write(role.skillLevels);
				for (int j = 0; j < role.skillExp.length; j++) {
					out.writeShort(role.skillExp[j]);
				}
				out.write(new byte[] { role.attackPills, role.hpPills, role.mpPills, role.levelPills });
				out.writeInt(role.coins);
			}
			Inventory inventory = party[0].inventory;
			for (int row = 0; row < inventory.items.length; row++) {
				out.write(inventory.items[row]);
				out.write(inventory.counts[row]);
			}
			out.write(GameData.flags);
			out.writeBoolean(GameData.soundOn);
			out.writeBoolean(GameData.vibrateOn);
			out.writeInt(missionIndex);
			out.writeInt(currentChapter);
			out.writeInt(score);
			out.writeInt(questEntry);
			out.write(runner == null ? new byte[30] : runner.getRegisters());
			int[] achievements = GameData.gameMenu.achievementStates;
			for (int i = 0; i < achievements.length; i++) {
				out.writeInt(achievements[i]);
			}
			out.writeInt(missionId);
			out.writeInt(countdown);
			out.writeBoolean(flying);
			out.writeInt(markerX);
			out.writeInt(markerY);
			out.writeBoolean(markerShown);
			out.writeInt(savedX);
			out.writeInt(savedY);
			out.writeByte(savedMap);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes.toByteArray();
	}

	/** Rebuilds the party and the story from record 2; the map came from record 1 before. */
	public static void loadGameData(byte[] record) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		try {
			NewMap map = GameData.currentMap;
			Role[] party = new Role[in.readByte()];
			for (int i = 0; i < party.length; i++) {
				Role role = new Role(in.readByte(), map.startX, map.startY);
				role.level = in.readInt();
				role.exp = in.readInt();
				int hp = in.readInt();
				int mp = in.readInt();
				role.weaponId = in.readByte();
				role.armorId = in.readByte();
				role.helmetId = in.readByte();
				role.charmId = in.readByte();
				role.accessoryId = in.readByte();
				in.readFully(role.skillIds);
				in.readFully(role.skillLevels);
				for (int j = 0; j < role.skillExp.length; j++) {
					role.skillExp[j] = in.readShort();
				}
				role.attackPills = in.readByte();
				role.hpPills = in.readByte();
				role.mpPills = in.readByte();
				role.levelPills = in.readByte();
				role.coins = in.readInt();
				role.resetStats();
				role.hp = hp;
				role.mp = mp;
				role.heroSprite.setAction(map.startAction);
				if (i > 0) {
					role.inventory = party[0].inventory;
				}
				party[i] = role;
			}
			Inventory inventory = party[0].inventory;
			for (int row = 0; row < inventory.items.length; row++) {
				in.readFully(inventory.items[row]);
				in.readFully(inventory.counts[row]);
			}
			in.readFully(GameData.flags);
			GameData.soundOn = in.readBoolean();
			GameData.vibrateOn = in.readBoolean();
			missionIndex = in.readInt();
			currentChapter = in.readInt();
			score = in.readInt();
			questEntry = in.readInt();
			if (runner == null) {
				runner = new ScriptRunner();
			}
			in.readFully(runner.getRegisters());
			int[] achievements = GameData.gameMenu.achievementStates;
			for (int i = 0; i < achievements.length; i++) {
				achievements[i] = in.readInt();
			}
			missionId = in.readInt();
			countdown = in.readInt();
			flying = in.readBoolean();
			markerX = in.readInt();
			markerY = in.readInt();
			markerShown = in.readBoolean();
			savedX = in.readInt();
			savedY = in.readInt();
			savedMap = in.readByte();
			GameData.party = party;
			GameData.partyRoles = party;
			gameState = 6;
			subState = 1;
			lastZone = null;
			scriptActive = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
