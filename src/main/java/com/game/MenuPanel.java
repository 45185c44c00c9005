/*
 * Draws and drives a party pause menu and a separate system menu for a MIDP game. While inactive,
 * paintScene draws a six-tab strip and handleKey moves cursor over it; a confirm sets mode and
 * active, after which paintScene draws the chosen page every frame and handleKey edits that page's
 * cursors and sub-steps. Part of the page logic happens in the paint pass rather than on the key:
 * maxIndex and selectedSlot are recomputed from what is drawn, and unequipping runs on the frame
 * after it is chosen, so painting must run between key presses for handleKey to see current
 * values. paintSystemMenu and handleSystemKey pair up the same way through screenState and busy,
 * and call saveGame and loadGame, which keep map data in record 1 and party data in record 2 of
 * one RMS record store. Party data is read and written through static fields of GameData and
 * GameScreen, not through anything this class owns.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.NewMap;

/**
 * Pause menu for the party. While inactive it shows six tabs chosen by cursor 0..5. Once a tab is
 * confirmed, mode picks the page: 1 status, 2 items, 4 skills, 22 equipment, 18 the quest
 * log, 21 leave. Several fields mean different things per mode, so check the mode before reusing
 * one.
 */
public final class MenuPanel {
    /**
     * Public and sized to ten slots by the constructor, but loadImages fills none of them, so they
     * must be assigned before painting. Index 2 is the digit image handed to most drawNumber
     * calls, 4 to 6 are the item page's three category tab icons, 7 is drawn beside the coin count
     * and 1 beside the skill level.
     */
    public Image[] tileImages;
    /**
     * Eleven slots, also not filled by loadImages. The tab strip uses 1 and 2 for its header, 3
     * for each tab half, 4 for the tab stem and 5 to 10 for the six tab labels, so a label's index
     * is its tab number plus 5.
     */
    public Image[] boxImages;
    /**
     * Forty-four slots of which loadImages fills only 0 to 19; the pages also draw from 20 to 40,
     * which must be set on this public array first. Index 27 and 40 are the corner pieces passed
     * to drawFrame, 5 is the default page title and 9 to 13 are the per-page titles drawn over it.
     */
    public Image[] iconImages;
    /**
     * Digit image used only for the member level on the status page.
     */
    public Image numberImage;
    /**
     * Drawn between the minimum and maximum attack values on the status page.
     */
    private Image arrowImage;
    /**
     * Page code after a tab is confirmed: handleKey sets 1, 2, 4, 22, 18 or 21 from the tab strip
     * and runSystemOption sets 100. The same fields are reused across pages, so the mode decides
     * what entryIndex, rowIndex and listCount mean.
     */
    private byte mode;
    /**
     * False shows the tab strip and makes handleKey move the tab cursor; true shows the page for
     * mode and routes keys to that page's handling.
     */
    private boolean active = false;
    /**
     * Candidate equipment for the slot at entryIndex, rebuilt by refreshItemList. Only the first
     * listCount entries are set and the rest stay null, so readers must stay below listCount.
     */
    private Material[] items;
    /**
     * Item page step: 0 browsing the list, 1 the use/back popup, 2 the target list or, when back
     * was chosen, the reset done on the next frame.
     */
    private byte itemStep;
    /**
     * originX and originY are base offsets for the item, quest and popup boxes, copied from
     * GameData.itemIconSize and GameData.menuItemHeight when images load; later changes to those
     * GameData fields are not picked up.
     */
    private int originX;
    private int originY;
    /**
     * Labels for save, load, sound, help and return to main menu. Only the sound label at index 2
     * is drawn, in paintSystemMenu.
     */
    private String[] menuLabels;
    /**
     * One entry per party member, holding its hero sprite's action at the time this panel was
     * built.
     */
    private int[] savedCounts;
    /**
     * Four face images, picked on the status page by a member's typeId minus 1.
     */
    private Image[] portraits;
    /**
     * Corner image for the quest title box, drawn with drawFrame style 4.
     */
    private Image panelImage;
    /**
     * Selected tab on the strip, kept in 0 to 5 by wrapping in handleKey.
     */
    private int cursor;
    /**
     * Selected system option, kept in 0 to 4 by wrapping in handleSystemKey.
     */
    private int optionIndex = 0;
    /**
     * Slide-in flag for the page background. scrollStep counts its frames, and paintScene clears
     * both when the count reaches 5.
     */
    private boolean scrolling;
    private int scrollStep = 0;
    /**
     * Top-left corner of the row of three member tabs; each tab is cellWidth by cellHeight and the
     * tabs start cellWidth plus 7 pixels apart.
     */
    private int panelX = 42;
    private int panelY = 77;
    private int cellWidth = 45;
    private int cellHeight = 17;
    /**
     * Set by the leave tab so the confirm that triggered it leaves the strip inactive; paintScene
     * clears it at the start of every frame, so it only lasts from one key press to the next
     * paint.
     */
    private boolean actionPending;
    /**
     * Set once the leave action has run. It stops the action from running again and makes
     * paintScene drop back to the strip while mode is 21.
     */
    private boolean exitFlag;
    /**
     * Selected entry, whose meaning depends on mode: equipment slot 0 to 3 on page 22, list row on
     * page 2, skill index on page 4, and option number in runSystemOption.
     */
    private byte entryIndex;
    /**
     * On the equipment page this is the highlighted candidate in items; on the item page
     * paintScene overwrites it every frame as a row counter.
     */
    private byte rowIndex;
    /**
     * Item category shown on page 2, kept in 0 to 2 by wrapping.
     */
    private byte tabIndex;
    /**
     * Last selectable entryIndex. Pages 2 and 4 recompute it while painting; the status and
     * equipment tabs preset it when confirmed.
     */
    private byte maxIndex;
    /**
     * Party member shown on the status, skill and equipment pages, used as an index into
     * GameData.partyRoles.
     */
    private byte memberIndex;
    /**
     * Flag toggled by confirm and key -6 on page 8, and cleared when entryIndex moves.
     */
    private boolean showingDetail = false;
    private boolean paused = false;
    /**
     * Equipment page step: 0 choose a slot, 1 the change/remove/back popup, 2 the candidate list
     * or the chosen popup action, 3 the level warning.
     */
    private int actionStep;
    /**
     * Highlighted popup entry. On the equipment page 0 is change, 1 remove, 2 back; on the item
     * page 0 is use and 1 back.
     */
    private int subCursor;
    /**
     * Number of candidates in items on the equipment page; on the item page during itemStep 2 it
     * holds the chosen target member instead.
     */
    private int listCount;
    /**
     * Inventory slot of the highlighted item row, written by paintScene and read by handleKey when
     * the item is used.
     */
    private int selectedSlot;
    /**
     * Text of the pending save or refusal message, shown while messageShown is true.
     */
    private String message;
    private int counter;
    /**
     * Makes the next confirm dismiss the message instead of repeating the action, and blocks list
     * movement on pages 4, 8 and 50 while set.
     */
    private boolean messageShown = false;
    /**
     * Set by the first press of the return option; the next confirm changes GameScreen.gameState
     * to 8 and clears it.
     */
    private boolean confirmingReturn = false;
    /**
     * Help text split into lines by TextRenderer.wrapText and shown one page at a time by
     * helpPage.
     */
    private String[] helpLines;
    private int helpPage;
    /**
     * Counter 0 to 5 advanced on each system-menu paint, moving the option arrows outward by one
     * pixel per frame.
     */
    private int blinkFrame = 0;
    /**
     * True while a system option's screen is open; the option cursor does not move until it
     * clears.
     */
    private boolean busy;
    /**
     * Which system screen paintSystemMenu draws: 0 message box, 1 nothing extra, 2 music switch, 3
     * help, 4 return prompt.
     */
    private byte screenState;
    private boolean showingHelp;
    private boolean showingSwitch;

    /**
     * Copies each party member's sprite action, allocates the image arrays and loads the images
     * this class names itself. GameData.party must already be filled when this runs.
     */
    public MenuPanel() {
        this.savedCounts = new int[4];
        // savedCounts has four entries, so this assumes at most four entries in
        // GameData.party. A fifth would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < GameData.party.length; ++i) {
            this.savedCounts[i] = GameData.party[i].heroSprite.getAction();
        }
        // Allocated empty here; loadImages leaves tileImages and boxImages unset for another owner
        // to fill.
        this.tileImages = new Image[10];
        this.portraits = new Image[4];
        this.boxImages = new Image[11];
        this.iconImages = new Image[44];
        this.loadImages();
    }

    /**
     * Loads the four portraits and icons 0 to 19 through BaseCanvas.loadImage, and fixes the
     * layout origin and labels used by the popups and the system menu.
     */
    private void loadImages() {
        this.originX = GameData.itemIconSize;
        this.originY = GameData.menuItemHeight;
        for (int i = 0; i < this.portraits.length; ++i) {
            this.portraits[i] = BaseCanvas.loadImage(new StringBuffer().append("/ui/tx_").append(i).append(".png").toString());
        }
        // The bound is 44 minus 24, so this loop reads /ui/ju0.png to /ui/ju19.png and leaves
        // slots 20 to 43 for the caller to set.
        for (int i = 0; i < this.iconImages.length - 24; ++i) {
            this.iconImages[i] = BaseCanvas.loadImage(new StringBuffer().append("/ui/ju").append(i).append(".png").toString());
        }
        this.panelImage = BaseCanvas.loadImage("/ui/zd21.png");
        this.numberImage = BaseCanvas.loadImage("/num02.png");
        this.arrowImage = BaseCanvas.loadImage("/ui/jian.png");
        this.menuLabels = new String[]{"存档", "读档", "声音     ", "帮助", "返回主菜单"};
    }

    /**
     * Draws one frame of the pause menu: the tab strip when inactive, otherwise the background and
     * then the page for mode once the slide-in is done. It also writes state that handleKey reads,
     * such as maxIndex, selectedSlot and the equipment and item steps.
     */
    public final void paintScene(Graphics graphics) {
        // Cleared each frame; only the leave tab sets it again, inside handleKey.
        this.actionPending = false;
        if (!this.active) {
            // Tab i starts at 17 plus twice the tab-half width times i plus 5 times i; with
            // 10-pixel halves tab 2 starts at 17 + 40 + 10 = 67.
            for (int i = 0; i < 6; ++i) {
                graphics.drawImage(this.boxImages[1], 8, 4, 0);
                graphics.drawImage(this.boxImages[2], 8 + this.boxImages[1].getWidth(), 5, 0);
                // The header's right end is boxImages[1] again, turned by transform 3
                // (Sprite.TRANS_ROT180) so it closes the strip.
                graphics.drawRegion(this.boxImages[1], 0, 0, this.boxImages[1].getWidth(), this.boxImages[1].getHeight(), 3, 8 + this.boxImages[2].getWidth() + this.boxImages[1].getWidth(), 4, 0);
                // The selected tab is drawn 12 pixels lower (y 27 instead of 15) with a 16-pixel
                // stem instead of a 5-pixel one, so it looks pulled down out of the header.
                if (i == this.cursor) {
                    graphics.drawImage(this.boxImages[3], 17 + (i * this.boxImages[3].getWidth() * 2) + i * 5, 27, 0);
                    // The right half of each tab is the left half mirrored with transform 2
                    // (Sprite.TRANS_MIRROR), so a tab is two half-widths wide and its label, drawn
                    // with anchor 3, is centred one half-width from the tab's left edge.
                    graphics.drawRegion(this.boxImages[3], 0, 0, this.boxImages[3].getWidth(), this.boxImages[3].getHeight(), 2, 17 + (i * this.boxImages[3].getWidth() * 2) + this.boxImages[3].getWidth() + i * 5, 27, 0);
                    graphics.drawRegion(this.boxImages[4], 0, 0, this.boxImages[4].getWidth(), 16, 0, 17 + (i * this.boxImages[3].getWidth() * 2) + i * 5 + 5, 5 + this.boxImages[2].getHeight(), 0);
                    graphics.drawRegion(this.boxImages[4], 0, 0, this.boxImages[4].getWidth(), 16, 0, 17 + (i * this.boxImages[3].getWidth() * 2) + i * 5 + 22, 5 + this.boxImages[2].getHeight(), 0);
                    graphics.drawImage(this.boxImages[i + 5], 17 + (i * this.boxImages[3].getWidth() * 2) + i * 5 + this.boxImages[3].getWidth(), 27 + this.boxImages[3].getHeight() / 2 + 2, 3);
                    continue;
                }
                graphics.drawImage(this.boxImages[3], 17 + (i * this.boxImages[3].getWidth() * 2) + i * 5, 15, 0);
                graphics.drawRegion(this.boxImages[3], 0, 0, this.boxImages[3].getWidth(), this.boxImages[3].getHeight(), 2, 17 + (i * this.boxImages[3].getWidth() * 2) + this.boxImages[3].getWidth() + i * 5, 15, 0);
                graphics.drawRegion(this.boxImages[4], 0, 0, this.boxImages[4].getWidth(), 5, 0, 17 + (i * this.boxImages[3].getWidth() * 2) + i * 5 + 5, 5 + this.boxImages[2].getHeight(), 0);
                graphics.drawRegion(this.boxImages[4], 0, 0, this.boxImages[4].getWidth(), 5, 0, 17 + (i * this.boxImages[3].getWidth() * 2) + i * 5 + 22, 5 + this.boxImages[2].getHeight(), 0);
                graphics.drawImage(this.boxImages[i + 5], 17 + (i * this.boxImages[3].getWidth() * 2) + i * 5 + this.boxImages[3].getWidth(), 15 + this.boxImages[3].getHeight() / 2 + 2, 3);
            }
        } else {
            // Mode 21 draws nothing of its own; it only waits for exitFlag to send the menu back
            // to the strip.
            if (this.mode != 21) {
                // scrollStep rises by one before drawing, so the side pieces are drawn with steps
                // 1 to 4 at offsets -80, -60, -40 and -20; on the fifth frame both fields reset
                // before drawBackground, which then draws the full background at rest.
                if (this.scrolling) {
                    ++this.scrollStep;
                }
                if (this.scrollStep == 5) {
                    this.scrolling = false;
                    this.scrollStep = 0;
                }
                this.drawBackground(graphics);
                // Page content is held back until the slide-in has finished.
                if (!this.scrolling) {
                    switch (this.mode) {
                        case 1: {
                            for (int i = 0; i < 3; ++i) {
                                // Tab cells are 52 pixels apart (cellWidth 45 + 7), so with panelX
                                // 42 they start at 42, 94 and 146. Three cells are drawn whatever
                                // the party size, and the names below come from
                                // GameData.partyRoles.
                                MenuPanel.drawFrame(graphics, this.panelX + i * (this.cellWidth + 7), this.panelY, this.cellWidth, this.cellHeight, 1, 0xFFFFFF, this.iconImages[27]);
                            }
                            // Highlight fill for the chosen member tab, inset 3 pixels; with
                            // memberIndex 1 it starts at 42 + 3 + 52 = 97.
                            graphics.setColor(52187);
                            graphics.fillRect(this.panelX + 3 + this.memberIndex * (this.cellWidth + 7), this.panelY + 3, this.cellWidth - 1, this.cellHeight - 1);
                            graphics.setColor(0);
                            for (int i = 0; i < GameData.partyRoles.length; ++i) {
                                TextRenderer.drawText(graphics, GameData.partyRoles[i].name, this.panelX + 3 + i * (this.cellWidth + 7) + this.cellWidth / 2, this.panelY + 2 + this.cellHeight / 2, 3);
                            }
                            // The upper box holds portrait, level and the HP, MP and experience
                            // pairs; the lower box at y 159 holds the four combat values.
                            MenuPanel.drawFrame(graphics, this.panelX, this.panelY + this.cellHeight + 4, 150, 68 - this.cellHeight + 7, 1, 5787514, this.iconImages[27]);
                            MenuPanel.drawFrame(graphics, this.panelX, 159, 150, 76, 2, 5787514, this.iconImages[27]);
                            graphics.drawImage(this.iconImages[29], 48, 104, 0);
                            graphics.drawRegion(this.iconImages[29], 0, 0, this.iconImages[29].getWidth(), this.iconImages[29].getHeight(), 2, 48 + this.iconImages[29].getWidth(), 104, 0);
                            // The portrait index is typeId minus 1, so typeId must be 1 to 4 to
                            // match the four loaded portraits.
                            graphics.drawImage(this.portraits[GameData.partyRoles[this.memberIndex].typeId - 1], this.panelX + this.iconImages[29].getWidth() / 2 + 18, this.panelY + this.cellHeight + 7 + this.iconImages[29].getHeight() / 2, 3);
                            graphics.drawImage(this.iconImages[30], this.panelX + (this.iconImages[29].getWidth() << 1) + 25, this.panelY + this.cellHeight + 13, 0);
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].level, this.panelX + (this.iconImages[29].getWidth() << 1) + 70, this.panelY + this.cellHeight + 12, this.numberImage, 13, 13, 33);
                            for (int i = 0; i < 3; ++i) {
                                graphics.drawImage(this.iconImages[i + 31], this.panelX + (this.iconImages[29].getWidth() << 1) + 15, this.panelY + this.cellHeight + 13 + this.iconImages[30].getHeight() + 2 + i * 10, 0);
                            }
                            // Current and maximum values pair up at x offsets 25 and 50 on three
                            // rows 10 pixels apart: HP against hpMax, MP against mpMax, then
                            // experience against expNeeded.
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].hp, this.panelX + (this.iconImages[29].getWidth() << 1) + 25, this.panelY + this.cellHeight + 13 + this.iconImages[30].getHeight(), this.tileImages[2], 6, 7, 36);
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].hpMax, this.panelX + (this.iconImages[29].getWidth() << 1) + 50, this.panelY + this.cellHeight + 13 + this.iconImages[30].getHeight(), this.tileImages[2], 6, 7, 36);
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].mp, this.panelX + (this.iconImages[29].getWidth() << 1) + 25, this.panelY + this.cellHeight + 13 + this.iconImages[30].getHeight() + 10, this.tileImages[2], 6, 7, 36);
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].mpMax, this.panelX + (this.iconImages[29].getWidth() << 1) + 50, this.panelY + this.cellHeight + 13 + this.iconImages[30].getHeight() + 10, this.tileImages[2], 6, 7, 36);
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].exp, this.panelX + (this.iconImages[29].getWidth() << 1) + 25, this.panelY + this.cellHeight + 13 + this.iconImages[30].getHeight() + 20, this.tileImages[2], 6, 7, 36);
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].expNeeded, this.panelX + (this.iconImages[29].getWidth() << 1) + 50, this.panelY + this.cellHeight + 13 + this.iconImages[30].getHeight() + 20, this.tileImages[2], 6, 7, 36);
                            // Page title drawn at the same point as the default title
                            // iconImages[5] from drawBackground, covering it; the status page uses
                            // icon 9.
                            graphics.drawImage(this.iconImages[9], GameData.screenWidth / 2, 43 + (this.iconImages[5].getHeight() + this.iconImages[0].getHeight()) / 2, 3);
                            // Four label plates, each one plate height plus 4 pixels below the
                            // last, for attack, defense, critical and evasion, whose labels are
                            // written over them below.
                            for (int i = 0; i < 4; ++i) {
                                graphics.drawImage(this.iconImages[34], 49, 163 + i * (this.iconImages[34].getHeight() + 4), 0);
                            }
                            graphics.setColor(16049801);
                            TextRenderer.drawText(graphics, "攻击", 49 + this.iconImages[34].getWidth() / 2, 163 + this.iconImages[34].getHeight() / 2, 3);
                            // Attack is shown as a range: dmgMin before the arrow image and dmgMax
                            // after it, while the other three stats are single values.
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].dmgMin, 49 + this.iconImages[34].getWidth() + 40, 160 + this.iconImages[34].getHeight() / 2, this.tileImages[2], 6, 7, 40);
                            graphics.drawImage(this.arrowImage, 49 + this.iconImages[34].getWidth() + 45, 165 + this.iconImages[34].getHeight() / 2, 33);
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].dmgMax, 49 + this.iconImages[34].getWidth() + 50, 160 + this.iconImages[34].getHeight() / 2, this.tileImages[2], 6, 7, 36);
                            TextRenderer.drawText(graphics, "防御", 49 + this.iconImages[34].getWidth() / 2, 163 + this.iconImages[34].getHeight() + 4 + this.iconImages[34].getHeight() / 2, 3);
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].defense, 49 + this.iconImages[34].getWidth() + 45, 160 + this.iconImages[34].getHeight() + 4 + this.iconImages[34].getHeight() / 2, this.tileImages[2], 6, 7, 3);
                            TextRenderer.drawText(graphics, "暴击", 49 + this.iconImages[34].getWidth() / 2, 163 + (this.iconImages[34].getHeight() + 4 << 1) + this.iconImages[34].getHeight() / 2, 3);
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].crit, 49 + this.iconImages[34].getWidth() + 45, 160 + (this.iconImages[34].getHeight() + 4 << 1) + this.iconImages[34].getHeight() / 2, this.tileImages[2], 6, 7, 3);
                            TextRenderer.drawText(graphics, "闪避", 49 + this.iconImages[34].getWidth() / 2, 163 + (this.iconImages[34].getHeight() + 4) * 3 + this.iconImages[34].getHeight() / 2, 3);
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].evasion, 49 + this.iconImages[34].getWidth() + 45, 160 + (this.iconImages[34].getHeight() + 4) * 3 + this.iconImages[34].getHeight() / 2, this.tileImages[2], 6, 7, 3);
                            break;
                        }
                        // Quest log page: a title, a body frame with the main-quest tab
                        // highlighted, and the quest's name and description read from
                        // GameData.roleInfo.
                        case 18: {
                            this.drawBackground(graphics);
                            // This page draws with GameScreen.uiAssets's icons rather than this
                            // instance's. The two must be the same object or share loaded images.
                            graphics.drawImage(GameScreen.uiAssets.iconImages[13], GameData.screenWidth / 2, 43 + (GameScreen.uiAssets.iconImages[5].getHeight() + GameScreen.uiAssets.iconImages[0].getHeight()) / 2, 3);
                            MenuPanel.drawFrame(graphics, this.originX + 8, this.originY + 19, 155, 119, 2, 0xFFFFFF, GameScreen.uiAssets.iconImages[27]);
                            MenuPanel.drawFrame(graphics, this.originX + 8, this.originY + 142, 156, 44, 1, 0xFFFFFF, GameScreen.uiAssets.iconImages[27]);
                            // Tab labels for main and side quests; only the first one is drawn, in
                            // the highlighted box.
                            String[] tabNames = {"主线", "支线"};
                            MenuPanel.drawFrame(graphics, this.originX + 12, 23 + this.originY, 35, 17, 3, 0xFFFFFF, GameScreen.uiAssets.iconImages[40]);
                            graphics.setColor(0);
                            graphics.setColor(52187);
                            graphics.fillRect(this.originX + 15, 26 + this.originY, 35, 17);
                            graphics.setColor(0);
                            TextRenderer.drawText(graphics, tabNames[0], this.originX + 16 + 17, 27 + this.originY + 8, 3);
                            MenuPanel.drawFrame(graphics, this.originX + 73, 24 + this.originY, 75, 14, 4, 0xFFFFFF, this.panelImage);
                            graphics.setColor(0);
                            // The entry shown is GameScreen.questEntry offset by 8 in
                            // GameData.roleInfo.
                            TextRenderer.drawText(graphics, GameData.roleInfo.getRole(GameScreen.questEntry + 8).name, this.originX + 113, 36 + this.originY, 3);
                            TextRenderer.drawWrapped(graphics, GameData.roleInfo.getRole(GameScreen.questEntry + 8).description, this.originX + 12, 148 + this.originY, 186, 41, 0);
                            break;
                        }
                        // Equipment page: member tabs, four slot rows with the equipped names, the
                        // equipped item's description and, depending on actionStep, a popup, the
                        // candidate list or the level warning.
                        case 22: {
                            graphics.drawImage(this.iconImages[11], GameData.screenWidth / 2, 43 + (this.iconImages[5].getHeight() + this.iconImages[0].getHeight()) / 2, 3);
                            for (int i = 0; i < 3; ++i) {
                                MenuPanel.drawFrame(graphics, this.panelX + i * (this.cellWidth + 7), this.panelY, this.cellWidth, this.cellHeight, 1, 0xFFFFFF, this.iconImages[27]);
                            }
                            graphics.setColor(52187);
                            graphics.fillRect(this.panelX + 3 + this.memberIndex * (this.cellWidth + 7), this.panelY + 3, this.cellWidth - 1, this.cellHeight - 1);
                            graphics.setColor(0);
                            for (int i = 0; i < GameData.partyRoles.length; ++i) {
                                TextRenderer.drawText(graphics, GameData.partyRoles[i].name, this.panelX + 3 + i * (this.cellWidth + 7) + this.cellWidth / 2, this.panelY + 2 + this.cellHeight / 2, 3);
                            }
                            MenuPanel.drawFrame(graphics, this.panelX, this.panelY + this.cellHeight + 4, 150, 68 - this.cellHeight + 7 + 30, 2, 0xFFFFFF, this.iconImages[27]);
                            MenuPanel.drawFrame(graphics, this.panelX, 190, 150, 68 - this.cellHeight + 5 - 10, 1, 0xFFFFFF, this.iconImages[27]);
                            // Each slot row is a plate and its mirror plus a name box; rows are
                            // one plate height plus 1 pixel apart.
                            for (int i = 0; i < 4; ++i) {
                                graphics.drawImage(this.iconImages[35], this.panelX + 15, this.panelY + this.cellHeight + 9 + i * (this.iconImages[35].getHeight() + 1), 0);
                                graphics.drawRegion(this.iconImages[35], 0, 0, this.iconImages[35].getWidth(), this.iconImages[35].getHeight(), 2, this.panelX + 15 + this.iconImages[35].getWidth(), this.panelY + this.cellHeight + 9 + i * (this.iconImages[35].getHeight() + 1), 0);
                                MenuPanel.drawFrame(graphics, this.panelX + 22 + (this.iconImages[35].getWidth() << 1), this.panelY + this.cellHeight + 9 + i * (this.iconImages[35].getHeight() + 1), (this.iconImages[35].getWidth() << 1) + 20, this.iconImages[35].getHeight() - 6, 3, 0xFFFFFF, this.iconImages[40]);
                            }
                            for (int i = 0; i < 4; ++i) {
                                // Slot icons iconImages[36] to [39], in the same slot order that
                                // applyEquipment and refreshItemList use for entryIndex.
                                graphics.drawImage(this.iconImages[i + 36], this.panelX + 15 + this.iconImages[35].getWidth(), this.panelY + this.cellHeight + 9 + this.iconImages[35].getHeight() / 2 + i * (this.iconImages[35].getHeight() + 1), 3);
                            }
                            // During step 2 the candidate list takes over the area at y 190, so
                            // the equipped item's description is skipped then; an empty slot shows
                            // no description.
                            if (GameData.partyRoles[this.memberIndex].equipment[this.entryIndex] != null && this.actionStep != 2) {
                                TextRenderer.drawWrapped(graphics, GameData.partyRoles[this.memberIndex].equipment[this.entryIndex].description, this.panelX + 6, 195, 180, 57 - this.cellHeight, 0);
                            }
                            // The row at entryIndex gets the highlight fill before its text; empty
                            // slots read "无" (none).
                            for (int i = 0; i < 4; ++i) {
                                graphics.setColor(0);
                                if (this.entryIndex != i) {
                                    if (GameData.partyRoles[this.memberIndex].equipment[i] != null) {
                                        TextRenderer.drawText(graphics, GameData.partyRoles[this.memberIndex].equipment[i].name, this.panelX + this.iconImages[35].getWidth() * 3 + 35, this.panelY + this.cellHeight + (this.iconImages[35].getHeight() - 6) / 2 + 9 + i * (this.iconImages[35].getHeight() + 1), 3);
                                        continue;
                                    }
                                    TextRenderer.drawText(graphics, "无", this.panelX + this.iconImages[35].getWidth() * 3 + 35, this.panelY + this.cellHeight + (this.iconImages[35].getHeight() - 6) / 2 + 9 + i * (this.iconImages[35].getHeight() + 1), 3);
                                    continue;
                                }
                                graphics.setColor(52187);
                                graphics.fillRect(this.panelX + 25 + (this.iconImages[35].getWidth() << 1), this.panelY + this.cellHeight + 12 + i * (this.iconImages[35].getHeight() + 1), (this.iconImages[35].getWidth() << 1) + 20, this.iconImages[35].getHeight() - 6);
                                graphics.setColor(0);
                                if (GameData.partyRoles[this.memberIndex].equipment[i] != null) {
                                    TextRenderer.drawText(graphics, GameData.partyRoles[this.memberIndex].equipment[i].name, this.panelX + this.iconImages[35].getWidth() * 3 + 35, this.panelY + this.cellHeight + (this.iconImages[35].getHeight() - 6) / 2 + 9 + i * (this.iconImages[35].getHeight() + 1), 3);
                                    continue;
                                }
                                TextRenderer.drawText(graphics, "无", this.panelX + this.iconImages[35].getWidth() * 3 + 35, this.panelY + this.cellHeight + (this.iconImages[35].getHeight() - 6) / 2 + 9 + i * (this.iconImages[35].getHeight() + 1), 3);
                            }
                            switch (this.actionStep) {
                                case 0: {
                                    break;
                                }
                                // Change/remove/back popup; each entry is 20 pixels tall and the
                                // highlight moves down by subCursor times 20.
                                case 1: {
                                    MenuPanel.drawFrame(graphics, this.originX + 68, this.originY + 44, 40, 60, 1, 13535547, this.iconImages[27]);
                                    graphics.setColor(52187);
                                    graphics.fillRect(this.originX + 71, this.originY + 47 + this.subCursor * 20, 39, 18);
                                    graphics.setColor(0);
                                    TextRenderer.drawText(graphics, "更换", this.originX + 68 + (40 - GameData.font.stringWidth("更换")) / 2, this.originY + 48, 20);
                                    TextRenderer.drawText(graphics, "卸下", this.originX + 68 + (40 - GameData.font.stringWidth("更换")) / 2, this.originY + 68, 20);
                                    TextRenderer.drawText(graphics, "返回", this.originX + 68 + (40 - GameData.font.stringWidth("更换")) / 2, this.originY + 88, 20);
                                    break;
                                }
                                // Step 2 acts on the popup choice: 0 lists candidates, 1 unequips
                                // here in the paint pass, 2 just returns to step 0.
                                case 2: {
                                    switch (this.subCursor) {
                                        case 0: {
                                            graphics.setColor(4007289);
                                            MenuPanel.drawFrame(graphics, this.panelX, 190, 61, 68 - this.cellHeight + 5 - 10, 1, 0xFFFFFF, this.iconImages[27]);
                                            MenuPanel.drawFrame(graphics, this.originX + 80, 190, 80, 68 - this.cellHeight + 5 - 10, 1, 0xFFFFFF, this.iconImages[27]);
                                            // The list window shows two rows. With more than two
                                            // candidates and rowIndex at 2 or more, rows
                                            // rowIndex-1 and rowIndex are shown, so rowIndex 4
                                            // draws candidates 3 and 4 at y 195 and 213 with
                                            // candidate 4 in colour 255.
                                            if (this.listCount > 0) {
                                                if (this.listCount > 2) {
                                                    if (this.rowIndex < 2) {
                                                        for (int i = 0; i < 2; ++i) {
                                                            if (i != this.rowIndex) {
                                                                graphics.setColor(0);
                                                                TextRenderer.drawText(graphics, this.items[i].name, this.panelX + 30 + 2, 195 + i * 18, 17);
                                                                continue;
                                                            }
                                                            graphics.setColor(255);
                                                            TextRenderer.drawText(graphics, this.items[i].name, this.panelX + 30 + 2, 195 + i * 18, 17);
                                                        }
                                                    } else {
                                                        for (int i = this.rowIndex - 2 + 1; i < this.rowIndex + 1; ++i) {
                                                            if (i != this.rowIndex) {
                                                                graphics.setColor(0);
                                                                TextRenderer.drawText(graphics, this.items[i].name, this.panelX + 30 + 2, 195 + (i - (this.rowIndex - 2 + 1)) * 18, 17);
                                                                continue;
                                                            }
                                                            graphics.setColor(255);
                                                            TextRenderer.drawText(graphics, this.items[i].name, this.panelX + 30 + 2, 195 + (i - (this.rowIndex - 2 + 1)) * 18, 17);
                                                        }
                                                    }
                                                } else {
                                                    for (int i = 0; i < this.listCount; ++i) {
                                                        if (i != this.rowIndex) {
                                                            graphics.setColor(0);
                                                            TextRenderer.drawText(graphics, this.items[i].name, this.panelX + 30 + 2, 195 + i * 18, 17);
                                                            continue;
                                                        }
                                                        graphics.setColor(255);
                                                        TextRenderer.drawText(graphics, this.items[i].name, this.panelX + 30 + 2, 195 + i * 18, 17);
                                                    }
                                                }
                                                // The right-hand box shows the description of the
                                                // highlighted candidate.
                                                TextRenderer.drawWrapped(graphics, this.items[this.rowIndex].description, this.originX + 83, 195, 76, 40, 0);
                                                break;
                                            }
                                            // With no candidates a three-line "no equipment to
                                            // change" box replaces the list; the next confirm in
                                            // handleKey returns to step 0.
                                            MenuPanel.drawFrame(graphics, this.originX + 58, this.originY + 34, 60, 60, 3, 13535547, this.iconImages[40]);
                                            graphics.setColor(0);
                                            TextRenderer.drawText(graphics, "没有可", this.originX + 68, this.originY + 36, 0);
                                            TextRenderer.drawText(graphics, "更换的", this.originX + 68, this.originY + 53, 0);
                                            TextRenderer.drawText(graphics, "装备！", this.originX + 68, this.originY + 70, 0);
                                            break;
                                        }
                                        // Unequipping runs once: applyEquipment(false) returns the
                                        // slot's item to the shared inventory and zeroes the slot
                                        // id, every member recalculates, and resetting actionStep
                                        // keeps the next frame from repeating it.
                                        case 1: {
                                            this.applyEquipment(false);
                                            for (int i = 0; i < GameData.partyRoles.length; ++i) {
                                                GameData.partyRoles[i].recalcEquipment();
                                            }
                                            this.actionStep = 0;
                                            this.subCursor = 0;
                                            break;
                                        }
                                        // Back: with subCursor 2, step 2 simply returns to slot
                                        // choice on this frame.
                                        case 2: {
                                            this.actionStep = 0;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    // Step 3 is the too-low-level warning. It is drawn only while
                                    // the member's level is below the selected item's level.
                                    if (GameData.partyRoles[this.memberIndex].level >= GameData.weapons.getWeapon(this.items[this.rowIndex].id).level) break;
                                    MenuPanel.drawFrame(graphics, this.originX + 33, this.originY + 94, 80, 20, 3, 52187, this.iconImages[40]);
                                    graphics.setColor(0);
                                    // Warning text reads "level too low!".
                                    TextRenderer.drawText(graphics, "等级不够!", this.originX + 40, this.originY + 96, 0);
                                    break;
                                }
                            }
                            break;
                        }
                        case 8: {
                            break;
                        }
                        // Item page: three category tabs, a paged four-row list from party member
                        // 0's inventory, the description of the highlighted row, the coin count,
                        // and the popups for itemStep.
                        case 2: {
                            graphics.drawImage(this.iconImages[10], GameData.screenWidth / 2, 43 + (this.iconImages[5].getHeight() + this.iconImages[0].getHeight()) / 2, 3);
                            for (int i = 0; i < 3; ++i) {
                                MenuPanel.drawFrame(graphics, this.panelX + i * (this.cellWidth + 7), this.panelY, this.cellWidth, this.cellHeight, 1, 0xFFFFFF, this.iconImages[27]);
                            }
                            graphics.setColor(52187);
                            // Category tab highlight follows tabIndex, 2 pixels in from the tab's
                            // edge and a full cellWidth wide, unlike the member-tab highlight.
                            graphics.fillRect(this.panelX + 2 + this.tabIndex * (this.cellWidth + 7), this.panelY + 3, this.cellWidth, this.cellHeight - 1);
                            graphics.drawImage(this.tileImages[4], this.panelX + 2 + 0 * (this.cellWidth + 7) + this.cellWidth / 2, this.panelY + this.cellHeight / 2 - 4, 17);
                            graphics.drawImage(this.tileImages[5], this.panelX + 2 + 1 * (this.cellWidth + 7) + this.cellWidth / 2, this.panelY + this.cellHeight / 2 - 4, 17);
                            graphics.drawImage(this.tileImages[6], this.panelX + 2 + 2 * (this.cellWidth + 7) + this.cellWidth / 2, this.panelY + this.cellHeight / 2 - 4, 17);
                            for (int i = 0; i < 4; ++i) {
                                MenuPanel.drawFrame(graphics, this.originX + 8, this.originY + 45 + i * 23, 152, 18, 3, 0xFFFFFF, this.iconImages[40]);
                            }
                            MenuPanel.drawFrame(graphics, this.originX + 8, this.originY + 137, 155, 42, 1, 0xFFFFFF, this.iconImages[27]);
                            // Coins are read from party member 0, the same member whose inventory
                            // feeds the list.
                            graphics.drawImage(this.tileImages[7], this.originX + 58, this.originY + 187 + 7, 0);
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[0].coins, this.originX + 76, this.originY + 189 + 7, this.tileImages[2], 6, 7, 36);
                            // rowIndex is borrowed here as a running count of non-empty slots. It
                            // is overwritten every frame, so on this page it never holds a
                            // selection; entryIndex does.
                            this.rowIndex = 0;
                            // The slot count comes from category 0's row and is used for every
                            // tab, including tabs 1 and 2.
                            for (int i = 0; i < GameData.party[0].inventory.items[0].length; ++i) {
                                graphics.setColor(0);
                                // Clip to the list window, 95 pixels tall or just over four
                                // 23-pixel rows, so rows of other pages are cut off; it is reset
                                // after the highlighted row and by the popups.
                                graphics.setClip(this.originX + 8, this.originY + 40, 198, 95);
                                // Empty slots have a null name and are skipped without counting,
                                // so row numbers count filled slots only.
                                if (GameData.party[0].inventory.getName(this.tabIndex, i) == null) continue;
                                if (this.rowIndex != this.entryIndex) {
                                    // The list pages in groups of four rows of 23 pixels, so each
                                    // page shifts the text up by 92. For example, entryIndex 5 is
                                    // on page 1, which moves every row up 92 pixels.
                                    TextRenderer.drawText(graphics, GameData.party[0].inventory.getName(this.tabIndex, i), this.originX + 18, this.originY + 49 + this.rowIndex * 23 - 92 * (this.entryIndex / 4), 20);
                                    TextRenderer.drawText(graphics, new StringBuffer().append(GameData.party[0].inventory.counts[this.tabIndex][i]).append("个").toString(), this.originX + 113, this.originY + 49 + this.rowIndex * 23 - 92 * (this.entryIndex / 4), 20);
                                } else {
                                    // entryIndex % 4 is always below 4, so the last term is
                                    // always 0. The highlight sits at row entryIndex % 4 of the
                                    // current page.
                                    MenuPanel.drawFrame(graphics, this.originX + 8, this.originY + 45 + this.entryIndex % 4 * 23 - 92 * (this.entryIndex % 4 / 4), 152, 18, 3, 52187, this.iconImages[40]);
                                    graphics.setColor(0);
                                    TextRenderer.drawText(graphics, GameData.party[0].inventory.getName(this.tabIndex, i), this.originX + 18, this.originY + 49 + this.rowIndex * 23 - 92 * (this.entryIndex / 4), 20);
                                    // The slot under the highlight is stored for handleKey, so the
                                    // item used is the one highlighted on the last painted frame.
                                    this.selectedSlot = i;
                                    TextRenderer.drawText(graphics, new StringBuffer().append(GameData.party[0].inventory.counts[this.tabIndex][i]).append("个").toString(), this.originX + 113, this.originY + 49 + this.rowIndex * 23 - 92 * (this.entryIndex / 4), 20);
                                    // Clip reset so the description box below the list window can
                                    // be drawn.
                                    graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                                    graphics.setColor(16049801);
                                    // Tab 2 takes its description from GameData.materials by slot
                                    // position. Tabs 0 and 1 look the item id up; an empty slot
                                    // (id 0) leaves the description null.
                                    if (this.tabIndex != 2) {
                                        String description = null;
                                        Inventory inv = GameData.party[0].inventory;

                                        switch (this.tabIndex) {
                                            case 0:
                                                if (inv.items[this.tabIndex][i] != 0) {
                                                    HudScreen hudItem = GameData.consumables.getItem(inv.items[this.tabIndex][i]);
                                                    description = hudItem.description;
                                                }
                                                break;
                                            case 1:
                                                if (inv.items[this.tabIndex][i] != 0) {
                                                    Material material = GameData.weapons.getWeapon(inv.items[this.tabIndex][i]);
                                                    description = material.description;
                                                }
                                                break;
                                            case 2:
                                                description = null;
                                                break;
                                            default:
                                                description = null;
                                                break;
                                        }
                                        TextRenderer.drawWrapped(graphics, description, this.originX + 18, this.originY + 141, 180, 37, 0);
                                    } else {
                                        TextRenderer.drawWrapped(graphics, GameData.materials[i].description, this.originX + 18, this.originY + 141, 180, 37, 0);
                                    }
                                }
                                ++this.rowIndex;
                            }
                            // With no filled slots this is -1; handleKey checks maxIndex + 1 for
                            // zero before using it as a modulus.
                            this.maxIndex = (byte)(this.rowIndex - 1);
                            // The use/back popup is drawn only for category 0; its highlight moves
                            // 31 pixels per subCursor step while the two labels stay at y 145 and
                            // 175.
                            switch (this.itemStep) {
                                case 1: {
                                    graphics.setColor(5847464);
                                    graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                                    if (this.tabIndex != 0) break;
                                    MenuPanel.drawFrame(graphics, this.originX + 58, this.originY + 90, 47, 53, 1, 13535547, this.iconImages[27]);
                                    graphics.setColor(52187);
                                    graphics.fillRect(this.originX + 61, this.originY + 93 + this.subCursor * 31, 46, 21);
                                    if (this.subCursor == 0) {
                                        graphics.setColor(0);
                                        TextRenderer.drawText(graphics, "使用", this.originX + 58 + (50 - GameData.font.stringWidth("使用")) / 2, 145 + (30 - GameData.font.getHeight()) / 2, 20);
                                        TextRenderer.drawText(graphics, "返回", this.originX + 58 + (50 - GameData.font.stringWidth("使用")) / 2, 175 + (30 - GameData.font.getHeight()) / 2, 20);
                                        break;
                                    }
                                    if (this.subCursor != 1) break;
                                    graphics.setColor(0);
                                    TextRenderer.drawText(graphics, "使用", this.originX + 58 + (50 - GameData.font.stringWidth("使用")) / 2, 145 + (30 - GameData.font.getHeight()) / 2, 20);
                                    TextRenderer.drawText(graphics, "返回", this.originX + 58 + (50 - GameData.font.stringWidth("使用")) / 2, 175 + (30 - GameData.font.getHeight()) / 2, 20);
                                    break;
                                }
                                // Target step: subCursor 0 lists every member with HP and MP and
                                // highlights the one at listCount; subCursor 1 means back was
                                // chosen at step 1, so this frame resets the item state.
                                case 2: {
                                    switch (this.subCursor) {
                                        case 0: {
                                            graphics.setColor(20844);
                                            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                                            // The frame grows 50 pixels per member, and rows and
                                            // highlight are placed 50 pixels apart to match.
                                            MenuPanel.drawFrame(graphics, this.originX + 58, this.originY + 44, 70, 50 * GameData.partyRoles.length, 1, 13535547, this.iconImages[27]);
                                            graphics.setColor(52187);
                                            graphics.fillRect(this.originX + 61, this.listCount * 50 + 103, 69, 46);
                                            System.out.println(new StringBuffer().append("temIndex=").append(this.listCount).toString());
                                            for (int i = 0; i < GameData.partyRoles.length; ++i) {
                                                graphics.setColor(0);
                                                TextRenderer.drawText(graphics, GameData.partyRoles[i].name, this.originX + 63 + (60 - GameData.font.stringWidth(GameData.partyRoles[i].name)) / 2, 102 + i * 50, 0);
                                                TextRenderer.drawNumber(graphics, GameData.partyRoles[i].hp, this.originX + 90, this.originY + 65 + i * 50, this.tileImages[2], 6, 7, 40);
                                                TextRenderer.drawNumber(graphics, GameData.partyRoles[i].hpMax, this.originX + 93, this.originY + 65 + i * 50, this.tileImages[2], 6, 7, 36);
                                                TextRenderer.drawNumber(graphics, GameData.partyRoles[i].mp, this.originX + 90, this.originY + 78 + i * 50, this.tileImages[2], 6, 7, 40);
                                                TextRenderer.drawNumber(graphics, GameData.partyRoles[i].mpMax, this.originX + 93, this.originY + 78 + i * 50, this.tileImages[2], 6, 7, 36);
                                            }
                                            break;
                                        }
                                        case 1: {
                                            this.subCursor = 0;
                                            this.itemStep = 0;
                                            this.listCount = 0;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        // Skill page: member tabs, up to four visible skill names paged by four,
                        // and the level, experience and description of the skill at entryIndex.
                        case 4: {
                            for (int i = 0; i < 3; ++i) {
                                MenuPanel.drawFrame(graphics, this.panelX + i * (this.cellWidth + 7), this.panelY, this.cellWidth, this.cellHeight, 1, 0xFFFFFF, this.iconImages[27]);
                            }
                            graphics.setColor(52187);
                            graphics.fillRect(this.panelX + 3 + this.memberIndex * (this.cellWidth + 7), this.panelY + 3, this.cellWidth - 1, this.cellHeight - 1);
                            graphics.setColor(0);
                            for (int i = 0; i < GameData.partyRoles.length; ++i) {
                                TextRenderer.drawText(graphics, GameData.partyRoles[i].name, this.panelX + 3 + i * (this.cellWidth + 7) + this.cellWidth / 2, this.panelY + 2 + this.cellHeight / 2, 3);
                            }
                            MenuPanel.drawFrame(graphics, this.panelX, this.panelY + this.cellHeight + 4, 150, 68 - this.cellHeight + 7 + 30, 2, 0xFFFFFF, this.iconImages[27]);
                            MenuPanel.drawFrame(graphics, this.panelX, 190, 150, 63 - this.cellHeight, 1, 0xFFFFFF, this.iconImages[27]);
                            graphics.drawImage(this.iconImages[12], GameData.screenWidth / 2, 43 + (this.iconImages[5].getHeight() + this.iconImages[0].getHeight()) / 2, 3);
                            for (int i = 0; i < 4; ++i) {
                                MenuPanel.drawFrame(graphics, this.panelX + 22 + (this.iconImages[35].getWidth() << 1), this.panelY + this.cellHeight + 9 + i * (this.iconImages[35].getHeight() + 1), (this.iconImages[35].getWidth() << 1) + 20, this.iconImages[35].getHeight() - 6, 3, 0xFFFFFF, this.iconImages[40]);
                            }
                            this.maxIndex = 0;
                            // Count the non-zero skill ids, then subtract one below to get the
                            // last selectable index. entryIndex indexes skillIds directly, so
                            // this works only while the non-zero ids sit at the front of the
                            // array.
                            for (int i = 0; i < GameData.partyRoles[this.memberIndex].skillIds.length; ++i) {
                                if (GameData.partyRoles[this.memberIndex].skillIds[i] == 0) continue;
                                ++this.maxIndex;
                            }
                            if (this.maxIndex != 0) {
                                TextRenderer.drawWrapped(graphics, GameData.skills.getSkill(GameData.partyRoles[this.memberIndex].skillIds[this.entryIndex]).description, this.panelX + 4, 194, 180, 61 - this.cellHeight, 0);
                            }
                            graphics.drawImage(this.tileImages[1], this.panelX + 6, this.panelY + this.cellHeight + 10, 0);
                            // Skill level is shown one higher than skillLevels stores, so a stored
                            // 0 reads as 1; a fixed 100 is drawn below the skill experience.
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].skillLevels[this.entryIndex] + 1, this.panelX + 54, this.panelY + this.cellHeight + 22, this.tileImages[2], 6, 7, 36);
                            TextRenderer.drawNumber(graphics, GameData.partyRoles[this.memberIndex].skillExp[this.entryIndex], this.panelX + 50, this.panelY + this.cellHeight + 58, this.tileImages[2], 6, 7, 36);
                            TextRenderer.drawNumber(graphics, 100, this.panelX + 56, this.panelY + this.cellHeight + 78, this.tileImages[2], 6, 7, 3);
                            if (this.maxIndex > 0) {
                                --this.maxIndex;
                            }
                            for (int i = 0; i < GameData.partyRoles[this.memberIndex].skillIds.length; ++i) {
                                graphics.setClip(116, 104, 74, 80);
                                if (GameData.partyRoles[this.memberIndex].skillIds[i] == 0) continue;
                                graphics.setColor(0);
                                if (this.entryIndex != i) {
                                    // Names scroll by whole pages of four: the offset is
                                    // entryIndex / 4 * 4 rows, so entryIndex 6 lifts the list by 4
                                    // rows and skill 4 takes the top row.
                                    TextRenderer.drawText(graphics, GameData.skills.getSkill(GameData.partyRoles[this.memberIndex].skillIds[i]).name, this.panelX + 32 + this.iconImages[35].getWidth() * 3, this.panelY + this.cellHeight + 4 + i * (this.iconImages[35].getHeight() + 1) + (this.iconImages[35].getHeight() - 6) / 2 - (this.iconImages[35].getHeight() + 1) * (this.entryIndex / 4 * 4), 17);
                                    continue;
                                }
                                graphics.setColor(52187);
                                graphics.fillRect(this.panelX + 25 + (this.iconImages[35].getWidth() << 1), this.panelY + this.cellHeight + 12 + i * (this.iconImages[35].getHeight() + 1) - (this.iconImages[35].getHeight() + 1) * (this.entryIndex / 4 * 4), (this.iconImages[35].getWidth() << 1) + 20, this.iconImages[35].getHeight() - 6);
                                graphics.setColor(0);
                                TextRenderer.drawText(graphics, GameData.skills.getSkill(GameData.partyRoles[this.memberIndex].skillIds[i]).name, this.panelX + 32 + this.iconImages[35].getWidth() * 3, this.panelY + this.cellHeight + 4 + i * (this.iconImages[35].getHeight() + 1) + (this.iconImages[35].getHeight() - 6) / 2 - (this.iconImages[35].getHeight() + 1) * (this.entryIndex / 4 * 4), 17);
                            }
                            break;
                        }
                    }
                }
            } else if (this.mode == 21 && this.exitFlag) {
                this.active = false;
            }
        }
    }

    /**
     * Draws the dimmed backdrop and the frame pieces. Black 2-pixel bars every 4 pixels leave the
     * scene visible between them; on a 240-pixel screen that is 60 bars at x 0, 4, ..., 236. While
     * scrolling, only the sliding side pieces are drawn.
     */
    public final void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        for (int i = 0; i < GameData.screenWidth / 4; ++i) {
            graphics.fillRect(i << 2, 0, 2, GameData.screenHeight);
        }
        if (!this.scrolling) {
            // The top piece is drawn twice, once right-anchored at the centre and once mirrored
            // and left-anchored, so the halves meet at screenWidth / 2; anchors 10 and 6 are
            // VCENTER with RIGHT or LEFT.
            graphics.drawImage(this.iconImages[0], GameData.screenWidth / 2, 40, 10);
            graphics.drawRegion(this.iconImages[0], 0, 0, this.iconImages[0].getWidth(), this.iconImages[0].getHeight(), 2, GameData.screenWidth / 2, 40, 6);
            int centerX = GameData.screenWidth / 2;
            int sideY = 40 + (this.iconImages[0].getHeight() + this.iconImages[1].getHeight()) / 2;
            // Side pieces sit 10 pixels either side of the centre, with the right-hand copy
            // mirrored.
            graphics.drawRegion(this.iconImages[1], 0, 0, this.iconImages[1].getWidth(), this.iconImages[1].getHeight(), 2, centerX + 10, sideY, 10);
            graphics.drawRegion(this.iconImages[1], 0, 0, this.iconImages[1].getWidth(), this.iconImages[1].getHeight(), 0, centerX - 10, sideY, 6);
            graphics.drawRegion(this.iconImages[2], 0, 0, this.iconImages[2].getWidth(), this.iconImages[2].getHeight(), 2, centerX + 10, sideY + (this.iconImages[1].getHeight() + this.iconImages[2].getHeight()) / 2, 10);
            graphics.drawRegion(this.iconImages[2], 0, 0, this.iconImages[2].getWidth(), this.iconImages[2].getHeight(), 0, centerX - 10, sideY + (this.iconImages[1].getHeight() + this.iconImages[2].getHeight()) / 2, 6);
            graphics.drawImage(this.iconImages[4], (GameData.screenWidth - this.iconImages[1].getWidth()) / 2 - 10, 40 + this.iconImages[1].getHeight() + this.iconImages[2].getHeight() + this.iconImages[0].getHeight() - 13, 0);
            graphics.drawImage(this.iconImages[3], (GameData.screenWidth + this.iconImages[1].getWidth()) / 2 - 12, 40 + this.iconImages[1].getHeight() + this.iconImages[2].getHeight() + this.iconImages[0].getHeight() - 13, 0);
            graphics.drawImage(this.iconImages[6], 48, 40 + this.iconImages[1].getHeight() + this.iconImages[2].getHeight() + this.iconImages[0].getHeight() - 15 - this.iconImages[6].getHeight(), 0);
            graphics.drawImage(this.iconImages[6], 160, 40 + this.iconImages[1].getHeight() + this.iconImages[2].getHeight() + this.iconImages[0].getHeight() - 15 - this.iconImages[6].getHeight(), 0);
            graphics.drawImage(this.iconImages[7], 48, 40 + this.iconImages[1].getHeight() + this.iconImages[2].getHeight() + this.iconImages[0].getHeight() - 15 - this.iconImages[6].getHeight(), 0);
            graphics.drawImage(this.iconImages[8], 158, 40 + this.iconImages[1].getHeight() + this.iconImages[2].getHeight() + this.iconImages[0].getHeight() - 15 - this.iconImages[6].getHeight(), 0);
            graphics.drawImage(this.iconImages[5], GameData.screenWidth / 2, 43 + (this.iconImages[5].getHeight() + this.iconImages[0].getHeight()) / 2, 3);
        } else {
            // Only the four side pieces are drawn while scrolling, raised by 100 minus scrollStep
            // * 20 pixels; at scrollStep 3 that is 40 pixels above their resting place.
            int centerX = GameData.screenWidth / 2;
            int sideY = 40 + (this.iconImages[0].getHeight() + this.iconImages[1].getHeight()) / 2;
            graphics.drawRegion(this.iconImages[1], 0, 0, this.iconImages[1].getWidth(), this.iconImages[1].getHeight(), 2, centerX + 10, sideY - 100 + this.scrollStep * 100 / 5, 10);
            graphics.drawRegion(this.iconImages[1], 0, 0, this.iconImages[1].getWidth(), this.iconImages[1].getHeight(), 0, centerX - 10, sideY - 100 + this.scrollStep * 100 / 5, 6);
            graphics.drawRegion(this.iconImages[2], 0, 0, this.iconImages[2].getWidth(), this.iconImages[2].getHeight(), 2, centerX + 10, sideY + (this.iconImages[1].getHeight() + this.iconImages[2].getHeight()) / 2 - 100 + this.scrollStep * 100 / 5, 10);
            graphics.drawRegion(this.iconImages[2], 0, 0, this.iconImages[2].getWidth(), this.iconImages[2].getHeight(), 0, centerX - 10, sideY + (this.iconImages[1].getHeight() + this.iconImages[2].getHeight()) / 2 - 100 + this.scrollStep * 100 / 5, 6);
        }
    }

    // style 1, 3 and 4 fill the box first; style 2 draws only the border
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int style, int color, Image image) {
        // Passing white 0xFFFFFF gives the fill colour 12046591 instead, so a white fill cannot be
        // requested.
        if (color == 16777215) {
            color = 12046591;
        }
        // Each style puts the corner image at all four corners: mirrored top-left (transform 2),
        // plain top-right, rotated 180 at bottom-left (3) and mirror-rotated at bottom-right (1).
        // Between them each edge gets three 1-pixel lines at offsets 0, 1 and 2 from the outside.
        // A style other than 1 to 4 draws nothing.
        if (style == 1) {
            graphics.setColor(color);
            // The fill starts 2 pixels right and 1 down, inside the outer lines; style 3 widens it
            // to width+1 by height+2 and style 4 to width+3 by height+7.
            graphics.fillRect(x + 2, y + 1, width, height + 1);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 0);
            graphics.drawImage(image, x + width, y, 0);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x, y + height, 0);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x + width, y + height, 0);
            graphics.setColor(14723072);
            graphics.drawLine(x + image.getWidth(), y + height + image.getHeight() - 1 - 1 - 1, x + width, y + height + image.getHeight() - 1 - 1 - 1);
            graphics.drawLine(x + 1 + 1, y + image.getHeight(), x + 1 + 1, y + height);
            graphics.drawLine(x + width + image.getWidth() - 1 - 1 - 1, y + image.getHeight(), x + width + image.getWidth() - 1 - 1 - 1, y + height);
            graphics.drawLine(x + image.getWidth(), y + 1 + 1, x + width, y + 1 + 1);
            graphics.setColor(9836052);
            graphics.drawLine(x + image.getWidth(), y + height + image.getHeight() - 1 - 1, x + width, y + height + image.getHeight() - 1 - 1);
            graphics.drawLine(x + 1, y + image.getHeight(), x + 1, y + height);
            graphics.drawLine(x + width + image.getWidth() - 1 - 1, y + image.getHeight(), x + width + image.getWidth() - 1 - 1, y + height);
            graphics.drawLine(x + image.getWidth(), y + 1, x + width, y + 1);
            graphics.setColor(12948133);
            graphics.drawLine(x + image.getWidth(), y + height + image.getHeight() - 1, x + width, y + height + image.getHeight() - 1);
            graphics.drawLine(x, y + image.getHeight(), x, y + height);
            graphics.drawLine(x + width + image.getWidth() - 1, y + image.getHeight(), x + width + image.getWidth() - 1, y + height);
            graphics.drawLine(x + image.getWidth(), y, x + width, y);
        }
        // Style 2 uses the same corners and line colours as style 1 but no fill, so whatever is
        // underneath shows through and color is not used.
        if (style == 2) {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 0);
            graphics.drawImage(image, x + width, y, 0);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x, y + height, 0);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x + width, y + height, 0);
            graphics.setColor(14723072);
            graphics.drawLine(x + image.getWidth(), y + height + image.getHeight() - 1 - 1 - 1, x + width, y + height + image.getHeight() - 1 - 1 - 1);
            graphics.drawLine(x + 1 + 1, y + image.getHeight(), x + 1 + 1, y + height);
            graphics.drawLine(x + width + image.getWidth() - 1 - 1 - 1, y + image.getHeight(), x + width + image.getWidth() - 1 - 1 - 1, y + height);
            graphics.drawLine(x + image.getWidth(), y + 1 + 1, x + width, y + 1 + 1);
            graphics.setColor(9836052);
            graphics.drawLine(x + image.getWidth(), y + height + image.getHeight() - 1 - 1, x + width, y + height + image.getHeight() - 1 - 1);
            graphics.drawLine(x + 1, y + image.getHeight(), x + 1, y + height);
            graphics.drawLine(x + width + image.getWidth() - 1 - 1, y + image.getHeight(), x + width + image.getWidth() - 1 - 1, y + height);
            graphics.drawLine(x + image.getWidth(), y + 1, x + width, y + 1);
            graphics.setColor(12948133);
            graphics.drawLine(x + image.getWidth(), y + height + image.getHeight() - 1, x + width, y + height + image.getHeight() - 1);
            graphics.drawLine(x, y + image.getHeight(), x, y + height);
            graphics.drawLine(x + width + image.getWidth() - 1, y + image.getHeight(), x + width + image.getWidth() - 1, y + height);
            graphics.drawLine(x + image.getWidth(), y, x + width, y);
        }
        // Style 3 keeps the inner line colour of styles 1 and 2 but uses 4200339 for the middle
        // line and 8029567 for the outer one.
        if (style == 3) {
            graphics.setColor(color);
            graphics.fillRect(x + 2, y + 1, width + 1, height + 2);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 0);
            graphics.drawImage(image, x + width, y, 0);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x, y + height, 0);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x + width, y + height, 0);
            graphics.setColor(14723072);
            graphics.drawLine(x + image.getWidth(), y + height + image.getHeight() - 1 - 1 - 1, x + width, y + height + image.getHeight() - 1 - 1 - 1);
            graphics.drawLine(x + 1 + 1, y + image.getHeight(), x + 1 + 1, y + height);
            graphics.drawLine(x + width + image.getWidth() - 1 - 1 - 1, y + image.getHeight(), x + width + image.getWidth() - 1 - 1 - 1, y + height);
            graphics.drawLine(x + image.getWidth(), y + 1 + 1, x + width, y + 1 + 1);
            graphics.setColor(4200339);
            graphics.drawLine(x + image.getWidth(), y + height + image.getHeight() - 1 - 1, x + width, y + height + image.getHeight() - 1 - 1);
            graphics.drawLine(x + 1, y + image.getHeight(), x + 1, y + height);
            graphics.drawLine(x + width + image.getWidth() - 1 - 1, y + image.getHeight(), x + width + image.getWidth() - 1 - 1, y + height);
            graphics.drawLine(x + image.getWidth(), y + 1, x + width, y + 1);
            graphics.setColor(8029567);
            graphics.drawLine(x + image.getWidth(), y + height + image.getHeight() - 1, x + width, y + height + image.getHeight() - 1);
            graphics.drawLine(x, y + image.getHeight(), x, y + height);
            graphics.drawLine(x + width + image.getWidth() - 1, y + image.getHeight(), x + width + image.getWidth() - 1, y + height);
            graphics.drawLine(x + image.getWidth(), y, x + width, y);
        }
        // Style 4 shares style 3's inner and middle colours, uses 16760277 for the outer line, and
        // has the tallest fill.
        if (style == 4) {
            graphics.setColor(color);
            graphics.fillRect(x + 2, y + 1, width + 3, height + 7);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 0);
            graphics.drawImage(image, x + width, y, 0);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, x, y + height, 0);
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x + width, y + height, 0);
            graphics.setColor(14723072);
            graphics.drawLine(x + image.getWidth(), y + height + image.getHeight() - 1 - 1 - 1, x + width, y + height + image.getHeight() - 1 - 1 - 1);
            graphics.drawLine(x + 1 + 1, y + image.getHeight(), x + 1 + 1, y + height);
            graphics.drawLine(x + width + image.getWidth() - 1 - 1 - 1, y + image.getHeight(), x + width + image.getWidth() - 1 - 1 - 1, y + height);
            graphics.drawLine(x + image.getWidth(), y + 1 + 1, x + width, y + 1 + 1);
            graphics.setColor(4200339);
            graphics.drawLine(x + image.getWidth(), y + height + image.getHeight() - 1 - 1, x + width, y + height + image.getHeight() - 1 - 1);
            graphics.drawLine(x + 1, y + image.getHeight(), x + 1, y + height);
            graphics.drawLine(x + width + image.getWidth() - 1 - 1, y + image.getHeight(), x + width + image.getWidth() - 1 - 1, y + height);
            graphics.drawLine(x + image.getWidth(), y + 1, x + width, y + 1);
            graphics.setColor(16760277);
            graphics.drawLine(x + image.getWidth(), y + height + image.getHeight() - 1, x + width, y + height + image.getHeight() - 1);
            graphics.drawLine(x, y + image.getHeight(), x, y + height);
            graphics.drawLine(x + width + image.getWidth() - 1, y + image.getHeight(), x + width + image.getWidth() - 1, y + height);
            graphics.drawLine(x + image.getWidth(), y, x + width, y);
        }
    }

    /**
     * Applies one key press. On the strip, keys move or confirm the tab cursor; on a page, key -7
     * closes it and other keys act on mode, stepping through the page's sub-steps and wrapping
     * each cursor at its ends. Codes 50, 52, 53, 54 and 56 are the MIDP digit keys 2, 4, 5, 6 and
     * 8 and act like the negative code they share a case with.
     */
    public final void handleKey(int keyCode) {
        if (!this.active) {
            switch (keyCode) {
                // From the strip, key -7 sets GameScreen.subState to 1 and leaves active false.
                case -7: {
                    GameScreen.subState = 1;
                    break;
                }
                case -5:
                case 53: {
                    // Tabs map to pages: 0 status (mode 1), 1 items (2), 2 skills (4), 3 equipment
                    // (22), 4 quest log (18) and 5 leave (21); every tab except leave starts the
                    // slide-in.
                    switch (this.cursor) {
                        case 0: {
                            this.scrolling = true;
                            this.mode = 1;
                            this.memberIndex = 0;
                            this.maxIndex = 4;
                            break;
                        }
                        case 1: {
                            this.scrolling = true;
                            this.mode = 2;
                            break;
                        }
                        case 2: {
                            this.scrolling = true;
                            this.mode = 4;
                            this.memberIndex = 0;
                            break;
                        }
                        case 3: {
                            this.scrolling = true;
                            this.mode = 22;
                            this.memberIndex = 0;
                            // Four equipment slots, so entryIndex wraps over 0 to 3 on this page;
                            // painting page 22 does not recompute maxIndex.
                            this.maxIndex = 3;
                            break;
                        }
                        case 4: {
                            this.scrolling = true;
                            this.mode = 18;
                            break;
                        }
                        case 5: {
                            this.mode = 21;
                            // If vibrateOn is false both flags are set true; otherwise only
                            // soundOn is set false.
                            if (!GameData.vibrateOn) {
                                GameData.soundOn = true;
                                GameData.vibrateOn = true;
                            } else {
                                GameData.soundOn = false;
                            }
                            // The leave action runs only once per exitFlag. Later presses skip the
                            // saved leader place and the map load, and resetState is the only place
                            // here that clears the flag.
                            if (this.exitFlag) break;
                            this.actionPending = true;
                            this.exitFlag = true;
                            // The leader's place is saved before member 1 is placed at (117, 246)
                            // and map 11 is loaded.
                            GameScreen.saveLeaderPlace();
                            GameScreen.startShake();
                            GameScreen.placeMember(1, 0x75, 246, 1);
                            GameScreen.loadMap(11);
                            break;
                        }
                    }
                    // The first leave press sets actionPending, so the strip stays up. A later
                    // press skips the block above and sets active, and the next paint, seeing mode
                    // 21 with exitFlag, sets it back to false.
                    if (this.actionPending) {
                        this.active = false;
                        break;
                    }
                    this.active = true;
                    break;
                }
                case -4:
                case 54: {
                    // Moving right wraps 5 to 0 through the modulo; moving left wraps -1 to 5 in
                    // the case below.
                    this.cursor = ++this.cursor % 6;
                    break;
                }
                case -3:
                case 52: {
                    --this.cursor;
                    if (this.cursor >= 0) break;
                    this.cursor = 5;
                }
            }
            // Any key on the strip resets entryIndex, so each page opens at its first entry.
            this.entryIndex = 0;
            return;
        }
        // In mode 18 key -7 also zeroes counter; the same key then reaches the general close
        // below, which repeats the field reset.
        if (this.mode == 18) {
            switch (keyCode) {
                case -7: {
                    this.counter = 0;
                    this.active = false;
                    this.paused = false;
                    this.entryIndex = 0;
                    this.rowIndex = 0;
                    this.subCursor = 0;
                    this.itemStep = 0;
                    this.listCount = 0;
                    this.actionStep = 0;
                    this.messageShown = false;
                    this.confirmingReturn = false;
                    GameScreen.inTransition = false;
                    for (int i = 0; i < GameData.partyRoles.length; ++i) {
                        // Each member goes back to the place and sprite action saved in memberX,
                        // memberY and memberAction.
                        GameData.partyRoles[i].setPosition(GameData.memberX[i], GameData.memberY[i]);
                        GameData.partyRoles[i].setAction(GameData.memberAction[i]);
                    }
                    break;
                }
            }
        }
        switch (keyCode) {
            case -7: {
                // Closing a page returns to the strip, resets every sub-step and restores each
                // member's saved place and action; mode itself stays until the next tab confirm.
                this.active = false;
                this.paused = false;
                this.entryIndex = 0;
                this.rowIndex = 0;
                this.subCursor = 0;
                this.itemStep = 0;
                this.listCount = 0;
                this.actionStep = 0;
                this.messageShown = false;
                this.confirmingReturn = false;
                GameScreen.inTransition = false;
                for (int i = 0; i < GameData.partyRoles.length; ++i) {
                    GameData.partyRoles[i].setPosition(GameData.memberX[i], GameData.memberY[i]);
                    GameData.partyRoles[i].setAction(GameData.memberAction[i]);
                }
                break;
            }
            // Key -6 toggles the detail flag in mode 8, repeats the confirm sequence on the
            // equipment page and runs the system option in mode 50.
            case -6: {
                if (this.mode == 8) {
                    if (this.showingDetail) {
                        this.showingDetail = false;
                    } else {
                        this.showingDetail = true;
                    }
                }
                if (this.mode == 22) {
                    switch (this.actionStep) {
                        // The candidate list for the slot at entryIndex is built here, before the
                        // popup, so step 2 can show it straight away.
                        case 0: {
                            this.refreshItemList();
                            ++this.actionStep;
                            break;
                        }
                        case 1: {
                            ++this.actionStep;
                            break;
                        }
                        case 2: {
                            if (this.listCount > 0) {
                                // Equipping is refused when the member's level is below the item's
                                // level. actionStep then moves to 3 to show the warning, and
                                // the next confirm returns to 0.
                                if (GameData.partyRoles[this.memberIndex].level >= GameData.weapons.getWeapon(this.items[this.rowIndex].id).level) {
                                    // applyEquipment(true) returns the old item, sets the new id
                                    // and removes it from the inventory, then the cursors go back
                                    // to slot choice.
                                    this.applyEquipment(true);
                                    this.actionStep = 0;
                                    this.rowIndex = 0;
                                    this.subCursor = 0;
                                } else {
                                    ++this.actionStep;
                                }
                                // Every member is recalculated and the list rebuilt after either
                                // outcome, since the inventory may have changed.
                                for (int i = 0; i < GameData.partyRoles.length; ++i) {
                                    GameData.partyRoles[i].recalcEquipment();
                                }
                                this.refreshItemList();
                                break;
                            }
                            // With no candidates, the confirm on the "no equipment" box goes back
                            // to slot choice.
                            this.subCursor = 0;
                            this.rowIndex = 0;
                            this.actionStep = 0;
                            break;
                        }
                        case 3: {
                            this.subCursor = 0;
                            this.rowIndex = 0;
                            this.actionStep = 0;
                            break;
                        }
                    }
                }
                if (this.mode != 50) break;
                this.runSystemOption(GameData.recordStore, GameData.recordStoreName, GameData.currentMap);
                break;
            }
            case -5:
            case 53: {
                switch (this.mode) {
                    case 2: {
                        switch (this.itemStep) {
                            case 0: {
                                // Only category 0 items can be used, and only when the id in the
                                // highlighted slot resolves to an item; on other tabs confirm does
                                // nothing at this step.
                                if (this.tabIndex == 0 && GameData.consumables.getItem(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]) != null) {
                                    if (GameData.consumables.getItem(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]).kind != 2 && GameData.consumables.getItem(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]).kind != 4) {
                                        ++this.itemStep;
                                        break;
                                    }
                                    // Effects 2 and 4 act on the whole party, so they skip the
                                    // use/back popup (itemStep 1) and jump to 2. listCount is then
                                    // left at 0 and is not used as a target.
                                    this.itemStep += 2;
                                }
                                break;
                            }
                            case 1: {
                                // itemStep 1 advances to 2 whichever popup entry is highlighted.
                                // If subCursor is 1 ("back"), the paint pass for itemStep 2 clears
                                // the state instead of showing the target list.
                                if (this.tabIndex == 0) {
                                    ++this.itemStep;
                                }
                                break;
                            }
                            case 2: {
                                // listCount holds the party member chosen as the target
                                int target = this.listCount;
                                if (this.tabIndex == 0) {
                                    // The item is looked up again from the same slot; each branch
                                    // applies its effect and then passes the id to
                                    // removeConsumable.
                                    HudScreen hudItem = GameData.consumables.getItem(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]);
                                    if (hudItem.kind == 1) {
                                        // Effect 1 heals a percentage of hpMax with integer
                                        // division, and the result is capped at hpMax. With
                                        // amount 30 and hpMax 333 the gain is 9990 / 100 = 99. If
                                        // hp is 300 the sum 399 is over the cap, so hp becomes
                                        // 333.
                                        if (GameData.partyRoles[target].hp + hudItem.amount * GameData.partyRoles[target].hpMax / 100 <= GameData.partyRoles[target].hpMax) {
                                            GameData.partyRoles[target].hp += hudItem.amount * GameData.partyRoles[target].hpMax / 100;
                                        } else {
                                            GameData.partyRoles[target].hp = GameData.partyRoles[target].hpMax;
                                        }
                                        GameData.partyRoles[0].inventory.removeConsumable(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]);
                                    } else if (hudItem.kind == 3) {
                                        // Effect 3 restores a flat mpAmount rather than a
                                        // percentage, and is capped at mpMax.
                                        if (GameData.partyRoles[target].mp + hudItem.mpAmount <= GameData.partyRoles[target].mpMax) {
                                            GameData.partyRoles[target].mp += hudItem.mpAmount;
                                        } else {
                                            GameData.partyRoles[target].mp = GameData.partyRoles[target].mpMax;
                                        }
                                        GameData.partyRoles[0].inventory.removeConsumable(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]);
                                    } else if (hudItem.kind == 2) {
                                        // Effect 2 heals every member by the same percentage rule
                                        // as effect 1, each capped at their own hpMax, and calls
                                        // removeConsumable once for the whole party.
                                        for (int i = 0; i < GameData.partyRoles.length; ++i) {
                                            if (GameData.partyRoles[i].hp + hudItem.amount * GameData.partyRoles[i].hpMax / 100 <= GameData.partyRoles[i].hpMax) {
                                                GameData.partyRoles[i].hp += hudItem.amount * GameData.partyRoles[i].hpMax / 100;
                                            } else {
                                                GameData.partyRoles[i].hp = GameData.partyRoles[i].hpMax;
                                            }
                                        }
                                        GameData.partyRoles[0].inventory.removeConsumable(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]);
                                    } else if (hudItem.kind == 4) {
                                        // Effect 4 adds a flat mpAmount to every member, each
                                        // capped at their own mpMax, again removing one item.
                                        for (int i = 0; i < GameData.partyRoles.length; ++i) {
                                            if (GameData.partyRoles[i].mp + hudItem.mpAmount <= GameData.partyRoles[i].mpMax) {
                                                GameData.partyRoles[i].mp += hudItem.mpAmount;
                                            } else {
                                                GameData.partyRoles[i].mp = GameData.partyRoles[i].mpMax;
                                            }
                                        }
                                        GameData.partyRoles[0].inventory.removeConsumable(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]);
                                    } else if (hudItem.kind == 5) {
                                        // attackBase ends 400 higher: attackBackup stores the
                                        // raised value and is then written back. dmgMin follows
                                        // the new base before recalcEquipment runs.
                                        GameData.partyRoles[target].attackPills++;
                                        GameData.partyRoles[target].attackBase += 400;
                                        GameData.partyRoles[target].attackBackup = GameData.partyRoles[target].attackBase;
                                        GameData.partyRoles[target].dmgMin = GameData.partyRoles[target].attackBase;
                                        GameData.partyRoles[target].dmgMax = GameData.partyRoles[target].attackBase + 10;
                                        GameData.partyRoles[target].attackBase = GameData.partyRoles[target].attackBackup;
                                        GameData.partyRoles[target].recalcEquipment();
                                        GameData.partyRoles[0].inventory.removeConsumable(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]);
                                        // The message reads "attack raised by 400".
                                        GameScreen.showMessage("攻击力提升400", false);
                                    } else if (hudItem.kind == 6) {
                                        GameData.partyRoles[target].hpPills++;
                                        // Only the pill counter changes here. resetStats
                                        // derives the new maximum from it, so the counter must be
                                        // incremented first.
                                        GameData.partyRoles[target].resetStats();
                                        GameData.partyRoles[0].inventory.removeConsumable(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]);
                                        // The message reads "max HP raised by 350"; the value
                                        // itself comes from resetStats.
                                        GameScreen.showMessage("生命值上限提升350", false);
                                    } else if (hudItem.kind == 7) {
                                        GameData.partyRoles[target].levelPills++;
                                        // The level is raised before levelUp, which works from
                                        // the new level.
                                        GameData.partyRoles[target].level++;
                                        GameData.partyRoles[target].levelUp();
                                        GameData.partyRoles[0].inventory.removeConsumable(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]);
                                        // The message reads "level raised by one".
                                        GameScreen.showMessage("等级提升一级", false);
                                    } else if (hudItem.kind == 8) {
                                        // Effect 8 works like effect 6 but with mpPills, and its
                                        // message reads "max qi raised by 150".
                                        GameData.partyRoles[target].mpPills++;
                                        GameData.partyRoles[target].resetStats();
                                        GameData.partyRoles[0].inventory.removeConsumable(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]);
                                        GameScreen.showMessage("气值上限提升150", false);
                                    } else if (hudItem.kind == 9) {
                                        // Effect 9 heals a flat amount: with amount 500, hp 200
                                        // and hpMax 600 the sum 700 is over the cap, so hp becomes
                                        // 600.
                                        if (GameData.partyRoles[target].hp + hudItem.amount <= GameData.partyRoles[target].hpMax) {
                                            GameData.partyRoles[target].hp += hudItem.amount;
                                        } else {
                                            GameData.partyRoles[target].hp = GameData.partyRoles[target].hpMax;
                                        }
                                        GameData.partyRoles[0].inventory.removeConsumable(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]);
                                    } else if (hudItem.kind == 10) {
                                        // Effect 10 restores a percentage of mpMax with integer
                                        // division: mpAmount 20 and mpMax 150 give 3000 / 100 =
                                        // 30.
                                        if (GameData.partyRoles[target].mp + hudItem.mpAmount * GameData.partyRoles[target].mpMax / 100 <= GameData.partyRoles[target].mpMax) {
                                            GameData.partyRoles[target].mp += hudItem.mpAmount * GameData.partyRoles[target].mpMax / 100;
                                        } else {
                                            GameData.partyRoles[target].mp = GameData.partyRoles[target].mpMax;
                                        }
                                        GameData.partyRoles[0].inventory.removeConsumable(GameData.partyRoles[0].inventory.items[0][this.selectedSlot]);
                                    }
                                }
                                // After any use, and for tabs other than 0, the page returns to
                                // browsing with popup and target cleared; a kind with no branch
                                // removes nothing but still resets.
                                this.itemStep = 0;
                                this.subCursor = 0;
                                this.listCount = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 8: {
                        if (this.showingDetail) {
                            this.showingDetail = false;
                            break;
                        }
                        this.showingDetail = true;
                        break;
                    }
                    // Confirm on the equipment page runs the same steps as key -6 above.
                    case 22: {
                        switch (this.actionStep) {
                            case 0: {
                                this.refreshItemList();
                                ++this.actionStep;
                                break;
                            }
                            case 1: {
                                ++this.actionStep;
                                break;
                            }
                            case 2: {
                                if (this.listCount > 0) {
                                    if (GameData.partyRoles[this.memberIndex].level >= GameData.weapons.getWeapon(this.items[this.rowIndex].id).level) {
                                        this.applyEquipment(true);
                                        this.actionStep = 0;
                                        this.rowIndex = 0;
                                        this.subCursor = 0;
                                    } else {
                                        ++this.actionStep;
                                    }
                                    for (int i = 0; i < GameData.partyRoles.length; ++i) {
                                        GameData.partyRoles[i].recalcEquipment();
                                    }
                                    this.refreshItemList();
                                    break;
                                }
                                this.subCursor = 0;
                                this.rowIndex = 0;
                                this.actionStep = 0;
                                break;
                            }
                            case 3: {
                                this.subCursor = 0;
                                this.rowIndex = 0;
                                this.actionStep = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 50: {
                        this.runSystemOption(GameData.recordStore, GameData.recordStoreName, GameData.currentMap);
                        break;
                    }
                }
                break;
            }
            case -4:
            case 54: {
                switch (this.mode) {
                    case 1: 
                    case 4: 
                    case 8: {
                        // Party tabs wrap modulo the party size. The byte cast keeps memberIndex a
                        // byte.
                        this.memberIndex = (byte)(++this.memberIndex % GameData.partyRoles.length);
                        this.entryIndex = 0;
                        break;
                    }
                    case 2: {
                        switch (this.itemStep) {
                            case 0: {
                                // Category tabs wrap 2 to 0, and the list cursor restarts at the
                                // top.
                                this.tabIndex = (byte)(++this.tabIndex % 3);
                                this.rowIndex = 0;
                                this.entryIndex = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 22: {
                        // Members can be switched only at slot choice; entryIndex goes back to
                        // slot 0 before the list is rebuilt for it.
                        if (this.actionStep != 0) break;
                        this.memberIndex = (byte)(++this.memberIndex % GameData.partyRoles.length);
                        this.entryIndex = 0;
                        this.refreshItemList();
                    }
                }
                break;
            }
            case -3:
            case 52: {
                switch (this.mode) {
                    case 1: 
                    case 4: 
                    case 8: {
                        // Going left from member 0 wraps to the last party member.
                        --this.memberIndex;
                        if (this.memberIndex < 0) {
                            this.memberIndex = (byte)(GameData.partyRoles.length - 1);
                        }
                        this.entryIndex = 0;
                        break;
                    }
                    case 2: {
                        switch (this.itemStep) {
                            case 0: {
                                --this.tabIndex;
                                this.rowIndex = 0;
                                if (this.tabIndex < 0) {
                                    this.tabIndex = 2;
                                }
                                this.entryIndex = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 22: {
                        if (this.actionStep != 0) break;
                        --this.memberIndex;
                        if (this.memberIndex < 0) {
                            this.memberIndex = (byte)(GameData.partyRoles.length - 1);
                        }
                        this.refreshItemList();
                        this.entryIndex = 0;
                    }
                }
                break;
            }
            case -2:
            case 56: {
                switch (this.mode) {
                    case 2: {
                        switch (this.itemStep) {
                            case 0: {
                                // An empty category leaves maxIndex at -1, so this check skips a
                                // modulo by zero; with maxIndex 5, entryIndex 5 wraps to 6 % 6 =
                                // 0.
                                if (this.maxIndex + 1 == 0) break;
                                this.entryIndex = (byte)(++this.entryIndex % (this.maxIndex + 1));
                                break;
                            }
                            case 1: {
                                this.subCursor = ++this.subCursor % 2;
                                break;
                            }
                            case 2: {
                                // The target cursor cycles through every party member.
                                this.listCount = ++this.listCount % GameData.partyRoles.length;
                            }
                        }
                        break;
                    }
                    case 4: 
                    case 8: 
                    case 50: {
                        // List keys on pages 4, 8 and 50 are ignored while a message is shown; on
                        // a skill page with no skills maxIndex is 0, so entryIndex stays 0.
                        if (this.messageShown) break;
                        this.entryIndex = (byte)(++this.entryIndex % (this.maxIndex + 1));
                        this.showingDetail = false;
                        break;
                    }
                    case 22: {
                        switch (this.actionStep) {
                            case 0: {
                                // maxIndex is 3 from the tab confirm, so slots wrap 3 to 0.
                                this.entryIndex = (byte)(++this.entryIndex % (this.maxIndex + 1));
                                break;
                            }
                            case 1: {
                                this.subCursor = ++this.subCursor % 3;
                                break;
                            }
                            case 2: {
                                // With no candidates the row stays put, which also keeps the
                                // modulus non-zero.
                                if (this.listCount == 0) break;
                                this.rowIndex = (byte)(++this.rowIndex % this.listCount);
                            }
                        }
                    }
                }
                break;
            }
            case -1:
            case 50: {
                switch (this.mode) {
                    case 2: {
                        switch (this.itemStep) {
                            case 0: {
                                // Moving up wraps to maxIndex and clears the detail flag.
                                --this.entryIndex;
                                this.showingDetail = false;
                                if (this.entryIndex >= 0) break;
                                this.entryIndex = this.maxIndex;
                                break;
                            }
                            case 1: {
                                --this.subCursor;
                                if (this.subCursor >= 0) break;
                                this.subCursor = 1;
                                break;
                            }
                            case 2: {
                                --this.listCount;
                                if (this.listCount >= 0) break;
                                this.listCount = GameData.partyRoles.length - 1;
                            }
                        }
                        break;
                    }
                    case 4: 
                    case 8: 
                    case 50: {
                        if (this.messageShown) break;
                        --this.entryIndex;
                        this.showingDetail = false;
                        if (this.entryIndex >= 0) break;
                        this.entryIndex = this.maxIndex;
                        break;
                    }
                    case 22: {
                        switch (this.actionStep) {
                            case 0: {
                                --this.entryIndex;
                                if (this.entryIndex >= 0) break;
                                this.entryIndex = this.maxIndex;
                                break;
                            }
                            case 1: {
                                --this.subCursor;
                                if (this.subCursor >= 0) break;
                                this.subCursor = 2;
                                break;
                            }
                            case 2: {
                                --this.rowIndex;
                                if (this.rowIndex >= 0) break;
                                // Wraps to the last candidate.
                                this.rowIndex = (byte)(this.listCount - 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Full close: the same field reset as key -7 in handleKey, plus exitFlag cleared so the leave
     * tab can run its action again, and each member put back at the saved place and action.
     */
    public final void resetState() {
        this.exitFlag = false;
        this.active = false;
        this.paused = false;
        this.entryIndex = 0;
        this.rowIndex = 0;
        this.subCursor = 0;
        this.itemStep = 0;
        this.listCount = 0;
        this.actionStep = 0;
        this.messageShown = false;
        this.confirmingReturn = false;
        GameScreen.inTransition = false;
        for (int i = 0; i < GameData.partyRoles.length; ++i) {
            GameData.partyRoles[i].setPosition(GameData.memberX[i], GameData.memberY[i]);
            GameData.partyRoles[i].setAction(GameData.memberAction[i]);
        }
    }

    /**
     * Changes or removes the item in slot entryIndex for the member at memberIndex. With change
     * true it reads items[rowIndex], so items must come from a refreshItemList for the same slot
     * and rowIndex must be below listCount.
     */
    private void applyEquipment(boolean change) {
        // The old item goes back to party member 0's shared inventory before the slot is
        // overwritten, whether changing or removing.
        if (GameData.partyRoles[this.memberIndex].equipment[this.entryIndex] != null) {
            GameData.partyRoles[0].inventory.addEquipment(GameData.partyRoles[this.memberIndex].equipment[this.entryIndex].id);
        }
        System.out.println(new StringBuffer().append("ischange:").append(change).toString());
        // Slot order is 0 weapon, 1 armor, 2 helmet, 3 accessory. refreshItemList filters by the
        // same entryIndex.
        switch (this.entryIndex) {
            case 0: {
                if (change) {
                    GameData.partyRoles[this.memberIndex].weaponId = this.items[this.rowIndex].id;
                    System.out.println(new StringBuffer().append("weaponname:").append(this.items[this.rowIndex].name).toString());
                    // The chosen id is passed to removeEquipment once it is equipped; removing
                    // instead sets the slot id to 0.
                    GameData.partyRoles[0].inventory.removeEquipment(this.items[this.rowIndex].id);
                    break;
                }
                GameData.partyRoles[this.memberIndex].weaponId = 0;
                break;
            }
            case 1: {
                if (change) {
                    GameData.partyRoles[this.memberIndex].armorId = this.items[this.rowIndex].id;
                    System.out.println(new StringBuffer().append("clothname:").append(this.items[this.rowIndex].name).toString());
                    GameData.partyRoles[0].inventory.removeEquipment(this.items[this.rowIndex].id);
                    break;
                }
                GameData.partyRoles[this.memberIndex].armorId = 0;
                break;
            }
            case 2: {
                if (change) {
                    GameData.partyRoles[this.memberIndex].helmetId = this.items[this.rowIndex].id;
                    System.out.println(new StringBuffer().append("necklace1name:").append(this.items[this.rowIndex].name).toString());
                    GameData.partyRoles[0].inventory.removeEquipment(this.items[this.rowIndex].id);
                    break;
                }
                GameData.partyRoles[this.memberIndex].helmetId = 0;
                break;
            }
            case 3: {
                if (change) {
                    GameData.partyRoles[this.memberIndex].accessoryId = this.items[this.rowIndex].id;
                    System.out.println(new StringBuffer().append("treasurename:").append(this.items[this.rowIndex].name).toString());
                    GameData.partyRoles[0].inventory.removeEquipment(this.items[this.rowIndex].id);
                    break;
                }
                GameData.partyRoles[this.memberIndex].accessoryId = 0;
                break;
            }
        }
        // Rebuilt so the list matches the inventory after the swap.
        this.refreshItemList();
    }

    /**
     * Builds items from category 1 of member 0's inventory, keeping entries whose weapon category
     * fits slot entryIndex, in inventory order, and counts them in listCount. The array is sized
     * to the whole category, so the filtered entries always fit.
     */
    private void refreshItemList() {
        this.items = new Material[GameData.partyRoles[0].inventory.items[1].length];
        this.listCount = 0;
        for (int i = 0; i < GameData.partyRoles[0].inventory.items[1].length; ++i) {
            // Empty slots hold id 0 and are skipped before any weapon lookup.
            if (GameData.partyRoles[0].inventory.items[1][i] == 0) continue;
            // The filter uses the slot kind stored in category: slot 0 takes kind 1, slot 1 kind 4,
            // slot 2 kind 3, slot 3 kind 2. entryIndex must already point at the target slot when
            // this runs.
            switch (this.entryIndex) {
                case 0: {
                    if (GameData.weapons.getWeapon(GameData.partyRoles[0].inventory.items[1][i]).category != 1) break;
                    System.out.println(new StringBuffer().append("物品类型=").append(GameData.weapons.getWeapon(GameData.partyRoles[0].inventory.items[1][i]).category).toString());
                    this.items[this.listCount] = GameData.weapons.getWeapon(GameData.partyRoles[0].inventory.items[1][i]);
                    ++this.listCount;
                    break;
                }
                case 1: {
                    if (GameData.weapons.getWeapon(GameData.partyRoles[0].inventory.items[1][i]).category != 4) break;
                    System.out.println(new StringBuffer().append("物品类型=").append(GameData.weapons.getWeapon(GameData.partyRoles[0].inventory.items[1][i]).category).toString());
                    this.items[this.listCount] = GameData.weapons.getWeapon(GameData.partyRoles[0].inventory.items[1][i]);
                    ++this.listCount;
                    break;
                }
                case 2: {
                    if (GameData.weapons.getWeapon(GameData.partyRoles[0].inventory.items[1][i]).category != 3) break;
                    System.out.println(new StringBuffer().append("物品类型=").append(GameData.weapons.getWeapon(GameData.partyRoles[0].inventory.items[1][i]).category).toString());
                    this.items[this.listCount] = GameData.weapons.getWeapon(GameData.partyRoles[0].inventory.items[1][i]);
                    ++this.listCount;
                    break;
                }
                case 3: {
                    if (GameData.weapons.getWeapon(GameData.partyRoles[0].inventory.items[1][i]).category != 2) break;
                    System.out.println(new StringBuffer().append("物品类型=").append(GameData.weapons.getWeapon(GameData.partyRoles[0].inventory.items[1][i]).category).toString());
                    this.items[this.listCount] = GameData.weapons.getWeapon(GameData.partyRoles[0].inventory.items[1][i]);
                    ++this.listCount;
                    break;
                }
            }
        }
    }

    /**
     * Runs the system option in entryIndex. The help option switches to mode 100 with wrapped
     * text. While confirmingReturn is set, the call only confirms and goes to gameState 8.
     */
    private void runSystemOption(RecordStore recordStore, String storeName, unnamed.NewMap map) {
        if (!this.confirmingReturn) {
            // Options by entryIndex: 0 close, 1 save, 2 load, 3 music, 4 help, 5 return.
            switch (this.entryIndex) {
                case 0: {
                    // Option 0 sets subState 1 and calls GameScreen.closeMenu.
                    GameScreen.subState = 1;
                    GameScreen.closeMenu();
                    break;
                }
                case 1: {
                    // Saving is refused when the map's saveAllowed is not 1, unless
                    // GameScreen.inTransition is set. Each refusal or save takes two calls: the
                    // first shows the message, the second dismisses it.
                    if (GameData.mapSet.getChild(GameData.currentMap.mapId).saveAllowed != 1 && !GameScreen.inTransition) {
                        if (!this.messageShown) {
                            this.messageShown = true;
                            // The message reads "cannot save here!".
                            this.message = "此地不能存档！";
                            break;
                        }
                        this.messageShown = false;
                        GameScreen.inTransition = false;
                        break;
                    }
                    if (!this.messageShown) {
                        // The current map is reset before saveGame serialises it, so the saved map
                        // data reflects the reset state.
                        GameData.currentMap.reset();
                        boolean saved = MenuPanel.saveGame();
                        this.messageShown = true;
                        // The message reads "saved" or "save failed" depending on what saveGame
                        // returned.
                        this.message = saved ? "存档成功！" : "存档失败！";
                        break;
                    }
                    this.messageShown = false;
                    GameScreen.inTransition = false;
                    break;
                }
                case 2: {
                    MenuPanel.loadGame(recordStore, storeName, map);
                    break;
                }
                case 3: {
                    // Music toggles between musicOn 1 and 0, stopping GameScreen.bgm or restarting
                    // the map's music.
                    if (BgmPlayer.musicOn == 1) {
                        BgmPlayer.musicOn = 0;
                        GameScreen.bgm.stop();
                        break;
                    }
                    BgmPlayer.musicOn = 1;
                    GameScreen.playMapMusic();
                    break;
                }
                case 4: {
                    // Help is wrapped to 110-pixel lines and shown under mode 100.
                    this.mode = 100;
                    this.helpLines = TextRenderer.wrapText(MainMenuCanvas.controlsText, 110);
                    break;
                }
                // The first confirm only sets confirmingReturn. The next call takes the else branch
                // and changes gameState.
                case 5: {
                    if (this.confirmingReturn) break;
                    this.confirmingReturn = true;
                    break;
                }
            }
        } else {
            GameScreen.gameState = 8;
            this.confirmingReturn = false;
        }
    }

    /**
     * Writes the map and party data to the record store named in GameData, opened with
     * createIfNecessary.
     * Returns false when the save failed.
     */
    public static boolean saveGame() {
        try {
            // The opened store is kept in GameData.recordStore and closed on both the success and
            // failure paths.
            GameData.recordStore = RecordStore.openRecordStore(GameData.recordStoreName, true);
            // Both byte arrays are built before any record is written, so a serialisation
            // exception leaves the stored records as they were.
            byte[] mapData = GameData.currentMap.serialize();
            byte[] gameData = GameScreen.saveGameData(GameData.party);
            // The first save on an empty store uses addRecord, and RMS numbers records from 1. So
            // the map data becomes record 1 and the game data record 2. Later saves overwrite
            // those two IDs, and loadGame reads them by the same numbers.
            // A store left with record 1 alone (a save cut short) gets its record 2 added first.
            if (GameData.recordStore.getNumRecords() == 1) {
                GameData.recordStore.addRecord(gameData, 0, gameData.length);
            }
            if (GameData.recordStore.getNumRecords() != 0) {
                GameData.recordStore.setRecord(1, mapData, 0, mapData.length);
                GameData.recordStore.setRecord(2, gameData, 0, gameData.length);
            } else {
                GameData.recordStore.addRecord(mapData, 0, mapData.length);
                GameData.recordStore.addRecord(gameData, 0, gameData.length);
            }
            GameData.recordStore.closeRecordStore();
            return true;
        }
        catch (Exception exception) {
            // Any RMS or serialisation failure is printed, the store is closed, and the caller is
            // told the save failed.
            exception.printStackTrace();
            try {
                GameData.recordStore.closeRecordStore();
            }
            catch (Exception closeFailure) {
            }
            return false;
        }
    }

    /**
     * Reports whether the named store holds a save: records 1 and 2.
     */
    public static boolean hasSave(RecordStore recordStore, String storeName) {
        try {
            // Only storeName is used; the passed store is replaced by the one opened here. Opening
            // with createIfNecessary true makes an empty store when none exists, so the answer is
            // then false.
            recordStore = RecordStore.openRecordStore(storeName, true);
            // More than one record means records 1 and 2 exist, as saveGame writes them.
            if (recordStore.getNumRecords() > 1) {
                recordStore.closeRecordStore();
                return true;
            }
            recordStore.closeRecordStore();
            return false;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Restores map and game data from records 1 and 2 of the named store.
     */
    public static void loadGame(RecordStore recordStore, String storeName, unnamed.NewMap map) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() > 1) {
                // The skill table is read again before the records are applied, so nothing from
                // the current session survives into the loaded one.
                if (GameData.skills != null) {
                    GameData.skills.reload();
                }
                // Record 1 goes to map.load and record 2 to GameScreen.loadGameData, the same
                // order saveGame writes them in.
                map.load(recordStore.getRecord(1));
                GameScreen.loadGameData(recordStore.getRecord(2));
                // flow is set only when the store held both records. Loading from a store without
                // them changes nothing.
                GameScreen.flow = 1;
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            // Any exception is printed and not rethrown, so the caller gets no result either way.
            exception.printStackTrace();
        }
    }

    /**
     * Draws the system menu: backdrop, five option plates with bouncing arrows at optionIndex,
     * soft-key hints, and the extra screen chosen by screenState. It advances blinkFrame on every
     * call, so the arrow speed follows the paint rate.
     */
    public final void paintSystemMenu(Graphics graphics) {
        graphics.setColor(0);
        for (int i = 0; i < GameData.screenWidth / 4; ++i) {
            graphics.fillRect(i << 2, 0, 2, GameData.screenHeight);
        }
        graphics.drawImage(this.iconImages[15], GameData.screenWidth / 2, GameData.screenHeight / 2, 10);
        graphics.drawRegion(this.iconImages[15], 0, 0, this.iconImages[15].getWidth(), this.iconImages[15].getHeight(), 2, GameData.screenWidth / 2, GameData.screenHeight / 2, 6);
        graphics.drawImage(this.iconImages[16], GameData.screenWidth / 2, 64, 3);
        graphics.drawImage(this.iconImages[19], GameData.screenWidth / 2, 65, 3);
        // Rows are one plate height plus 10 pixels apart; the five labels are iconImages[20] to
        // [24].
        for (int i = 0; i < 5; ++i) {
            graphics.drawImage(this.iconImages[17], GameData.screenWidth / 2, 72 + this.iconImages[16].getHeight() + i * (this.iconImages[17].getHeight() + 10), 3);
            graphics.drawImage(this.iconImages[i + 20], GameData.screenWidth / 2, 72 + this.iconImages[16].getHeight() + i * (this.iconImages[17].getHeight() + 10), 3);
        }
        // blinkFrame counts 0 to 5 and wraps; the right arrow sits at 157 + blinkFrame and the
        // mirrored left arrow at 73 - blinkFrame, so both move outward together by up to 5 pixels.
        if (this.blinkFrame == 5) {
            this.blinkFrame = 0;
        } else {
            ++this.blinkFrame;
        }
        graphics.drawImage(this.iconImages[18], 157 + this.blinkFrame, 84 + this.optionIndex * (this.iconImages[17].getHeight() + 10), 0);
        graphics.drawRegion(this.iconImages[18], 0, 0, this.iconImages[18].getWidth(), this.iconImages[18].getHeight(), 2, 73 - this.blinkFrame, 84 + this.optionIndex * (this.iconImages[17].getHeight() + 10), 0);
        graphics.drawImage(this.iconImages[25], this.iconImages[25].getWidth() / 2, GameData.screenHeight - this.iconImages[25].getHeight(), 6);
        graphics.drawImage(this.iconImages[26], GameData.screenWidth - this.iconImages[26].getWidth() / 2, GameData.screenHeight - this.iconImages[25].getHeight(), 10);
        switch (this.screenState) {
            case 0: {
                if (!this.messageShown) break;
                // Shift binds looser than minus, so x is (screenWidth - textWidth - 20) / 2; on a
                // 240-pixel screen a 100-pixel message gets a 120-pixel box at x 60, with its text
                // starting at 70.
                MenuPanel.drawFrame(graphics, GameData.screenWidth - (GameData.font.stringWidth(this.message) + 20) >> 1, this.originY + 64, GameData.font.stringWidth(this.message) + 20, 20, 1, 13535547, this.iconImages[27]);
                graphics.setColor(0xFFFFFF);
                TextRenderer.drawText(graphics, this.message, GameData.screenWidth - GameData.font.stringWidth(this.message) >> 1, this.originY + 70, 0);
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                // The music screen redraws the backdrop and panel over the option list and shows
                // the sound label followed by "关" (off) or "开" (on) from BgmPlayer.musicOn.
                if (this.showingSwitch) {
                    graphics.setColor(0);
                    for (int i = 0; i < GameData.screenWidth / 4; ++i) {
                        graphics.fillRect(i << 2, 0, 2, GameData.screenHeight);
                    }
                    graphics.drawImage(this.iconImages[15], GameData.screenWidth / 2, GameData.screenHeight / 2, 10);
                    graphics.drawRegion(this.iconImages[15], 0, 0, this.iconImages[15].getWidth(), this.iconImages[15].getHeight(), 2, GameData.screenWidth / 2, GameData.screenHeight / 2, 6);
                    graphics.drawImage(this.iconImages[16], GameData.screenWidth / 2, 64, 3);
                    graphics.drawImage(this.iconImages[19], GameData.screenWidth / 2, 65, 3);
                    graphics.setColor(16049801);
                    TextRenderer.drawText(graphics, this.menuLabels[2], this.originX + 8 + (160 - GameData.font.stringWidth(this.menuLabels[2])) / 2, this.originY + 30 + 60, 0);
                    if (BgmPlayer.musicOn == 0) {
                        TextRenderer.drawText(graphics, "关", this.originX + 50 + (160 - GameData.font.stringWidth(this.menuLabels[2])) / 2, this.originY + 30 + 60, 0);
                    }
                    if (BgmPlayer.musicOn == 1) {
                        TextRenderer.drawText(graphics, "开", this.originX + 50 + (160 - GameData.font.stringWidth(this.menuLabels[2])) / 2, this.originY + 30 + 60, 0);
                    }
                    graphics.drawImage(this.iconImages[25], this.iconImages[25].getWidth() / 2, GameData.screenHeight - this.iconImages[25].getHeight(), 6);
                    graphics.drawImage(this.iconImages[26], GameData.screenWidth - this.iconImages[26].getWidth() / 2, GameData.screenHeight - this.iconImages[25].getHeight(), 10);
                }
                break;
            }
            case 3: {
                if (!this.showingHelp) break;
                graphics.drawImage(this.iconImages[15], GameData.screenWidth / 2, GameData.screenHeight / 2, 10);
                graphics.drawRegion(this.iconImages[15], 0, 0, this.iconImages[15].getWidth(), this.iconImages[15].getHeight(), 2, GameData.screenWidth / 2, GameData.screenHeight / 2, 6);
                graphics.setColor(0);
                graphics.setColor(0xFFFFFF);
                // Clip window 165 by 153 pixels, starting 5 pixels inside the left half of the
                // panel.
                graphics.setClip(GameData.screenWidth / 2 - this.iconImages[15].getWidth() + 5, GameData.menuItemHeight + 28, 165, 153);
                // Each line is 17 pixels and each scroll step moves 153 pixels, which is exactly
                // nine lines. helpPage 0..2 therefore gives three pages, clipped to the
                // 153-pixel window.
                for (int i = 0; i < this.helpLines.length; ++i) {
                    TextRenderer.drawText(graphics, this.helpLines[i], GameData.screenWidth / 2 - this.iconImages[15].getWidth() + 5, GameData.menuItemHeight + 42 + i * 17 - this.helpPage * 153, 36);
                }
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                break;
            }
            case 4: {
                if (!this.confirmingReturn) break;
                // The prompt reads "confirm return?", centred the same way as the message box.
                MenuPanel.drawFrame(graphics, GameData.screenWidth - (GameData.font.stringWidth("确定返回？") + 20) >> 1, this.originY + 64, GameData.font.stringWidth("确定返回？") + 20, 20, 1, 20844, this.iconImages[27]);
                graphics.setColor(0xFFFFFF);
                TextRenderer.drawText(graphics, "确定返回？", GameData.screenWidth - GameData.font.stringWidth("确定返回？") >> 1, this.originY + 65, 0);
                break;
            }
        }
    }

    /**
     * Handles a key in up to four passes in one call: option navigation when not busy, help paging
     * on screen 3, the music switch on screen 2, and a final pass that closes on -7 or carries out
     * the selected option. A confirm that opens a screen is seen by the later passes too, so
     * confirming option 0 sets screen 0 and saves in the final pass.
     */
    public final void handleSystemKey(int keyCode) {
        if (!this.busy) {
            switch (keyCode) {
                case -7: {
                    GameScreen.subState = 1;
                    break;
                }
                case -6:
                case -5:
                case 53: {
                    switch (this.optionIndex) {
                        case 0: {
                            this.screenState = 0;
                            break;
                        }
                        case 1: {
                            this.screenState = 1;
                            break;
                        }
                        case 2: {
                            this.screenState = 2;
                            this.showingSwitch = true;
                            break;
                        }
                        case 3: {
                            this.screenState = 3;
                            this.showingHelp = true;
                            break;
                        }
                        case 4: {
                            this.screenState = 4;
                            break;
                        }
                    }
                    // busy stops the option cursor until -7 or a finishing confirm clears it.
                    this.busy = true;
                    break;
                }
                case -2:
                case 56: {
                    // Five options: down wraps 4 to 0 and up wraps 0 to 4.
                    this.optionIndex = ++this.optionIndex % 5;
                    break;
                }
                case -1:
                case 50: {
                    --this.optionIndex;
                    if (this.optionIndex >= 0) break;
                    this.optionIndex = 4;
                }
            }
        }
        // Help paging needs both screen 3 and busy, and -7 also returns to the first page.
        if (this.screenState == 3 && this.busy) {
            switch (keyCode) {
                case -7: {
                    this.showingHelp = false;
                    this.busy = false;
                    this.helpPage = 0;
                    break;
                }
                case -2:
                case 56: {
                    // Scrolling is capped at helpPage 2, the third page. Text beyond 27 lines is
                    // never reached.
                    if (this.helpPage >= 2) break;
                    ++this.helpPage;
                    break;
                }
                case -1:
                case 50: {
                    if (this.helpPage <= 0) break;
                    --this.helpPage;
                }
            }
        }
        // On the music screen -7 hides it and clears busy, and confirm toggles musicOn.
        if (this.screenState == 2) {
            switch (keyCode) {
                case -7: {
                    this.showingSwitch = false;
                    this.busy = false;
                    break;
                }
                case -6:
                case -5:
                case 53: {
                    if (BgmPlayer.musicOn == 1) {
                        BgmPlayer.musicOn = 0;
                        GameScreen.bgm.stop();
                        break;
                    }
                    BgmPlayer.musicOn = 1;
                    GameScreen.playMapMusic();
                }
            }
        }
        // The right soft key always ends here. It clears busy and any pending message or confirm,
        // and puts each member back at the place and action saved in memberX, memberY and
        // memberAction.
        switch (keyCode) {
            case -7: {
                this.busy = false;
                this.messageShown = false;
                this.confirmingReturn = false;
                GameScreen.inTransition = false;
                for (int i = 0; i < GameData.partyRoles.length; ++i) {
                    GameData.partyRoles[i].setPosition(GameData.memberX[i], GameData.memberY[i]);
                    GameData.partyRoles[i].setAction(GameData.memberAction[i]);
                }
                break;
            }
            case -6:
            case -5:
            case 53: {
                // Option 4 is a two-press confirm. The first press sets confirmingReturn, which draws
                // the prompt. The next confirm press skips this switch and sets gameState 8.
                if (!this.confirmingReturn) {
                    switch (this.optionIndex) {
                        case 0: {
                            // Unlike runSystemOption, GameScreen.inTransition does not let a save
                            // through here when saveAllowed is not 1.
                            if (GameData.mapSet.getChild(GameData.currentMap.mapId).saveAllowed == 1) {
                                if (!this.messageShown) {
                                    GameData.currentMap.reset();
                                    boolean saved = MenuPanel.saveGame();
                                    this.messageShown = true;
                                    this.message = saved ? "存档成功！" : "存档失败！";
                                    break;
                                }
                                // The second confirm dismisses the message and clears busy.
                                this.messageShown = false;
                                this.busy = false;
                                GameScreen.inTransition = false;
                                break;
                            }
                            if (!this.messageShown) {
                                this.messageShown = true;
                                this.message = "此地不能存档！";
                                break;
                            }
                            this.messageShown = false;
                            this.busy = false;
                            GameScreen.inTransition = false;
                            break;
                        }
                        case 1: {
                            // After loading, busy and messageShown clear and exitFlag is reset, so
                            // the leave tab can act again.
                            MenuPanel.loadGame(GameData.recordStore, GameData.recordStoreName, GameData.currentMap);
                            this.busy = false;
                            this.exitFlag = false;
                            this.messageShown = false;
                            break;
                        }
                        case 2: {
                            // Option 2 opens the music screen; option 3 below opens help.
                            this.screenState = 2;
                            break;
                        }
                        case 3: {
                            this.screenState = 3;
                            // The help text here is wrapped to 120 pixels. runSystemOption wraps it
                            // to 110.
                            this.helpLines = TextRenderer.wrapText(MainMenuCanvas.controlsText, 120);
                            break;
                        }
                        case 4: {
                            if (this.confirmingReturn) break;
                            this.confirmingReturn = true;
                            break;
                        }
                    }
                    break;
                }
                GameScreen.gameState = 8;
                this.busy = false;
                this.confirmingReturn = false;
            }
        }
    }
}
