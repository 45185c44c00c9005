/*
 * Runs a set of in-game menu screens from one object: a buy list, a sell list, a one-unit buy
 * flow, recipe refining, a ranking board and an achievement list. enterMode fills the shared items
 * array for a screen and sets mode. paint then draws by mode, and handleKey moves cursors, steps
 * overlays and edits the first party member's inventory and coins. items, selectedIndex and
 * visibleCount are shared by every screen, so enterMode (or refreshSellList for selling) must run
 * before a screen that reads items is painted or gets keys. Some state changes only while
 * painting, so key handling follows the last frame drawn.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every screen's cursor and overlay state as fields, so a screen keeps them until its own
 * exit path resets them.
 */
public final class GameMenu {

	public Image[] boardIcons;
	/**
	 * Loaded from /ui/l0 to l6. Slots 1 to 4 draw the refine screen, and 5 and 6 mark open and
	 * claimed achievements.
	 */
	private Image[] smallIcons;
	/**
	 * Frame image for the board and achievement choice buttons, the help boxes and the row name
	 * boxes.
	 */
	private Image panelImage;
	public Image[] achievementIcons;
	/**
	 * Loaded from /ui/z0 to z4. Slot 0 is the board title, 1 the achievement title, 2 the scroll
	 * track half, 3 the scroll thumb and 4 the mode 0 backdrop.
	 */
	private Image[] buttonIcons;

	/**
	 * Current list for whichever screen is active. In several screens the entries are the objects
	 * held by GameData or returned by its lookups, so field writes here reach them.
	 */
	private Material[] items;
	/**
	 * 0 main choice, 1 buy list, 2 sell list, 3 one-unit buy, 5 refine, 6 board, 7 achievements;
	 * paint and handleKey switch on it.
	 */
	private byte mode;//界面类型
	/**
	 * Screen number last passed to enterMode. The buy list picks its title from it, and value 4
	 * makes the buy and sell screens leave through GameScreen.closeMenu.
	 */
	private int entryMode;//进入时的模式
	private DefaultInventory itemList;

	/**
	 * 0 no overlay, 1 asking, 2 claimed, 3 condition not met; drawAchievements shows the matching
	 * box.
	 */
	private int actionStep;//成就领取确认步骤
	/**
	 * Rebuilt on every paint of the buy and sell lists from the first party member's coins.
	 */
	private String moneyText;

	/**
	 * One flag per achievement: 1 until claimed, 0 afterwards. enterMode(5) copies these into each
	 * entry's category, so claims survive leaving and re-entering the list.
	 */
	public int[] achievementStates;
	/**
	 * Shared by the board, achievement and refine screens. The highlight is drawn while it counts
	 * 0, 1 and 2, and the frame where it reaches 3 resets it and draws none, so the cursor shows
	 * on three frames out of four.
	 */
	private int blinkTimer = 0;
	/**
	 * Shared by modes 6 and 7: true while the help text replaces the two choices.
	 */
	private boolean helpShown;
	private String[] achievementTexts;
	/**
	 * Shared by modes 6 and 7: true while the scrolling list is shown instead of the two choices.
	 */
	private boolean listShown;
	/**
	 * Rows on screen, the list length capped at 5. Key handlers treat 0 as an empty list and skip
	 * opening boxes or wrapping the cursor.
	 */
	private int visibleCount;
	/**
	 * Index into items of the highlighted entry. enterMode never resets it; the exit paths set it
	 * back to 0.
	 */
	private int selectedIndex;
	private boolean busy = false;
	/**
	 * Left offset for most screen layouts, re-read from GameData.itemIconSize in enterMode.
	 */
	private int originX;
	/**
	 * Top offset for most screen layouts, re-read from GameData.menuItemHeight in enterMode.
	 */
	private int originY;
	/**
	 * Counts update calls in mode 3 only.
	 */
	private int tickCounter;
	/**
	 * Mode 0 cursor: 0 opens buying, 1 opens selling, 2 leaves. Arrows are drawn 30 px lower per
	 * step.
	 */
	private int mainCursor;
	/**
	 * Refine cursor: 0 is the upper action that opens the recipe list, 1 the lower action that
	 * refines.
	 */
	private int subCursor = 0;
	/**
	 * Set once a recipe is picked from the list. It makes the refine screen show material counts
	 * and lets up and down switch subCursor.
	 */
	private boolean recipeChosen = false;
	/**
	 * Choice cursor for modes 6 and 7: 0 enters the list, 1 shows help. The highlight moves 63 px
	 * per step.
	 */
	private int cursorTab;

	/**
	 * True while the quantity box is open in the buy list, or the one-unit box in mode 3.
	 */
	private boolean quantityOpen = false;
	/**
	 * Arrow bounce offset: it cycles 0 to 5 in mode 0 and 0 to 4 in the quantity box, moving the
	 * paired arrows in and out by one pixel per frame.
	 */
	private int animFrame = 0;
	/**
	 * True while the refine screen shows the recipe list instead of its two actions.
	 */
	private boolean showPanel = false;
	/**
	 * True while the sell quantity box is open; keys then change sellCount or sell.
	 */
	private boolean sellBoxOpen = false;
	/**
	 * 0 no overlay, 1 asking, 2 refined, 3 materials missing; drawRefining shows the matching box.
	 */
	private byte refineStep;//炼化确认步骤
	/**
	 * Units to sell, kept between 0 and the selected entry's quantity.
	 */
	private int sellCount;
	/**
	 * Filled entries at the front of the 45-slot sell array. The sell screen scrolls within it
	 * rather than items.length.
	 */
	private int sellableCount;
	/**
	 * Set by commitTransaction when units were added. In mode 1 it swaps the quantity box for the
	 * success box until a confirm key clears it.
	 */
	private boolean purchased = false;
	/**
	 * Written by paint from buyCount times price against coins. handleKey reads it to stop the buy
	 * count rising, so it lags the count by one frame.
	 */
	private boolean insufficientFunds;
	/**
	 * Mode 3 flag: the one-unit purchase was judged affordable and waits for a final confirm.
	 */
	private boolean buyConfirmPending = false;
	/**
	 * Set by drawRefining while the recipe list is on screen. Mode 5 key handling reads it to know
	 * the list has been drawn at least once.
	 */
	private boolean recipeListDrawn;
	/**
	 * Per-recipe texts appended once to the herb descriptions, indexed like the refine list.
	 */
	private String[] recipeSuffixes;
	/**
	 * Stays true after the first refine entry, so the suffixes are appended to the shared
	 * descriptions just once.
	 */
	private boolean descriptionsPatched;
	/**
	 * Units to buy: 0 to 99 in the buy list, fixed at 1 in mode 3. commitTransaction resets it.
	 */
	private int buyCount;
	/**
	 * Inventory row that commitTransaction writes into, worked out from the item's category.
	 */
	private int targetRow;

	/**
	 * Loads the fixed icon sets /ui/l0 to l6 and /ui/z0 to z4, and starts every achievement as
	 * unclaimed. boardIcons and achievementIcons are public and are only allocated here. drawBoard
	 * indexes boardIcons by entry id (1 to 14), and drawAchievements indexes achievementIcons 0 to 12.
	 */
	public GameMenu() {
		BaseCanvas.loadImage("/arrow.png");
		// Starting layout offsets. enterMode reads them again, so later changes to GameData take
		// effect on the next entry.
		originX = GameData.itemIconSize;
		originY = GameData.menuItemHeight;
		smallIcons = new Image[7];
		boardIcons = new Image[15];
		achievementIcons = new Image[13];
		buttonIcons = new Image[5];
		// File names are built from the loop index, so the array length sets how many numbered
		// images load.
		for (int i = 0; i < smallIcons.length; i++) {
			smallIcons[i] = BaseCanvas.loadImage(new StringBuffer("/ui/l").append(i).append(".png").toString());
		}

		for (int i = 0; i < buttonIcons.length; i++) {
			buttonIcons[i] = BaseCanvas.loadImage(new StringBuffer("/ui/z").append(i).append(".png").toString());
		}

		panelImage = BaseCanvas.loadImage("/ui/zd21.png");

		// 13 flags, one per achievement text in enterMode(5) and per slot in achievementIcons.
		achievementStates = new int[13];
		for (int k = 0; k < achievementStates.length; k++) {
			achievementStates[k] = 1;
		}
	}

	/**
	 * Builds the items list for the screen and picks the mode that paints it and handles its
	 * keys: 0 and 1 go to mode 0, 2 to the board (mode 6), 4 straight to buying (mode 1), 5 to
	 * achievements (mode 7) and 6 to refining (mode 5). Any other value leaves items as it was.
	 */
	public final void enterMode(int screen, int option) {
		// Re-read from GameData on each entry, so every screen lays out from the current origin.
		originX = GameData.itemIconSize;
		originY = GameData.menuItemHeight;
		entryMode = screen;

		switch (screen) {
		case 0:
			// 16 entries: consumables 1 and 2, then materials 0 to 13 in slots 2 to 15.
			items = new Material[16];
			items[0] = GameData.consumables.getItem(1);
			items[1] = GameData.consumables.getItem(2);

			// These are the shared herb objects, not copies, so the prices set below change
			// GameData.materials itself for every later reader.
			for (int i = 2; i < items.length; i++)
				items[i] = GameData.materials[i - 2];

			// Slot 2 is materials[0], so these lines price materials 0 to 13 in order.
			items[2].price = 20;
			items[3].price = 20;
			items[4].price = 30;
			items[5].price = 30;
			items[6].price = 40;
			items[7].price = 40;
			items[8].price = 50;
			items[9].price = 50;
			items[10].price = 60;
			items[11].price = 1800;
			items[12].price = 1800;
			items[13].price = 100;
			items[14].price = 100;
			items[15].price = 100;
			mode = 0;
			break;

		case 1:
			// 24 entries: weapons 1 to 24 in slots 0 to 23.
			items = new Material[24];

			for (int i = 0; i < items.length; i++) {
				items[i] = GameData.weapons.getWeapon(i + 1);
			}
			mode = 0;
			break;

		case 2:
			// A fixed board of 13 entries whose scores are kept in price, falling from 99 to 15 in
			// steps of 7, plus the player's entry last with id 14. Ids run 1 to 14 and index
			// boardIcons in drawBoard.
			items = new Material[14];

			for (int i = 0; i < items.length; i++) {
				items[i] = new Material();
			}
			items[0].id = 1;
			items[0].description = "\u4f4d\u7f6e:\u5927\u7406\u5bfa\u5916,\u9700\u8981\u5251\u624b\u4ee4\u724c\u3001\u5200\u624b\u4ee4\u724c\u3001\u621f\u624b\u4ee4\u724c\u3001\u5f13\u624b\u4ee4\u724c\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u4e5d\u5929\u7384\u5973\u818f";
			items[0].price = 99;
			items[1].id = 2;
			items[1].description = "\u4f4d\u7f6e:\u6d1b\u9633,\u9700\u8981\u56db\u5c01\u611f\u8c22\u4fe1\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u5927\u529b\u4e38";
			items[1].price = 92;
			items[2].id = 3;
			items[2].description = "\u4f4d\u7f6e:\u5927\u7406\u5bfa\u5185,\u8fbe\u523040\u7ea7\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u9ebb\u6cb8\u6563";
			items[2].price = 85;
			items[3].id = 4;
			items[3].description = "\u4f4d\u7f6e:\u5357\u5bab\u90ca\u5916,\u9700\u8981\u836f\u6750\u5730\u4e0d\u5bb9\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u6d4e\u4e16\u5929\u4e0b";
			items[3].price = 78;
			items[4].id = 5;
			items[4].description = "\u4f4d\u7f6e:\u6d1b\u9633,\u9700\u8981\u4e24\u5c01\u611f\u8c22\u4fe1\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u963f\u80f6\u795e\u818f";
			items[4].price = 71;
			items[5].id = 6;
			items[5].description = "\u4f4d\u7f6e:\u6d1b\u9633,\u9700\u8981\u56db\u5c01\u611f\u8c22\u4fe1\uff0c\u5956\u52b1\uff1a2000\u94b1";
			items[5].price = 64;
			items[6].id = 7;
			items[6].description = "\u4f4d\u7f6e:\u4eac\u90fd,\u9700\u89813000\u94b1\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u7384\u673a\u79d8\u836f";
			items[6].price = 57;
			items[7].id = 8;
			items[7].description = "\u4f4d\u7f6e:\u6d1b\u9633\u5916\u8425,\u9700\u8981\u4e09\u5c01\u611f\u8c22\u4fe1\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u897f\u57df\u504f\u65b9";
			items[7].price = 50;
			items[8].id = 9;
			items[8].description = "\u4f4d\u7f6e:\u6d1b\u9633\u6b63\u8425,\u9700\u8981\u4e94\u9897\u56de\u5143\u4e38\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u5929\u82b1\u6563";
			items[8].price = 43;
			items[9].id = 10;
			items[9].description = "\u4f4d\u7f6e:\u6d1b\u9633\u90ca\u5916,\u9700\u8981\u4e94\u74f6\u91d1\u75ae\u836f\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u56de\u6625\u818f";
			items[9].price = 36;
			items[10].id = 11;
			items[10].description = "\u4f4d\u7f6e:\u4eac\u90fd\u90ca\u5916,\u9700\u8981\u4e09\u4e2a\u5251\u624b\u4ee4\u724c\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u5b89\u5fc3\u4e38";
			items[10].price = 29;
			items[11].id = 12;
			items[11].description = "\u4f4d\u7f6e:\u4eac\u90fd,\u9700\u8981\u516d\u4e2a\u5c71\u8d3c\u5934\u5dfe\uff0c\u5956\u52b1\u836f\u65b9\uff1a\u795e\u5a01\u4e38";
			items[11].price = 22;
			items[12].id = 13;
			items[12].description = "\u4f4d\u7f6e:\u4eac\u90fd\u90ca\u5916,\u5e2e\u4ed6\u628a\u4e00\u4e2a\u7269\u54c1\u9001\u5230\u4eac\u90fd\u7684\u533b\u9986\uff0c\u5956\u52b1\u6750\u6599\uff1a\u5730\u4e0d\u5bb9,";
			items[12].price = 15;
			items[13].id = 14;
			items[13].description = "\u8fd9\u4e0d\u5c31\u662f\u6211\u81ea\u5df1\u5417";
			// The player's entry starts in the last slot with the current score as its sort key;
			// the loop below moves it into place.
			items[13].price = GameScreen.getScore();

			// 按分数把最后一项（玩家自己）插入榜单中对应的位置
			for (int i = 0; i < items.length; i++) {
				// A score equal to an entry lands just below it; one below 15 stays last. Example:
				// score 80 lies between 85 (index 2) and 78 (index 3), so i = 3, entries 3 to 12
				// shift down one slot and the player lands at index 3.
				if (items[13].price > items[0].price) {
					// The player's fields are saved first because the shift below overwrites slot
					// 13, where the player sits. All 13 fixed entries survive, one slot lower.
					byte tempId = items[13].id;
					String tempDescription = items[13].description;
					int tempPrice = items[13].price;

					// Runs 13 times, copying slots 12 down to 0 into 13 down to 1, from the bottom
					// up so no entry is read after being overwritten.
					for (int j = 1; j < items.length; j++) {
						items[items.length - j].id = items[items.length - j - 1].id;
						items[items.length - j].description = items[items.length - j - 1].description;
						items[items.length - j].price = items[items.length - j - 1].price;
					}

					items[0].price = tempPrice;
					items[0].id = tempId;
					items[0].description = tempDescription;
				}
				else if (items[13].price > items[i].price && items[13].price <= items[i - 1].price) {
					byte tempId = items[13].id;
					String tempDescription = items[13].description;
					int tempPrice = items[13].price;

					// Moves slots i to 12 down by one, bottom first. With i = 3 it runs j = 1 to
					// 10, ending with slot 4 taking slot 3.
					for (int j = 1; j < items.length - i; j++) {
						items[items.length - j].id = items[items.length - j - 1].id;
						items[items.length - j].description = items[items.length - j - 1].description;
						items[items.length - j].price = items[items.length - j - 1].price;
					}

					items[i].price = tempPrice;
					items[i].id = tempId;
					items[i].description = tempDescription;
				}
			}
			// The board reuses the name boxes and the shared listShown, helpShown and cursorTab
			// fields of the achievement screen.
			mode = 6;
			break;

		case 4:
			items = new Material[12];

			for (int i = 0; i < items.length; i++) {
				items[i] = GameData.consumables.getItem(i + 1);
			}

			mode = 1;
			break;

		case 5:
			// 13 texts, one per achievementStates slot and per achievementIcons slot.
			achievementTexts = new String[] {
				"\u8fbe\u6210\u6761\u4ef6:\u5b8c\u6210\u674e\u65f6\u73cd\u4efb\u52a1.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8",
				"\u8fbe\u6210\u6761\u4ef6:\u5b8c\u6210\u5f20\u666f\u5cb3\u4efb\u52a1.\u5956\u52b1:\u5c3e\u53f6\u8fdc\u5fd7,\u6210\u5c31\u70b9+8",
				"\u8fbe\u6210\u6761\u4ef6:\u5b8c\u6210\u9ec4\u836f\u5e08\u4efb\u52a1.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8",
				"\u8fbe\u6210\u6761\u4ef6:\u5b8c\u6210\u534e\u4f57\u4efb\u52a1.\u5956\u52b1:\u5c3e\u53f6\u8fdc\u5fd7,\u6210\u5c31\u70b9+8",
				"\u8fbe\u6210\u6761\u4ef6:\u5b8c\u6210\u795e\u519c\u6c0f\u4efb\u52a1.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8",
				"\u8fbe\u6210\u6761\u4ef6:\u62e5\u67094\u4e2a\u6d4e\u4e16\u5929\u4e0b.\u5956\u52b1:\u5c3e\u53f6\u8fdc\u5fd7,\u6210\u5c31\u70b9+8",
				"\u8fbe\u6210\u6761\u4ef6:\u5b8c\u573a\u6241\u9e4a\u4efb\u52a1.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8",
				"\u8fbe\u6210\u6761\u4ef6:\u83b7\u5f976\u5c01\u611f\u8c22\u4fe1.\u5956\u52b1:\u5c3e\u53f6\u8fdc\u5fd7,\u6210\u5c31\u70b9+8",
				"\u8fbe\u6210\u6761\u4ef6:\u83b7\u5f975000\u4e24.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8",
				"\u8fbe\u6210\u6761\u4ef6:\u5347\u523045\u7ea7.\u5956\u52b1:\u5c3e\u53f6\u8fdc\u5fd7,\u6210\u5c31\u70b9+8",
				"\u8fbe\u6210\u6761\u4ef6:\u83b7\u5f97\u6240\u6709\u836f\u65b9.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8",
				"\u8fbe\u6210\u6761\u4ef6:\u961f\u4f0d\u4e2d\u6709\u4e09\u540d\u961f\u5458.\u5956\u52b1:\u5c3e\u53f6\u8fdc\u5fd7,\u6210\u5c31\u70b9+8",
				"\u8fbe\u6210\u6761\u4ef6:\u5347\u52303\u7ea7.\u5956\u52b1:\u5730\u4e0d\u5bb9,\u6210\u5c31\u70b9+8"
			};
			// One entry per achievement text. category carries the claim flag: 1 for open, 0 for
			// claimed.
			items = new Material[achievementTexts.length];

			// Entries are rebuilt on every entry, so the claim flag has to come back from
			// achievementStates.
			for (int i = 0; i < items.length; i++) {
				items[i] = new Material();
				items[i].description = achievementTexts[i];
				items[i].category = achievementStates[i];
			}
			mode = 7;
			break;

		case 6:
			// The refine list holds 15 recipe materials, materials 11 to 25.
			itemList = new DefaultInventory();
			// Refine list built from materials 11 to 25, one per recipe. Selected index i is recipe i
			// + 1.
			items = new Material[15];
			recipeSuffixes = new String[] {
				" \u94f6\u82b1\u996e\u836f\u65b9*1",
				" \u4e94\u795e\u6c64\u836f\u65b9*1",
				" \u6b62\u54b3\u6c64\u836f\u65b9*1",
				" \u5b89\u5fc3\u4e38\u836f\u65b9*1",
				" \u5929\u82b1\u6563\u836f\u65b9*1",
				" \u56de\u6625\u818f\u836f\u65b9*1",
				" \u795e\u5a01\u4e38\u836f\u65b9*1",
				" \u6781\u54c1\u5b89\u80ce\u836f\u836f\u65b9*1",
				" \u897f\u57df\u504f\u65b9\u836f\u65b9*1",
				" \u7384\u673a\u79d8\u836f\u836f\u65b9*1",
				" \u6d4e\u4e16\u5929\u4e0b\u836f\u65b9*1",
				" \u963f\u80f6\u795e\u818f\u836f\u65b9*1",
				" \u5370\u5ea6\u795e\u6cb9\u836f\u65b9*1",
				" \u5927\u529b\u4e38\u836f\u65b9*1",
				" \u4e5d\u5929\u7384\u5973\u818f\u836f\u65b9*1"
			};

			// First entry only: each recipe suffix is appended to the shared herb description. The
			// objects belong to GameData.materials, so a second append would stack; later entries
			// reuse the stored text.
			if (!descriptionsPatched) {
				for (int i = 0; i < items.length; i++) {
					// Slot i is material i + 11, so recipe 1 is material 11 and recipe 15 is
					// material 25.
					items[i] = GameData.materials[i + 11];
					// String.valueOf keeps a null description from failing; it becomes the text
					// "null" before the suffix.
					items[i].description = new StringBuffer(String.valueOf(items[i].description)).append(recipeSuffixes[i]).toString();
				}
			} else {
				for (int i = 0; i < items.length; i++) {
					items[i] = GameData.materials[i + 11];
				}
			}
			descriptionsPatched = true;
			// Each refine entry starts with no overlay open.
			refineStep = 0;
			mode = 5;
			break;

		default:
			break;
		}

		// Caps the window at 5 rows. A 2-entry list gets visibleCount 2, and a 24-entry list gets
		// 5.
		if (this.items.length < 5) {
			visibleCount = this.items.length;
			return;
		}
		visibleCount = 5;
	}

	/**
	 * Achievement screen. It shows either a two-choice menu, the help text (helpShown), or the list
	 * with a detail box (listShown). actionStep adds an overlay: 1 asks for confirmation, 2
	 * reports success, 3 reports a condition not met.
	 */
	private void drawAchievements(Graphics g) {
		// The title sits centered below the top banner, using half the combined heights of two
		// shared icons.
		GameScreen.uiAssets.drawBackground(g);
		g.drawImage(buttonIcons[1], GameData.screenWidth / 2, 43 + (GameScreen.uiAssets.iconImages[5].getHeight() + GameScreen.uiAssets.iconImages[0].getHeight()) / 2, Graphics.HCENTER | Graphics.VCENTER);

		// Three views share this method: the two choices, the help text, or the list with details.
		if (!listShown) {
			if (!this.helpShown) {
				String[] choices = new String[] {
						"\u8fdb\u5165\u6210\u5c31\u699c",
						"\u6210\u5c31\u699c\u8bf4\u660e"
				};

				// The two choice buttons are 63 px apart, matching the 63 px step of the cursor
				// highlight.
				for (int i = 0; i < choices.length; i++) {
					MenuPanel.drawFrame(g, originX + 30, 44 + originY + i * 63, 110, 16, 4, 16777215, panelImage);
					g.setColor(0);
					TextRenderer.drawText(g, choices[i], originX + 85, 57 + originY + i * 63, 3);
				}
				// The blink rectangle uses fixed screen coordinates, not the origin offsets, and
				// grows by one pixel per ring to draw a 3 px border.
				if (blinkTimer < 3) {
					blinkTimer++;
					g.setColor(52187);

					for (int i = 0; i < 3; i++) {
						g.drawRect(61 - i, 99 + cursorTab * 63 - i, 120 + (i << 1), 27 + (i << 1));
					}
					return;
				}
				blinkTimer = 0;
				return;
			}
			String tip = "\u6210\u5c31\u699c\u8bf4\u660e\uff1a\u6210\u5c31\u699c\u4e0a\u53efn\u4ee5\u67e5\u770b\u8fbe\u6210\u67d0\u4e9b\u6210\u5c31\u7684\u6761n\u4ef6\uff0c\u5b8c\u6210\u67d0\u4e00\u9879\u6210\u5c31\u540e\u8bb0n\u5f97\u56de\u6765\u9886\u53d6\u5956\u52b1\u7269\u54c1\u54e6!";
			// Lines are wrapped to 150 px and drawn 17 px apart.
			String[] tipLines = TextRenderer.wrapText(tip, 150);

			MenuPanel.drawFrame(g, originX + 8, 18 + originY, 154, 160, 4, 16777215, panelImage);
			g.setColor(0);

			for (int i = 0; i < tipLines.length; i++) {
				TextRenderer.drawText(g, tipLines[i], originX + 13, originY + 48 + i * 17, 36);
			}
			return;
		}

		// Upper frame holds the list, lower frame the selected entry's description.
		MenuPanel.drawFrame(g, originX + 8, originY + 19, 155, 119, 2, 5787514, GameScreen.uiAssets.iconImages[27]);
		MenuPanel.drawFrame(g, originX + 8, originY + 142, 156, 44, 1, 16777215, GameScreen.uiAssets.iconImages[27]);

		// Five empty row slots are always drawn, even for shorter lists.
		for (int i = 0; i < 5; i++) {
			MenuPanel.drawFrame(g, originX + 16, 25 + originY + i * 23, 35, 17, 3, 16777215, GameScreen.uiAssets.iconImages[40]);
			MenuPanel.drawFrame(g, originX + 73, 24 + originY + i * 23, 75, 14, 4, 16777215, panelImage);
		}

		drawScrollBar(g, 190, 80, selectedIndex, items.length);

		// Rows 0 to 4 keep the window at the top and move the highlight. Past row 4 the window
		// scrolls so the selected row is last.
		if (selectedIndex < 5) {
			g.setColor(5847464);
			g.fillRect(originX + 19, 28 + originY + selectedIndex * 23, 35, 17);
			g.fillRect(originX + 76, 27 + originY + selectedIndex * 23, 77, 18);

			for (int i = 0; i < visibleCount; i++) {
				if (i != selectedIndex) {
					g.setColor(0);
				} else {
					g.setColor(16777215);
				}

				// Icons are indexed by entry position, so achievementIcons needs a slot for every
				// entry.
				g.drawImage(achievementIcons[i], originX + 113, 36 + originY + i * 23, Graphics.HCENTER | Graphics.VCENTER);
				// category 1 (not yet claimed) and category 0 use different icons.
				if (items[i].category == 1) {
					g.drawImage(smallIcons[5], originX + 36, 29 + originY + i * 23, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawImage(smallIcons[6], originX + 36, 29 + originY + i * 23, Graphics.TOP | Graphics.HCENTER);
				}
			}
		} else {
			// Scrolled case: the highlight stays on the bottom slot. With selectedIndex 8 and
			// visibleCount 5, rows 4 to 8 fill slots 0 to 4.
			g.setColor(5847464);
			g.fillRect(originX + 19, 28 + originY + (visibleCount - 1) * 23, 35, 17);
			g.fillRect(originX + 76, 27 + originY + (visibleCount - 1) * 23, 77, 18);

			for (int i = selectedIndex - visibleCount + 1; i < selectedIndex + 1; i++) {
				if (i != selectedIndex) {
					g.setColor(0);
				} else {
					g.setColor(16777215);
				}

				g.drawImage(achievementIcons[i], originX + 113, 36 + originY + (i - (selectedIndex - visibleCount + 1)) * 23, Graphics.HCENTER | Graphics.VCENTER);
				if (items[i].category == 1) {
					g.drawImage(smallIcons[5], originX + 36, 29 + originY + (i - (selectedIndex - visibleCount + 1)) * 23, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawImage(smallIcons[6], originX + 36, 29 + originY + (i - (selectedIndex - visibleCount + 1)) * 23, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
		TextRenderer.drawWrapped(g, items[selectedIndex].description, originX + 12, originY + 148, 186, 41, 0);

		// All three boxes take their width from the same measured prompt text, rounded down to a
		// multiple of 10 plus 20 and centered. A 73 px text gives a 90 px box.
		switch (actionStep) {
		case 0:
			return;
		case 1:
			MenuPanel.drawFrame(g, (GameData.screenWidth - (GameData.font.stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20)) >> 1, originY + 63, GameData.font.stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20, 20, 3, 1809396, GameScreen.uiAssets.iconImages[40]);
			g.setColor(0);
			TextRenderer.drawText(g, "\u786e\u5b9a\u9886\u53d6\u5417\uff1f", (GameData.screenWidth - GameData.font.stringWidth("\u786e\u5b9a\u9886\u53d6\u5417\uff1f")) / 2, originY + 70, 20);
			return;
		case 2:
			MenuPanel.drawFrame(g, (GameData.screenWidth - (GameData.font.stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20)) >> 1, originY + 63, GameData.font.stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20, 20, 3, 1809396, GameScreen.uiAssets.iconImages[40]);
			g.setColor(0);
			TextRenderer.drawText(g, "\u9886\u53d6\u6210\u529f", (GameData.screenWidth - GameData.font.stringWidth("\u9886\u53d6\u6210\u529f")) / 2, originY + 70, 20);
			// The claim is recorded here, on the first paint after success, not in handleKey.
			// achievementStates keeps it for the next enterMode(5).
			items[selectedIndex].category = 0;
			achievementStates[selectedIndex] = 0;
			return;
		case 3:
			MenuPanel.drawFrame(g, (GameData.screenWidth - (GameData.font.stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20)) >> 1, originY + 63, GameData.font.stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20, 20, 3, 1809396, GameScreen.uiAssets.iconImages[40]);
			g.setColor(0);
			TextRenderer.drawText(g, "\u6761\u4ef6\u672a\u5230\u8fbe", (GameData.screenWidth - GameData.font.stringWidth("\u6761\u4ef6\u672a\u5230\u8fbe")) / 2, originY + 70, 20);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the current mode; modes 3 and 4 draw nothing here. Several screens change state while
	 * drawing (animFrame, insufficientFunds, recipeListDrawn), so key handling depends on the last
	 * frame painted.
	 */
	public final void paint(Graphics g) {
		switch (mode) {
		case 0:
			// Mode 0 draws only the 66x64 backdrop and the cursor arrows; the three choices come
			// from the image.
			g.drawImage(buttonIcons[4], (GameData.screenWidth - 66) >> 1, (GameData.screenHeight - 64) >> 1, 0);

			// Cycles 0 to 5 on every paint, so the arrows move apart by one pixel per frame and
			// then snap back.
			if (animFrame == 5) {
				animFrame = 0;
			} else {
				animFrame++;
			}

			// Right arrow moves right while its mirrored copy (transform 2) moves left. Each
			// mainCursor step moves both down 30 px.
			g.drawImage(GameScreen.uiAssets.iconImages[18], 169 + animFrame, 145 + mainCursor * 30, 0);
			g.drawRegion(GameScreen.uiAssets.iconImages[18], 0, 0, GameScreen.uiAssets.iconImages[18].getWidth(), GameScreen.uiAssets.iconImages[18].getHeight(), 2, 95 - animFrame, 145 + mainCursor * 30, 0);
			return;

		case 1:
			GameScreen.uiAssets.drawBackground(g);
			// entryMode 1 and 0 pick different title images; other values draw no title.
			if (entryMode == 1) {
				g.drawImage(GameScreen.uiAssets.iconImages[11], GameData.screenWidth / 2, 43 + (GameScreen.uiAssets.iconImages[5].getHeight() + GameScreen.uiAssets.iconImages[0].getHeight()) / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else if (entryMode == 0) {
				g.drawImage(GameScreen.uiAssets.iconImages[10], GameData.screenWidth / 2, 43 + (GameScreen.uiAssets.iconImages[5].getHeight() + GameScreen.uiAssets.iconImages[0].getHeight()) / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			MenuPanel.drawFrame(g, originX + 8, originY + 19, 155, 112, 1, 13535547, GameScreen.uiAssets.iconImages[27]);
			MenuPanel.drawFrame(g, originX + 8, originY + 135, 156, 45, 1, 13535547, GameScreen.uiAssets.iconImages[27]);

			int trackTop = 78;
			int trackLeft = 189;

			// 滚动条
			g.drawImage(buttonIcons[2], trackLeft, trackTop, 0);
			// Transform 1 draws the track image turned upside down, making the lower half of the
			// scroll track.
			g.drawRegion(buttonIcons[2], 0, 0, buttonIcons[2].getWidth(), buttonIcons[2].getHeight(), 1, trackLeft, 33 + buttonIcons[2].getHeight(), 0);
			// The thumb moves in proportion to the selection. Example: a track image 40 px high
			// with selectedIndex 6 of 13 entries gives 78 + (80 - 55) * 6 / 14 = 78 + 10 = 88.
			// Multiplying before dividing keeps the integer result from collapsing to 0.
			g.drawImage(buttonIcons[3], trackLeft + buttonIcons[2].getWidth() / 2, trackTop + ((buttonIcons[2].getHeight() << 1) - 55) * selectedIndex / (items.length + 1), Graphics.TOP | Graphics.HCENTER);

			// Same windowing as the achievement list: top rows move the highlight, later rows
			// scroll so the selection is last.
			if (selectedIndex < 5) {
				g.setColor(1809396);
				g.fillRect(originX + 11, 23 + originY + selectedIndex * 19, 144, 17);

				for (int row = 0; row < visibleCount; row++) {
					if (row != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}

					TextRenderer.drawText(g, items[row].name, originX + 13, 23 + originY + row * 19, 20);
					// Unit price with a fixed suffix, drawn in a second column 100 px right of the
					// name.
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(items[row].price)).append("\u4e24").toString(), 113 + originX, 23 + originY + row * 19, 20);
				}
			} else {
				g.setColor(1809396);
				g.fillRect(originX + 11, 23 + originY + (visibleCount - 1) * 19, 144, 17);
				g.setColor(0);

				for (int row = selectedIndex - visibleCount + 1; row < selectedIndex + 1; row++) {
					if (row != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}

					TextRenderer.drawText(g, items[row].name, originX + 13, 23 + originY + (row - (selectedIndex - visibleCount + 1)) * 19, 20);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(items[row].price)).append("\u4e24").toString(), 113 + originX, 23 + originY + (row - (selectedIndex - visibleCount + 1)) * 19, 20);
				}
			}
			moneyText = new StringBuffer("\u62e5\u6709\u91d1\u94b1\uff1a").append(GameData.party[0].coins).toString();
			g.setColor(8402486);
			TextRenderer.drawText(g, moneyText, (GameData.screenWidth - GameData.font.stringWidth(moneyText)) / 2, 114 + originY, 20);
			// Description of the selected entry, wrapped into the lower frame.
			TextRenderer.drawWrapped(g, items[selectedIndex].description, originX + 13, 137 + originY, 150, 40, 0);

			// The quantity box covers the list. It shows either the cost and count or the
			// shortfall message, then the success box once purchased is set.
			if (quantityOpen) {
				MenuPanel.drawFrame(g, (GameData.screenWidth - 80) >> 1, (GameData.screenHeight - 60) >> 1, 80, 60, 1, 1809396, GameScreen.uiAssets.iconImages[27]);

				if (!purchased) {
					// Example: price 30 and 100 coins. buyCount 3 costs 90 and leaves the flag
					// false, so one more increment is allowed; 4 costs 120 and sets it, which
					// blocks further increments until the count goes down.
					if (buyCount * items[selectedIndex].price > GameData.party[0].coins) {
						insufficientFunds = true;
						g.setColor(0);
						TextRenderer.drawText(g, "\u60a8\u7684\u91d1\u94b1", (GameData.screenWidth - GameData.font.stringWidth("\u60a8\u7684\u91d1\u94b1")) >> 1, (10 + (GameData.screenHeight - 60)) >> 1, 20);
						TextRenderer.drawText(g, "\u4e0d\u8db3\uff01", (GameData.screenWidth - GameData.font.stringWidth("\u4e0d\u8db3\uff01")) >> 1, (40 + (GameData.screenHeight - 60)) >> 1, 20);
					} else {
						insufficientFunds = false;
						g.setColor(0);
						TextRenderer.drawText(g, items[selectedIndex].name, (GameData.screenWidth - GameData.font.stringWidth(items[selectedIndex].name)) >> 1, (11 + (GameData.screenHeight - 60)) >> 1, 20);
						// Positions use a fixed sample text width, so the layout does not shift as
						// the cost changes.
						TextRenderer.drawText(g, new StringBuffer("\u82b1\u8d39\uff1a").append(buyCount * items[selectedIndex].price).toString(), (GameData.screenWidth - GameData.font.stringWidth("\u82b1\u8d39\uff1a200")) >> 1, (39 + (GameData.screenHeight - 60)) >> 1, 0);
						TextRenderer.drawText(g, "\u6570\u91cf\uff1a", (GameData.screenWidth - GameData.font.stringWidth("\u6570\u91cf\uff1a200")) >> 1, (69 + (GameData.screenHeight - 60)) >> 1, 0);

						// Cycles 0 to 4 here, separate from the 0 to 5 cycle of mode 0.
						if (animFrame > 3) {
							animFrame = 0;
						} else {
							animFrame++;
						}

						// Two-digit counts push the right arrow 7 px further out so it clears the
						// wider number.
						if (buyCount > 9) {
							g.drawImage(GameScreen.uiAssets.iconImages[18], ((GameData.screenWidth - GameData.font.stringWidth("\u6570\u91cf\uff1a200")) >> 1) + 67 - animFrame, (69 + (GameData.screenHeight - 60)) >> 1, 0);
						} else {
							g.drawImage(GameScreen.uiAssets.iconImages[18], ((GameData.screenWidth - GameData.font.stringWidth("\u6570\u91cf\uff1a200")) >> 1) + 60 - animFrame, (69 + (GameData.screenHeight - 60)) >> 1, 0);
						}

						g.drawRegion(GameScreen.uiAssets.iconImages[18], 0, 0, GameScreen.uiAssets.iconImages[18].getWidth(), GameScreen.uiAssets.iconImages[18].getHeight(), 2, ((GameData.screenWidth - GameData.font.stringWidth("\u6570\u91cf\uff1a200")) >> 1) + 35 + animFrame, (69 + (GameData.screenHeight - 60)) >> 1, 0);
						TextRenderer.drawText(g, new StringBuffer().append(buyCount).toString(), ((GameData.screenWidth - GameData.font.stringWidth("\u6570\u91cf\uff1a200")) >> 1) + 49, (69 + (GameData.screenHeight - 60)) >> 1, 0);
					}
				}

				// Drawn in a smaller box over the quantity box until a confirm key in mode 1
				// clears purchased.
				if (this.purchased) {
					MenuPanel.drawFrame(g, (GameData.screenWidth - 90) >> 1, originY + 74, 90, 25, 1, 13535547, GameScreen.uiAssets.iconImages[27]);
					g.setColor(0);
					TextRenderer.drawText(g, "\u8d2d\u4e70\u6210\u529f\uff01", (GameData.screenWidth - GameData.font.stringWidth("\u8d2d\u4e70\u6210\u529f\uff01")) >> 1, originY + 80, 20);
				}
			}
			return;

		case 2:
			drawSellScreen(g);
			return;

		case 3:
			return;

		case 4:
			return;

		case 5:
			drawRefining(g);
			return;

		case 6:
			drawBoard(g);
			return;

		case 7:
			drawAchievements(g);
			break;

		default:
			break;
		}
	}

	public final void update() {
		switch (mode) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			return;
		case 3:
			// Counts up to 6 while no box is open and then wraps to 0. While the box is open it
			// resets to 0 on every call.
			if (tickCounter < 6 && !quantityOpen) {
				tickCounter++;
				return;
			}
			tickCounter = 0;
			break;
		default:
			break;
		}
	}

	private void drawSellScreen(Graphics g) {
		GameScreen.uiAssets.drawBackground(g);

		g.setColor(0);
		// Built before anything is drawn but shown after the list, below it.
		moneyText = new StringBuffer("\u62e5\u6709\u91d1\u94b1\uff1a").append(GameData.party[0].coins).toString();
		g.setColor(255);
		g.drawImage(GameScreen.uiAssets.iconImages[11], GameData.screenWidth / 2, 43 + (GameScreen.uiAssets.iconImages[5].getHeight() + GameScreen.uiAssets.iconImages[0].getHeight()) / 2, Graphics.HCENTER | Graphics.VCENTER);

		MenuPanel.drawFrame(g, originX + 8, originY + 19, 155, 112, 1, 13535547, GameScreen.uiAssets.iconImages[27]);
		MenuPanel.drawFrame(g, originX + 8, originY + 135, 156, 45, 1, 13535547, GameScreen.uiAssets.iconImages[27]);

		System.out.println(new StringBuffer("shopMax:").append(visibleCount).toString());
		// An empty inventory shows only a placeholder; the list and description are skipped, so
		// items[selectedIndex] is never read.
		if (sellableCount != 0) {
			// Same top-or-scrolled windowing as the buy list, with a third column for the held
			// count.
			if (selectedIndex < 5) {
				g.setColor(1809396);
				g.fillRect(originX + 11, 23 + originY + selectedIndex * 19, 154, 17);
				g.setColor(0);

				for (int row = 0; row < visibleCount; row++) {
					if (row != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}

					TextRenderer.drawText(g, items[row].name, originX + 13, 23 + originY + row * 19, 20);
					// Sell price is half the stored price, rounded down by integer division: 25
					// shows as 12.
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(items[row].price / 2)).append("\u4e24").toString(), 101 + originX, 23 + originY + row * 19, 20);
					TextRenderer.drawText(g, new StringBuffer("\uff08").append(items[row].quantity).append("\uff09").toString(), 135 + originX, 23 + originY + row * 19, 20);
				}
			} else {
				g.setColor(1809396);
				g.fillRect(originX + 11, 23 + originY + (visibleCount - 1) * 19, 154, 17);
				g.setColor(0);

				for (int row = selectedIndex - visibleCount + 1; row < selectedIndex + 1; row++) {
					if (row != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}

					TextRenderer.drawText(g, items[row].name, originX + 13, 23 + originY + (row - (selectedIndex - visibleCount + 1)) * 19, 20);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(items[row].price / 2)).append("\u4e24").toString(), 101 + originX, 23 + originY + (row - (selectedIndex - visibleCount + 1)) * 19, 20);
					TextRenderer.drawText(g, new StringBuffer("\uff08").append(items[row].quantity).append("\uff09").toString(), 135 + originX, 23 + originY + (row - (selectedIndex - visibleCount + 1)) * 19, 20);
				}
			}
			g.setColor(0);
			TextRenderer.drawWrapped(g, items[selectedIndex].description, originX + 15, 138 + originY, 182, 40, 0);
		} else {
			g.setColor(0);
			TextRenderer.drawText(g, "\uff08\u7a7a\uff09", (GameData.screenWidth - GameData.font.stringWidth("\uff08\u7a7a\uff09")) >> 1, 120, 20);
		}
		g.setColor(8402486);
		TextRenderer.drawText(g, moneyText, (GameData.screenWidth - GameData.font.stringWidth(moneyText)) / 2 + 5, 115 + originY, 20);

		// Sell box over the list with the selected name, the payout and the count.
		if (sellBoxOpen) {
			MenuPanel.drawFrame(g, (GameData.screenWidth - 80) >> 1, (GameData.screenHeight - 60) >> 1, 80, 60, 1, 1809396, GameScreen.uiAssets.iconImages[27]);
			g.setColor(0);
			TextRenderer.drawText(g, items[selectedIndex].name, (GameData.screenWidth - GameData.font.stringWidth(items[selectedIndex].name)) >> 1, (11 + (GameData.screenHeight - 60)) >> 1, 20);
			// Payout multiplies before halving, so 3 units at price 25 pay 75 / 2 = 37, not 3 × 12
			// = 36; handleKey credits the same formula.
			TextRenderer.drawText(g, new StringBuffer("\u5356\u5f97\uff1a").append(sellCount * items[selectedIndex].price / 2).toString(), (GameData.screenWidth - GameData.font.stringWidth(new StringBuffer("\u82b1\u8d39\uff1a").append(buyCount * items[selectedIndex].price).toString()) + 4) >> 1, (39 + (GameData.screenHeight - 60)) >> 1, 20);
			TextRenderer.drawText(g, new StringBuffer("\u6570\u91cf\uff1a").append(sellCount).toString(), (GameData.screenWidth - GameData.font.stringWidth(new StringBuffer("\u6570\u91cf\uff1a").append(buyCount).toString()) + 4) >> 1, (69 + (GameData.screenHeight - 60)) >> 1, 20);
		}
	}

	/**
	 * Refine screen (mode 5). With showPanel set, it draws the recipe list. Otherwise it draws the
	 * two actions, the selected recipe's material counts when recipeChosen is set, and the
	 * refineStep overlay.
	 */
	private void drawRefining(Graphics g) {
		g.setColor(0);

		// Vertical stripes 2 px wide every 4 px across the screen.
		for (int col = 0; col < GameData.screenWidth / 4; col++) {
			g.fillRect(col << 2, 0, 2, GameData.screenHeight);
		}

		// Anchor 10 (RIGHT | VCENTER) puts the image left of center. The mirrored copy with anchor
		// 6 (LEFT | VCENTER) puts it right, forming one symmetric panel.
		g.drawImage(GameScreen.uiAssets.iconImages[15], GameData.screenWidth / 2, GameData.screenHeight / 2, 10);
		g.drawRegion(GameScreen.uiAssets.iconImages[15], 0, 0, GameScreen.uiAssets.iconImages[15].getWidth(), GameScreen.uiAssets.iconImages[15].getHeight(), 2, GameData.screenWidth / 2, GameData.screenHeight / 2, 6);

		if (showPanel) {
			// Marks the list as drawn, which lets the next confirm or arrow key in handleKey act
			// on the list.
			recipeListDrawn = true;
			for (int i = 0; i < 5; i++) {
				MenuPanel.drawFrame(g, originX + 23, 38 + originY + i * 23, 110, 18, 3, 8402486, GameScreen.uiAssets.iconImages[40]);
			}

			// Thumb tracks selectedIndex over the 15 recipes.
			drawScrollBar(g, 176, 95, selectedIndex, items.length);

			if (selectedIndex < 5) {
				g.setColor(5847464);
				g.fillRect(originX + 26, 41 + originY + selectedIndex * 23, 110, 18);

				for (int row = 0; row < visibleCount; row++) {
					if (row != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}

					TextRenderer.drawText(g, items[row].name, originX + 32, 43 + originY + row * 23, 20);
				}
			} else {
				g.setColor(5847464);
				g.fillRect(originX + 26, 41 + originY + (visibleCount - 1) * 23, 110, 18);

				for (int row = selectedIndex - visibleCount + 1; row < selectedIndex + 1; row++) {
					if (row != selectedIndex) {
						g.setColor(0);
					} else {
						g.setColor(16777215);
					}
					TextRenderer.drawText(g, items[row].name, originX + 32, 43 + originY + (row - (selectedIndex - visibleCount + 1)) * 23, 20);
				}
			}
		} else {
			// Two corner icons are placed beside the central panel using its width, 5 px inward.
			g.drawImage(GameScreen.uiAssets.iconImages[25], GameData.screenWidth / 2 - GameScreen.uiAssets.iconImages[15].getWidth() + 5, 228, 6);
			g.drawImage(GameScreen.uiAssets.iconImages[26], GameData.screenWidth / 2 + GameScreen.uiAssets.iconImages[15].getWidth() - 5, 228, 10);
			// Each action button is drawn as a left half plus its mirror, centered at y 100 and
			// 135.
			g.drawImage(smallIcons[1], GameData.screenWidth / 2, 100, 10);
			g.drawRegion(smallIcons[1], 0, 0, smallIcons[1].getWidth(), smallIcons[1].getHeight(), 2, GameData.screenWidth / 2, 100, 6);
			g.drawImage(smallIcons[2], GameData.screenWidth / 2, 135, 10);
			g.drawRegion(smallIcons[2], 0, 0, smallIcons[2].getWidth(), smallIcons[2].getHeight(), 2, GameData.screenWidth / 2, 135, 6);

			// Highlight boxes are fixed: the upper action at y 84 and the lower one at y 124, both
			// blinking through blinkTimer.
			switch (subCursor) {
			case 0:
				if (blinkTimer < 3) {
					blinkTimer++;
					g.setColor(52187);

					for (int i = 0; i < 3; i++) {
						g.drawRect(66 - i, 84 - i, 107 + (i << 1), 32 + (i << 1));
					}
				} else {
					blinkTimer = 0;
				}
				break;
			case 1:
				if (blinkTimer < 3) {
					++blinkTimer;
					g.setColor(52187);

					for (int i = 0; i < 3; i++) {
						g.drawRect(85 - i, 124 - i, 68 + (i << 1), 20 + (i << 1));
					}
				} else {
					blinkTimer = 0;
				}
				break;
			default:
				break;
			}

			// Materials box below the actions. It stays empty until a recipe is chosen.
			MenuPanel.drawFrame(g, 59, 154, 115, 55, 3, 16107356, GameScreen.uiAssets.iconImages[40]);

			if (recipeChosen) {
				g.setColor(0);
				// The chosen recipe's name replaces the upper action's placeholder icon.
				TextRenderer.drawText(g, items[selectedIndex].name, GameData.screenWidth / 2, 100, 3);

				// 所选药方需要的材料及持有数量
				switch (selectedIndex) {
				// The amounts after each slash match the refine checks in handleKey. The last row
				// is always the recipe item at materials selectedIndex + 11.
				case 0:
					TextRenderer.drawText(g, GameData.materials[selectedIndex].name, 62, 157, 0);
					// Recipe 1 lists material 0 (2 needed) and the recipe item, material 11 (1
					// needed).
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[selectedIndex].inventory.counts[2][selectedIndex])).append("/2").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][11])).append("/1").toString(), 152, 172, 0);
					break;
				case 1:
					TextRenderer.drawText(g, GameData.materials[selectedIndex].name, 62, 157, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex])).append("/2").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 172, 0);
					break;
				case 2:
					// From recipe 3 on, each case lists two ingredient materials with their needed
					// counts, then the recipe item.
					TextRenderer.drawText(g, GameData.materials[2].name, 62, 157, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][2])).append("/1").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[3].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][3])).append("/1").toString(), 152, 172, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 187, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 187, 0);
					break;
				case 3:
					TextRenderer.drawText(g, GameData.materials[0].name, 62, 157, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][0])).append("/2").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[1].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][1])).append("/1").toString(), 152, 172, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 187, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 187, 0);
					break;
				case 4:
					TextRenderer.drawText(g, GameData.materials[1].name, 62, 157, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][1])).append("/2").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[4].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][4])).append("/1").toString(), 152, 172, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 187, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 187, 0);
					break;
				case 5:
					TextRenderer.drawText(g, GameData.materials[0].name, 62, 157, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][0])).append("/2").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[5].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][5])).append("/1").toString(), 152, 172, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 187, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 187, 0);
					break;
				case 6:
					TextRenderer.drawText(g, GameData.materials[5].name, 62, 157, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][5])).append("/1").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[6].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][6])).append("/1").toString(), 152, 172, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 187, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 187, 0);
					break;
				case 7:
					TextRenderer.drawText(g, GameData.materials[4].name, 62, 157, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][4])).append("/1").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[6].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][6])).append("/1").toString(), 152, 172, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 187, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 187, 0);
					break;
				case 8:
					TextRenderer.drawText(g, GameData.materials[7].name, 62, 157, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][7])).append("/2").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[8].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][8])).append("/1").toString(), 152, 172, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 187, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 187, 0);
					break;
				case 9:
					TextRenderer.drawText(g, GameData.materials[8].name, 62, 157, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][8])).append("/2").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[7].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][7])).append("/1").toString(), 152, 172, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 187, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 187, 0);
					break;
				case 10:
					TextRenderer.drawText(g, GameData.materials[7].name, 62, 157, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][7])).append("/1").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[8].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][8])).append("/1").toString(), 152, 172, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 187, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 187, 0);
					break;
				case 11:
					TextRenderer.drawText(g, GameData.materials[9].name, 62, 157, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][9])).append("/2").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[10].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][10])).append("/1").toString(), 152, 172, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 187, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 187, 0);
					break;
				case 12:
					TextRenderer.drawText(g, GameData.materials[9].name, 62, 157, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][9])).append("/1").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[10].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][10])).append("/2").toString(), 152, 172, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 187, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 187, 0);
					break;
				case 13:
					TextRenderer.drawText(g, GameData.materials[9].name, 62, 157, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][9])).append("/2").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[10].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][10])).append("/2").toString(), 152, 172, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 187, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 187, 0);
					break;
				case 14:
					TextRenderer.drawText(g, GameData.materials[9].name, 62, 157, 0);
					// The last recipe needs 4 each of materials 9 and 10.
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][9])).append("/4").toString(), 152, 157, 0);
					TextRenderer.drawText(g, GameData.materials[10].name, 62, 172, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][10])).append("/4").toString(), 152, 172, 0);
					TextRenderer.drawText(g, GameData.materials[selectedIndex + 11].name, 62, 187, 0);
					TextRenderer.drawText(g, new StringBuffer(String.valueOf(GameData.party[0].inventory.counts[2][selectedIndex + 11])).append("/1").toString(), 152, 187, 0);
					break;
				default:
					break;
				}
			} else {
				g.drawImage(smallIcons[3], GameData.screenWidth / 2, 101, Graphics.HCENTER | Graphics.VCENTER);
			}

			g.drawImage(smallIcons[4], GameData.screenWidth / 2, 135, Graphics.HCENTER | Graphics.VCENTER);
		}

		// Overlay boxes reuse the width rule of the achievement overlays and are drawn over both
		// views.
		switch (refineStep) {
		case 0:
			return;
		case 1:
			MenuPanel.drawFrame(g, (GameData.screenWidth - (GameData.font.stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20)) >> 1, originY + 63, GameData.font.stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20, 20, 3, 1809396, GameScreen.uiAssets.iconImages[40]);
			g.setColor(0);
			TextRenderer.drawText(g, "\u786e\u5b9a\u70bc\u5316\u5417\uff1f", (GameData.screenWidth - GameData.font.stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f")) / 2, originY + 70, 20);
			return;
		case 2:
			MenuPanel.drawFrame(g, (GameData.screenWidth - (GameData.font.stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20)) >> 1, originY + 63, GameData.font.stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20, 20, 3, 1809396, GameScreen.uiAssets.iconImages[40]);
			g.setColor(0);
			TextRenderer.drawText(g, "\u70bc\u5316\u6210\u529f", (GameData.screenWidth - GameData.font.stringWidth("\u70bc\u5316\u6210\u529f")) / 2, originY + 70, 20);
			return;
		case 3:
			MenuPanel.drawFrame(g, (GameData.screenWidth - (GameData.font.stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20)) >> 1, originY + 63, GameData.font.stringWidth("\u786e\u5b9a\u70bc\u5316\u5417\uff1f") / 10 * 10 + 20, 20, 3, 1809396, GameScreen.uiAssets.iconImages[40]);
			g.setColor(0);
			TextRenderer.drawText(g, "\u6750\u6599\u4e0d\u8db3", (GameData.screenWidth - GameData.font.stringWidth("\u6750\u6599\u4e0d\u8db3")) / 2, originY + 70, 20);
			break;
		default:
			break;
		}
	}

	/**
	 * Routes a key by mode. Leaving a screen clears its selection state and hands control back by
	 * setting GameScreen.flow to 0 and subState to 1. entryMode 4 instead leaves through
	 * GameScreen.closeMenu.
	 */
	public final void handleKey(int keyCode) {
		// Keys by behavior: -7 backs out, -6, -5 and 53 confirm, -1 and 50 move up, -2 and 56 move
		// down, -3 and 52 decrease, -4 and 54 increase. 50 to 56 are the number-key codes '2' to
		// '8'.
		switch (mode) {
		case 0:
			switch (keyCode) {
			case -7:
				mainCursor = 0;
				mode = 0;
				GameScreen.flow = 0;
				GameScreen.subState = 1;
				return;
			case -6:
			case -5:
			case 53:
				// Buying switches mode only and uses the items already built by enterMode. Selling
				// rebuilds items from the inventory first.
				if (mainCursor == 0) {
					mode = 1;
				} else if (mainCursor == 1) {
					mode = 2;
					refreshSellList();
				} else {
					mainCursor = 0;
					GameScreen.flow = 0;
					GameScreen.subState = 1;
				}
				return;
			case -2:
			case 56:
				// Cursor wraps over three choices: down from 2 goes to 0, up from 0 goes to 2.
				if (mainCursor < 2) {
					mainCursor++;
				} else {
					mainCursor = 0;
				}
				return;
			case -1:
			case 50:
				if (mainCursor > 0) {
					mainCursor--;
				} else {
					mainCursor = 2;
				}
				return;
			default:
				return;
			}

		case 1:
			// Three states: list navigation, the open quantity box, and the success box once
			// purchased is set.
			if (!quantityOpen) {
				switch (keyCode) {
				case -7:
					// Exit resets the buy state. The list entries are nulled only when control
					// goes back through GameScreen.flow.
					buyCount = 0;
					selectedIndex = 0;
					visibleCount = 0;
					quantityOpen = false;
					busy = false;

					if (entryMode == 4) {
						GameScreen.closeMenu();
						return;
					}

					// Clears only the array slots; the objects they pointed to, some of them
					// shared with GameData, are untouched.
					for (int i = 0; i < items.length; i++) {
						items[i] = null;
					}
					GameScreen.flow = 0;
					GameScreen.subState = 1;
					return;
				case -6:
				case -5:
				case 53:
					// An empty list never opens the quantity box.
					if (visibleCount != 0) {
						quantityOpen = true;
					}
					return;
				case -2:
				case 56:
					// Wraps from the last entry to the first and back; the up key wraps only when
					// the list is not empty.
					if (selectedIndex < items.length - 1) {
						selectedIndex++;
					} else {
						selectedIndex = 0;
					}
					return;
				case -1:
				case 50:
					if (selectedIndex > 0) {
						selectedIndex--;
					} else if (visibleCount != 0) {
						selectedIndex = items.length - 1;
					}
					return;
				default:
					return;
				}
			} else if (!this.purchased) {
				switch (keyCode) {
				case -7:
					if (visibleCount != 0) {
						quantityOpen = false;
						buyCount = 0;
					}
					return;
				case -6:
				case -5:
				case 53:
					// Repeats the paint-time funds check against the current count, so a count
					// that went one past what the coins cover is refused here.
					if (buyCount * items[selectedIndex].price <= GameData.party[0].coins && buyCount > 0) {
						commitTransaction();
					}
					return;
				case -4:
				case 54:
					// Blocked while the last frame found the cost too high, and capped at 99.
					if (!insufficientFunds && buyCount < 99) {
						buyCount++;
					}
					return;
				case -3:
				case 52:
					// Never drops below 0.
					if (buyCount > 0) {
						buyCount--;
					} else {
						buyCount = 0;
					}
					return;
				default:
					return;
				}
			} else if (entryMode != 5) {
				switch (keyCode) {
				case -6:
				case -5:
				case 53:
					quantityOpen = false;
					buyCount = 0;
					purchased = false;
					return;
				default:
					return;
				}
			}
			return;

		case 2:
			if (!sellBoxOpen) {
				switch (keyCode) {
				case -7:
					buyCount = 0;
					selectedIndex = 0;
					mainCursor = 0;
					// sellableCount is cleared so a later sell entry starts only from
					// refreshSellList.
					sellableCount = 0;
					sellBoxOpen = false;
					busy = false;

					if (entryMode == 4) {
						GameScreen.closeMenu();
						return;
					}

					for (int i = 0; i < items.length; i++) {
						items[i] = null;
					}
					GameScreen.flow = 0;
					GameScreen.subState = 1;
					return;
				case -6:
				case -5:
				case 53:
					// Opens the sell box only when the inventory had something to list.
					if (sellableCount != 0) {
						sellBoxOpen = true;
					}
					return;
				case -2:
				case 56:
					// Wraps within sellableCount, since slots past it in the 45-slot array are
					// null.
					if (selectedIndex < sellableCount - 1) {
						selectedIndex++;
					} else {
						selectedIndex = 0;
					}
					return;
				case -1:
				case 50:
					if (selectedIndex > 0) {
						selectedIndex--;
					} else if (sellableCount != 0) {
						selectedIndex = sellableCount - 1;
					}
					return;
				default:
					return;
				}
			}
			switch (keyCode) {
			case -7:
				if (visibleCount != 0) {
					sellBoxOpen = false;
					sellCount = 0;
				}
				return;
			case -6:
			case -5:
			case 53:
				// A category below 1 searches inventory row category; any other category searches
				// row 1. These are the only two rows refreshSellList lists.
				if (items[selectedIndex].category < 1) {
					for (int i = 0; i < GameData.party[0].inventory.items[items[selectedIndex].category].length; i++) {
						if (GameData.party[0].inventory.items[items[selectedIndex].category][i] == items[selectedIndex].id) {
							// Takes sellCount off the stack. A stack that hits 0 or below is
							// cleared: its count is set to 0 and its id to 0, freeing the slot.
							GameData.party[0].inventory.counts[items[selectedIndex].category][i] -= sellCount;
							if (GameData.party[0].inventory.counts[items[selectedIndex].category][i] <= 0) {
								GameData.party[0].inventory.counts[items[selectedIndex].category][i] = 0;
								GameData.party[0].inventory.items[items[selectedIndex].category][i] = 0;
							}
							// Pays half the total price rounded down: 3 units at 25 pay 37. The
							// break stops at the first slot holding the id.
							GameData.party[0].coins += items[selectedIndex].price * sellCount / 2;
							break;
						}
					}
				} else {
					// Same removal and payment as the branch above, fixed to row 1.
					for (int i = 0; i < GameData.party[0].inventory.items[1].length; i++) {
						if (GameData.party[0].inventory.items[1][i] == items[selectedIndex].id) {
							GameData.party[0].inventory.counts[1][i] -= sellCount;
							if (GameData.party[0].inventory.counts[1][i] <= 0) {
								GameData.party[0].inventory.counts[1][i] = 0;
								GameData.party[0].inventory.items[1][i] = 0;
							}
							GameData.party[0].coins += items[selectedIndex].price * sellCount / 2;
							break;
						}
					}
				}

				// The list is rebuilt after each sale, because a cleared stack drops out and later
				// entries move up; selection returns to the top.
				sellBoxOpen = false;
				sellCount = 0;
				selectedIndex = 0;
				refreshSellList();
				return;
			case -4:
			case 54:
				// Cannot exceed the held quantity that refreshSellList recorded.
				if (sellCount < items[selectedIndex].quantity) {
					sellCount++;
				}
				return;
			case -3:
			case 52:
				if (sellCount > 0) {
					sellCount--;
				} else {
					sellCount = 0;
				}
				return;
			default:
				return;
			}

		// Mode 3 buys one unit at a time. Confirm opens a box with buyCount 1; a second confirm
		// arms buyConfirmPending if the price is affordable; a third confirm commits.
		case 3:
			if (!quantityOpen && !buyConfirmPending) {
				switch (keyCode) {
				case -7:
					buyCount = 0;
					selectedIndex = 0;
					visibleCount = 0;
					quantityOpen = false;
					if (entryMode == 4) {
						GameScreen.closeMenu();
						return;
					}

					for (int i = 0; i < items.length; i++) {
						items[i] = null;
					}
					GameScreen.flow = 0;
					GameScreen.subState = 1;
					return;
				case -6:
				case -5:
				case 53:
					if (visibleCount != 0) {
						buyCount = 1;
						quantityOpen = true;
					}
					return;
				case -4:
				case 54:
					// In this mode the left and right keys move the selection, not up and down.
					if (selectedIndex < items.length - 1) {
						selectedIndex++;
					} else {
						selectedIndex = 0;
					}
					return;
				case -3:
				case 52:
					if (selectedIndex > 0) {
						selectedIndex--;
					} else if (visibleCount != 0) {
						selectedIndex = items.length - 1;
					}
					return;
				default:
					return;
				}
			} else if (quantityOpen) {
				switch (keyCode) {
				case -7:
					// Cancel drops both the open box and any pending confirm.
					quantityOpen = false;
					buyCount = 0;
					buyConfirmPending = false;
					return;
				case -6:
				case -5:
				case 53:
					// The box closes on confirm either way. An unaffordable item just returns to
					// the list without arming the confirm.
					quantityOpen = false;

					if (items[selectedIndex].price <= GameData.party[0].coins) {
						buyCount = 1;
						buyConfirmPending = true;
					}
					return;
				default:
					return;
				}
			} else if (buyConfirmPending) {
				switch (keyCode) {
				case -6:
				case -5:
				case 53:
					// Commits one unit and clears the pending flag. commitTransaction then resets
					// buyCount to 0.
					if (buyCount > 0) {
						quantityOpen = false;
						commitTransaction();
						buyConfirmPending = false;
					}
					return;
				default:
					return;
				}
			}
			return;

		case 4:
			switch (keyCode) {
			case -7:
				mainCursor = 0;
				mode = 0;
				// Drops the suffix array; enterMode(6) makes a new one.
				recipeSuffixes = null;
				GameScreen.flow = 0;
				GameScreen.subState = 1;
				return;
			// -6 and -5/53 do the same thing: go to buying when GameData.party has more
			// than one entry, otherwise leave.
			case -6:
				if (GameData.party.length > 1) {
					mode = 1;
					return;
				}
				mainCursor = 0;
				mode = 0;
				GameScreen.flow = 0;
				GameScreen.subState = 1;
				return;
			case -5:
			case 53:
				if (GameData.party.length > 1) {
					mode = 1;
					return;
				}
				mainCursor = 0;
				mode = 0;
				GameScreen.flow = 0;
				GameScreen.subState = 1;
				return;
			default:
				return;
			}

		case 5:
			switch (keyCode) {
			case -7:
				// Back first closes the recipe list. A second back leaves the refine screen and
				// resets all its cursors.
				if (showPanel) {
					showPanel = false;
					recipeListDrawn = false;
					return;
				}

				mode = 0;
				selectedIndex = 0;
				entryMode = 0;
				subCursor = 0;
				recipeChosen = false;
				showPanel = false;
				recipeListDrawn = false;

				// Nulls the array slots, which are the GameData.materials objects; the materials
				// themselves stay.
				for (int i = 0; i < items.length; i++) {
					items[i] = null;
				}
				GameScreen.flow = 0;
				GameScreen.subState = 1;
				return;
			case -6:
			case -5:
			case 53:
				// The first confirm on the upper action shows the list. recipeListDrawn is only set
				// once the list has been drawn, so the same press cannot also pick an entry.
				if (subCursor == 0) {
					showPanel = true;
				}

				// Refining runs only on the lower action with the list closed. Each confirm moves
				// refineStep 0 to 1 to (2 or 3) to 0.
				if (!showPanel && subCursor == 1) {
					switch (refineStep) {
					case 0:
						refineStep++;
						break;
					case 1:
						// Recipe numbers start at 1, so list index 0 is recipe 1.
						byte recipe = (byte) (selectedIndex + 1);
						boolean refined;
						switch (recipe) {
						case 1:
							// Recipe 1 needs 2 of material 0 and the recipe item in slot 11. It
							// uses up only the 2 of material 0 and adds consumable 3.
							if (GameData.party[0].inventory.counts[2][0] >= 2 && GameData.party[0].inventory.counts[2][11] >= 1) {
								GameData.party[0].inventory.counts[2][0] -= 2;
								GameData.party[0].inventory.addConsumable(3);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 2:
							if (GameData.party[0].inventory.counts[2][1] >= 2 && GameData.party[0].inventory.counts[2][12] >= 1) {
								GameData.party[0].inventory.counts[2][1] -= 2;
								GameData.party[0].inventory.addConsumable(4);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 3:
							// counts[2][recipe + 10] is the held count of the recipe item: recipe
							// 3 reads slot 13, the same material that the list shows at
							// selectedIndex + 11.
							if (GameData.party[0].inventory.counts[2][recipe + 10] != 0 && GameData.party[0].inventory.counts[2][2] >= 1 && GameData.party[0].inventory.counts[2][3] >= 1 && GameData.party[0].inventory.items[2][13] >= 1) {
								GameData.party[0].inventory.counts[2][2]--;
								GameData.party[0].inventory.counts[2][3]--;
								// Some recipes produce a material through addMaterial, others a
								// consumable through addConsumable; the ids passed differ per
								// recipe.
								GameData.party[0].inventory.addMaterial((byte) 34);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 4:
							if (GameData.party[0].inventory.counts[2][recipe + 10] != 0 && GameData.party[0].inventory.counts[2][0] >= 2 && GameData.party[0].inventory.counts[2][1] >= 1 && GameData.party[0].inventory.items[2][14] >= 1) {
								GameData.party[0].inventory.counts[2][0] -= 2;
								GameData.party[0].inventory.counts[2][1]--;
								GameData.party[0].inventory.addMaterial((byte) 35);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 5:
							if (GameData.party[0].inventory.counts[2][recipe + 10] != 0 && GameData.party[0].inventory.counts[2][1] >= 2 && GameData.party[0].inventory.counts[2][4] >= 1 && GameData.party[0].inventory.items[2][15] >= 1) {
								GameData.party[0].inventory.counts[2][1] -= 2;
								GameData.party[0].inventory.counts[2][4]--;
								GameData.party[0].inventory.addConsumable(5);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 6:
							if (GameData.party[0].inventory.counts[2][recipe + 10] != 0 && GameData.party[0].inventory.counts[2][0] >= 2 && GameData.party[0].inventory.counts[2][5] >= 1 && GameData.party[0].inventory.items[2][16] >= 1) {
								GameData.party[0].inventory.counts[2][0] -= 2;
								GameData.party[0].inventory.counts[2][5]--;
								GameData.party[0].inventory.addConsumable(6);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 7:
							if (GameData.party[0].inventory.counts[2][recipe + 10] != 0 && GameData.party[0].inventory.counts[2][5] >= 1 && GameData.party[0].inventory.counts[2][6] >= 1 && GameData.party[0].inventory.items[2][17] >= 1) {
								GameData.party[0].inventory.counts[2][6]--;
								GameData.party[0].inventory.counts[2][5]--;
								GameData.party[0].inventory.addMaterial((byte) 36);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 8:
							if (GameData.party[0].inventory.counts[2][recipe + 10] != 0 && GameData.party[0].inventory.counts[2][4] >= 1 && GameData.party[0].inventory.counts[2][6] >= 1 && GameData.party[0].inventory.items[2][18] >= 1) {
								GameData.party[0].inventory.counts[2][4]--;
								GameData.party[0].inventory.counts[2][6]--;
								GameData.party[0].inventory.addMaterial((byte) 37);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 9:
							if (GameData.party[0].inventory.counts[2][recipe + 10] != 0 && GameData.party[0].inventory.counts[2][7] >= 2 && GameData.party[0].inventory.counts[2][8] >= 1 && GameData.party[0].inventory.items[2][19] >= 1) {
								GameData.party[0].inventory.counts[2][7] -= 2;
								GameData.party[0].inventory.counts[2][8]--;
								GameData.party[0].inventory.addConsumable(7);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 10:
							if (GameData.party[0].inventory.counts[2][recipe + 10] != 0 && GameData.party[0].inventory.counts[2][8] >= 2 && GameData.party[0].inventory.counts[2][7] >= 1 && GameData.party[0].inventory.items[2][20] >= 1) {
								GameData.party[0].inventory.counts[2][8] -= 2;
								GameData.party[0].inventory.counts[2][7]--;
								GameData.party[0].inventory.addConsumable(8);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 11:
							if (GameData.party[0].inventory.counts[2][recipe + 10] != 0 && GameData.party[0].inventory.counts[2][7] >= 1 && GameData.party[0].inventory.counts[2][8] >= 1 && GameData.party[0].inventory.items[2][21] >= 1) {
								GameData.party[0].inventory.counts[2][7]--;
								GameData.party[0].inventory.counts[2][8]--;
								GameData.party[0].inventory.addMaterial((byte) 38);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 12:
							if (GameData.party[0].inventory.counts[2][recipe + 10] != 0 && GameData.party[0].inventory.counts[2][9] >= 2 && GameData.party[0].inventory.counts[2][10] >= 1 && GameData.party[0].inventory.items[2][22] >= 1) {
								GameData.party[0].inventory.counts[2][9] -= 2;
								GameData.party[0].inventory.counts[2][10]--;
								GameData.party[0].inventory.addConsumable(9);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 13:
							if (GameData.party[0].inventory.counts[2][recipe + 10] != 0 && GameData.party[0].inventory.counts[2][9] >= 1 && GameData.party[0].inventory.counts[2][10] >= 2 && GameData.party[0].inventory.items[2][23] >= 1) {
								GameData.party[0].inventory.counts[2][9]--;
								GameData.party[0].inventory.counts[2][10] -= 2;
								GameData.party[0].inventory.addConsumable(10);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 14:
							if (GameData.party[0].inventory.counts[2][recipe + 10] != 0 && GameData.party[0].inventory.counts[2][9] >= 2 && GameData.party[0].inventory.counts[2][10] >= 2 && GameData.party[0].inventory.items[2][24] >= 1) {
								GameData.party[0].inventory.counts[2][9] -= 2;
								GameData.party[0].inventory.counts[2][10] -= 2;
								GameData.party[0].inventory.addConsumable(11);
								refined = true;
							} else {
								refined = false;
							}
							break;
						case 15:
							// The largest recipe uses up 4 each of materials 9 and 10.
							if (GameData.party[0].inventory.counts[2][recipe + 10] != 0 && GameData.party[0].inventory.counts[2][9] >= 4 && GameData.party[0].inventory.counts[2][10] >= 4 && GameData.party[0].inventory.items[2][25] >= 1) {
								GameData.party[0].inventory.counts[2][9] -= 4;
								GameData.party[0].inventory.counts[2][10] -= 4;
								GameData.party[0].inventory.addConsumable(12);
								refined = true;
							} else {
								refined = false;
							}
							break;
						default:
							refined = false;
							break;
						}

						// Success goes to step 2 and failure skips to step 3, matching the overlay
						// in drawRefining.
						if (refined) {
							refineStep++;
						} else {
							refineStep += 2;
						}
						break;
					case 2:
						refineStep = 0;
						break;
					case 3:
						refineStep = 0;
						break;
					default:
						break;
					}
				}

				// Runs after the step above, so a confirm while the drawn list is open picks the
				// entry, hides the list and moves the cursor to the refine action.
				if (recipeListDrawn) {
					subCursor = 1;
					showPanel = false;
					recipeChosen = true;
					recipeListDrawn = false;
					return;
				}
				return;
			case -2:
			case 56:
				// Once a recipe is chosen, up and down flip between the two actions, since there
				// are only two.
				if (recipeChosen) {
					if (subCursor == 0) {
						subCursor = 1;
					} else {
						subCursor = 0;
					}
				}

				// Down moves through the recipes, wrapping from the last back to the first, only
				// while the list has been drawn.
				if (recipeListDrawn) {
					if (selectedIndex < items.length - 1) {
						selectedIndex++;
					} else {
						selectedIndex = 0;
					}
					return;
				}
				return;
			case -1:
			case 50:
				if (recipeChosen) {
					if (subCursor == 1) {
						subCursor = 0;
					} else {
						subCursor = 1;
					}
				}

				// Up wraps from the first recipe to the last.
				if (recipeListDrawn) {
					if (selectedIndex > 0) {
						selectedIndex--;
					} else if (visibleCount != 0) {
						selectedIndex = items.length - 1;
					}
					return;
				}
				return;
			default:
				return;
			}

		case 6:
			// Board screen. With listShown set the list scrolls with wrap; otherwise cursorTab toggles
			// between the two choices. -7 steps back one level at a time.
			if (listShown) {
				switch (keyCode) {
				case -7:
					listShown = false;
					return;
				case -2:
				case 56:
					// Board selection wraps both ways over all 14 entries.
					if (selectedIndex < items.length - 1) {
						selectedIndex++;
					} else {
						selectedIndex = 0;
					}
					return;
				case -1:
				case 50:
					if (selectedIndex > 0) {
						selectedIndex--;
					} else if (visibleCount != 0) {
						selectedIndex = items.length - 1;
					}
					return;
				default:
					return;
				}
			} else {
				switch (keyCode) {
				case -7:
					// Back from the help text returns to the two choices. From the choices it
					// resets the board state and leaves.
					if (helpShown) {
						helpShown = false;
						return;
					}

					helpShown = false;
					actionStep = 0;
					selectedIndex = 0;
					cursorTab = 0;

					// The board entries were made by enterMode(2), so clearing the slots drops
					// them.
					for (int i = 0; i < items.length; i++) {
						items[i] = null;
					}
					GameScreen.flow = 0;
					GameScreen.subState = 1;
					return;
				case -6:
				case -5:
				case 53:
					// cursorTab 0 opens the list, 1 opens the help text.
					if (cursorTab == 0) {
						listShown = true;
					} else {
						helpShown = true;
					}
					return;
				case -2:
				case 56:
					// With two choices, up and down both just toggle cursorTab.
					if (cursorTab == 1) {
						cursorTab = 0;
					} else {
						cursorTab = 1;
					}
					return;
				case -1:
				case 50:
					if (cursorTab == 0) {
						cursorTab = 1;
					} else {
						cursorTab = 0;
					}
					return;
				default:
					return;
				}
			}

		case 7:
			// List view: back returns to the choices, confirm runs the claim steps, and arrows
			// move only while no overlay is open.
			if (listShown) {
				switch (keyCode) {
				case -7:
					listShown = false;
					return;
				case -6:
				case -5:
				case 53:
					// Only open achievements (category 1) go through the claim steps. For a claimed
					// one, confirm just clears actionStep.
					if (items[selectedIndex].category == 1) {
						// Step 0 opens the confirm box, step 1 checks and grants, and steps 2 and
						// 3 close the result box.
						switch (actionStep) {
						case 0:
							actionStep++;
							return;
						case 1:
							// Each claim checks its condition. On success it adds 8 achievement points and a
							// material: 地不容 (11) for even indexes, 尾叶远志 (10) for odd. Cases 0 to 7 use
							// up the items they check; cases 8 to 12 only test money, level, an
							// item count or GameData.party.
							boolean claimed;
							switch (selectedIndex) {
							case 0:
								// Cases 0 to 4 each take one unit of a quest material (slots 38 to
								// 42) as proof.
								if (GameData.party[0].inventory.counts[2][38] >= 1) {
									GameData.party[0].inventory.counts[2][38]--;
									GameScreen.addScore(8);
									GameData.party[0].inventory.addMaterial((byte) 11);
									claimed = true;
								} else {
									claimed = false;
								}
								break;
							case 1:
								if (GameData.party[0].inventory.counts[2][39] >= 1) {
									GameData.party[0].inventory.counts[2][39]--;
									GameScreen.addScore(8);
									GameData.party[0].inventory.addMaterial((byte) 10);
									claimed = true;
								} else {
									claimed = false;
								}
								break;
							case 2:
								if (GameData.party[0].inventory.counts[2][40] >= 1) {
									GameData.party[0].inventory.counts[2][40]--;
									GameScreen.addScore(8);
									GameData.party[0].inventory.addMaterial((byte) 11);
									claimed = true;
								} else {
									claimed = false;
								}
								break;
							case 3:
								if (GameData.party[0].inventory.counts[2][41] >= 1) {
									GameData.party[0].inventory.counts[2][41]--;
									GameScreen.addScore(8);
									GameData.party[0].inventory.addMaterial((byte) 10);
									claimed = true;
								} else {
									claimed = false;
								}
								break;
							case 4:
								if (GameData.party[0].inventory.counts[2][42] >= 1) {
									GameData.party[0].inventory.counts[2][42]--;
									GameScreen.addScore(8);
									GameData.party[0].inventory.addMaterial((byte) 11);
									claimed = true;
								} else {
									claimed = false;
								}
								break;
							case 5:
								// Needs 4 units of material 37 and uses them up.
								if (GameData.party[0].inventory.counts[2][37] >= 4) {
									GameData.party[0].inventory.counts[2][37] -= 4;
									GameScreen.addScore(8);
									GameData.party[0].inventory.addMaterial((byte) 10);
									claimed = true;
								} else {
									claimed = false;
								}
								break;
							case 6:
								if (GameData.party[0].inventory.counts[2][43] >= 1) {
									GameData.party[0].inventory.counts[2][43]--;
									GameScreen.addScore(8);
									GameData.party[0].inventory.addMaterial((byte) 11);
									claimed = true;
								} else {
									claimed = false;
								}
								break;
							case 7:
								// Needs 6 units of material 32 and uses them up.
								if (GameData.party[0].inventory.counts[2][32] >= 6) {
									GameData.party[0].inventory.counts[2][32] -= 6;
									GameScreen.addScore(8);
									GameData.party[0].inventory.addMaterial((byte) 10);
									claimed = true;
								} else {
									claimed = false;
								}
								break;
							case 8:
								// Coins are only checked, not spent.
								if (GameData.party[0].coins >= 5000) {
									GameScreen.addScore(8);
									GameData.party[0].inventory.addMaterial((byte) 11);
									claimed = true;
								} else {
									claimed = false;
								}
								break;
							case 9:
								if (GameData.party[0].level >= 45) {
									GameScreen.addScore(8);
									GameData.party[0].inventory.addMaterial((byte) 10);
									claimed = true;
								} else {
									claimed = false;
								}
								break;
							case 10:
								if (GameData.party[0].inventory.counts[2][11] >= 1) {
									GameScreen.addScore(8);
									GameData.party[0].inventory.addMaterial((byte) 11);
									claimed = true;
								} else {
									claimed = false;
								}
								break;
							case 11:
								// Passes only when the party has exactly 3 members.
								if (GameData.party.length == 3) {
									GameScreen.addScore(8);
									GameData.party[0].inventory.addMaterial((byte) 10);
									claimed = true;
								} else {
									claimed = false;
								}
								break;
							case 12:
								if (GameData.party[0].level >= 3) {
									GameScreen.addScore(8);
									GameData.party[0].inventory.addMaterial((byte) 11);
									claimed = true;
								} else {
									claimed = false;
								}
								break;
							default:
								claimed = false;
								break;
							}

							// Success moves to step 2, whose first paint records the claim.
							// Failure skips to step 3.
							if (claimed) {
								actionStep++;
							} else {
								actionStep += 2;
							}
							return;
						case 2:
							actionStep = 0;
							return;
						case 3:
							actionStep = 0;
							return;
						default:
							return;
						}
					}
					// Confirm on a claimed entry only clears any overlay; it never reopens the
					// claim.
					actionStep = 0;
					return;
				case -2:
				case 56:
					// Arrows are ignored while an overlay is open, so selectedIndex cannot change
					// between asking and granting.
					if (actionStep == 0) {
						if (selectedIndex < items.length - 1) {
							selectedIndex++;
						} else {
							selectedIndex = 0;
						}
					}
					return;
				case -1:
				case 50:
					if (actionStep == 0) {
						if (selectedIndex > 0) {
							selectedIndex--;
						} else if (visibleCount != 0) {
							selectedIndex = items.length - 1;
						}
					}
					return;
				default:
					return;
				}
			} else {
				switch (keyCode) {
				case -7:
					if (helpShown) {
						helpShown = false;
						return;
					}

					// Shared cleanup with mode 6: the choices, overlay and selection all reset
					// before control goes back.
					helpShown = false;
					actionStep = 0;
					selectedIndex = 0;
					cursorTab = 0;

					for (int i = 0; i < items.length; i++) {
						items[i] = null;
					}
					GameScreen.flow = 0;
					GameScreen.subState = 1;
					return;
				case -6:
				case -5:
				case 53:
					// Same two choices as the board: cursorTab 0 opens the list, 1 the help text.
					if (cursorTab == 0) {
						listShown = true;
					} else {
						helpShown = true;
					}
					return;
				case -2:
				case 56:
					if (cursorTab == 1) {
						cursorTab = 0;
					} else {
						cursorTab = 1;
					}
					return;
				case -1:
				case 50:
					if (cursorTab == 0) {
						cursorTab = 1;
					} else {
						cursorTab = 0;
					}
					return;
				default:
					return;
				}
			}

		default:
			break;
		}
	}

	private void drawBoard(Graphics g) {
		GameScreen.uiAssets.drawBackground(g);
		// Board title in the same place as the achievement title.
		g.drawImage(buttonIcons[0], GameData.screenWidth / 2, 43 + (GameScreen.uiAssets.iconImages[5].getHeight() + GameScreen.uiAssets.iconImages[0].getHeight()) / 2, Graphics.HCENTER | Graphics.VCENTER);

		if (!listShown) {
			if (!this.helpShown) {
				String[] choices = new String[] {
						"\u8fdb\u5165\u6d4e\u4e16\u699c",
						"\u6d4e\u4e16\u699c\u8bf4\u660e"
				};

				for (int i = 0; i < choices.length; i++) {
					MenuPanel.drawFrame(g, originX + 30, 44 + originY + i * 63, 110, 16, 4, 16777215, panelImage);
					g.setColor(0);
					TextRenderer.drawText(g, choices[i], originX + 85, 57 + originY + i * 63, 3);
				}
				if (blinkTimer < 3) {
					++blinkTimer;
					g.setColor(52187);

					for (int i = 0; i < 3; i++) {
						g.drawRect(61 - i, 99 + cursorTab * 63 - i, 120 + (i << 1), 27 + (i << 1));
					}
					return;
				}
				blinkTimer = 0;
				return;
			}
			String tip = "\u6d4e\u4e16\u699c\u4e0a\u8bb0\u5f55\u7740\u5386\u4ee3\u540d\u533b\u7684\u4f4d\u7f6e\u548c\u5b8c\u6210\u4ed6\u4eec\u5fc3\u613f\u6240\u9700\u7684\u7269\u54c1\uff0c\u5e2e\u4ed6\u4eec\u5b8c\u6210\u5fc3\u613f\u8fd8\u53ef\u4ee5\u83b7\u5f97\u4e00\u4e9b\u201c\u7edd\u4e16\u836f\u65b9\u201d\uff0c\u867d\u7136\u6211\u76ee\u524d\u81ea\u5728\u6d4e\u4e16\u699c\u4e0a\u9ed8\u9ed8\u65e0\u95fb\uff0c\u4f46\u968f\u7740\u652f\u7ebf\u4efb\u52a1\u4e0e\u6210\u5c31\u70b9\u6570\u7684\u79ef\u7d2f\uff0c\u6211\u4e5f\u4f1a\u6392\u5728\u6d4e\u4e16\u699c\u699c\u9996\u3002";
			// The board help wraps to 140 px, narrower than the achievement help, and starts 13 px
			// higher.
			String[] tipLines = TextRenderer.wrapText(tip, 140);

			MenuPanel.drawFrame(g, originX + 8, 18 + originY, 154, 160, 4, 16777215, panelImage);
			g.setColor(0);

			for (int i = 0; i < tipLines.length; i++) {
				TextRenderer.drawText(g, tipLines[i], originX + 13, originY + 35 + i * 17, 36);
			}
			return;
		}

		MenuPanel.drawFrame(g, originX + 8, originY + 19, 155, 119, 2, 5787514, GameScreen.uiAssets.iconImages[27]);
		MenuPanel.drawFrame(g, originX + 8, originY + 142, 156, 44, 1, 16777215, GameScreen.uiAssets.iconImages[27]);

		for (int i = 0; i < 5; i++) {
			// Small boxes left of each row hold the rank number, and the wider boxes hold the
			// icon.
			MenuPanel.drawFrame(g, originX + 23, 26 + originY + i * 23, 25, 14, 3, 16777215, GameScreen.uiAssets.iconImages[40]);
			MenuPanel.drawFrame(g, originX + 73, 24 + originY + i * 23, 75, 14, 4, 16777215, panelImage);
		}

		// Thumb tracks selectedIndex over 14 entries.
		drawScrollBar(g, 190, 80, selectedIndex, items.length);

		// Top or scrolled windowing as in the other lists. Only the icon box is highlighted, not
		// the rank box.
		if (selectedIndex < 5) {
			g.setColor(5847464);
			g.fillRect(originX + 76, 27 + originY + selectedIndex * 23, 77, 18);

			for (int row = 0; row < visibleCount; row++) {
				if (row != selectedIndex) {
					g.setColor(0);
				} else {
					g.setColor(16777215);
				}

				// Ids 1 to 14 index boardIcons, which has 15 slots.
				g.drawImage(boardIcons[this.items[row].id], originX + 113, 36 + originY + row * 23, Graphics.HCENTER | Graphics.VCENTER);
				// Rank is the row position plus 1, so after insertion it follows the sorted order,
				// not the entry id.
				TextRenderer.drawNumber(g, row + 1, originX + 38, 29 + originY + row * 23, GameScreen.uiAssets.numberImage, 13, 13, 17);
			}
		} else {
			g.setColor(5847464);
			g.fillRect(originX + 76, 27 + originY + (visibleCount - 1) * 23, 77, 18);

			// Scrolled case: with selectedIndex 10, rows 6 to 10 fill slots 0 to 4 and show ranks
			// 7 to 11.
			for (int row = selectedIndex - visibleCount + 1; row < selectedIndex + 1; row++) {
				if (row != selectedIndex) {
					g.setColor(0);
				} else {
					g.setColor(16777215);
				}

				g.drawImage(boardIcons[items[row].id], originX + 113, 36 + originY + (row - (selectedIndex - visibleCount + 1)) * 23, Graphics.HCENTER | Graphics.VCENTER);
				TextRenderer.drawNumber(g, row + 1, originX + 38, 29 + originY + (row - (selectedIndex - visibleCount + 1)) * 23, GameScreen.uiAssets.numberImage, 13, 13, 17);
			}
		}
		// The selected entry's text goes into the lower frame. For the player's entry it is the
		// fixed self text from enterMode.
		TextRenderer.drawWrapped(g, items[selectedIndex].description, originX + 12, originY + 148, 186, 41, 0);
	}

	/**
	 * Draws a two-part track at (left, top) and a thumb placed in proportion to index over total +
	 * 1.
	 */
	private void drawScrollBar(Graphics g, int left, int top, int index, int total) {
		g.drawImage(buttonIcons[2], left, top, 0);
		// Lower half of the track is the same image turned upside down, drawn 25 px above the
		// bottom of the upper half.
		g.drawRegion(buttonIcons[2], 0, 0, buttonIcons[2].getWidth(), buttonIcons[2].getHeight(), 1, left, top - 25 + buttonIcons[2].getHeight(), 0);
		// With a 40 px track image, index 6 of 13: (80 - 30) × 6 / 14 = 21, so the thumb sits at
		// top + 21. The total + 1 keeps the last index short of the track's end.
		g.drawImage(buttonIcons[3], left + buttonIcons[2].getWidth() / 2, top + ((buttonIcons[2].getHeight() << 1) - 30) * index / (total + 1), Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Rebuilds items from the first party member's inventory for the sell screen and counts the
	 * entries in sellableCount.
	 */
	private void refreshSellList() {
		sellableCount = 0;
		// Fixed at 45 slots; only the first sellableCount are filled and the rest stay null.
		items = new Material[45];

		// Every inventory row is scanned, but only rows 0 and 1 add entries, so rows 2 and up are
		// never listed for sale.
		for (int i = 0; i < GameData.party[0].inventory.items.length; i++) {
			for (int j = 0; j < GameData.party[0].inventory.items[i].length; j++) {
				// A slot counts only if it has a nonzero id and a nonzero count.
				if (GameData.party[0].inventory.items[i][j] != 0 && GameData.party[0].inventory.counts[i][j] != 0) {
					switch (i) {
					case 0:
						// Row 0 ids are looked up as consumables and row 1 ids as weapons. The
						// held count goes into quantity on the returned object, which caps
						// sellCount.
						items[this.sellableCount] = GameData.consumables.getItem(GameData.party[0].inventory.items[i][j]);
						items[this.sellableCount].quantity = GameData.party[0].inventory.counts[i][j];
						sellableCount++;
						break;
					case 1:
						items[this.sellableCount] = GameData.weapons.getWeapon(GameData.party[0].inventory.items[i][j]);
						items[sellableCount].quantity = GameData.party[0].inventory.counts[i][j];
						sellableCount++;
						break;
					default:
						break;
					}
				}
			}
		}

		// Same cap of 5 visible rows as enterMode.
		if (sellableCount < 5) {
			visibleCount = sellableCount;
		} else {
			visibleCount = 5;
		}

		System.out.println(new StringBuffer("\u521d\u59cb\u5316\u5356\u51fasellMax=").append(sellableCount).toString());
		System.out.println(new StringBuffer("\u521d\u59cb\u5316\u5356\u51fashopMax=").append(visibleCount).toString());
	}

	/**
	 * Adds buyCount of the selected item to the inventory and takes the cost. Categories 2 to 4 share
	 * row 1, and category 5 adds to row 2 at slot id - 1. Category 6 and a buyCount of 0 change nothing.
	 */
	private void commitTransaction() {
		// A count of 0 changes nothing and leaves purchased as it was.
		if (buyCount > 0) {
			//商品类型
			if (items[selectedIndex].category != 5 && items[selectedIndex].category != 6) {
				// Categories 2 to 4 map to row 1. Category 0 stays row 0 and 1 stays row 1, and
				// any category of 7 or more is used as the row number itself.
				if (items[selectedIndex].category > 1 && items[selectedIndex].category < 5) {
					targetRow = 1;
				} else {
					targetRow = items[selectedIndex].category;
				}
				// First pass: merge into an existing stack of the same id, paying buyCount × price
				// once and stopping there.
				for (int i = 0; i < GameData.party[0].inventory.items[targetRow].length; i++) {
					//是否购买过同样物品
					if (GameData.party[0].inventory.items[targetRow][i] == items[selectedIndex].id) {
						GameData.party[0].inventory.counts[targetRow][i] += buyCount;
						GameData.party[0].coins -= buyCount * items[selectedIndex].price;
						purchased = true;
						break;
					} else {
						// Reset on each miss, so after a full pass with no match it is false and
						// the second pass runs.
						purchased = false;
					}
				}

				// Second pass: the first slot with id 0 takes the item. With no free slot, nothing
				// is added and no coins are taken, but buyCount still resets to 0.
				if (!purchased) {
					//放入第一个空格
					for (int i = 0; i < GameData.party[0].inventory.items[targetRow].length; i++) {
						if (GameData.party[0].inventory.items[targetRow][i] == 0) {
							GameData.party[0].inventory.items[targetRow][i] = items[selectedIndex].id;
							GameData.party[0].inventory.counts[targetRow][i] += buyCount;
							GameData.party[0].coins -= buyCount * items[selectedIndex].price;
							purchased = true;
							break;
						} else {
							purchased = false;
						}
					}
				}
				// The count resets whether or not the item found a slot.
				buyCount = 0;
			} else if (items[selectedIndex].category == 5) {
				// Row 2 is indexed by id - 1 with no slot search: an item with id 12 adds to slot
				// 11.
				GameData.party[0].inventory.counts[2][items[selectedIndex].id - 1] += buyCount;
				GameData.party[0].coins -= buyCount * items[selectedIndex].price;
				purchased = true;
				buyCount = 0;
			}
		}
	}
}
