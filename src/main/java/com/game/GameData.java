package com.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Global game state held in static fields; initialize() reassigns them, so calling it again
 * discards the previous values.
 */
public final class GameData {
	
	public static Role[] partyRoles;
	
	public static unnamed.NewMap currentMap;
	public static Wanderer[] npcs;
	public static Hero[] enemies;
	public static Monster[] monsters;
	
	static Weapon weapons;
	static HudScreen consumables;
	static Skill skills;
	static EnemyTable enemyTable;
	static RoleInfo roleInfo;
	public static Role[] party;
	public static TreeNode mapSet;
	
	public static String recordStoreName = "rms";
	public static RecordStore recordStore = null;
	public static int[] memberX;
	public static int[] memberY;
	public static int[] memberAction;
	public static GameMenu gameMenu;
	public static int viewWidth = 80;
	public static int rowCount = 17;
	public static Sprite statusSprite;
	public static Sprite bossSprite;
	public static short cellWidth = 60;
	public static short cellHeight = 60;
	public static String mapPath = "/map/";
	public static String scriptPath = "/ms/mss";
	public static int stageId = 1;
	public static int subStage = 1;
	public static int itemIconSize = 32;
	public static int menuItemHeight = 56;
	public static Item[] materials;

	public static int pageIndex = 0;
	public static int selectedIndex = 0;
	
	public static byte saveSlot = 0;
	
	public static int hpLimit = 137;

	/** How far from its target an attacker stands in battle: a hero right of an enemy, an enemy left of a hero. */
	public static int attackOffsetX = 40;
	public static int enemyOffsetX = 40;
	
	public static boolean paused = false;
	public static boolean loaded = false;
	
	public static String serverUrl = "http://portal.example/gamecms/go/jpgd";
	public static byte[] flags;

	public static boolean soundOn;

	public static boolean vibrateOn;

	public static short screenWidth = 240;
	public static short screenHeight = 320;
	public static final Font font = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public static void initialize() {
		
		memberX = new int[3];
		memberY = new int[3];
		memberAction = new int[3];
		
		mapSet = new TreeNode();
		if (mapSet.children == null) {
			mapSet.children = new TreeNode[21];
		}
		// Reads exactly 21 entries from /mapset.bin, each a UTF name followed by saveAllowed and top as
		// signed bytes. If reading fails midway, the failing entry keeps whatever it had read and
		// later slots stay null.
		DataInputStream dis = new DataInputStream(mapSet.getClass().
				getResourceAsStream("/mapset.bin"));
		try {
			for (int i = 0; i < mapSet.children.length; i++) {
				mapSet.children[i] = new TreeNode();
				// leading byte of each entry is skipped
				dis.readByte();
				mapSet.children[i].name = dis.readUTF();
				mapSet.children[i].saveAllowed = dis.readByte();
				mapSet.children[i].top = dis.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		weapons = new Weapon();
		weapons.load();
		
		consumables = new HudScreen();
		consumables.init();
		
		skills = new Skill();
		skills.loadSkills();
		
		enemyTable = new EnemyTable();
		enemyTable.load();
		
		roleInfo = new RoleInfo();
		roleInfo.loadRoles();
		
		currentMap = new unnamed.NewMap();
		
		// Empty arrays rather than null, so loops over party and enemies run zero times until
		// something fills them.
		party = new Role[0];
		enemies = new Hero[0];
		
		// One slot, left null here.
		partyRoles = new Role[1];
		
		// Each item's id is its index plus one, so id n lives at materials[n - 1]. The byte cast
		// limits ids to 127.
		materials = new Item[46];
		materials[0] = new Item((byte)1, "玉兰", "炼药药材"); 
		materials[1] = new Item((byte)2, "芍药", "炼药药材"); 
		materials[2] = new Item((byte)3, "铺地蜈蚣", "炼药药材"); 
		materials[3] = new Item((byte)4, "厚朴", "炼药药材"); 
		materials[4] = new Item((byte)5, "山荷叶", "炼药药材"); 
		materials[5] = new Item((byte)6, "黄龙藤", "炼药药材"); 
		materials[6] = new Item((byte)7, "青牛胆", "炼药药材"); 
		materials[7] = new Item((byte)8, "短叶水蜈蚣", "炼药药材"); 	 
		materials[8] = new Item((byte)9, "广金钱草", "炼药药材"); 
		materials[9] = new Item((byte)10, "尾叶远志", "珍贵药材"); 
		materials[10] = new Item((byte)11, "地不容\t", "珍贵药材"); 
		// Recipe descriptions cite earlier items by name, so renaming one means editing every
		// recipe that lists it.
		materials[11] = new Item((byte)12, "银花饮药方", "恢复血量210，玉兰*2"); 
		materials[12] = new Item((byte)13, "五神汤药方", "恢复真气100，芍药*2"); 
		materials[13] = new Item((byte)14, "止咳汤药方", "医治普通感冒，厚朴*1,铺地蜈蚣*1"); 
		materials[14] = new Item((byte)15, "安心丸药方", "安心定神，玉兰*2,芍药*1"); 
		materials[15] = new Item((byte)16, "天花散药方", "恢复真气30%，山荷叶*1,芍药*2"); 
		materials[16] = new Item((byte)17, "回春膏药方", "恢复血量30%，黄龙藤*1,玉兰*2"); 
		materials[17] = new Item((byte)18, "神威丸药方", "神威无敌，不止一种用途哦，青牛胆*1,黄龙藤*1 "); 
		materials[18] = new Item((byte)19, "安胎药药方", "静神安胎，造福后代，青牛胆*1,山荷叶*1"); 
		materials[19] = new Item((byte)20, "西域偏方药方", "恢复血量45%，短叶水蜈蚣*2,广金钱草*1"); 
		materials[20] = new Item((byte)21, "玄机秘药药方", "恢复真气45%，短叶水蜈蚣*1,广金钱草*2"); 
		materials[21] = new Item((byte)22, "济世天下药方", "悬壶济世，广金钱草*1,短叶水蜈蚣*1"); 
		materials[22] = new Item((byte)23, "阿胶神膏药方", "进口品牌，只得信赖，永久增加血量350，尾叶远志*2,地不容*1"); 
		materials[23] = new Item((byte)24, "麻沸散药方", "进口品牌，只得信赖，永久增加气量150，尾叶远志*1,地不容*2"); 
		materials[24] = new Item((byte)25, "大力丸药方", "经典才值得信赖，永久增加攻击400，尾叶远志*2,地不容*2"); 
		materials[25] = new Item((byte)26, "玄女膏药方", "上古秘药，提升一级，尾叶远志*4,地不容*4"); 
		materials[26] = new Item((byte)27, "特殊感谢信", "任务物品"); 
		materials[27] = new Item((byte)28, "剑手令牌", "任务物品"); 
		materials[28] = new Item((byte)29, "刀手令牌", "任务物品"); 
		materials[29] = new Item((byte)30, "戟手令牌", "任务物品"); 
		materials[30] = new Item((byte)31, "弓手令牌", "任务物品"); 
		materials[31] = new Item((byte)32, "禁卫军令牌", "任务物品"); 
		materials[32] = new Item((byte)33, "感谢信", "任务物品"); 
		materials[33] = new Item((byte)34, "止咳汤", "医治普通感冒，任务物品"); 
		materials[34] = new Item((byte)35, "安心丸", "安心定神，任务物品"); 
		materials[35] = new Item((byte)36, "神威丸", "神威无敌，不止一种用途哦，任务物品"); 
		materials[36] = new Item((byte)37, "安胎药", "静神安胎，造福后代，任务物品"); 
		materials[37] = new Item((byte)38, "济世天下", "悬壶济世，任务物品"); 
		materials[38] = new Item((byte)39, "李时珍的丹心", "任务物品"); 
		materials[39] = new Item((byte)40, "张景岳的丹心", "任务物品"); 
		materials[40] = new Item((byte)41, "黄药师的丹心", "任务物品"); 
		materials[41] = new Item((byte)42, "华佗的丹心", "任务物品"); 
		materials[42] = new Item((byte)43, "神农氏的丹心", "任务物品"); 
		materials[43] = new Item((byte)44, "扁鹊的丹心", "任务物品"); 
		materials[44] = new Item((byte)45, "虎符", "任务物品"); 
		materials[45] = new Item((byte)46, "山贼的头巾", "任务物品"); 

		flags = new byte[8];
		for (int i = 0; i < flags.length; i++) 
			flags[i] = 0;
		
		GameScreen.missionIndex = 1;
		GameScreen.score = 0;
		GameScreen.currentChapter = 3;
		
		GameScreen.resumeSave = false;
	}
	
	/** The party of a new game: the first hero, alive, at level 1. */
	public static void initNewGame() {
		Role hero = new Role(1, 0, 0);
		hero.resetStats();
		party = new Role[] { hero };
		partyRoles = party;
	}

	public static void continueGame() {
		// Set before startLoadGame so the flag is already true when that call runs.
		GameScreen.resumeSave = true;
		GameScreen.startLoadGame();
	}
	
	/**
	 * Returns the first NPC with this typeCode, or null if none matches. npcs and every
	 * element in it must be non-null.
	 */
	public static Wanderer findNpc(int type) {
		for (int i = 0; i < npcs.length; i++) {
			if (npcs[i].typeCode == type) {
				return npcs[i];
			}
		}
		return null;
	}

}
