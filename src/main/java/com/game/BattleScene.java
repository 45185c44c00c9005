/*
 * Runs a turn-based battle as a state machine on the static state byte: intro, hero display,
 * command menu, target cursor, action playback, result text, and a victory, defeat or message
 * screen. keyPressed moves through menus and fills the target arrays, update advances the steps
 * that need no input, and paint draws each frame. In state 5, paint also advances the playback
 * machines, which change hp and battleStep from inside drawing. Combat data is shared through
 * GameData and GameScreen statics. setup must supply heroes and enemies before load runs its
 * stages in state 17, and endBattle releases everything. Each hero round takes actors from
 * collectReadyHeroes until none is left, then every living enemy acts through enemyPhase before
 * the round resets.
 */
package com.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
	/**
	 * Taken from GameScreen.dialog at load stage 30 and set to null by endBattle, so startTutorial
	 * and every path that posts a message need that stage to have run first.
	 */
	private SpeechBubble dialog;
	/**
	 * The fighting party in formation order. getFormationPoint places entry i, and
	 * currentHeroIndex finds the entry whose typeId equals currentGroup.
	 */
	private Role[] heroes;
	private Hero[] enemies;
	/**
	 * Target picking uses three arrays. candidates is the pool the cursor walks, displayed holds
	 * the actors under the cursor, and chosen holds confirmed targets. update leaves state 4 as
	 * soon as chosen[0] is non-null.
	 */
	private Actor[] candidates;
	private Actor[] chosen;
	private Actor[] displayed;
	/**
	 * Length of candidates when the cursor opens, used as the wrap bound for single-target
	 * cursors.
	 */
	private int selectCount;
	private int cursorIndex;
	private int scrollPos;
	/**
	 * typeId of the acting hero, taken from the first ready hero in collectReadyHeroes. It is also
	 * used as a 1-based index, currentGroup − 1, into skillCounts.
	 */
	private int currentGroup;
	private Role currentHero;
	/**
	 * Number of heroes still able to act this round. The selection cursor over currentHero is
	 * drawn only while it is positive.
	 */
	private byte readyCount;
	/**
	 * Picks the background file /bg<n>.png at load stage 70. setup overwrites this default.
	 */
	private int stageIndex = 2;
	/**
	 * Set when no hero can act. It routes state-5 playback to paintEnemyTurn and draws enemies
	 * over heroes in paintField; the round end clears it.
	 */
	private boolean enemyPhase;
	private boolean usingItem;
	private boolean usingSkill;
	private Skill currentSkill;
	private HudScreen currentItem;
	private int commandIndex;
	private int skillIndex;
	/**
	 * Count of nonzero skill ids per party member, four slots. It is allocated at load stage 25
	 * and filled at stages 35 and 85.
	 */
	private byte[] skillCounts;
	private int itemIndex;
	/**
	 * itemIds and itemCounts hold the packed nonzero entries of inventory row 0, with itemTotal of
	 * them in use; refreshItems rebuilds all three.
	 */
	private byte[] itemIds;
	private byte[] itemCounts;
	private byte itemTotal;
	private int turnCount;
	private boolean blocked = false;
	/**
	 * Indexed by commandIndex, matching the keyPressed branches: 0 picks an enemy to attack, 1
	 * opens skills, 2 opens items, 3 defends and 4 tries to flee.
	 */
	private String[] commandLabels = { "攻击", "技能", "物品", "防御", "逃跑" };
	private Image[] groupImages;
	private Image bgImage;
	private Sprite hitSprite;
	private Sprite attackSprite;
	private Image[] cursorImages;
	private Image[] battleImages;
	private Image damageDigits;
	private Image healDigits;
	private Image[] effectImages;
	private Sprite impactSprite;
	/**
	 * Battle phase: 1 intro, 2 hero display, 3 command menu, 4 target cursor, 5 action playback, 6
	 * result text, 7 victory, defeat or message screen, 17 loading. It is static, so the static
	 * goBack and outside classes can change it.
	 */
	public static byte state;
	/**
	 * Menu layer inside state 3: 1 command wheel, 2 skill list, 3 item list, 4 GameData.gameMenu,
	 * 5 flee result.
	 */
	private static byte subState;
	private int timer;
	/**
	 * Tutorial script. Entry n of stateSequence, subStateSequence and tutorialTexts gives the
	 * state, subState and panel text applied at step n; startTutorial applies entry 0 and each
	 * confirm applies the next.
	 */
	private byte[] stateSequence = { 3, 3, 3, 3, 5, 2, 2 };
	private byte[] subStateSequence = { 1, 1, 7, 6, 7, 7, 7 };
	private String[] tutorialTexts = { "教学模式", "每一次战斗里，你都可以与敌人进行一次拼酒。", "如果胜利，敌人的生命将降低一半，失败的话，你的气量会变成零。",
			"教学333",
			"你的酒量等级越高就越容易获胜，可以在非战斗的情况下从状态栏上的称号中看出。现在敌人变弱了，尽情战斗吧。",
			"请随时注意下面的仇恨值，怪物会优先攻击仇恨高的单位！", "教学66" };
	private boolean tutorialActive = false;
	private byte tutorialStep = 0;
	/**
	 * Number of loot lines shown on the victory screen, copied from lootTally once update has
	 * built the lines.
	 */
	private int lootCount = 0;
	private String[] lootShown;
	private boolean showLoot;
	private int lootTally = 0;
	/**
	 * Exp drawn so far on the victory screen; paintVictory counts it up to expReward.
	 */
	private int expShown = 0;
	private String[] levelUpTexts;
	private int blinkTick;
	private boolean expAnimationDone;
	private boolean pauseRequested;
	private boolean showStatusPanel;
	/**
	 * Progress of the victory or defeat screen: 0 builds and shows the results, and 1, set by a
	 * confirm key, ends the battle.
	 */
	private int lootStep;
	/**
	 * Three drop ids rolled in checkBattleEnd from enemies[0]'s table, 0 meaning no drop.
	 */
	private int[] rewards;
	private int goldReward;
	private int expReward;
	public static String message = null;
	private static String[] lootLines = new String[5];
	/**
	 * One-shot gate for state 7. The pass that posts a message or builds the loot clears it, and a
	 * confirm sets it again so the next step runs once.
	 */
	private boolean canProceed = true;
	/**
	 * Static twin of blocked, set when a skill is refused. While it is set, update skips the
	 * victory and defeat checks and only posts the pending message.
	 */
	public static boolean globalBlocked = false;
	private boolean showResult = true;
	/**
	 * Counts intro updates; changeState moves on to state 2 when it reaches 10.
	 */
	private int introCounter;
	private String introText = "播放战斗开场动画";
	/**
	 * flashOn hides the background for a frame. flashRequested gives a solid 15-frame flash and
	 * blinking a 15-frame flicker; paintField runs both timers.
	 */
	private boolean flashOn = false;
	private int flashCounter;
	private boolean blinking = false;
	private boolean flashRequested = false;
	/**
	 * Bob counter for cursors. Only zero versus nonzero matters, and update folds it mod 2 in
	 * states 2 and 4.
	 */
	private int animFrame = 0;
	/**
	 * Center of the command wheel. menuOffsetY and menuOffsetX place the top, bottom, left and
	 * right icons around it.
	 */
	private int menuX = 120;
	private int menuY = 150;
	private int menuOffsetY = 33;
	private int menuOffsetX = 27;
	private int wheelOpenTicks;
	private Skill selectedSkill;
	/**
	 * panelX and panelY anchor the menu icons. skillListY and itemListY are the y of the first
	 * list row, moved by update to page the list.
	 */
	private int panelX = 45;
	private int panelY = 105;
	private int skillListY = panelY + 25;
	private int itemListY = panelY + 25;
	/**
	 * Cycles 0–3 to alternate the highlight frame at tutorial step 6.
	 */
	private byte blinkPhase = 0;
	private boolean resetPending = false;
	private boolean closing = false;
	private boolean escapeSucceeded;
	/**
	 * Screen shake state, started by skill screenEffect 1 in paintSkillUse and decayed each frame
	 * in paint's state 5.
	 */
	private int shakeTick;
	private int shakeDuration;
	private int shakeOffset;
	private int shakeStep;
	/**
	 * Step counter shared by paintPendingHits and paintEnemyCombo. Each returns it to 0 when done,
	 * so the two never run at the same time.
	 */
	private int effectStep;
	/**
	 * State of paintCounter. needsInit makes the counter roll happen once per exchange and is set
	 * again when paintCounter finishes or endBattle runs.
	 */
	private int counterStep;
	private int counterDamage;
	private boolean counterRolled;
	private boolean needsInit;
	private int counterX;
	private int counterY;
	/**
	 * True for hero attacks and false for enemy attacks. In paintCounter's no-counter path it lets
	 * a lethal hit zero chosen[0].hp at once.
	 */
	private boolean killCheck;
	/**
	 * Step counter shared by the playback machines (paintAttack, paintSkillUse, paintItemUse,
	 * paintEnemyAttack) and the victory flow in update. Each machine returns it to 0 when its turn
	 * ends.
	 */
	private int battleStep;
	private int dealtDamage;
	/**
	 * Count of floating numbers with a nonzero value, rebuilt and cleared on every frame in
	 * paintHitNumbers.
	 */
	private int hitPending;
	/**
	 * Up to five floating numbers, each slot with position, value, kind and animation frame.
	 * hitNumberCount says how many slots are live.
	 */
	private int[] hitX;
	private int[] hitY;
	private boolean hitNumbersActive;
	private Image hitImage;
	private int[] hitValues;
	private int[] hitKinds;
	private int[] hitDeltaX;
	private int[] hitDeltaY;
	private int[] hitFrames;
	private int hitMaxFrames;
	private int hitNumberCount;
	/**
	 * Position in aliveEnemies of the enemy now acting; once it passes the end, the enemy phase
	 * closes.
	 */
	private int enemyIndex;
	/**
	 * Index into aliveHeroes of the current enemy's target, rolled when needRoll is set.
	 */
	private int targetIndex;
	private int damage;
	/**
	 * While set, paintEnemyAttack rolls a fresh target and damage on its next call. It is set
	 * again after each enemy finishes.
	 */
	private boolean needRoll;
	/**
	 * Chosen per enemy in paintEnemyTurn; both modes run paintEnemyAttack.
	 */
	private boolean enemyAttackMode;
	private boolean enemyCounterMode;
	private boolean comboHit;
	private int bonusDamage;
	private int comboDamage;
	private String resultText;
	private boolean hitMarkVisible;
	private int[] hitMarkX;
	private int[] hitMarkY;
	/**
	 * Skill damage before defense: a fresh roll plus the skill's power, set at paintSkillUse step
	 * 1.
	 */
	private int baseDamage;
	/**
	 * Hero crit chance copied in selectSkillTargets, rolled per target in paintSkillUse step 4.
	 */
	private int skillCritChance;
	/**
	 * Caches rebuilt by each collect call. Many steps index them without rebuilding, so they hold
	 * the members from the last collect call.
	 */
	private Hero[] aliveEnemies;
	private Role[] aliveHeroes;
	private Role[] readyHeroes;

	/**
	 * Fills the floating-number motion tables and the per-battle flags; the position, value and
	 * kind arrays are allocated later at load stage 25.
	 */
	public BattleScene() {
		needsInit = true;
		hitNumbersActive = false;
		// hitDeltaX and hitDeltaY are indexed by hitFrames, which runs 0 through hitMaxFrames =
		// 10, so both tables need 11 entries. Over those frames a number moves 33 px sideways. It
		// rises 26 px in three frames, is back at its start after seven, then bounces up 15 px.
		hitDeltaX = new int[] { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
		hitDeltaY = new int[] { -12, -9, -5, 0, 5, 9, 12, -9, -5, -1, 0 };
		hitFrames = new int[5];
		hitMaxFrames = 10;
		// Set so the first enemy action rolls its target and damage.
		needRoll = true;
		enemyAttackMode = false;
		enemyCounterMode = false;
		comboHit = false;
		resultText = null;
		this.hitMarkVisible = false;
		hitMarkX = new int[5];
		hitMarkY = new int[5];
	}

	/**
	 * Starts the scripted tutorial by applying entry 0, so the next confirm applies entry 1. It
	 * needs dialog from load stage 30. commandIndex 4 highlights the flee slot.
	 */
	public final void startTutorial() {
		tutorialActive = true;
		tutorialStep = 1;
		subState = subStateSequence[0];
		state = stateSequence[0];
		dialog.setBoxText(tutorialTexts[0], false);
		commandIndex = 4;
	}

	/**
	 * States 1 and 17 draw only over a cleared screen. The others draw the field, floating numbers
	 * and hit marks, then the overlay for the state, then the tutorial panel.
	 */
	public final void paint(Graphics graphics) {
		if (state == 1) {
			BaseCanvas.fillScreen(graphics, 0);
			graphics.setColor(255, 255, 255);
			// Draws introText with introCounter appended, centered horizontally (17 is HCENTER |
			// TOP).
			TextRenderer.drawText(graphics, new StringBuffer(String.valueOf(introText)).append(introCounter).toString(),
					GameData.screenWidth >> 1, GameData.screenHeight >> 1, 17);
			return;
		}
		if (state == 17) {
			BaseCanvas.fillScreen(graphics, 0);
			return;
		}
		BaseCanvas.fillScreen(graphics, 0);
		paintField(graphics);
		paintHitNumbers(graphics);
		paintHitMarks(graphics);
		switch (state) {
		case 2: {
			graphics.setColor(16777215);
			// Centers the name. The minus binds before >>, so x is (screenWidth − name width) / 2;
			// a 240-px screen and a 40-px name give 100.
			TextRenderer.drawText(graphics, currentHero.name,
					GameData.screenWidth - GameData.font.stringWidth(currentHero.name) >> 1, 6, 0);
			if (readyCount > 0) {
				// Alternates the cursor between 70 and 68 px above the hero to make it bob.
				if (animFrame == 0) {
					graphics.drawImage(cursorImages[0], currentHero.posX - 10, currentHero.posY - 70, 0);
				} else {
					graphics.drawImage(cursorImages[0], currentHero.posX - 10, currentHero.posY - 68, 0);
				}
			}
			animFrame++;
			break;
		}
		case 3: {
			// paintField already ran this frame, so the status panel appears from the next frame
			// on.
			showStatusPanel = true;
			switch (subState) {
			case 1: {
				// Opening animation. keyPressed resets the counter to 0 and it is raised before
				// the checks, so the first paint draws image 23, the second image 24, and from the
				// third on the full wheel, with the counter held at 5.
				wheelOpenTicks++;
				if (wheelOpenTicks < 1) {
					// Anchor 10 is RIGHT | VCENTER and the mirrored copy (transform 2) uses LEFT |
					// VCENTER, so one half image forms a symmetric whole around (menuX, menuY).
					graphics.drawImage(battleImages[22], menuX, menuY, 10);
					graphics.drawRegion(battleImages[22], 0, 0, battleImages[22].getWidth(), battleImages[22].getHeight(), 2,
							menuX, menuY, 6);
				} else if (wheelOpenTicks < 2) {
					graphics.drawImage(battleImages[23], menuX, menuY, 10);
					graphics.drawRegion(battleImages[23], 0, 0, battleImages[23].getWidth(), battleImages[23].getHeight(), 2,
							menuX, menuY, 6);
				} else if (wheelOpenTicks < 3) {
					graphics.drawImage(battleImages[24], menuX, menuY, 3);
				} else if (wheelOpenTicks > 2) {
					wheelOpenTicks = 5;
					graphics.drawImage(battleImages[0], menuX, menuY, 10);
					graphics.drawRegion(battleImages[0], 0, 0, battleImages[0].getWidth(), battleImages[0].getHeight(), 2,
							menuX, menuY, 6);
					// Icons 1–5 sit at top, left, bottom, right and center for commands 0–4, and
					// the highlight image 6 + commandIndex is drawn over the matching slot.
					graphics.drawImage(battleImages[1], menuX, menuY - menuOffsetY + 4, 3);
					graphics.drawImage(battleImages[2], menuX - menuOffsetX, menuY, 3);
					graphics.drawImage(battleImages[3], menuX + 1, menuY + menuOffsetY - 8, 3);
					graphics.drawImage(battleImages[4], menuX + menuOffsetX, menuY, 3);
					graphics.drawImage(battleImages[5], menuX, menuY - 1, 3);
					switch (commandIndex) {
					case 0:
						graphics.drawImage(battleImages[6 + commandIndex], menuX, menuY - menuOffsetY + 4, 3);
						break;
					case 1:
						graphics.drawImage(battleImages[6 + commandIndex], menuX - menuOffsetX, menuY, 3);
						break;
					case 2:
						graphics.drawImage(battleImages[6 + commandIndex], menuX + 1, menuY + menuOffsetY - 8, 3);
						break;
					case 3:
						graphics.drawImage(battleImages[6 + commandIndex], menuX + menuOffsetX, menuY, 3);
						break;
					case 4:
						graphics.drawImage(battleImages[6 + commandIndex], menuX, menuY - 1, 3);
						break;
					default:
						break;
					}
					graphics.setColor(16777215);
					TextRenderer.drawText(graphics, commandLabels[commandIndex],
							GameData.screenWidth - graphics.getFont().stringWidth(commandLabels[commandIndex]) >> 1, 6, 0);
				}
				break;
			}
			case 2:
				paintSkillMenu(graphics);
				break;
			case 3:
				paintItemMenu(graphics);
				break;
			case 4:
				GameData.gameMenu.paint(graphics);
				break;
			case 5:
				// showResult is set when flee is chosen and cleared by the confirm that acts on
				// it. The outcome in escapeSucceeded was already rolled in keyPressed.
				if (showResult) {
					if (escapeSucceeded) {
						message = "逃跑成功!";
						TextRenderer.drawText(graphics, message, (GameData.screenWidth - GameData.font.stringWidth(message)) / 2, 102, 0);
					} else {
						message = "逃跑失败!";
						TextRenderer.drawText(graphics, message, (GameData.screenWidth - GameData.font.stringWidth(message)) / 2, 102, 0);
					}
				}
				break;
			default:
				break;
			}
			break;
		}
		case 4:
			paintTargetCursor(graphics);
			break;
		case 5: {
			// Shake decay. Every second tick the offset falls by step and step falls to a floor of
			// 1. With offset 10 and step 3 the offset is 7 at tick 2 and 5 at tick 4, then loses 1
			// every two ticks to reach 0 at tick 14. Tick 20 ends the shake.
			if (shakeTick < shakeDuration) {
				shakeTick++;
				if (shakeTick % 2 == 0) {
					if (shakeOffset > 0) {
						shakeOffset -= shakeStep;
					}
					if (shakeStep > 1) {
						shakeStep--;
					}
				}
			} else {
				shakeDuration = 0;
			}
			showStatusPanel = false;
			// enemyPhase takes priority over the hero mode flags. keyPressed clears those flags on
			// each state-3 key, and only the menu confirms set them.
			if (enemyPhase) {
				paintEnemyTurn(graphics);
				break;
			} else if (usingItem) {
				paintItemUse(graphics);
				break;
			} else if (usingSkill) {
				paintSkillUse(graphics);
				break;
			} else {
				paintAttack(graphics);
				break;
			}
		}
		case 6: {
			graphics.setColor(255);
			TextRenderer.drawText(graphics, resultText, GameData.screenWidth >> 1, GameData.screenHeight >> 1, 17);
			// timer comes from setup; at 0 this frame sets the result text and posts it to the
			// dialog.
			if (timer == 0) {
				resultText = "战斗失败";
				dialog.setBoxText(resultText, false);
			}
			break;
		}
		case 7: {
			paintVictory(graphics);
			if (message != null) {
				dialog.drawPanel(graphics);
			}
			break;
		}
		default:
			break;
		}
		// Keyed by the step keyPressed has already advanced. Steps 0 and 4 show no panel.
		if (tutorialActive) {
			graphics.setFont(GameData.font);
			switch (tutorialStep) {
			case 0:
				return;
			case 1:
				dialog.drawPanel(graphics);
				return;
			case 2:
				dialog.drawPanel(graphics);
				return;
			case 3:
				dialog.drawPanel(graphics);
				return;
			case 4:
				return;
			case 5:
				dialog.drawPanel(graphics);
				return;
			case 6:
				// Phases 0 and 1 draw the outer red frame and phases 2 and 3 the inner blue one,
				// so the highlight switches every two frames.
				if (blinkPhase < 3) {
					blinkPhase++;
				} else {
					blinkPhase = 0;
				}
				if (blinkPhase / 2 == 0) {
					graphics.setColor(16728128);
					graphics.drawRect(45, 300, 45, 14);
				} else {
					graphics.setColor(255);
					graphics.drawRect(47, 302, 41, 10);
				}
				dialog.drawPanel(graphics);
				return;
			case 7:
				dialog.drawPanel(graphics);
				return;
			case 8:
				dialog.drawPanel(graphics);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the results screen and animates the exp bars. It also applies level-ups as the bars
	 * pass each threshold, so it changes partyRoles while painting. It needs lootLines, lootCount
	 * and levelUpTexts from update's lootStep 0.
	 */
	private void paintVictory(Graphics graphics) {
		if (showLoot) {
			// Image 12 tiled 2 × 2 as the backdrop.
			graphics.drawImage(battleImages[12], 0, 0, 0);
			graphics.drawImage(battleImages[12], battleImages[12].getWidth(), 0, 0);
			graphics.drawImage(battleImages[12], 0, battleImages[12].getHeight(), 0);
			graphics.drawImage(battleImages[12], battleImages[12].getWidth(), battleImages[12].getHeight(), 0);
			// Compacts the non-null lootLines in order. lootCount equals the number set in the
			// same build pass, so the array is filled exactly.
			lootShown = new String[lootCount];
			int i = 0;
			for (int idx = 0; idx < lootLines.length; idx++) {
				if (lootLines[idx] != null) {
					lootShown[i] = lootLines[idx];
					i++;
				}
			}
			graphics.setColor(16777215);
			for (int idx = 0; idx < lootCount; idx++) {
				TextRenderer.drawText(graphics, lootShown[idx], 55, 38 + idx * 19, 0);
			}
			// Counts exp up 2 per frame, or 1 when one point is left, so a reward of 5 shows 2, 4,
			// then 5.
			if (expShown < expReward) {
				if (expReward - expShown == 1) {
					expShown++;
				} else {
					expShown += 2;
				}
			}
			for (int idx = 0; idx < GameData.partyRoles.length; idx++) {
				graphics.setColor(52187);
				graphics.drawRect(45, 134 + idx * 40, 70, 8);
				graphics.setColor(42576);
				// exp already includes expReward, added in checkBattleEnd, so exp − expReward +
				// expShown is the value being animated. Example: old exp 30, reward 20 and expNeeded
				// 40 draw 30 + expShown, and the bar is that × 70 / 40 px wide.
				graphics.fillRect(46, 135 + idx * 40,
						(GameData.partyRoles[idx].exp - expReward + expShown) * 70 / GameData.partyRoles[idx].expNeeded, 7);
				graphics.setColor(16777215);
				if (levelUpTexts[idx] != null) {
					graphics.drawString(levelUpTexts[idx], 44, 145 + idx * 40, 0);
				}
				// On reaching expNeeded, exp loses expNeeded. The displayed value then restarts from what
				// went past expNeeded, and the rest of the reward keeps counting in the new level.
				// Example: expNeeded 40, old exp 30, reward 20: the display hits 40 at expShown 10,
				// then exp becomes 10 and ends at 10.
				if (GameData.partyRoles[idx].exp - expReward + expShown >= GameData.partyRoles[idx].expNeeded) {
					GameData.partyRoles[idx].exp -= GameData.partyRoles[idx].expNeeded;
					GameData.partyRoles[idx].level++;
					GameData.partyRoles[idx].levelUp();
				}
				TextRenderer.drawNumber(graphics, GameData.partyRoles[idx].exp - expReward + expShown, 121, 131 + idx * 40,
						GameScreen.uiAssets.tileImages[2], 6, 7, 36);
				TextRenderer.drawNumber(graphics, GameData.partyRoles[idx].expNeeded, 121, 141 + idx * 40, GameScreen.uiAssets.tileImages[2], 6, 7, 36);
				heroes[idx].draw(graphics, 0, 0);
				// posX is set after drawing, so the new x takes effect on the next frame.
				heroes[idx].posX = 170;
			}
			graphics.setColor(0);
			// blinkTick cycles 0–11 and the victory text shows at 1, 4, 7 and 10, a third of the
			// frames.
			if (blinkTick <= 10) {
				blinkTick++;
			} else {
				blinkTick = 0;
			}
			if (blinkTick % 3 == 1) {
				graphics.drawString("战斗胜利", GameData.screenWidth / 2, GameData.screenHeight - 25, 17);
			}
			// expAnimationDone lets the confirm key advance lootStep only after the exp animation has
			// finished.
			if (expShown >= expReward) {
				expAnimationDone = true;
			}
		}
	}

	/**
	 * Advances what changes without input: the intro count, cursor frame folding, list paging,
	 * leaving the target cursor, the victory and defeat flow, and staged loading. Combat steps
	 * advance in paint.
	 */
	public final void update() {
		switch (state) {
		case 1: {
			// changeState moves to state 2 only when introCounter reaches 10, so the intro lasts
			// ten updates.
			introCounter++;
			changeState((byte) -1);
			return;
		}
		case 2:
			animFrame %= 2;
			return;
		case 3: {
			if (pauseRequested) {
				pauseRequested = false;
			}
			switch (commandIndex) {
			case 1:
				// Scrolls the list a page of three 22-px rows at a time. Example: skillIndex 4
				// gives 119 − 22 = 97. This matches the 64-px clip in paintSkillMenu.
				skillListY = 119 - skillIndex / 3 * 22;
				return;
			case 2:
				// Same paging for the item list, which paintItemMenu clips to 49 px.
				itemListY = 119 - itemIndex / 3 * 22;
				break;
			default:
				break;
			}
			return;
		}
		case 4: {
			animFrame %= 2;
			// For multi-target skills chosen[0] is filled by the last confirm, so this waits for
			// every slot. The menu indices can be cleared here because currentSkill and
			// currentItem are already resolved.
			if (chosen[0] != null) {
				changeState((byte) 5);
				skillIndex = 0;
				subState = 1;
				itemIndex = 0;
				scrollPos = 0;
				cursorIndex = 0;
				commandIndex = 0;
			}
			return;
		}
		case 5:
			return;
		case 7: {
			block: {
				// Victory flow: battleStep 0 starts the win animation, 1 waits for it, and 2 shows
				// the loot. The first confirm (lootStep 1) ends the battle. canProceed makes
				// lootStep 0 build the loot lines only once, because that pass clears it.
				if (!globalBlocked) {
					if (aliveEnemies.length == 0) {
						switch (battleStep) {
						case 0:
							for (int i = 0; i < GameData.partyRoles.length; i++) {
								GameData.partyRoles[i].sprite.setAction(6);
							}
							battleStep++;
							return;
						case 1:
							if (GameData.party[0].isAnimationDone()) {
								for (int i = 0; i < GameData.partyRoles.length; i++) {
									GameData.partyRoles[i].sprite.setAction(0);
								}
								message = null;
								battleStep++;
								return;
							}
							return;
						case 2:
							if (canProceed) {
								switch (lootStep) {
								case 0:
									if (rewards[0] != 0) {
										// rewards[0] is a 1-based herb id, looked up at materials[id −
										// 1]. 0 means no drop. Slots 1 and 2 hold equipment ids.
										// lootLines is fixed at 5: three drops, then gold, then
										// exp.
										lootLines[0] = new StringBuffer("获得物品："
												).append(GameData.materials[rewards[0] - 1].name).toString();
										GameData.party[0].inventory.addMaterial((byte) rewards[0]);
										lootTally++;
									} else {
										lootLines[0] = null;
									}
									if (rewards[1] != 0) {
										lootLines[1] = new StringBuffer("获得物品：").append(GameData.weapons.getWeapon(rewards[1]).name).toString();
										GameData.party[0].inventory.addEquipment(rewards[1]);
										lootTally++;
									} else {
										lootLines[1] = null;
									}
									if (rewards[2] != 0) {
										lootLines[2] = new StringBuffer("获得物品：").append(GameData.weapons.getWeapon(rewards[2]).name).toString();
										GameData.party[0].inventory.addEquipment(rewards[2]);
										lootTally++;
									} else {
										lootLines[2] = null;
									}
									lootLines[3] = new StringBuffer("获得金钱：").append(goldReward).toString();
									lootTally++;
									lootLines[4] = new StringBuffer("获得经验：").append(expReward).toString();
									lootTally++;
									levelUpTexts = new String[3];
									// exp already holds the reward here, so a line appears when it
									// reaches expNeeded and names the next level. The length
									// checks keep the second and third slots null for smaller
									// parties.
									if (GameData.partyRoles[0].expNeeded <= GameData.partyRoles[0].exp) {
										levelUpTexts[0] = new StringBuffer(String.valueOf(GameData.partyRoles[0].name)).append("到达"
												).append(GameData.partyRoles[0].level + 1).append("级").toString();
									} else {
										levelUpTexts[0] = null;
									}
									if (GameData.partyRoles.length >= 2 && GameData.partyRoles[1].expNeeded <= GameData.partyRoles[1].exp) {
										levelUpTexts[1] = new StringBuffer(String.valueOf(GameData.partyRoles[1].name)).append("到达"
												).append(GameData.partyRoles[1].level + 1).append("级").toString();
									} else {
										levelUpTexts[1] = null;
									}
									if (GameData.partyRoles.length >= 3 && GameData.partyRoles[2].expNeeded <= GameData.partyRoles[2].exp) {
										levelUpTexts[2] = new StringBuffer(String.valueOf(GameData.partyRoles[2].name)).append("到达"
												).append(GameData.partyRoles[2].level + 1).append("级").toString();
									} else {
										levelUpTexts[2] = null;
									}
									// canProceed is still true here, as checked in case 2. The
									// tally moves into lootCount and is reset for the next build.
									if (canProceed) {
										lootCount = lootTally;
										lootTally = 0;
										showLoot = true;
									}
									message = null;
									break block;
								// keyPressed sets this step only after the exp animation;
								// levelUpTexts are cleared before endBattle tears the scene down.
								case 1:
									message = null;
									for (int i = 0; i < 3; i++) {
										levelUpTexts[i] = null;
									}
									endBattle();
									lootStep = 0;
									battleStep = 0;
									return;
								default:
									return;
								}
							}
							return;
						default:
							break;
						}
						return;
					} else if (aliveHeroes.length == 0) {
						// Defeat. lootStep 0 posts the defeat message once, and a confirm raises
						// lootStep to 1 to end the battle. With missionId 0, control goes to game
						// state 8 instead and the steps are not reset.
						switch (lootStep) {
						case 0:
							message = "战斗失败";
							if (canProceed) {
								dialog.setBoxText(message, false);
							}
							canProceed = false;
							return;
						case 1:
							if (GameScreen.missionId == 0) {
								endBattle();
								GameScreen.gameState = 8;
								return;
							}
							endBattle();
							lootStep = 0;
							battleStep = 0;
							break;
						default:
							break;
						}
						return;
					}
					break;
				}
				// Reached only with globalBlocked set, such as after a refused skill. The pending
				// message goes to the dialog once, since canProceed is cleared afterwards.
				if (!blocked && aliveHeroes.length != 0 && aliveEnemies.length != 0) {
					if (message != null && canProceed) {
						dialog.setBoxText(message, false);
					}
					canProceed = false;
					return;
				}
				if (message != null && canProceed) {
					dialog.setBoxText(message, false);
				}
			}
			canProceed = false;
			break;
		}
		case 17:
			// Each update in state 17 runs the load stage for the current GameScreen.progress.
			load();
			return;
		default:
			break;
		}
	}

	/**
	 * Stores battle parameters before loading. stage picks the background, heroes and enemies are
	 * placed in later load stages, and timerValue feeds the state-6 check in paint.
	 */
	public final void setup(int stage, Role[] heroes, Hero[] enemies, int timerValue) {
		this.stageIndex = stage;
		timer = timerValue;
		this.heroes = heroes;
		this.enemies = enemies;
	}

	/**
	 * Runs one loading stage per call, chosen by GameScreen.progress, so the code that advances
	 * progress decides the order; values not listed do nothing. Stage 25 reads heroes from setup
	 * and allocates the arrays stage 35 fills. Stage 45 allocates the image arrays that stages 50
	 * and 65 fill.
	 */
	public final void load() {
		switch (GameScreen.progress) {
		case 15:
			// Sprites are created only when missing, so a repeated stage does not load them twice;
			// endBattle disposes them and sets them to null.
			if (hitSprite == null) {
				hitSprite = new Sprite("/xs.sprite", "/xs.png");
			}
			if (GameData.statusSprite == null) {
				GameData.statusSprite = new Sprite("/zhuangtai.sprite", "/zhuangtai.png");
			}
			if (GameData.bossSprite == null) {
				GameData.bossSprite = new Sprite("/spx/boss.sprite", "/spx/boss.png");
			}
			if (impactSprite == null) {
				impactSprite = new Sprite("/spx/bd.sprite", "/spx/bd.png");
			}
			if (attackSprite == null) {
				attackSprite = new Sprite("/spx/yanhui.sprite", "/spx/yanhui.png");
				return;
			}
			break;
		case 25:
			skillCounts = new byte[4];
			refreshItems();
			hitX = new int[5];
			hitY = new int[5];
			hitValues = new int[5];
			hitKinds = new int[5];
			return;
		case 30:
			dialog = GameScreen.dialog;
			return;
		case 35:
			for (int i = 0; i < GameData.party.length; i++) {
				for (int idx = 0; idx < GameData.party[i].skillIds.length; idx++) {
					if (GameData.party[i].skillIds[idx] != 0) {
						// skillCounts has 4 slots indexed like GameData.party. Load stage 85
						// recounts them from zero.
						skillCounts[i]++;
					}
				}
			}
			return;
		case 45:
			cursorImages = new Image[1];
			effectImages = new Image[7];
			groupImages = new Image[3];
			battleImages = new Image[26];
			return;
		case 50:
			for (int i = 0; i < groupImages.length; i++) {
				// File numbers start at 1 for group images and effects and at 0 for cursor and
				// battle images, so the battle images run /ui/zd0.png to /ui/zd25.png.
				groupImages[i] = BaseCanvas.loadImage(new StringBuffer("/ui/xt_").append(i + 1).append(".png").toString());
			}
			for (int i = 0; i < cursorImages.length; i++) {
				cursorImages[i] = BaseCanvas.loadImage(new StringBuffer("/ui/u").append(i).append(".png").toString());
			}
			for (int i = 0; i < battleImages.length; i++) {
				battleImages[i] = BaseCanvas.loadImage(new StringBuffer("/ui/zd").append(i).append(".png").toString());
			}
			return;
		case 55:
			return;
		case 65:
			for (int i = 0; i < 7; i++) {
				effectImages[i] = BaseCanvas.loadImage(new StringBuffer("/pp").append(i + 1).append(".png").toString());
			}
			return;
		case 70:
			bgImage = BaseCanvas.loadImage(new StringBuffer("/bg").append(stageIndex).append(".png").toString());
			damageDigits = BaseCanvas.loadImage("/num02.png");
			healDigits = BaseCanvas.loadImage("/num03.png");
			return;
		case 75:
			if (GameScreen.enteringBattle) {
				GameScreen.enteringBattle = false;
			}
			// Enemies and heroes take fixed formation slots by count and index.
			for (int i = 0; i < enemies.length; i++) {
				Point point = getEnemyFormationPoint(enemies.length, i);
				enemies[i].setPosition(point.x, point.y);
			}
			return;
		case 80:
			for (int i = 0; i < heroes.length; i++) {
				Point point = getFormationPoint(heroes.length, i);
				heroes[i].posX = point.x;
				heroes[i].posY = point.y;
				heroes[i].visible = true;
				heroes[i].sprite.setPosition(point.x, point.y);
				heroes[i].sprite.setAction(0);
			}
			return;
		case 85:
			for (int i = 0; i < GameData.party.length; i++) {
				skillCounts[i] = 0;
				for (int idx = 0; idx < GameData.party[i].skillIds.length; idx++) {
					if (GameData.party[i].skillIds[idx] != 0) {
						skillCounts[i]++;
					}
				}
			}
			return;
		case 90: {
			SkillEffect.getInstance();
			return;
		}
		case 95: {
			// Sets currentGroup, currentHero and readyCount for the first hero turn, or starts the
			// enemy phase if no hero can act.
			collectReadyHeroes();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Packs the nonzero ids of inventory row 0 of heroes[0] to the front, with their counts. Ids
	 * 0, 4, 0, 7 give itemIds 4, 7, 0, 0 and itemTotal 2. Both arrays keep the full row length, so
	 * unused entries stay 0; paintItemMenu tests that to draw nothing when the list is empty.
	 */
	private void refreshItems() {
		itemTotal = 0;
		itemIds = new byte[heroes[0].inventory.items[0].length];
		itemCounts = new byte[heroes[0].inventory.items[0].length];
		for (int i = 0; i < heroes[0].inventory.items[0].length; i++) {
			if (heroes[0].inventory.items[0][i] != 0) {
				itemIds[itemTotal] = heroes[0].inventory.items[0][i];
				itemCounts[itemTotal] = heroes[0].inventory.counts[0][i];
				itemTotal++;
			}
		}
	}

	// -1 advances to the next state in sequence; any other value is set directly
	private void changeState(byte newState) {
		if (newState == -1) {
			switch (state) {
			case 1:
				// The intro moves on only once introCounter reaches 10, which also resets it. 3 to
				// 4 resets the cursor; states 6, 7 and 17 stay as they are.
				if (introCounter == 10) {
					introCounter = 0;
					state = 2;
					return;
				}
				break;
			case 2:
				state = 3;
				return;
			case 3:
				cursorIndex = 0;
				state = 4;
				return;
			case 4:
				state = 5;
				return;
			case 5:
				state = 6;
				return;
			case 17:
				return;
			default:
				return;
			}
		} else {
			state = newState;
		}
	}

	/**
	 * Static back-key handling. The wheel goes back to hero display and a submenu back to the
	 * wheel. The target cursor returns to state 3 with subState kept, so a skill or item cursor
	 * goes back to its list.
	 */
	public static void goBack() {
		switch (state) {
		case 3:
			switch (subState) {
			case 1:
				state = 2;
				return;
			default:
				subState = 1;
				return;
			}
		case 4:
			state = 3;
			break;
		default:
			break;
		}
	}

	/**
	 * Routes a key by tutorial mode, state and subState. Codes -1/50, -2/56, -3/52 and -4/54 step
	 * up, down, left and right, -5/53 confirms, and -7 goes back. Choices here only set targets
	 * and state; their effects play later in paint.
	 */
	public final void keyPressed(int key) {
		if (tutorialActive) {
			if (key == -6 || key == 53 || key == -5) {
				// tutorialStep indexes the three tutorial arrays before it is incremented, so each
				// array needs 7 entries. Step 4 waits until battleStep reaches 2.
				if (tutorialStep != 4 || battleStep == 2) {
					state = stateSequence[tutorialStep];
					subState = subStateSequence[tutorialStep];
					dialog.setBoxText(tutorialTexts[tutorialStep], false);
					tutorialStep++;
				}
				// Whenever the script lands on the command wheel, the flee slot is highlighted.
				if (state == 3) {
					commandIndex = 4;
				}
				// After the last entry the tutorial ends: the scene returns to hero display,
				// battleStep restarts and heroes[0].level is set to 1.
				if (tutorialStep > 6) {
					tutorialStep = 0;
					tutorialActive = false;
					closing = false;
					resetPending = false;
					heroes[0].level = 1;
					state = 2;
					subState = 0;
					battleStep = 0;
				}
			}
		} else {
			switch (state) {
			case 2: {
				switch (key) {
				case -5:
				case 53:
					changeState((byte) -1);
					wheelOpenTicks = 0;
					subState = 1;
					animFrame = 0;
					break;
				case -2:
				case 56:
					currentHero.sprite.setPosition(currentHero.posX + 10, currentHero.posY + 10);
					currentHero.sprite.setPosition(currentHero.posX - 10, currentHero.posY - 10);
					break;
				case -1:
				case 50:
					currentHero.sprite.setPosition(currentHero.posX + 10, currentHero.posY + 10);
					currentHero.sprite.setPosition(currentHero.posX - 10, currentHero.posY - 10);
					break;
				default:
					break;
				}
				break;
			}
			case 3: {
				// Cleared on every key in state 3, so only a confirm below can set the mode that
				// state 5 dispatches on.
				this.usingSkill = false;
				usingItem = false;
				switch (subState) {
				case 1:
					switch (key) {
					case -6:
					case -5:
					case 53:
						switch (commandIndex) {
						case 0:
							// Plain attack. Every living enemy is a candidate with the first under
							// the cursor, and changeState goes from 3 to 4.
							candidates = collectAliveEnemies();
							chosen = new Actor[1];
							displayed = new Actor[1];
							displayed[0] = candidates[0];
							selectCount = candidates.length;
							System.out.println(new StringBuffer("selectNums=").append(selectCount).toString());
							changeState((byte) -1);
							break;
						case 1:
							subState = 2;
							break;
						case 2:
							refreshItems();
							subState = 3;
							break;
						case 3: {
							// Defend spends the turn with no playback. The flag raises defense in
							// paintEnemyAttack until the round ends.
							showStatusPanel = false;
							currentHero.defending = true;
							currentHero.acted = true;
							animFrame = 0;
							turnCount++;
							scrollPos = 0;
							skillIndex = 0;
							commandIndex = 0;
							if (!checkBattleEnd()) {
								if (collectReadyHeroes().length == 0) {
									enemyPhase = true;
									changeState((byte) 5);
									break;
								} else {
									changeState((byte) 2);
									break;
								}
							} else {
								state = 7;
								break;
							}
						}
						case 4:
							showResult = true;
							// Any enemy flagged noEscape blocks escape. Otherwise escape depends on
							// a Collide.chance(30) roll.
							if (!hasEscapeBlocker()) {
								escapeSucceeded = Collide.chance(30);
							} else {
								escapeSucceeded = false;
							}
							subState = 5;
							break;
						default:
							break;
						}
						break;
					case -4:
					case 54:
						// Wheel slots are 0 top, 1 left, 2 bottom, 3 right and 4 center. Each
						// direction moves between neighbors and wraps across the wheel, so right
						// from 3 lands on 1 and down from 2 lands on 0.
						switch (commandIndex) {
						case 0:
							commandIndex = 3;
							break;
						case 1:
							commandIndex = 4;
							break;
						case 2:
							commandIndex = 3;
							break;
						case 3:
							commandIndex = 1;
							break;
						case 4:
							commandIndex = 3;
							break;
						default:
							break;
						}
						break;
					case -3:
					case 52:
						switch (commandIndex) {
						case 0:
							commandIndex = 1;
							break;
						case 1:
							commandIndex = 3;
							break;
						case 2:
							commandIndex = 1;
							break;
						case 3:
							commandIndex = 4;
							break;
						case 4:
							commandIndex = 1;
							break;
						default:
							break;
						}
						break;
					case -2:
					case 56:
						switch (commandIndex) {
						case 0:
							commandIndex = 4;
							break;
						case 1:
							commandIndex = 2;
							break;
						case 2:
							commandIndex = 0;
							break;
						case 3:
							commandIndex = 2;
							break;
						case 4:
							commandIndex = 2;
							break;
						default:
							break;
						}
						break;
					case -1:
					case 50:
						switch (commandIndex) {
						case 0:
							commandIndex = 2;
							break;
						case 1:
							commandIndex = 0;
							break;
						case 2:
							commandIndex = 4;
							break;
						case 3:
							commandIndex = 0;
							break;
						case 4:
							commandIndex = 0;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				case 2:
					switch (key) {
					case -5:
					case 53:
						// Skill lists are indexed both by currentHeroIndex() and by currentGroup −
						// 1. The two agree only when the hero at index i has typeId i + 1.
						if (skillCounts[currentHeroIndex()] != 0) {
							blocked = false;
							globalBlocked = false;
							currentSkill = GameData.skills.getSkill(currentHero.skillIds[skillIndex]);
							// The checks run in sequence. Each can post a message and jump to
							// state 7 with blocked set. A later passing check calls
							// selectSkillTargets again; the hp check needs the mp check passed.
							if (currentHero.mp >= currentSkill.mpCost) {
								usingSkill = true;
								selectSkillTargets();
							} else {
								message = "没有足够的气量！";
								blocked = true;
								globalBlocked = true;
								canProceed = true;
								state = 7;
							}
							if (currentSkill.targetType == 5) {
								if (currentHero.mp >= currentSkill.mpCost && collectDeadHeroes().length != 0) {
									usingSkill = true;
									selectSkillTargets();
								} else {
									message = "条件不符合！";
									blocked = true;
									globalBlocked = true;
									canProceed = true;
									state = 7;
								}
							}
							// Skills 10–12 cost 30% of hpMax. Requiring hp above that share keeps
							// the hero at 1 or more after the deduction in paintSkillUse. Example:
							// hpMax 200 needs hp > 60.
							if (currentSkill.id >= 10 && currentSkill.id <= 12 && currentHero.mp >= currentSkill.mpCost) {
								if (currentHero.hp > currentHero.hpMax * 30 / 100) {
									usingSkill = true;
									selectSkillTargets();
								} else {
									message = "条件不符合！";
									blocked = true;
									globalBlocked = true;
									canProceed = true;
									state = 7;
								}
							}
						}
						break;
					case -2:
					case 56:
						blocked = false;
						globalBlocked = false;
						// Moves through the skill list with wraparound: with three skills, down
						// from 2 gives 0 and up from 0 gives 2.
						if (skillIndex < skillCounts[currentGroup - 1] - 1) {
							skillIndex++;
						} else {
							skillIndex = 0;
						}
						if (skillCounts[currentHeroIndex()] != 0) {
							selectedSkill = GameData.skills.getSkill(currentHero.skillIds[skillIndex]);
							subState = 2;
						}
						break;
					case -1:
					case 50:
						blocked = false;
						globalBlocked = false;
						if (skillIndex > 0) {
							skillIndex--;
						} else if (skillCounts[currentGroup - 1] != 0) {
							skillIndex = skillCounts[currentGroup - 1] - 1;
						}
						if (skillCounts[currentHeroIndex()] != 0) {
							selectedSkill = GameData.skills.getSkill(currentHero.skillIds[skillIndex]);
							subState = 2;
						}
						break;
					default:
						break;
					}
					break;
				case 3:
					switch (key) {
					case -5:
					case 53:
						// Confirm needs at least one item; selectItemTargets then opens the hero
						// cursor.
						if (itemTotal != 0) {
							usingItem = true;
							selectItemTargets();
						}
						break;
					case -2:
					case 56:
						// Same wraparound over the itemTotal packed entries.
						if (itemIndex < itemTotal - 1) {
							itemIndex++;
						} else {
							itemIndex = 0;
						}
						break;
					case -1:
					case 50:
						if (itemIndex > 0) {
							itemIndex--;
						} else if (itemTotal != 0) {
							itemIndex = itemTotal - 1;
						}
						break;
					default:
						break;
					}
					break;
				case 4:
					GameData.gameMenu.handleKey(key);
					break;
				case 5:
					switch (key) {
					case -5:
					case 53:
						showResult = false;
						// A successful flee ends the battle at once. A failed one spends the
						// hero's turn like defend, but without the defense bonus.
						if (escapeSucceeded) {
							message = null;
							endBattle();
						} else {
							message = null;
							currentHero.acted = true;
							animFrame = 0;
							turnCount++;
							scrollPos = 0;
							skillIndex = 0;
							commandIndex = 0;
							battleStep = 0;
							if (!checkBattleEnd()) {
								if (collectReadyHeroes().length == 0) {
									enemyPhase = true;
									changeState((byte) 5);
								} else {
									changeState((byte) 2);
								}
							}
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			}
			case 4: {
				if (this.usingSkill) {
					switch (key) {
					case -5:
					case 53:
						// Confirms fill chosen from the last slot back to slot 0, each copying the
						// actor shown in that slot. update leaves state 4 once slot 0 is set, so a
						// 3-target skill takes three confirms.
						if (chosen[chosen.length - 1] == null) {
							chosen[chosen.length - 1] = displayed[chosen.length - 1];
						} else if (chosen.length == 3 && chosen[1] == null) {
							chosen[1] = displayed[1];
						} else if (chosen[0] == null) {
							chosen[0] = displayed[0];
						}
						break;
					case -2:
					case 56:
						if (cursorIndex < candidates.length - 1) {
							cursorIndex++;
						} else {
							cursorIndex = 0;
						}
						// Down moves the cursor forward and shows the cursor candidate plus the
						// next ones, wrapping to the start. With four candidates and three slots,
						// cursor 2 shows 2, 3, 0 and cursor 3 shows 3, 0, 1.
						if (chosen.length == 1) {
							displayed[0] = candidates[cursorIndex];
						} else if (chosen.length == 2) {
							if (cursorIndex < candidates.length - 1) {
								displayed[0] = candidates[cursorIndex];
								displayed[1] = candidates[cursorIndex + 1];
							} else {
								displayed[0] = candidates[cursorIndex];
								displayed[1] = candidates[0];
							}
						} else if (chosen.length == 3) {
							if (cursorIndex + 1 < candidates.length - 1) {
								displayed[0] = candidates[cursorIndex];
								displayed[1] = candidates[cursorIndex + 1];
								displayed[2] = candidates[cursorIndex + 2];
							} else if (cursorIndex < candidates.length - 1) {
								displayed[0] = candidates[cursorIndex];
								displayed[1] = candidates[cursorIndex + 1];
								displayed[2] = candidates[0];
							} else {
								displayed[0] = candidates[cursorIndex];
								displayed[1] = candidates[0];
								displayed[2] = candidates[1];
							}
						}
						break;
					case -1:
					case 50:
						if (cursorIndex > 0) {
							cursorIndex--;
						} else {
							cursorIndex = candidates.length - 1;
						}
						// Up shows the cursor candidate plus the previous ones, wrapping to the
						// end. With four candidates and three slots, cursor 1 shows 1, 0, 3 and
						// cursor 0 shows 0, 3, 2.
						if (chosen.length == 1) {
							displayed[0] = candidates[cursorIndex];
						} else if (chosen.length == 2) {
							if (cursorIndex > 0) {
								displayed[0] = candidates[cursorIndex];
								displayed[1] = candidates[cursorIndex - 1];
							} else {
								displayed[0] = candidates[cursorIndex];
								displayed[1] = candidates[candidates.length - 1];
							}
						} else if (chosen.length == 3) {
							if (cursorIndex - 1 > 0) {
								displayed[0] = candidates[cursorIndex];
								displayed[1] = candidates[cursorIndex - 1];
								displayed[2] = candidates[cursorIndex - 2];
							} else if (cursorIndex > 0) {
								displayed[0] = candidates[cursorIndex];
								displayed[1] = candidates[cursorIndex - 1];
								displayed[2] = candidates[candidates.length - 1];
							} else {
								displayed[0] = candidates[cursorIndex];
								displayed[1] = candidates[candidates.length - 1];
								displayed[2] = candidates[candidates.length - 2];
							}
						}
						break;
					default:
						break;
					}
				} else if (usingItem) {
					switch (key) {
					case -5:
					case 53:
						// Single-target cursor for items, the same as for plain attacks below:
						// confirm takes the cursor candidate, and the cursor wraps within
						// selectCount.
						chosen[0] = candidates[cursorIndex];
						break;
					case -2:
					case 56:
						if (cursorIndex < selectCount - 1) {
							cursorIndex++;
						} else {
							cursorIndex = 0;
						}
						displayed[0] = candidates[cursorIndex];
						break;
					case -1:
					case 50:
						if (cursorIndex > 0) {
							cursorIndex--;
						} else {
							cursorIndex = selectCount - 1;
						}
						displayed[0] = candidates[cursorIndex];
						break;
					default:
						break;
					}
				} else {
					switch (key) {
					case -5:
					case 53:
						chosen[0] = candidates[cursorIndex];
						break;
					case -2:
					case 56:
						if (cursorIndex < selectCount - 1) {
							cursorIndex++;
						} else {
							cursorIndex = 0;
						}
						displayed[0] = candidates[cursorIndex];
						break;
					case -1:
					case 50:
						if (cursorIndex > 0) {
							cursorIndex--;
						} else {
							cursorIndex = selectCount - 1;
						}
						displayed[0] = candidates[cursorIndex];
						break;
					default:
						break;
					}
				}
				break;
			}
			case 6: {
				switch (key) {
				case -5:
				case 53:
					changeState((byte) -1);
					break;
				default:
					break;
				}
				break;
			}
			case 7: {
				if (!blocked) {
					// battleStep 7 means paintSkillUse is waiting on a skill level-up message, and
					// confirm resumes playback at step 8 in state 5. Otherwise confirm moves the
					// victory or defeat flow. A victory needs the exp animation finished, and
					// lootStep only goes up to 1.
					if (battleStep != 7) {
						switch (key) {
						case -5:
						case 53:
							if (aliveEnemies.length == 0) {
								if (expAnimationDone) {
									lootStep = 1;
									canProceed = true;
								}
							} else if (lootStep < 1) {
								lootStep++;
								canProceed = true;
							}
							break;
						default:
							break;
						}
					} else {
						switch (key) {
						case -5:
						case 53:
							GameScreen.gameState = 7;
							globalBlocked = false;
							message = null;
							canProceed = true;
							battleStep = 8;
							state = 5;
							break;
						default:
							break;
						}
					}
				} else {
					// A refused-skill message; confirm returns to the skill list so another choice
					// can be made.
					switch (key) {
					case -5:
					case 53:
						GameScreen.gameState = 7;
						message = null;
						globalBlocked = false;
						blocked = false;
						canProceed = true;
						state = 3;
						subState = 2;
						break;
					default:
						break;
					}
				}
				break;
			}
			default:
				break;
			}
			// The back key is ignored while subState 4 is open, because the save menu handles its
			// own keys there, and on the flee result, which only confirm closes.
			if (key == -7 && subState != 4 && subState != 5) {
				goBack();
				skillIndex = 0;
				pauseRequested = true;
				return;
			}
		}
	}

	/**
	 * Leaves the battle for the map. It clears rewards and puts party members back at
	 * GameData.memberX/memberY, then lifts 0 hp to 1 and clears turn state. It disposes battle
	 * sprites, drops images and arrays, rebuilds map sprites for party roles, NPCs and monsters,
	 * and hands control to GameScreen state 6. heroes, dialog and the arrays become null, so setup
	 * and the load stages must run again before the next battle.
	 */
	private void endBattle() {
		// checkBattleEnd adds onto these totals, so they must start each battle at zero.
		goldReward = 0;
		expReward = 0;
		message = null;
		rewards = null;
		for (int i = 0; i < GameData.party.length; i++) {
			GameData.party[i].setPosition(GameData.memberX[i], GameData.memberY[i]);
		}
		for (int i = 0; i < GameData.party.length; i++) {
			GameData.party[i].acted = false;
			// Fallen members come back with 1 hp.
			if (GameData.party[i].hp == 0) {
				GameData.party[i].hp = 1;
			}
			GameData.party[i].pendingHits = 0;
			GameData.party[i].waitTurns = 0;
			GameData.party[i].statusTurns = 0;
			GameData.party[i].resting = false;
		}
		GameData.enemies = new Hero[0];
		scrollPos = 0;
		cursorIndex = 0;
		animFrame = 0;
		commandIndex = 0;
		skillIndex = 0;
		itemIndex = 0;
		needsInit = true;
		heroes = null;
		impactSprite.dispose();
		impactSprite = null;
		if (attackSprite != null) {
			attackSprite.dispose();
		}
		attackSprite = null;
		GameData.statusSprite.dispose();
		GameData.statusSprite = null;
		GameData.bossSprite.dispose();
		GameData.bossSprite = null;
		hitSprite.dispose();
		hitSprite = null;
		dialog = null;
		candidates = null;
		chosen = null;
		displayed = null;
		skillCounts = null;
		itemIds = null;
		itemCounts = null;
		itemTotal = 0;
		hitX = null;
		hitY = null;
		hitValues = null;
		hitFrames = null;
		hitKinds = null;
		rewards = null;
		hitDeltaX = null;
		damageDigits = null;
		healDigits = null;
		hitMarkX = null;
		hitMarkY = null;
		effectImages = null;
		bgImage = null;
		for (int i = 0; i < GameData.partyRoles.length; i++) {
			if (GameData.partyRoles[i].sprite != null) {
				GameData.partyRoles[i].sprite.dispose();
			}
			GameData.partyRoles[i].sprite = null;
			GameData.partyRoles[i].heroSprite = new Sprite(new StringBuffer("/spx/h").append(GameData.partyRoles[i].typeId).append(".sprite").toString(),
					new StringBuffer("/spx/h").append(GameData.partyRoles[i].typeId).append(".png").toString());
		}
		// Sprites sharing an id reuse the one already loaded
		byte[][] loadedNpcSprites = new byte[GameData.npcs.length][2];
		// Row i records the sprite id and the owner's index when NPC i loads a new sprite. Later
		// NPCs scan the rows, take that sprite and apply their own animIndex. Ids and indexes are
		// stored as bytes.
		for (int i = 0; i < GameData.npcs.length; i++) {
			for (int idx = 0; idx < loadedNpcSprites.length; idx++) {
				if (GameData.npcs[i].spriteId == loadedNpcSprites[idx][0]) {
					GameData.npcs[i].sprite = GameData.npcs[loadedNpcSprites[idx][1]].sprite;
					GameData.npcs[i].sprite.setAction(GameData.npcs[i].animIndex);
				}
			}
			if (GameData.npcs[i].sprite == null) {
				GameData.npcs[i].sprite = new Sprite(new StringBuffer("/spx/n").append(GameData.npcs[i].spriteId).append(".sprite").toString(),
						new StringBuffer("/spx/n").append(GameData.npcs[i].spriteId).append(".png").toString());
				GameData.npcs[i].sprite.setAction(GameData.npcs[i].animIndex);
				loadedNpcSprites[i][1] = (byte) i;
				loadedNpcSprites[i][0] = (byte) GameData.npcs[i].spriteId;
			}
		}
		for (int i = 0; i < loadedNpcSprites.length; i++) {
			loadedNpcSprites[i] = null;
		}
		// Monsters share sprites by typeId the same way, without setting an action.
		byte[][] loadedMonsterSprites = new byte[GameData.monsters.length][2];
		for (int i = 0; i < GameData.monsters.length; i++) {
			for (int idx = 0; idx < loadedMonsterSprites.length; idx++) {
				if (GameData.monsters[i].typeId == loadedMonsterSprites[idx][0]) {
					GameData.monsters[i].sprite = GameData.monsters[loadedMonsterSprites[idx][1]].sprite;
				}
			}
			if (GameData.monsters[i].sprite == null) {
				GameData.monsters[i].sprite = new Sprite(new StringBuffer("/spx/n").append(GameData.monsters[i].typeId).append(".sprite").toString(),
						new StringBuffer("/spx/n").append(GameData.monsters[i].typeId).append(".png").toString());
				loadedMonsterSprites[i][1] = (byte) i;
				loadedMonsterSprites[i][0] = GameData.monsters[i].typeId;
			}
		}
		for (int i = 0; i < loadedMonsterSprites.length; i++) {
			loadedMonsterSprites[i] = null;
		}
		System.gc();
		GameScreen.playMapMusic();
		GameScreen.flow = 0;
		GameScreen.gameState = 6;
		GameScreen.subState = 1;
	}

	/**
	 * Draws the battlefield: the background, both sides in an order set by enemyPhase, and the
	 * acting hero's status panel. It also runs the flash and blink timers.
	 */
	private void paintField(Graphics graphics) {
		// While flashOn is set the background is skipped and the fill from paint shows through,
		// which is the flash. flashOn is set below, so the effect appears one frame later.
		if (!flashOn) {
			if (bgImage != null) {
				graphics.drawImage(bgImage, 0, 0, 0);
			}
			graphics.setColor(5847464);
		}
		// A requested flash stays on for 15 frames. Blinking also runs 15 frames but turns off on
		// every fifth (5, 10 and 15). Reaching 15 clears all the flags.
		if (flashRequested && flashCounter < 15) {
			flashCounter++;
			flashOn = true;
		} else if (!blinking) {
			flashCounter = 0;
			flashOn = false;
			flashRequested = false;
		}
		if (blinking && flashCounter < 15) {
			flashCounter++;
			flashOn = true;
			if (flashCounter % 5 == 0) {
				flashOn = false;
			} else {
				flashOn = true;
			}
		} else if (!flashRequested && !blinking || flashCounter >= 15) {
			flashCounter = 0;
			flashOn = false;
			flashRequested = false;
			blinking = false;
		}
		// The side drawn later is on top: enemies are under heroes during hero turns and over them
		// in the enemy phase.
		if (!enemyPhase) {
			for (int i = 0; i < enemies.length; i++) {
				if (!enemies[i].isDead()) {
					enemies[i].draw(graphics);
				}
			}
			graphics.drawImage(battleImages[11], 0, 0, 0);
			// The first paint can come before any collect call, so the cache is built here.
			if (aliveEnemies == null) {
				collectAliveEnemies();
			}
			if (aliveEnemies.length != 0) {
				for (int i = 0; i < heroes.length; i++) {
					if (heroes[i].typeId == currentGroup) {
						for (int idx = 0; idx < heroes.length; idx++) {
							graphics.drawImage(battleImages[20], 0, GameData.screenHeight - battleImages[20].getHeight(), 0);
							graphics.drawImage(battleImages[25], 68, 284, 0);
							graphics.drawImage(battleImages[25], 81, 305, 0);
							if (showStatusPanel) {
								// Portrait and icon are picked by typeId 1–3, against three group
								// images and battle images 16–18. Bar widths scale with hp and mp,
								// so hp 50 of 200 on an 80-px image draws 20 px.
								graphics.drawImage(groupImages[currentHero.typeId - 1], -15,
										GameData.screenHeight - groupImages[currentHero.typeId - 1].getHeight(), 0);
								graphics.drawRegion(battleImages[13], 0, 0, currentHero.hp * battleImages[13].getWidth() / currentHero.hpMax,
										battleImages[13].getHeight(), 0, 68, 284, 0);
								graphics.drawRegion(battleImages[14], 0, 0, currentHero.mp * battleImages[14].getWidth() / currentHero.mpMax,
										battleImages[14].getHeight(), 0, 81, 305, 0);
								graphics.drawImage(battleImages[15 + currentHero.typeId], 213, 261, 3);
								TextRenderer.drawNumber(graphics, currentHero.hp, 171, 277, GameScreen.uiAssets.tileImages[2], 6, 7, 36);
								TextRenderer.drawNumber(graphics, currentHero.hpMax, 181, 287, GameScreen.uiAssets.tileImages[2], 6, 7, 36);
								TextRenderer.drawNumber(graphics, currentHero.mp, 171, 297, GameScreen.uiAssets.tileImages[2], 6, 7, 36);
								TextRenderer.drawNumber(graphics, currentHero.mpMax, 181, 307, GameScreen.uiAssets.tileImages[2], 6, 7, 36);
							}
						}
					}
				}
			}
		}
		graphics.setFont(GameData.font);
		for (int i = 0; i < heroes.length; i++) {
			heroes[i].draw(graphics, 0, 0);
		}
		if (enemyPhase) {
			for (int i = 0; i < enemies.length; i++) {
				if (!enemies[i].isDead()) {
					enemies[i].draw(graphics);
				}
			}
			return;
		}
	}

	/**
	 * Returns the first hero whose typeId equals currentGroup, or -1. Callers index arrays with it
	 * directly, so currentGroup must belong to a hero in this battle.
	 */
	private int currentHeroIndex() {
		for (int i = 0; i < heroes.length; i++) {
			if (heroes[i].typeId == currentGroup) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Frame shared by the skill and item menus. Image 19 is mirrored around the screen center, and
	 * three row frames sit 22 px apart to match the list rows; an info box and two icons follow.
	 */
	private void paintMenuFrame(Graphics graphics) {
		graphics.drawImage(battleImages[19], GameData.screenWidth / 2, GameData.screenHeight / 2, 10);
		graphics.drawRegion(battleImages[19], 0, 0, battleImages[19].getWidth(), battleImages[19].getHeight(), 2, GameData.screenWidth / 2, GameData.screenHeight / 2, 6);
		graphics.drawImage(battleImages[15], GameData.screenWidth / 2, 95, 17);
		for (int i = 0; i < 3; i++) {
			MenuPanel.drawFrame(graphics, 77, 111 + i * 22, 77, 12, 4, 16777215,
					battleImages[21]);
		}
		MenuPanel.drawFrame(graphics, 77, 177, 81, 31, 1, 16777215, GameScreen.uiAssets.iconImages[27]);
		graphics.drawImage(GameScreen.uiAssets.iconImages[7], panelX + 24, panelY + 110, 0);
		graphics.drawImage(GameScreen.uiAssets.iconImages[8], panelX + 93, panelY + 110, 0);
	}

	/**
	 * Lists the current hero's skills inside a 64-px clip of three 22-px rows, then redraws the
	 * selected one highlighted. The clip is reset before the level, cost and description are
	 * drawn. Levels are stored from 0 and shown plus 1.
	 */
	private void paintSkillMenu(Graphics graphics) {
		paintMenuFrame(graphics);
		graphics.setColor(0);
		TextRenderer.drawText(graphics, "等级", GameData.screenWidth / 2 - 8, 190, 10);
		graphics.setColor(16728642);
		graphics.setClip(80, 113, 81, 64);
		if (skillCounts[currentHeroIndex()] != 0) {
			selectedSkill = GameData.skills.getSkill(currentHero.skillIds[skillIndex]);
			for (int i = 0; i < skillCounts[currentGroup - 1]; i++) {
				graphics.setColor(255);
				TextRenderer.drawText(graphics, GameData.skills.getSkill(currentHero.skillIds[i]).name
						, 117, skillListY + i * 22, 3);
			}
			graphics.setColor(16728128);
			TextRenderer.drawText(graphics, selectedSkill.name, 117, skillListY + skillIndex * 22, 3);
			graphics.setColor(0);
			graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			TextRenderer.drawText(graphics, new StringBuffer(String.valueOf(currentHero.skillLevels[skillIndex] + 1)).append("级").toString(), GameData.screenWidth / 2 + 2, 190, 6);
			TextRenderer.drawText(graphics, new StringBuffer(String.valueOf(selectedSkill.mpCost)).append("点").toString(), GameData.screenWidth / 2, 94, 17);
			graphics.setColor(16777215);
			TextRenderer
					.drawWrapped(graphics, selectedSkill.description, 3, 25, 200, 30, 0);
			return;
		}
	}

	/**
	 * Same layout for items with a 49-px clip, showing the count for itemIndex. With no items
	 * itemIds[0] is 0, so no names are drawn.
	 */
	private void paintItemMenu(Graphics graphics) {
		paintMenuFrame(graphics);
		graphics.setColor(0);
		TextRenderer.drawText(graphics, "物品", GameData.screenWidth / 2, 95, 17);
		TextRenderer.drawText(graphics, "数量", GameData.screenWidth / 2 - 8, 190, 10);
		TextRenderer.drawText(graphics, new StringBuffer().append(itemCounts[itemIndex]).toString(), GameData.screenWidth / 2 - 8 + 20, 190, 10);
		graphics.setColor(16728642);
		graphics.setClip(80, 113, 81, 49);
		if (itemIds[itemIndex] != 0) {
			for (int i = 0; i < itemTotal; i++) {
				TextRenderer.drawText(graphics, GameData.consumables.getItem(itemIds[i]).name, 119, itemListY + i * 22, 3);
			}
			graphics.setColor(255);
			TextRenderer.drawText(graphics, GameData.consumables.getItem(itemIds[itemIndex]).name, 119, itemListY + itemIndex * 22, 3);
			graphics.setColor(0);
			graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			graphics.setColor(16777215);
			TextRenderer.drawWrapped(graphics, GameData.consumables.getItem(itemIds[itemIndex]).description, 5, 33, 200, 20, 0);
			return;
		}
	}

	/**
	 * Draws hp and hpMax over a tile above the actor: hp 63 px up, and hpMax 55 px up and 10 px
	 * right.
	 */
	private static void paintHpMarker(Graphics graphics, Actor actor) {
		graphics.drawImage(GameScreen.uiAssets.tileImages[9], actor.posX - 20, actor.posY - 60, 0);
		TextRenderer.drawNumber(graphics, actor.hp, actor.posX - 20, actor.posY - 63, GameScreen.uiAssets.tileImages[2], 6, 7, 36);
		TextRenderer.drawNumber(graphics, actor.hpMax, actor.posX - 10, actor.posY - 55, GameScreen.uiAssets.tileImages[2], 6, 7, 36);
	}

	/**
	 * Draws a cursor and hp marker over each displayed actor. An unconfirmed slot bobs one pixel
	 * as animFrame alternates; a confirmed slot stays 70 px above.
	 */
	private void paintTargetCursor(Graphics graphics) {
		for (int i = 0; i < this.displayed.length; i++) {
			if (chosen[i] == null && animFrame != 0) {
				graphics.drawImage(cursorImages[0], this.displayed[i].posX - 10, this.displayed[i].posY - 69, 0);
				paintHpMarker(graphics, this.displayed[i]);
			} else {
				graphics.drawImage(cursorImages[0], this.displayed[i].posX - 10, this.displayed[i].posY - 70, 0);
				paintHpMarker(graphics, this.displayed[i]);
			}
		}
		animFrame++;
	}

	/**
	 * Handles one pending hit on currentHero per call sequence and then raises battleStep by one,
	 * so each caller moves from its pending step to the next. A hit floors hp at 1 and plays
	 * effect 2 for currentGroup. Without pending hits the heroes regroup and the step advances at
	 * once.
	 */
	private void paintPendingHits(Graphics graphics) {
		if (this.currentHero.pendingHits > 0) {
			switch (effectStep) {
			case 0:
				if (this.currentHero.hp <= 0) {
					this.currentHero.hp = 1;
				}
				effectStep = 1;
				return;
			case 1:
				SkillEffect.getInstance().drawSkill(graphics, currentGroup, 2, this.currentHero.posX, this.currentHero.posY);
				TextRenderer.drawEffect(graphics, effectImages[3], this.currentHero.posX, this.currentHero.posY - 40, System.currentTimeMillis());
				if (!hitNumbersActive && SkillEffect.getInstance().releaseIfDone()) {
					effectStep = 2;
					hitX[0] = this.currentHero.posX;
					hitY[0] = this.currentHero.posY;
					// The value is 0, so paintHitNumbers draws nothing and clears hitNumbersActive
					// on its next pass, which lets case 2 move on.
					hitValues[0] = 0;
					hitKinds[0] = 1;
					hitNumberCount = 1;
					setEffectArrays(damageDigits, hitValues, hitX, hitY, hitKinds);
					return;
				}
				return;
			case 2:
				if (!hitNumbersActive) {
					effectStep = 3;
					return;
				}
				return;
			case 3:
				for (int i = 0; i < heroes.length; i++) {
					Point point = getFormationPoint(heroes.length, i);
					heroes[i].setPosition(point.x, point.y);
					heroes[i].playAnimation();
				}
				this.currentHero.pendingHits--;
				effectStep = 0;
				battleStep++;
				break;
			default:
				break;
			}
			return;
		}
		for (int i = 0; i < heroes.length; i++) {
			Point point = getFormationPoint(heroes.length, i);
			heroes[i].setPosition(point.x, point.y);
			heroes[i].playAnimation();
		}
		battleStep++;
	}

	// Resolves the hit and, if the target rolls one, its counterattack on the attacker
	private void paintCounter(Graphics graphics, Actor attacker, Actor target, int damageValue) {
		// The counter is rolled once per exchange by target.rollHit, and its number starts 20 px
		// above the attacker.
		if (needsInit) {
			counterRolled = target.rollHit();
			counterX = attacker.posX;
			counterY = attacker.posY - 20;
			needsInit = false;
		}
		// A counter needs the roll, a target that survives this hit and damage above 0.
		if (counterRolled && target.hp - damageValue > 0 && damageValue > 0) {
			switch (counterStep) {
			case 0:
				// The counter is a percentage of the incoming hit. Example: 30 damage with
				// counterPercent 50 returns 15. The attacker's hp is floored at 1, so a counter never
				// kills.
				counterDamage = damageValue * target.counterPercent / 100;
				if (attacker.hp > counterDamage) {
					attacker.hp -= counterDamage;
				} else {
					attacker.hp = 1;
				}
				hitX[1] = counterX;
				hitY[1] = counterY;
				hitValues[1] = counterDamage;
				// The counter number drifts the other way from the main hit: kind 1 after a kind-0
				// hit, and kind 0 after any other.
				if (hitKinds[0] == 0) {
					hitKinds[1] = 1;
				} else {
					hitKinds[1] = 0;
				}
				hitNumberCount = 2;
				counterStep = 1;
				return;
			case 1:
				SkillEffect.getInstance().drawSkill(graphics, 2, 1, counterX, counterY - 20);
				TextRenderer.drawEffect(graphics, effectImages[2], counterX, counterY - 20, System.currentTimeMillis());
				attacker.sprite.setAction(2);
				target.sprite.setAction(2);
				if (SkillEffect.getInstance().releaseIfDone()) {
					counterStep = 2;
					setEffectArrays(damageDigits, hitValues, hitX, hitY, hitKinds);
					return;
				}
				return;
			case 2:
				if (!hitNumbersActive) {
					counterStep = 3;
					return;
				}
				return;
			case 3:
				for (int idx = 0; idx < heroes.length; idx++) {
					Point point = getFormationPoint(heroes.length, idx);
					heroes[idx].setPosition(point.x, point.y);
					heroes[idx].playAnimation();
				}
				for (int idx = 0; idx < enemies.length; idx++) {
					Point point = getEnemyFormationPoint(enemies.length, idx);
					enemies[idx].setPosition(point.x, point.y);
					enemies[idx].sprite.setAction(0);
				}
				counterRolled = false;
				needsInit = true;
				counterStep = 0;
				battleStep++;
				break;
			default:
				break;
			}
			return;
		}
		// No counter. This shows the main number; with killCheck set, a lethal hit zeroes
		// chosen[0].hp here and places a hit mark. Both branches end by regrouping and raising
		// battleStep once.
		switch (counterStep) {
		case 0:
			hitNumberCount = 1;
			setEffectArrays(damageDigits, hitValues, hitX, hitY, hitKinds);
			if (killCheck && chosen[0].hp <= damageValue) {
				hitMarkX[0] = chosen[0].posX;
				hitMarkY[0] = chosen[0].posY;
				setHitMarks(hitMarkX, hitMarkY);
				setEffectArrays(damageDigits, hitValues, hitX, hitY, hitKinds);
				chosen[0].hp = 0;
			}
			counterStep = 1;
			return;
		case 1:
			for (int idx = 0; idx < heroes.length; idx++) {
				Point point = getFormationPoint(heroes.length, idx);
				heroes[idx].setPosition(point.x, point.y);
				heroes[idx].playAnimation();
			}
			for (int idx = 0; idx < enemies.length; idx++) {
				Point point = getEnemyFormationPoint(enemies.length, idx);
				enemies[idx].setPosition(point.x, point.y);
				enemies[idx].sprite.setAction(0);
			}
			if (!hitNumbersActive) {
				counterStep = 2;
				return;
			}
			break;
		case 2:
			counterRolled = false;
			needsInit = true;
			counterStep = 0;
			battleStep++;
			break;
		default:
			break;
		}
	}

	/**
	 * Plays an item on chosen[0] frame by frame. It places the number, waits for the hero, plays
	 * effect 14 on the target and applies the item. After the numbers finish it removes the item,
	 * runs pending hits, then ends the turn and picks the next hero or starts the enemy phase.
	 */
	private void paintItemUse(Graphics graphics) {
		switch (battleStep) {
		case 0:
			hitX[0] = chosen[0].posX + 5;
			hitY[0] = chosen[0].posY - 60;
			currentHero.sprite.setAction(0);
			battleStep = 1;
			return;
		case 1:
			if (currentHero.isAnimationDone()) {
				battleStep = 2;
				return;
			}
			break;
		case 2:
			currentHero.playAnimation();
			SkillEffect.getInstance().drawSkill(graphics, 14, 1, chosen[0].posX, chosen[0].posY);
			if (SkillEffect.getInstance().releaseIfDone()) {
				battleStep = 3;
				return;
			}
			break;
		case 3:
			// Kinds other than 1, 3, 9 and 10 change no stats here, while step 4 still removes the
			// item.
			switch (currentItem.kind) {
			case 1:
				for (int i = 0; i < chosen.length; i++) {
					TextRenderer.drawText(graphics, "+HP", chosen[i].posX - 15, chosen[i].posY - 60, 0);
					// Item kind 1 heals a percentage of hpMax (amount 30 on hpMax 200 gives 60).
					// Kind 9 heals a flat amount. Kinds 3 and 10 restore mp, flat and percentage.
					// All are capped at the maximum.
					hitValues[i] = currentItem.amount * chosen[i].hpMax / 100;
					hitKinds[i] = 2;
					hitNumberCount = chosen.length;
					if (chosen[i].hp + hitValues[i] <= chosen[i].hpMax) {
						chosen[i].hp += hitValues[i];
					} else {
						chosen[i].hp = chosen[i].hpMax;
					}
				}
				setEffectArrays(healDigits, hitValues, hitX, hitY, hitKinds);
				break;
			case 3:
				for (int i = 0; i < chosen.length; i++) {
					TextRenderer.drawText(graphics, "+MP", chosen[i].posX - 15, chosen[i].posY - 60, 0);
					hitValues[i] = currentItem.mpAmount;
					hitKinds[i] = 2;
					hitNumberCount = chosen.length;
					if (chosen[i].mp + hitValues[i] <= chosen[i].mpMax) {
						chosen[i].mp += hitValues[i];
					} else {
						chosen[i].mp = chosen[i].mpMax;
					}
				}
				setEffectArrays(healDigits, hitValues, hitX, hitY, hitKinds);
				break;
			case 9:
				for (int i = 0; i < chosen.length; i++) {
					TextRenderer.drawText(graphics, "+HP", chosen[i].posX - 15, chosen[i].posY - 60, 0);
					hitValues[i] = currentItem.amount;
					hitKinds[i] = 2;
					hitNumberCount = chosen.length;
					if (chosen[i].hp + hitValues[i] <= chosen[i].hpMax) {
						chosen[i].hp += hitValues[i];
					} else {
						chosen[i].hp = chosen[i].hpMax;
					}
				}
				setEffectArrays(healDigits, hitValues, hitX, hitY, hitKinds);
				break;
			case 10:
				for (int i = 0; i < chosen.length; i++) {
					TextRenderer.drawText(graphics, "+MP", chosen[i].posX - 15, chosen[i].posY - 60, 0);
					hitValues[i] = currentItem.mpAmount * chosen[i].mpMax / 100;
					hitKinds[i] = 2;
					hitNumberCount = chosen.length;
					if (chosen[i].mp + hitValues[i] <= chosen[i].mpMax) {
						chosen[i].mp += hitValues[i];
					} else {
						chosen[i].mp = chosen[i].mpMax;
					}
				}
				setEffectArrays(healDigits, hitValues, hitX, hitY, hitKinds);
				break;
			default:
				break;
			}
			battleStep = 4;
			return;
		case 4:
			if (!hitNumbersActive) {
				// The item leaves party[0]'s inventory only after the numbers finish, and
				// refreshItems repacks the list.
				GameData.party[0].inventory.removeConsumable(currentItem.id);
				refreshItems();
				battleStep = 5;
				return;
			}
			break;
		case 5:
			paintPendingHits(graphics);
			return;
		case 6:
			currentHero.acted = true;
			animFrame = 0;
			skillIndex = 0;
			commandIndex = 0;
			turnCount++;
			scrollPos = 0;
			cursorIndex = 0;
			battleStep = 0;
			// collectReadyHeroes also sets the next currentHero, or the enemy phase when nobody is
			// left.
			if (collectReadyHeroes().length == 0) {
				enemyPhase = true;
				state = 5;
				return;
			} else {
				state = 2;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Plays a skill in steps 0–8: pose and skill exp, attack sprite, screen effect, per-target
	 * effects, then heal, revive, guard or damage and the costs. Pending hits, skill level-up and
	 * the turn end follow. It reads currentSkill, chosen and skillCritChance set before state 5.
	 */
	private void paintSkillUse(Graphics graphics) {
		switch (battleStep) {
		case 0:
			this.currentHero.setPosition(this.currentHero.posX, this.currentHero.posY);
			battleStep = 1;
			return;
		case 1: {
			this.currentHero.sprite.setAction(4);
			byte skillId = currentSkill.id;
			for (int i = 0; i < this.currentHero.skillIds.length; i++) {
				if (this.currentHero.skillIds[i] == skillId) {
					this.currentHero.skillSlot = i;
				}
			}
			// Using a skill earns skill exp: 10 at level 0, 9 at level 1. skillSlot is first set to the
			// slot holding this skill id.
			switch (this.currentHero.skillLevels[this.currentHero.skillSlot]) {
			case 0:
				this.currentHero.skillExp[this.currentHero.skillSlot] += 10;
				break;
			case 1:
				this.currentHero.skillExp[this.currentHero.skillSlot] += 9;
				break;
			default:
				break;
			}
			// Replaces the roll from selectSkillTargets and adds the skill's power, so a roll of
			// 40 with power 20 gives 60.
			baseDamage = this.currentHero.randomDamage() + currentSkill.power;
			attackSprite.setAction(0);
			attackSprite.setMode(0);
			attackSprite.setPosition(this.currentHero.posX + 10, this.currentHero.posY);
			battleStep = 2;
			return;
		}
		case 2:
			if (!attackSprite.isDone()) {
				attackSprite.paint(graphics);
				attackSprite.nextFrame();
				return;
			}
			if (this.currentHero.isAnimationDone()) {
				// Sprite effect 1 starts a shake, 2 a blinking background and 3 a single flash.
				if (currentSkill.screenEffect == 1) {
					shakeTick = 0;
					shakeDuration = 20;
					shakeOffset = 10;
					shakeStep = 3;
				} else if (currentSkill.screenEffect == 2) {
					blinking = true;
				} else if (currentSkill.screenEffect == 3) {
					flashRequested = true;
				}
				this.currentHero.sprite.setMode(0);
				this.currentHero.sprite.setAction(0);
				impactSprite.setAction(0);
				impactSprite.setMode(0);
				battleStep = 3;
				return;
			}
			break;
		case 3:
			for (int i = 0; i < chosen.length; i++) {
				SkillEffect.getInstance().drawSkill(graphics, this.currentHero.typeId, currentSkill.effectAction, chosen[i].posX, chosen[i].posY);
				// Friendly skills (targetType 4 and up) leave targets idle; enemy targets take the
				// hit pose.
				if (currentSkill.targetType >= 4) {
					chosen[i].sprite.setAction(0);
				} else {
					chosen[i].sprite.setAction(2);
				}
			}
			for (int i = 0; i < chosen.length; i++) {
				impactSprite.draw(graphics, chosen[i].posX + 5, chosen[i].posY - 30);
				impactSprite.nextFrame();
			}
			if (SkillEffect.getInstance().releaseIfDone()) {
				battleStep = 4;
				return;
			}
			break;
		case 4:
			for (int i = 0; i < chosen.length; i++) {
				chosen[i].sprite.setAction(0);
			}
			hitNumberCount = chosen.length;
			for (int i = 0; i < chosen.length; i++) {
				hitX[i] = chosen[i].posX;
				hitY[i] = chosen[i].posY - 20;
				if (currentSkill.targetType == 5) {
					// Revive sets hp to power% of hpMax rather than adding to it. Example: power
					// 50 and hpMax 200 give 100.
					chosen[0].hp = chosen[0].hpMax * currentSkill.power / 100;
					dealtDamage = chosen[0].hpMax * currentSkill.power / 100;
					hitValues[0] = dealtDamage;
					hitKinds[0] = 2;
					setEffectArrays(healDigits, hitValues, hitX, hitY, hitKinds);
				} else if (currentSkill.targetType == 6) {
					// Heal adds power% of hpMax, capped at hpMax. The shown number is the full
					// amount even when capped.
					if (chosen[i].hp + currentSkill.power * chosen[i].hpMax / 100 < chosen[i].hpMax) {
						chosen[i].hp += currentSkill.power * chosen[i].hpMax / 100;
					} else {
						chosen[i].hp = chosen[i].hpMax;
					}
					hitValues[i] = chosen[i].hpMax * currentSkill.power / 100;
					hitKinds[i] = 1;
					setEffectArrays(healDigits, hitValues, hitX, hitY, hitKinds);
				} else if (currentSkill.targetType == 4) {
					// Single-target heal on chosen[0], following the same capped rule as type 6.
					if (chosen[0].hp + currentSkill.power * chosen[0].hpMax / 100 < chosen[0].hpMax) {
						chosen[0].hp += currentSkill.power * chosen[0].hpMax / 100;
					} else {
						chosen[0].hp = chosen[0].hpMax;
					}
					hitValues[0] = currentSkill.power * chosen[0].hpMax / 100;
					hitKinds[0] = 1;
					System.out.println(new StringBuffer("当前英雄血量=").append(chosen[i].hp).toString());
					System.out.println(new StringBuffer("当前英雄最大血量=").append(chosen[0].hpMax).toString());
					System.out.println(new StringBuffer("当前技能回血量=").append(currentSkill.power * chosen[0].hpMax / 100).toString());
					setEffectArrays(healDigits, hitValues, hitX, hitY, hitKinds);
				} else if (currentSkill.targetType == 7) {
					// Guard 50 takes 50 points off the damage percent in paintEnemyAttack until
					// the round ends, so defense 20 then lets through 30% of the enemy's roll.
					chosen[i].guard = 50;
					hitValues[0] = 50;
					hitKinds[0] = 1;
				} else if (Collide.chance(skillCritChance)) {
					flashRequested = true;
					// A critical hit divides by 50 instead of 100, so it doubles the hit. Example:
					// baseDamage 60, defense 20 gives 60 × 80 / 50 = 96, against 48 without the
					// crit. skillCritChance holds the hero's crit, stored when targets were
					// selected.
					dealtDamage = baseDamage * (100 - chosen[i].defense) / 50;
					TextRenderer.drawEffect(graphics, effectImages[0], this.currentHero.posX - 10, this.currentHero.posY - 70, System.currentTimeMillis());
				} else {
					dealtDamage = baseDamage * (100 - chosen[i].defense) / 100;
				}
				// Only enemy-targeting types, below 4, take damage here. A lethal hit sets hp to 0
				// and records a hit mark at that slot.
				if (currentSkill.targetType < 4) {
					if (chosen[i].hp > dealtDamage) {
						chosen[i].hp -= dealtDamage;
					} else {
						chosen[i].hp = 0;
						hitMarkX[i] = chosen[i].posX;
						hitMarkY[i] = chosen[i].posY;
					}
					setHitMarks(hitMarkX, hitMarkY);
					hitValues[i] = dealtDamage;
					hitKinds[i] = 0;
					setEffectArrays(damageDigits, hitValues, hitX, hitY, hitKinds);
				}
			}
			// The hp share checked in keyPressed is taken here, after the hits; every skill also
			// spends its mp cost.
			if (currentSkill.id >= 10 && currentSkill.id <= 12) {
				this.currentHero.hp -= this.currentHero.hpMax * 30 / 100;
			}
			this.currentHero.mp -= currentSkill.mpCost;
			battleStep = 5;
			return;
		case 5:
			if (!hitNumbersActive) {
				battleStep = 6;
				return;
			}
			break;
		case 6:
			if (!hitNumbersActive) {
				paintPendingHits(graphics);
				return;
			}
			break;
		case 7:
			// A skill with enough exp levels up here; its message holds the turn in state 7 until
			// confirm brings back step 8.
			this.currentHero.levelUpSkills();
			for (int i = 0; i < heroes.length; i++) {
				heroes[i].resetState();
			}
			if (message == null) {
				globalBlocked = false;
				battleStep = 8;
				return;
			}
			break;
		case 8:
			this.currentHero.acted = true;
			animFrame = 0;
			skillIndex = 0;
			commandIndex = 0;
			turnCount++;
			scrollPos = 0;
			cursorIndex = 0;
			battleStep = 0;
			if (!checkBattleEnd()) {
				if (collectReadyHeroes().length == 0) {
					enemyPhase = true;
					state = 5;
					return;
				} else {
					state = 2;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws and moves floating numbers each frame while hitNumbersActive is set. Kind 0 drifts
	 * left and kind 1 right along the hitDeltaY arc; other kinds rise 2 px per frame. After frame
	 * 10 a slot's value becomes 0 and it stops drawing.
	 */
	private void paintHitNumbers(Graphics graphics) {
		if (hitNumbersActive) {
			for (int i = 0; i < hitNumberCount; i++) {
				if (hitValues[i] != 0) {
					hitPending++;
				}
			}
			int i;
			// hitPending counts values still nonzero this frame. Once every value is 0 the slots
			// are parked off-screen and hitNumbersActive drops. The battle step machines wait on
			// that flag before applying damage.
			if (hitPending > 0) {
				hitPending = 0;
				i = 0;
			} else {
				i = 1;
			}
			if (i == 0) {
				for (int idx = 0; idx < hitNumberCount; idx++) {
					if (hitValues[idx] != 0) {
						TextRenderer.drawNumber(graphics, hitValues[idx], hitX[idx], hitY[idx], hitImage, 13, 13, 20);
					}
					if (hitKinds[idx] == 0) {
						hitMaxFrames = 10;
						hitX[idx] -= hitDeltaX[hitFrames[idx]];
						hitY[idx] += hitDeltaY[hitFrames[idx]];
						if (hitFrames[idx] < hitMaxFrames) {
							hitFrames[idx]++;
						} else {
							hitValues[idx] = 0;
						}
					} else if (hitKinds[idx] == 1) {
						hitMaxFrames = 10;
						hitX[idx] += hitDeltaX[hitFrames[idx]];
						hitY[idx] += hitDeltaY[hitFrames[idx]];
						if (hitFrames[idx] < hitMaxFrames) {
							hitFrames[idx]++;
						} else {
							hitValues[idx] = 0;
						}
					} else {
						hitMaxFrames = 10;
						hitY[idx] -= 2;
						if (hitFrames[idx] < hitMaxFrames) {
							hitFrames[idx]++;
						} else {
							hitValues[idx] = 0;
						}
					}
				}
				return;
			}
			// All numbers are done, so the slots park at (-10, -10) with frames reset to 0, ready
			// for the next batch.
			for (int idx = 0; idx < 5; idx++) {
				hitX[idx] = -10;
				hitY[idx] = -10;
				hitFrames[idx] = 0;
			}
			hitNumberCount = 0;
			hitNumbersActive = false;
			return;
		}
	}

	/**
	 * Callers pass the same field arrays, so this mainly picks damage or heal digits and starts
	 * drawing. hitNumberCount must be set beforehand, and hitFrames is left as the last batch's
	 * reset left it.
	 */
	private void setEffectArrays(Image image, int[] values, int[] xs, int[] ys, int[] kinds) {
		this.hitImage = image;
		this.hitValues = values;
		this.hitX = xs;
		this.hitY = ys;
		hitNumbersActive = true;
		this.hitKinds = kinds;
	}

	/**
	 * Plays a plain attack on chosen[0]. The hero moves beside the target, damage is rolled, the
	 * attack and impact sprites play and the number floats. Once the number finishes, hp is
	 * applied and the turn ends at step 8.
	 */
	private void paintAttack(Graphics graphics) {
		switch (battleStep) {
		case 0:
			currentHero.sprite.setAction(1);
			damage = 0;
			if (!hitNumbersActive) {
				hitX[0] = chosen[0].posX - 20;
				hitY[0] = chosen[0].posY - 20;
			}
			battleStep = 1;
			return;
		case 1:
			battleStep = 2;
			return;
		case 2:
			currentHero.setPosition(chosen[0].posX + GameData.attackOffsetX, chosen[0].posY);
			attackSprite.setAction(0);
			attackSprite.setMode(0);
			attackSprite.setPosition(currentHero.posX + 10, currentHero.posY);
			currentHero.sprite.setAction(3);
			chosen[0].setAction(2);
			// Damage is (100 − defense)% of the roll, and a crit adds critPercent − 100 percent
			// more. A roll of 50 against defense 20 gives 40, and critPercent 150 adds 20 for 60.
			damage = (100 - chosen[0].defense) * currentHero.randomDamage() / 100;
			if (Collide.chance(currentHero.crit)) {
				flashRequested = true;
				damage += damage * (currentHero.critPercent - 100) / 100;
			}
			impactSprite.setAction(0);
			impactSprite.setMode(0);
			impactSprite.setPosition(chosen[0].posX + 5, chosen[0].posY - 30);
			battleStep = 3;
			return;
		case 3:
			if (!attackSprite.isDone()) {
				attackSprite.paint(graphics);
				attackSprite.nextFrame();
				return;
			}
			impactSprite.paint(graphics);
			impactSprite.nextFrame();
			if (currentHero.isAnimationDone()) {
				battleStep = 4;
				hitX[0] = chosen[0].posX - 20;
				hitY[0] = chosen[0].posY - 20;
				hitValues[0] = damage;
				hitKinds[0] = 0;
				hitNumberCount = 1;
				setEffectArrays(damageDigits, hitValues, hitX, hitY, hitKinds);
				currentHero.sprite.setAction(0);
				chosen[0].setAction(0);
				// Marks this as a hero attack for paintCounter's kill check.
				killCheck = true;
				return;
			}
			break;
		case 4:
			if (!hitNumbersActive) {
				// hp changes only after the number finishes. A lethal hit sets 0 and starts the
				// hit mark, and this step jumps straight to 8.
				if (chosen[0].hp > damage) {
					chosen[0].hp -= damage;
				} else {
					chosen[0].hp = 0;
					hitMarkX[0] = chosen[0].posX;
					hitMarkY[0] = chosen[0].posY;
					setHitMarks(hitMarkX, hitMarkY);
				}
				damage = 0;
				battleStep = 8;
				return;
			}
			break;
		case 5:
			paintCounter(graphics, currentHero, chosen[0], damage);
			return;
		case 6:
			if (!hitNumbersActive) {
				if (chosen[0].hp > damage) {
					chosen[0].hp -= damage;
				} else {
					chosen[0].hp = 0;
					hitMarkX[0] = chosen[0].posX;
					hitMarkY[0] = chosen[0].posY;
					setHitMarks(hitMarkX, hitMarkY);
				}
				battleStep = 7;
				return;
			}
			break;
		case 7:
			paintPendingHits(graphics);
			return;
		case 8:
			// Ends the turn: both sides return to formation and the hero is marked as acted. The
			// next state comes from checkBattleEnd and collectReadyHeroes.
			for (int i = 0; i < heroes.length; i++) {
				Point point = getFormationPoint(heroes.length, i);
				heroes[i].setPosition(point.x, point.y);
				heroes[i].playAnimation();
			}
			for (int i = 0; i < enemies.length; i++) {
				Point point = getEnemyFormationPoint(enemies.length, i);
				enemies[i].setPosition(point.x, point.y);
				enemies[i].sprite.setAction(0);
			}
			currentHero.acted = true;
			animFrame = 0;
			turnCount++;
			scrollPos = 0;
			skillIndex = 0;
			commandIndex = 0;
			battleStep = 0;
			if (!checkBattleEnd()) {
				if (collectReadyHeroes().length == 0) {
					enemyPhase = true;
					changeState((byte) 5);
					return;
				} else {
					changeState((byte) 2);
					return;
				}
			} else {
				state = 7;
				break;
			}
		default:
			break;
		}
	}

	/**
	 * Runs each living enemy in aliveEnemies order, one per enemyIndex. When the index passes the
	 * end or no hero is alive, the round closes.
	 */
	private void paintEnemyTurn(Graphics graphics) {
		if (enemyIndex < aliveEnemies.length && aliveHeroes.length > 0) {
			// An enemy with waitTurns plays SkillEffect 3 instead of acting and loses one wait
			// turn, then the next enemy goes.
			if (aliveEnemies[enemyIndex].waitTurns > 0) {
				SkillEffect.getInstance().drawSkill(graphics, 3, 1, aliveEnemies[enemyIndex].posX, aliveEnemies[enemyIndex].posY);
				TextRenderer.drawEffect(graphics, effectImages[1], aliveEnemies[enemyIndex].posX, aliveEnemies[enemyIndex].posY - 40,
						System.currentTimeMillis());
				if (SkillEffect.getInstance().releaseIfDone()) {
					aliveEnemies[enemyIndex].waitTurns--;
					needRoll = true;
					animFrame = 0;
					scrollPos = 0;
					cursorIndex = 0;
					battleStep = 0;
					enemyIndex++;
					return;
				}
			} else {
				if (!enemyCounterMode && !enemyAttackMode) {
					Hero enemy = aliveEnemies[enemyIndex];
					// Attack mode needs both a Collide.random(100) roll below actionRate and an
					// animTick above 5. Otherwise the enemy takes the counter mode path. Both
					// modes run paintEnemyAttack.
					if ((Collide.random(100) < enemy.actionRate && enemy.sprite.animTick > 5 ? 1 : 0) == 0) {
						enemyCounterMode = true;
					} else {
						enemyAttackMode = true;
					}
				}
				if (enemyAttackMode) {
					paintEnemyAttack(graphics);
				}
				if (enemyCounterMode) {
					paintEnemyAttack(graphics);
					return;
				}
			}
		} else {
			// Round end: heroes lose one waitTurn, and acted, guard and defending are cleared.
			// Control then returns to hero selection, state 2.
			if (!checkBattleEnd()) {
				for (int i = 0; i < heroes.length; i++) {
					if (heroes[i].waitTurns > 0) {
						heroes[i].waitTurns--;
					}
				}
				enemyPhase = false;
				enemyIndex = 0;
				changeState((byte) 2);
				for (int i = 0; i < aliveHeroes.length; i++) {
					aliveHeroes[i].acted = false;
					aliveHeroes[i].guard = 0;
				}
				// Runs after acted and guard are cleared, so every living hero without waitTurns
				// is ready again. If none is, it switches straight back to the enemy phase.
				collectReadyHeroes();
				for (int i = 0; i < heroes.length; i++) {
					heroes[i].defending = false;
				}
				return;
			}
			state = 7;
		}
	}

	/**
	 * One enemy's attack in steps 0–8. The target and damage are rolled once while needRoll is
	 * set; the enemy moves beside the target and the impact plays. The hit roll, counter and hp
	 * change follow, then the enemy's pending hits, then a reset for the next enemy.
	 */
	private void paintEnemyAttack(Graphics graphics) {
		if (needRoll) {
			System.out.println(new StringBuffer("参战英雄长度=").append(collectAliveHeroes().length).toString());
			// The target is a random index into the freshly collected living heroes, and damage
			// below 1 becomes 1.
			targetIndex = Collide.random(collectAliveHeroes().length);
			if (targetIndex < aliveHeroes.length) {
				// Hero damage is rollDamage() × (100 − defense − guard) / 100. Defending raises
				// defense to defense × (1 + defendBonus). Example: attack 40, defense 20, guard 0
				// gives 40 × 80 / 100 = 32. Defending with defendBonus 1 gives defense 40, so 40 ×
				// 60 / 100 = 24.
				damage = collectAliveEnemies()[enemyIndex].rollDamage() * (100 - (aliveHeroes[targetIndex].defending ? aliveHeroes[targetIndex].defense + aliveHeroes[targetIndex].defense * aliveHeroes[targetIndex].defendBonus : aliveHeroes[targetIndex].defense) - aliveHeroes[targetIndex].guard) / 100;
			} else {
				damage = 0;
			}
			if (damage <= 0) {
				damage = 1;
			}
			needRoll = false;
		}
		switch (battleStep) {
		case 0:
			aliveEnemies[enemyIndex].sprite.setAction(3);
			// The enemy moves GameData.enemyOffsetX left of the target while the target takes the
			// hit pose.
			aliveEnemies[enemyIndex].setPosition(aliveHeroes[targetIndex].posX - GameData.enemyOffsetX, aliveHeroes[targetIndex].posY);
			aliveHeroes[targetIndex].sprite.setAction(2);
			impactSprite.setAction(0);
			impactSprite.setMode(0);
			impactSprite.setPosition(aliveHeroes[targetIndex].posX + 5, aliveHeroes[targetIndex].posY - 30);
			battleStep = 1;
			return;
		case 1: {
			impactSprite.paint(graphics);
			impactSprite.nextFrame();
			if (aliveEnemies[enemyIndex].sprite.getFrame() == aliveEnemies[enemyIndex].sprite.getFrameCount() - 1
					- 1) {
				aliveEnemies[enemyIndex].sprite.setPosition(aliveEnemies[enemyIndex].posX, aliveEnemies[enemyIndex].posY);
			}
			if (aliveEnemies[enemyIndex].isLastStep()) {
				battleStep = 2;
				return;
			}
			break;
		}
		case 2:
			battleStep = 3;
			return;
		case 3: {
			graphics.setColor(255, 0, 0);
			int roll;
			// A roll below 90 hits and any other roll misses with damage 0. A hit then gets a
			// second roll below 5 that doubles the damage, 24 becoming 48.
			if (((roll = Collide.random(100)) > -1 && roll < 90 ? 1 : 0) != 0) {
				int roll2;
				if (((roll2 = Collide.random(100)) > -1 && roll2 < 5 ? 1 : 0) != 0) {
					TextRenderer.drawEffect(graphics, effectImages[0], collectAliveHeroes()[targetIndex].posX - 15, collectAliveHeroes()[targetIndex].posY - 40, System.currentTimeMillis());
					damage <<= 1;
				} else if (Collide.chance(0)) {
					TextRenderer.drawEffect(graphics, effectImages[4], collectAliveHeroes()[targetIndex].posX - 15, collectAliveHeroes()[targetIndex].posY - 40, System.currentTimeMillis());
					comboHit = true;
				}
			} else {
				damage = 0;
				TextRenderer.drawEffect(graphics, effectImages[6], collectAliveHeroes()[targetIndex].posX - 15, collectAliveHeroes()[targetIndex].posY - 40, System.currentTimeMillis());
				aliveHeroes[targetIndex].playAnimation();
			}
			hitX[0] = aliveHeroes[targetIndex].posX;
			hitY[0] = aliveHeroes[targetIndex].posY - 20;
			hitValues[0] = damage;
			hitKinds[0] = 1;
			hitNumberCount = 1;
			// killCheck is false, so paintCounter leaves the hp change to step 6.
			killCheck = false;
			battleStep = 4;
			return;
		}
		case 4:
			if (comboHit) {
				paintEnemyCombo(graphics);
				return;
			}
			aliveEnemies[enemyIndex].setPosition(aliveEnemies[enemyIndex].posX, aliveEnemies[enemyIndex].posY);
			battleStep = 5;
			return;
		case 5:
			paintCounter(graphics, aliveEnemies[enemyIndex], collectAliveHeroes()[targetIndex], damage);
			return;
		case 6:
			// Combo damage was applied in paintEnemyCombo, so only a normal hit changes hp here; a
			// lethal one leaves 0 hp and pose 8.
			if (!comboHit) {
				if (aliveHeroes[targetIndex].hp > damage) {
					aliveHeroes[targetIndex].hp -= damage;
					aliveHeroes[targetIndex].playAnimation();
				} else {
					aliveHeroes[targetIndex].sprite.setAction(8);
					aliveHeroes[targetIndex].hp = 0;
				}
			}
			// An enemy with pending hits has its hp floored at 1 and one hit used up, shows a 0
			// number and plays effect 1 at step 7.
			if (aliveEnemies[enemyIndex].pendingHits > 0) {
				bonusDamage = 0;
				if (aliveEnemies[enemyIndex].hp <= 0) {
					aliveEnemies[enemyIndex].hp = 1;
				}
				aliveEnemies[enemyIndex].pendingHits--;
				hitX[0] = aliveEnemies[enemyIndex].posX;
				hitY[0] = aliveEnemies[enemyIndex].posY;
				hitValues[0] = bonusDamage;
				hitKinds[0] = 1;
				hitNumberCount = 1;
				setEffectArrays(damageDigits, hitValues, hitX, hitY, hitKinds);
				battleStep = 7;
				return;
			}
			battleStep = 8;
			return;
		case 7:
			SkillEffect.getInstance().drawSkill(graphics, 1, 2, aliveEnemies[enemyIndex].posX, aliveEnemies[enemyIndex].posY);
			TextRenderer.drawEffect(graphics, effectImages[3], aliveEnemies[enemyIndex].posX, aliveEnemies[enemyIndex].posY - 40,
					System.currentTimeMillis());
			if (!hitNumbersActive && SkillEffect.getInstance().releaseIfDone()) {
				battleStep = 8;
				return;
			}
			break;
		// Per-enemy reset so the next enemy rolls afresh from step 0.
		case 8:
			comboHit = false;
			enemyCounterMode = false;
			needRoll = true;
			animFrame = 0;
			targetIndex = 0;
			scrollPos = 0;
			cursorIndex = 0;
			battleStep = 0;
			enemyIndex++;
			break;
		default:
			break;
		}
	}

	/**
	 * Second strike. The first hit, hitValues[0], cannot take the hero below 1 hp, but the extra
	 * roll, reduced by (defense − armorPierce)%, can kill. A roll of 40 with defense 20 and
	 * armorPierce 5 gives 40 − 15 × 40 / 100 = 34.
	 */
	private void paintEnemyCombo(Graphics graphics) {
		switch (effectStep) {
		case 0:
			graphics.setFont(GameData.font);
			aliveEnemies[enemyIndex].setAction(4);
			collectAliveHeroes()[targetIndex].sprite.setAction(2);
			TextRenderer.drawEffect(graphics, effectImages[4], 100, 60, System.currentTimeMillis());
			setEffectArrays(damageDigits, hitValues, hitX, hitY, hitKinds);
			impactSprite.setAction(0);
			impactSprite.setMode(0);
			impactSprite.setPosition(aliveHeroes[targetIndex].posX + 5, aliveHeroes[targetIndex].posY - 30);
			effectStep = 1;
			return;
		case 1:
			impactSprite.paint(graphics);
			impactSprite.nextFrame();
			TextRenderer.drawEffect(graphics, effectImages[4], 100, 60, System.currentTimeMillis());
			if (aliveEnemies[enemyIndex].isLastStep()) {
				effectStep = 2;
				comboDamage = aliveEnemies[enemyIndex].rollDamage();
				hitValues[1] = comboDamage - (aliveHeroes[targetIndex].defense - aliveEnemies[enemyIndex].armorPierce) * comboDamage / 100;
				hitX[1] = aliveHeroes[targetIndex].posX - 20;
				hitY[1] = aliveHeroes[targetIndex].posY - 20;
				hitKinds[1] = 1;
				hitNumberCount = 2;
				setEffectArrays(damageDigits, hitValues, hitX, hitY, hitKinds);
				if (aliveHeroes[targetIndex].hp > hitValues[0]) {
					aliveHeroes[targetIndex].hp -= hitValues[0];
					aliveHeroes[targetIndex].playAnimation();
				} else {
					aliveHeroes[targetIndex].hp = 1;
					aliveHeroes[targetIndex].sprite.setAction(8);
				}
				if (aliveHeroes[targetIndex].hp > hitValues[1]) {
					aliveHeroes[targetIndex].hp -= hitValues[1];
					aliveHeroes[targetIndex].playAnimation();
					return;
				} else {
					aliveHeroes[targetIndex].sprite.setAction(8);
					aliveHeroes[targetIndex].hp = 0;
					return;
				}
			}
			break;
		case 2:
			aliveEnemies[enemyIndex].sprite.setAction(0);
			effectStep = 3;
			return;
		case 3:
			for (int i = 0; i < enemies.length; i++) {
				Point point = getEnemyFormationPoint(enemies.length, i);
				enemies[i].setPosition(point.x, point.y);
				enemies[i].sprite.setAction(0);
			}
			// Returns to step 8 of paintEnemyAttack once enemies are back in formation.
			effectStep = 0;
			battleStep = 8;
			break;
		default:
			break;
		}
	}

	/**
	 * Restarts the hit sprite over the recorded kill positions.
	 */
	private void setHitMarks(int[] markX, int[] markY) {
		this.hitMarkX = markX;
		this.hitMarkY = markY;
		hitSprite.setAction(0);
		hitSprite.setMode(0);
		hitMarkVisible = true;
	}

	/**
	 * Draws the kill mark at each slot until the hit sprite reaches its last frame, then clears
	 * the slots and hides it. A slot with x or y of 0 counts as empty.
	 */
	private void paintHitMarks(Graphics graphics) {
		if (hitSprite.getFrameCount() == hitSprite.lastFrame + 1) {
			hitMarkVisible = false;
			for (int i = 0; i < hitMarkX.length; i++) {
				hitMarkX[i] = 0;
				hitMarkY[i] = 0;
			}
		}
		if (hitMarkVisible) {
			for (int i = 0; i < hitMarkX.length; i++) {
				if (hitMarkX[i] != 0 && hitMarkY[i] != 0) {
					hitSprite.setPosition(hitMarkX[i], hitMarkY[i]);
					hitSprite.paint(graphics);
				}
			}
			hitSprite.nextFrame();
			return;
		}
	}

	/**
	 * True when any enemy in the battle, living or not, has noEscape set.
	 */
	private boolean hasEscapeBlocker() {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].noEscape) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests defeat before victory and sets state 7 for either. On victory it rolls drops from
	 * enemies[0]'s table only, sums gold and exp over every enemy and grants them at once. Returns
	 * false while both sides have living members.
	 */
	private boolean checkBattleEnd() {
		if (collectAliveHeroes().length == 0) {
			for (int i = 0; i < heroes.length; i++) {
				heroes[i].defending = false;
			}
			for (int i = 0; i < enemies.length; i++) {
				Point point = getEnemyFormationPoint(enemies.length, i);
				enemies[i].setPosition(point.x, point.y);
				enemies[i].sprite.setAction(0);
			}
			state = 7;
			GameScreen.playResultMusic(0);
			return true;
		}
		if (collectAliveEnemies().length == 0) {
			for (int i = 0; i < heroes.length; i++) {
				heroes[i].defending = false;
				heroes[i].resetState();
			}
			Hero enemy = enemies[0];
			int[] drops = new int[3];
			// Each drop is kept when its roll comes in under the chance, so dropChance1 30 keeps
			// the first drop on rolls below 30.
			if (Collide.random(99) < enemy.dropChance1) {
				drops[0] = enemy.dropItem1;
			}
			if (Collide.random(100) < enemy.dropChance2) {
				drops[1] = enemy.dropItem2;
			}
			if (Collide.random(100) < enemy.dropChance3) {
				drops[2] = enemy.dropItem3;
			}
			rewards = drops;
			// Adds onto goldReward and expReward, which endBattle sets back to zero.
			for (int i = 0; i < enemies.length; i++) {
				goldReward += enemies[i].goldGain;
				expReward += enemies[i].expGain;
			}
			// Rewards are granted here, before the victory screen. Every entry in partyRoles
			// gains the full expReward.
			GameData.party[0].coins += goldReward;
			for (int i = 0; i < GameData.partyRoles.length; i++) {
				GameData.partyRoles[i].exp += expReward;
			}
			GameScreen.playResultMusic(1);
			state = 7;
			return true;
		}
		return false;
	}

	/**
	 * Fixed hero slots on the right for one to three heroes, top to bottom. Any other count or
	 * index gives (0, 0).
	 */
	private static Point getFormationPoint(int count, int index) {
		if (count == 1) {
			if (index == 0) {
				return new Point(180, 195);
			}
			return new Point(0, 0);
		}
		if (count == 2) {
			if (index == 0) {
				return new Point(170, 160);
			}
			if (index == 1) {
				return new Point(190, 235);
			}
			return new Point(0, 0);
		}
		if (count == 3) {
			if (index == 0) {
				return new Point(170, 160);
			}
			if (index == 1) {
				return new Point(180, 195);
			}
			if (index == 2) {
				return new Point(190, 235);
			}
			return new Point(0, 0);
		}
		return new Point(0, 0);
	}

	/**
	 * Builds the target pool by targetType. 0 always opens the cursor on one enemy. 1 and 2 pick
	 * two or three enemies only when more are alive, else take them all. 3 takes every enemy. 4
	 * and 7 pick one living hero and 5 one fallen hero when there is more than one. 6 picks three
	 * heroes when more than three live. Pools needing no pick become chosen, and state 5 starts at
	 * once.
	 */
	private void selectSkillTargets() {
		if (!enemyPhase) {
			this.baseDamage = this.currentHero.randomDamage();
			if (currentSkill.targetType == 0) {
				this.candidates = collectAliveEnemies();
				this.chosen = new Actor[1];
				this.displayed = new Actor[1];
				this.selectCount = this.candidates.length;
				for (int i = 0; i < this.displayed.length; i++) {
					this.displayed[i] = this.candidates[i];
				}
				this.changeState((byte) 4);
			} else if (currentSkill.targetType == 1) {
				this.candidates = collectAliveEnemies();
				if (this.candidates.length > 2) {
					this.chosen = new Actor[2];
					this.displayed = new Actor[2];
					for (int i = 0; i < this.displayed.length; i++) {
						this.displayed[i] = this.candidates[i];
					}
					this.selectCount = this.candidates.length;
					this.changeState((byte) 4);
				} else {
					this.chosen = this.candidates;
					this.changeState((byte) 5);
				}
			} else if (currentSkill.targetType == 2) {
				this.candidates = collectAliveEnemies();
				if (this.candidates.length > 3) {
					this.chosen = new Actor[3];
					this.displayed = new Actor[3];
					for (int i = 0; i < this.displayed.length; i++) {
						this.displayed[i] = this.candidates[i];
					}
					this.selectCount = this.candidates.length;
					this.changeState((byte) 4);
				} else {
					this.chosen = this.candidates;
					this.changeState((byte) 5);
				}
			} else if (currentSkill.targetType == 3) {
				this.candidates = collectAliveEnemies();
				this.chosen = this.candidates;
				this.changeState((byte) 5);
			} else if (currentSkill.targetType == 4) {
				this.candidates = collectAliveHeroes();
				if (this.candidates.length > 1) {
					this.chosen = new Actor[1];
					this.displayed = new Actor[1];
					for (int i = 0; i < this.displayed.length; i++) {
						this.displayed[i] = this.candidates[i];
					}
					this.selectCount = this.candidates.length;
					this.changeState((byte) 4);
				} else {
					this.chosen = this.candidates;
					this.changeState((byte) 5);
				}
			} else if (currentSkill.targetType == 5) {
				this.candidates = collectDeadHeroes();
				if (this.candidates.length > 1) {
					this.chosen = new Actor[1];
					this.displayed = new Actor[1];
					for (int i = 0; i < this.displayed.length; i++) {
						this.displayed[i] = this.candidates[i];
					}
					this.selectCount = this.candidates.length;
					this.changeState((byte) 4);
				} else {
					this.chosen = this.candidates;
					this.changeState((byte) 5);
				}
			} else if (currentSkill.targetType == 6) {
				this.candidates = collectAliveHeroes();
				if (this.candidates.length > 3) {
					this.chosen = new Actor[3];
					this.displayed = new Actor[3];
					for (int i = 0; i < this.displayed.length; i++) {
						this.displayed[i] = this.candidates[i];
					}
					this.selectCount = this.candidates.length;
					this.changeState((byte) 4);
				} else {
					this.chosen = this.candidates;
					this.changeState((byte) 5);
				}
			} else if (currentSkill.targetType == 7) {
				this.candidates = collectAliveHeroes();
				if (this.candidates.length > 1) {
					this.chosen = new Actor[1];
					this.displayed = new Actor[1];
					for (int i = 0; i < this.displayed.length; i++) {
						this.displayed[i] = this.candidates[i];
					}
					this.selectCount = this.candidates.length;
					this.changeState((byte) 4);
				} else {
					this.chosen = this.candidates;
					this.changeState((byte) 5);
				}
			}
			// Stored for paintSkillUse step 4, which rolls a crit per target against it.
			this.skillCritChance = this.currentHero.crit;
		}
	}

	/**
	 * Resolves currentItem before update resets itemIndex, then opens a one-slot cursor over the
	 * living heroes.
	 */
	private void selectItemTargets() {
		if (!enemyPhase) {
			currentItem = GameData.consumables.getItem(itemIds[itemIndex]);
			this.candidates = collectAliveHeroes();
			this.chosen = new Actor[1];
			this.displayed = new Actor[1];
			for (int i = 0; i < this.displayed.length; i++) {
				this.displayed[i] = this.candidates[i];
			}
			this.selectCount = this.candidates.length;
			this.changeState((byte) 4);
			return;
		}
	}

	/**
	 * Rebuilds the aliveEnemies cache from enemies in order and returns it. A caller that keeps
	 * the array keeps a snapshot, since the next call makes a new one.
	 */
	private Hero[] collectAliveEnemies() {
		Vector vector = new Vector();
		for (int i = 0; i < enemies.length; i++) {
			if (!enemies[i].isDead()) {
				vector.addElement(enemies[i]);
			}
		}
		vector.trimToSize();
		aliveEnemies = new Hero[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			aliveEnemies[i] = (Hero) vector.elementAt(i);
		}
		vector.removeAllElements();
		return aliveEnemies;
	}

	/**
	 * Rebuilds the aliveHeroes cache the same way from heroes.
	 */
	private Role[] collectAliveHeroes() {
		Vector vector = new Vector();
		for (int i = 0; i < heroes.length; i++) {
			if (!heroes[i].isDead()) {
				vector.addElement(heroes[i]);
			}
		}
		vector.trimToSize();
		aliveHeroes = new Role[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			aliveHeroes[i] = (Role) vector.elementAt(i);
		}
		vector.removeAllElements();
		return aliveHeroes;
	}

	/**
	 * Returns a new array of fallen heroes without touching any cache; the revive check and its
	 * target pool use it.
	 */
	private Role[] collectDeadHeroes() {
		Vector vector = new Vector();
		for (int i = 0; i < heroes.length; i++) {
			if (heroes[i].isDead()) {
				vector.addElement(heroes[i]);
			}
		}
		vector.trimToSize();
		Role[] roles = new Role[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			roles[i] = (Role) vector.elementAt(i);
		}
		vector.removeAllElements();
		return roles;
	}

	// Heroes still able to act this round; ends the heroes' round when none are left
	private Role[] collectReadyHeroes() {
		Vector vector = new Vector();
		// A hero with waitTurns is marked acted and skipped. Each access re-runs
		// collectAliveHeroes, which rebuilds aliveHeroes with the same members, so the index stays
		// valid.
		for (int i = 0; i < collectAliveHeroes().length; i++) {
			if (collectAliveHeroes()[i].waitTurns > 0) {
				collectAliveHeroes()[i].acted = true;
			}
			if (!collectAliveHeroes()[i].acted) {
				vector.addElement(collectAliveHeroes()[i]);
			}
		}
		vector.trimToSize();
		readyHeroes = new Role[vector.size()];
		for (int i = 0; i < readyHeroes.length; i++) {
			readyHeroes[i] = (Role) vector.elementAt(i);
		}
		vector.removeAllElements();
		// With none left it enters the enemy phase itself. Otherwise the first ready hero becomes
		// current, found by typeId through currentHeroIndex.
		if (readyHeroes.length == 0) {
			enemyPhase = true;
			changeState((byte) 5);
		} else {
			currentGroup = readyHeroes[0].typeId;
			currentHero = heroes[currentHeroIndex()];
			readyCount = (byte) readyHeroes.length;
		}
		return readyHeroes;
	}

	/**
	 * Enemy slots on the left for one to five enemies; the fourth and fifth form a second column
	 * at x 90 and 80. Other counts give (0, 0).
	 */
	private static Point getEnemyFormationPoint(int count, int index) {
		if (count == 1) {
			if (index == 0) {
				return new Point(40, 195);
			}
			return new Point(0, 0);
		}
		if (count == 2) {
			if (index == 0) {
				return new Point(50, 160);
			}
			if (index == 1) {
				return new Point(40, 235);
			}
			return new Point(0, 0);
		}
		if (count == 3) {
			if (index == 0) {
				return new Point(50, 160);
			}
			if (index == 1) {
				return new Point(40, 195);
			}
			if (index == 2) {
				return new Point(30, 235);
			}
			return new Point(0, 0);
		}
		if (count == 4) {
			if (index == 0) {
				return new Point(50, 160);
			}
			if (index == 1) {
				return new Point(40, 195);
			}
			if (index == 2) {
				return new Point(30, 235);
			}
			if (index == 3) {
				return new Point(90, 160);
			}
			return new Point(0, 0);
		}
		if (count == 5) {
			if (index == 0) {
				return new Point(50, 160);
			}
			if (index == 1) {
				return new Point(40, 195);
			}
			if (index == 2) {
				return new Point(30, 235);
			}
			if (index == 3) {
				return new Point(90, 160);
			}
			if (index == 4) {
				return new Point(80, 200);
			}
			return new Point(0, 0);
		}
		return new Point(0, 0);
	}
}
