package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.game.GameData;
import com.game.ImageCache;
import com.game.Monster;
import com.game.Wanderer;

/**
 * The field map: ground tiles, drawn objects, zones, and the NPCs and monsters it places.
 * A map is read from GameData.mapPath + "m" + id + ".bin" (DataInputStream layout):
 * UTF tile folder, byte music track, bytes columns, rows, tile size, then one byte a cell
 * (the tile n.png; negative -n is tile n and a cell nobody may enter); byte frame count, each
 * UTF file, byte layer, byte transform; byte object count, each byte frame, shorts x, y (bottom
 * left), byte state (0 hidden); byte zone count, each shorts id, x, y, width, height, byte kind
 * (1 a door to map id, 2 the script entry id, 0 a sign whose lines are read out), byte line
 * count and the lines; byte NPC count, each shorts sprite, x, y, bubble id, byte script entry
 * (an NPC's number for the script commands is its place in this list, from 1); byte monster
 * count, each bytes kind (its enemy), type (its sprite), shorts x, y and its wander rectangle
 * x, y, width, height; shorts start x, y; byte entry run on arrival (-1 none).
 */
public final class NewMap {
	public static final int DOOR = 1;
	public static final int SCRIPT = 2;

	/** The map's 1-based id, 0 before the first map is loaded. */
	public int mapId;
	public int cameraX;
	public int cameraY;
	/** While true the camera stays where the script put it instead of following the player. */
	public boolean viewLocked;
	public int music;
	public int columns;
	public int rows;
	public int tileSize;
	public int startX;
	public int startY;
	public int enterEntry;
	public int startAction;
	private String tileDir;
	private byte[] tiles;
	private FrameGroup frames;
	private ImageMarker[] objects;
	private byte[] objectFrames;
	public byte[] objectStates;
	public Hotspot[] zones;
	/** Script entry of each NPC, in the order of GameData.npcs. */
	public byte[] npcEntries;

	/** Pictures placed by the script (op 53): position and frame of each, slotCount in use. */
	public int slotCount;
	public int[] slotX = new int[10];
	public int[] slotY = new int[10];
	public byte[] slotFrame = new byte[10];

	/** Reads map id and places its NPCs and monsters; the party is not moved. */
	public final void loadMap(int id) {
		mapId = id;
		viewLocked = false;
		slotCount = 0;
		InputStream in = getClass().getResourceAsStream(GameData.mapPath + "m" + id + ".bin");
		DataInputStream din = new DataInputStream(in);
		try {
			tileDir = din.readUTF();
			music = din.readByte();
			columns = din.readByte() & 0xFF;
			rows = din.readByte() & 0xFF;
			tileSize = din.readByte() & 0xFF;
			tiles = new byte[columns * rows];
			din.readFully(tiles);
			Frame[] list = new Frame[din.readByte()];
			for (int i = 0; i < list.length; i++) {
				Image image = ImageCache.getInstance().getImage(tileDir, din.readUTF());
				list[i] = new Frame(image, din.readByte(), din.readByte());
			}
			frames = new FrameGroup(list);
			objects = new ImageMarker[din.readByte()];
			objectFrames = new byte[objects.length];
			objectStates = new byte[objects.length];
			for (int i = 0; i < objects.length; i++) {
				objectFrames[i] = din.readByte();
				objects[i] = new ImageMarker(din.readShort(), din.readShort(), list[objectFrames[i]]);
				objectStates[i] = din.readByte();
			}
			zones = new Hotspot[din.readByte()];
			for (int i = 0; i < zones.length; i++) {
				short zoneId = din.readShort();
				short x = din.readShort();
				short y = din.readShort();
				short w = din.readShort();
				short h = din.readShort();
				byte kind = din.readByte();
				String[] lines = new String[din.readByte()];
				for (int j = 0; j < lines.length; j++) {
					lines[j] = din.readUTF();
				}
				zones[i] = new Hotspot(zoneId, x, y, w, h, kind, lines);
			}
			// Wanderer and Monster look through the arrays built so far for a sprite to share, so
			// the arrays grow one entry at a time.
			int npcCount = din.readByte();
			npcEntries = new byte[npcCount];
			GameData.npcs = new Wanderer[0];
			for (int i = 0; i < npcCount; i++) {
				Wanderer npc = new Wanderer(i + 1, din.readShort(), din.readShort(), din.readShort(), din.readShort());
				npcEntries[i] = din.readByte();
				Wanderer[] grown = new Wanderer[i + 1];
				System.arraycopy(GameData.npcs, 0, grown, 0, i);
				grown[i] = npc;
				GameData.npcs = grown;
			}
			int monsterCount = din.readByte();
			GameData.monsters = new Monster[0];
			for (int i = 0; i < monsterCount; i++) {
				Monster monster = new Monster(din.readByte(), din.readByte(), din.readShort(), din.readShort());
				monster.wanderX = din.readShort();
				monster.wanderY = din.readShort();
				monster.wanderWidth = din.readShort();
				monster.wanderHeight = din.readShort();
				Monster[] grown = new Monster[i + 1];
				System.arraycopy(GameData.monsters, 0, grown, 0, i);
				grown[i] = monster;
				GameData.monsters = grown;
			}
			startX = din.readShort();
			startY = din.readShort();
			enterEntry = din.readByte();
			din.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final int getWidth() {
		return columns * tileSize;
	}

	public final int getHeight() {
		return rows * tileSize;
	}

	/**
	 * True when a map pixel lies outside the map or on a cell nobody may enter; on the boat the
	 * water (tile 3, blocked) may be crossed.
	 */
	public final boolean isBlocked(int x, int y, boolean boat) {
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
			return true;
		}
		byte tile = tiles[y / tileSize * columns + x / tileSize];
		return tile < 0 && !(boat && tile == -3);
	}

	/** True when any corner of the box is blocked. */
	public final boolean isBlocked(int x, int y, int width, int height, boolean boat) {
		return isBlocked(x, y, boat) || isBlocked(x + width - 1, y, boat) || isBlocked(x, y + height - 1, boat)
				|| isBlocked(x + width - 1, y + height - 1, boat);
	}

	/** Blocks or frees one cell and sets its tile (script op 81). */
	public final void setTile(int column, int row, int tile) {
		tiles[row * columns + column] = (byte) tile;
	}

	/** The first enabled zone of this kind that the box overlaps, or null. */
	public final Hotspot findZone(int kind, int x, int y, int width, int height) {
		for (int i = 0; i < zones.length; i++) {
			if (zones[i].enabled && zones[i].kind == kind && zones[i].intersects(x, y, width, height)) {
				return zones[i];
			}
		}
		return null;
	}

	/** Centres the camera on a map point, kept inside the map. */
	public final void follow(int x, int y) {
		if (!viewLocked) {
			setCamera(x - GameData.screenWidth / 2, y - GameData.screenHeight / 2);
		}
	}

	private void setCamera(int x, int y) {
		cameraX = Math.max(0, Math.min(x, getWidth() - GameData.screenWidth));
		cameraY = Math.max(0, Math.min(y, getHeight() - GameData.screenHeight));
	}

	/** Moves the camera by dx, dy and holds it there until the script ends (op 61). */
	public final void moveView(int dx, int dy) {
		viewLocked = true;
		setCamera(cameraX + dx, cameraY + dy);
	}

	/** Shows object index (1-based) with frame, shown when visible is not 0 (op 33). */
	public final void placeObject(int index, int frame, int visible) {
		objects[index - 1] = new ImageMarker(objects[index - 1].getX(), objects[index - 1].getY(),
				frames.frames[frame]);
		objectFrames[index - 1] = (byte) frame;
		objectStates[index - 1] = (byte) visible;
	}

	/** Hides object index (1-based) with state 0, shows it otherwise (op 29). */
	public final void setObjectState(int index, int state) {
		objectStates[index - 1] = (byte) state;
	}

	/** Lets the camera follow the player again and takes away the script's pictures. */
	public final void reset() {
		viewLocked = false;
		slotCount = 0;
	}

	/** The ground, and the objects of the map's first layer, which lie under everything else. */
	public final void paintGround(Graphics g) {
		int first = cameraX / tileSize;
		int top = cameraY / tileSize;
		for (int row = top; row < rows && row * tileSize < cameraY + GameData.screenHeight; row++) {
			for (int column = first; column < columns && column * tileSize < cameraX + GameData.screenWidth; column++) {
				int tile = Math.abs(tiles[row * columns + column]);
				Image image = ImageCache.getInstance().getImage(tileDir, tile + ".png");
				if (image != null) {
					g.drawImage(image, column * tileSize - cameraX, row * tileSize - cameraY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		for (int i = 0; i < objects.length; i++) {
			if (objectStates[i] != 0 && frames.frames[objectFrames[i]].layer == frames.firstLayer) {
				objects[i].draw(g, cameraX, cameraY);
			}
		}
		for (int i = 0; i < slotCount; i++) {
			new ImageMarker(slotX[i], slotY[i], frames.frames[slotFrame[i]]).draw(g, cameraX, cameraY);
		}
	}

	/** The shown objects above the first layer, to be drawn in depth order with the sprites. */
	public final ImageMarker[] getStandingObjects() {
		int count = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objectStates[i] != 0 && frames.frames[objectFrames[i]].layer != frames.firstLayer) {
				count++;
			}
		}
		ImageMarker[] result = new ImageMarker[count];
		for (int i = 0; i < objects.length; i++) {
			if (objectStates[i] != 0 && frames.frames[objectFrames[i]].layer != frames.firstLayer) {
				result[--count] = objects[i];
			}
		}
		return result;
	}

	/**
	 * Record 1 of a save: map id, the leader's position and action, the camera, then the frame
	 * and state of each object, whether each zone is open (script op 24 closes doors), and where
	 * each roaming monster is and whether it is still there (one met in battle is gone).
	 */
	public final byte[] serialize() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			com.game.Role leader = GameData.party[0];
			out.writeByte(mapId);
			out.writeInt(leader.posX);
			out.writeInt(leader.posY);
			out.writeByte(leader.heroSprite.getAction());
			out.writeInt(cameraX);
			out.writeInt(cameraY);
			out.writeByte(objects.length);
			for (int i = 0; i < objects.length; i++) {
				out.writeByte(objectFrames[i]);
				out.writeByte(objectStates[i]);
			}
			out.writeByte(zones.length);
			for (int i = 0; i < zones.length; i++) {
				out.writeBoolean(zones[i].enabled);
			}
			out.writeByte(GameData.monsters.length);
			for (int i = 0; i < GameData.monsters.length; i++) {
				out.writeShort(GameData.monsters[i].posX);
				out.writeShort(GameData.monsters[i].posY);
				out.writeBoolean(GameData.monsters[i].active);
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes.toByteArray();
	}

	/**
	 * Loads the map of a record 1 and puts back what serialize wrote; the party, rebuilt from
	 * record 2 after this, stands at startX, startY with startAction.
	 */
	public final void load(byte[] record) {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(record));
		try {
			loadMap(in.readByte());
			startX = in.readInt();
			startY = in.readInt();
			startAction = in.readByte();
			setCamera(in.readInt(), in.readInt());
			int count = in.readByte();
			for (int i = 0; i < count && i < objects.length; i++) {
				placeObject(i + 1, in.readByte(), in.readByte());
			}
			count = in.readByte();
			for (int i = 0; i < count && i < zones.length; i++) {
				zones[i].enabled = in.readBoolean();
			}
			count = in.readByte();
			for (int i = 0; i < count && i < GameData.monsters.length; i++) {
				GameData.monsters[i].posX = in.readShort();
				GameData.monsters[i].posY = in.readShort();
				GameData.monsters[i].active = in.readBoolean();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
