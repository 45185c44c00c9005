/*
 * Interprets compiled event scripts. loadChunk pulls a whole .bin resource into memory, and jumpTo
 * moves the read cursor through the chunk's offset table. Each execute call decodes one opcode
 * with its operands and dispatches it to GameScreen, GameData or the current map. Operands are
 * read in a fixed order per opcode whether or not they are acted on, so the cursor stays aligned
 * with the byte stream. The shared skipping flag forms conditional blocks: test opcodes set it,
 * and while it is true most opcodes consume their operands without acting. Thirty byte registers
 * hold table indexes, and opcode 72 picks one by the current map id.
 */
package com.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ScriptRunner {
	/**
	 * Bytes of the chunk last loaded. Every read indexes it at position with no range test, so
	 * running past its end throws ArrayIndexOutOfBoundsException.
	 */
	private byte[] data;
	/**
	 * Registers are addressed 1-based by opcode 73 and read by opcode 72 at index mapId - 1.
	 */
	private byte[] registers;
	/**
	 * Read cursor into data. Each read helper advances it, and only jumpTo resets it to 0, so
	 * loadChunk alone leaves it where the previous chunk stopped.
	 */
	private int position;
	private int opcode;
	/**
	 * Operand scratch fields. Each case overwrites only the ones it uses, so values from earlier
	 * opcodes stay in the rest.
	 */
	private byte byteArg1;
	private byte byteArg2;
	private byte byteArg3;
	private byte byteArg4;
	private byte byteArg5;
	private byte byteArg6;
	private byte byteArg7;
	private int intArg1;
	private int intArg2;
	private int intArg3;
	private int intArg4;
	private int intArg5;
	/**
	 * Strings decoded by the text opcodes. Opcode 1 drops both references before asking for a
	 * collection.
	 */
	private String text1;
	private String text2;
	/**
	 * Condition flag. The tests 38, 40, 76-79, 93, 98 and 102 set it, 39 clears it, and 62 toggles
	 * it. While it is true, operands are still consumed but nearly every action is suppressed.
	 */
	private boolean skipping;

	public ScriptRunner() {
		// Registers start at zero, so an opcode 72 that runs before any 73 jumps through table
		// entry 0.
		registers = new byte[30];
	}

	/**
	 * Builds the name as scriptPath + index + ".bin", so index 3 gives scriptPath followed by
	 * "3.bin". It reads once into a 64 KiB buffer and keeps only the byte count that call
	 * returned, copied into an array of exactly that size. An IOException is printed and leaves
	 * bytesRead at 0, which gives an empty chunk.
	 */
	public final void loadChunk(int chunkIndex) {
		byte[] bytes = new byte[65536];
		int bytesRead = 0;
		try {
			InputStream in = getClass().getResourceAsStream(
					new StringBuffer().append(GameData.scriptPath)
							.append(chunkIndex).append(".bin").toString());
			bytesRead = in.read(bytes);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(bytes, 0, bytesRead);
		data = buffer.toByteArray();
	}

	/**
	 * Decodes exactly one instruction per call. It reads the opcode, then that opcode's operands
	 * in the order shown, and only then checks skipping. Callers drive it repeatedly. An opcode
	 * with no case consumes just its own byte and does nothing.
	 */
	public final void execute(GameScreen screen) {
		// readByte is signed, so opcode bytes 0x80 and above come out negative and match no case.
		opcode = readByte();
		switch (opcode) {
		case 0:
			// Opcode 0 consumes one operand and takes no action.
			byteArg1 = readByte();
			break;
		case 1:
			if (!skipping) {
				// Releases both cached strings, hints the collector, then sets missionId to 1.
				text1 = text2 = null;
				System.gc();
				GameScreen.missionId = 1;
			}
			break;
		case 2:
			byteArg1 = readByte();
			intArg1 = readInt();
			intArg2 = readInt();
			if (!skipping)
				GameScreen.startFx(byteArg1, intArg1, intArg2);
			break;
		case 3:
			byteArg1 = readByte();
			intArg1 = readInt();
			byteArg2 = readByte();
			byteArg3 = readByte();
			text1 = readString();
			text2 = readString();
			if (!skipping)
				GameScreen.showBubble(byteArg1, intArg1, byteArg2,
						byteArg3, text1, text2);
			break;
		case 4:
			byteArg1 = readByte();
			if (!skipping)
				GameScreen.loadMap(byteArg1);
			break;
		case 5:
			text1 = readString();
			if (!skipping)
				GameScreen.showMessage(text1, true);
			break;
		case 6:
			intArg1 = readInt();
			if (!skipping)
				screen.playFx(intArg1);
			break;
		case 7:
			intArg1 = readInt();
			intArg2 = readInt();
			// readByte sign-extends into the int operand, so a stored 0xFF reaches placeNpc as -1.
			intArg3 = readByte();
			if (!skipping)
				screen.placeNpc(intArg1, intArg2, intArg3);
			break;
		case 8:
			intArg1 = readByte();
			if (!skipping)
				screen.openMenu(intArg1, true);
			break;
		case 9:
			byteArg1 = readByte();
			byteArg2 = readByte();
			intArg1 = readInt();
			byteArg3 = readByte();
			byteArg5 = readByte();
			if (!skipping)
				screen.setQuestEntry(byteArg1, byteArg2, intArg1, byteArg3,
						byteArg5);
			break;
		case 10:
			byteArg1 = readByte();
			intArg1 = readInt();
			intArg2 = readInt();
			byteArg2 = readByte();
			if (!skipping)
				GameScreen.placeMember(byteArg1, intArg1, intArg2, byteArg2);
			break;
		case 11:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				GameScreen.addItemCount(byteArg1, byteArg2);
			break;
		case 12:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				screen.startBattleAt(byteArg1, byteArg2);
			break;
		case 13:
			byteArg1 = readByte();
			if (!skipping)
				GameScreen.addExp(byteArg1);
			break;
		case 14:
			byteArg1 = readByte();
			if (!skipping)
				GameScreen.subtractExp(byteArg1);
			break;
		case 15:
			byteArg1 = readByte();
			if (!skipping)
				GameScreen.addScore(byteArg1);
			break;
		case 16:
			byteArg1 = readByte();
			intArg1 = readInt();
			intArg2 = readInt();
			byteArg2 = readByte();
			byteArg3 = readByte();
			if (!skipping)
				screen.startMove(byteArg1, intArg1, intArg2, byteArg2,
						byteArg3);
			break;
		case 17:
			byteArg1 = readByte();
			byteArg2 = readByte();
			intArg1 = readInt();
			byteArg3 = readByte();
			intArg2 = readInt();
			byteArg5 = readByte();
			byteArg6 = readByte();
			if (!skipping)
				screen.addActorFromTable(byteArg1, byteArg2, intArg1,
						byteArg3, intArg2, byteArg5, byteArg6);
			break;
		case 18:
			byteArg1 = readByte();
			byteArg2 = readByte();
			intArg1 = readInt();
			byteArg3 = readByte();
			intArg2 = readInt();
			byteArg5 = readByte();
			intArg3 = readInt();
			byteArg6 = readByte();
			byteArg7 = readByte();
			if (!skipping)
				screen.addActor(byteArg1, byteArg2, intArg1, byteArg3,
						intArg2, byteArg5, intArg3, byteArg6, byteArg7);
			break;
		case 19:
			byteArg1 = readByte();
			if (!skipping)
				GameScreen.clearNpcState(byteArg1);
			break;
		case 20:
			byteArg1 = readByte();
			if (!skipping)
				GameScreen.removeNpc(byteArg1);
			break;
		case 21:
			byteArg1 = readByte();
			intArg1 = readInt();
			byteArg2 = readByte();
			byteArg3 = readByte();
			intArg2 = readInt();
			intArg3 = readInt();
			intArg4 = readInt();
			intArg5 = readInt();
			if (!skipping)
				screen.addMonster(byteArg1, intArg1, byteArg2, byteArg3,
						intArg2, intArg3, intArg4, intArg5);
			break;
		case 22:
			byteArg1 = readByte();
			intArg1 = readInt();
			byteArg3 = readByte();
			byteArg5 = readByte();
			byteArg6 = readByte();
			intArg2 = readInt();
			intArg3 = readInt();
			byteArg7 = readByte();
			if (!skipping)
				GameScreen.moveCamera(byteArg1, intArg1, byteArg3,
						byteArg5, byteArg6, intArg2, intArg3, byteArg7);
			break;
		case 23:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				screen.selectPath(byteArg1, byteArg2);
			break;
		case 24:
			byteArg1 = readByte();
			if (!skipping)
				GameScreen.lockDoor(byteArg1);
			break;
		case 25:
			byteArg1 = readByte();
			byteArg2 = readByte();
			intArg1 = readInt();
			byteArg3 = readByte();
			byteArg5 = readByte();
			byteArg6 = readByte();
			if (!skipping)
				screen.startSlide(byteArg1, byteArg2, intArg1,
						byteArg3, byteArg5, byteArg6);
			break;
		case 26:
			byteArg1 = readByte();
			byteArg2 = readByte();
			intArg1 = readInt();
			byteArg3 = readByte();
			intArg2 = readInt();
			byteArg5 = readByte();
			byteArg6 = readByte();
			byteArg7 = readByte();
			if (!skipping)
				screen.spawnActor(byteArg1, byteArg2, intArg1,
						byteArg3, intArg2, byteArg5, byteArg6, byteArg7);
			break;
		case 27:
			byteArg1 = readByte();
			byteArg2 = readByte();
			intArg1 = readInt();
			byteArg3 = readByte();
			intArg2 = readInt();
			byteArg5 = readByte();
			intArg3 = readInt();
			byteArg6 = readByte();
			byteArg7 = readByte();
			// Opcode 27 is the only one that fills byteArg4. It is read last but passed as the
			// tenth argument.
			byteArg4 = readByte();
			if (!skipping)
				screen.addFlaggedActor(byteArg1, byteArg2, intArg1, byteArg3,
						intArg2, byteArg5, intArg3, byteArg6, byteArg7,
						byteArg4);
			break;
		case 28:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				screen.removeActor(byteArg1, byteArg2);
			break;
		case 29:
			byteArg1 = readByte();
			intArg1 = readInt();
			if (!skipping)
				GameData.currentMap.setObjectState(byteArg1, intArg1);
			break;
		case 30:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				GameScreen.moveAllNpcs(byteArg1, byteArg2);
			break;
		case 31:
			if (!skipping)
				screen.startFlying();
			break;
		case 32:
			if (!skipping)
				screen.clearFlyFlag();
			break;
		case 33:
			byteArg1 = readByte();
			intArg1 = readInt();
			byteArg3 = readByte();
			if (!skipping)
				GameData.currentMap.placeObject(byteArg1, intArg1, byteArg3);
			break;
		case 34:
			text1 = readString();
			text2 = readString();
			if (!skipping)
				screen.showChoice(text1, text2);
			break;
		case 35:
			intArg1 = readInt();
			if (!skipping)
				GameScreen.jumpToMap(intArg1);
			break;
		case 36:
			byteArg1 = readByte();
			byteArg2 = readByte();
			byteArg3 = readByte();
			intArg1 = readInt();
			byteArg5 = readByte();
			byteArg6 = readByte();
			byteArg7 = readByte();
			if (!skipping)
				screen.setMapItem(byteArg1, byteArg2, byteArg3,
						intArg1, byteArg5, byteArg6, byteArg7);
			break;
		case 37:
			if (!skipping)
				screen.enableAutoMove();
			break;
		case 38:
			byteArg1 = readByte();
			byteArg2 = readByte();
			byteArg3 = readByte();
			// For types 0 and 1, the scan stops at the first slot holding itemId with at least
			// requiredCount, which leaves skipping false. If no slot matches, every pass sets it
			// true. An empty slot array, or a type above 2, leaves it false.
			if (!skipping) {
				byte itemType = byteArg1;
				byte itemId = byteArg2;
				byte requiredCount = byteArg3;
				skipping = false;
				if (itemType < 2) {
					for (int i = 0; i < GameData.party[0].inventory.items[itemType].length; i++)
						if (GameData.party[0].inventory.items[itemType][i] != itemId
								|| GameData.party[0].inventory.counts[itemType][i] < requiredCount) {
							skipping = true;
						} else {
							skipping = false;
							break;
						}
				} else if (itemType == 2) {
					for (int i = 0; i < GameData.party[0].inventory.items[itemType].length; i++) {
						if (GameData.party[0].inventory.counts[itemType][(itemId - 1)] < requiredCount) {
							skipping = true;
						} else {
							skipping = false;
							break;
						}
					}
				}
				// removeEquipment runs for type 1 whatever the check found.
				if (itemType == 1)
					GameData.party[0].inventory.removeEquipment(itemId);
			}
			break;
		case 39:
			skipping = false;
			break;
		case 40:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping) {
				byte typeId = byteArg1;
				byte level = byteArg2;
				// Passes when any party member has this typeId at this level or above. Example:
				// types {1,2} with levels {5,9} and operands 2 and 8. Member 0 sets true, then
				// member 1 matches, resets it to false and breaks. An empty party leaves it false.
				skipping = false;
				for (int i = 0; i < GameData.party.length; i++) {
					if ((GameData.party[i].typeId != typeId)
							|| (GameData.party[i].level < level)) {
						skipping = true;
					} else {
						skipping = false;
						break;
					}
				}
			}
			break;
		case 41:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				screen.setActorState(byteArg1, byteArg2);
			break;
		case 42:
			byteArg1 = readByte();
			if (!skipping)
				GameScreen.setStoryFlag(byteArg1);
			break;
		case 43:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				GameScreen.setNpcDirection(byteArg1, byteArg2);
			break;
		case 44:
			intArg1 = readInt();
			if (!skipping)
				GameScreen.setCountdown(intArg1);
			break;
		case 45:
			intArg1 = readInt();
			if (!skipping)
				GameScreen.waitFrames(intArg1);
			break;
		case 46:
			byteArg1 = readByte();
			if (!skipping)
				GameScreen.setSceneMode(byteArg1);
			break;
		case 47:
			intArg1 = readInt();
			intArg2 = readInt();
			intArg3 = readInt();
			intArg4 = readInt();
			intArg5 = readInt();
			if (!skipping)
				GameScreen.showEffectRect(intArg1, intArg2, intArg3, intArg4,
						intArg5);
			break;
		case 48:
			if (!skipping)
				GameScreen.fadeOut();
			break;
		case 49:
			if (!skipping)
				GameScreen.fadeIn();
			break;
		case 50:
			if (!skipping)
				GameScreen.stopMusic();
			break;
		case 51:
			if (!skipping)
				GameScreen.lockInput();
			break;
		case 52:
			if (!skipping)
				GameScreen.unlockInput();
			break;
		case 53:
			intArg1 = readInt();
			intArg2 = readInt();
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping) {
				GameData.currentMap.slotX[byteArg2 - 1] = intArg1;
				GameData.currentMap.slotY[byteArg2 - 1] = intArg2;
				GameData.currentMap.slotFrame[byteArg2 - 1] = byteArg1;
				GameData.currentMap.slotCount = byteArg2;
			}
			break;
		case 54:
			if (!skipping)
				GameData.currentMap.slotCount = 0;
			break;
		case 55:
			intArg1 = readInt();
			intArg2 = readInt();
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				GameScreen.setMarker(intArg1, intArg2, byteArg1,
						byteArg2);
			break;
		case 56:
			if (!skipping)
				GameScreen.clearQuestEntry();
			break;
		case 57:
			if (!skipping)
				GameScreen.openSaveStore();
			break;
		case 58:
			if (!skipping)
				GameScreen.releaseMainMenu();
			break;
		case 59:
			// Opcode 59 only consumes its nine operand bytes, and 60 has no operands.
			intArg1 = readInt();
			intArg2 = readInt();
			byteArg1 = readByte();
			break;
		case 60:
			break;
		case 61:
			intArg1 = readInt();
			intArg2 = readInt();
			if (!skipping)
				GameData.currentMap.moveView(intArg1, intArg2);
			break;
		case 62:
			// Opcode 62 flips the flag and acts as an else: a block skipped before it runs after
			// it, and the reverse.
			if (skipping)
				skipping = false;
			else
				skipping = true;
			break;
		case 63:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				GameScreen.setNpcVisible(byteArg1, byteArg2);
			break;
		case 64:
			intArg1 = readInt();
			if (!skipping)
				GameScreen.playMusic(intArg1);
			break;
		case 65:
			if (!skipping)
				screen.showNoSwim();
			break;
		case 66:
			text1 = readString();
			if (!skipping)
				GameScreen.showNotice(text1);
			break;
		case 67:
			byteArg1 = readByte();
			text1 = readString();
			intArg1 = readInt();
			if (!skipping)
				screen.showCard(byteArg1, text1, intArg1);
			break;
		case 68:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				GameScreen.setNpcAction(byteArg1, byteArg2);
			break;
		case 69:
			byteArg1 = readByte();
			byteArg2 = readByte();
			// Opcode 69 consumes two bytes and has no effect either way.
			if (!skipping)
				break;
			break;
		case 70:
			byteArg1 = readByte();
			intArg1 = readInt();
			intArg2 = readInt();
			byteArg2 = readByte();
			if (!skipping)
				screen.moveNpcTo(byteArg1, intArg1, intArg2,
						byteArg2);
			break;
		case 71:
			byteArg1 = readByte();
			// Party members are numbered from 1. A zero second operand hides the member, and any
			// other value shows it.
			byteArg2 = readByte();
			if (!skipping)
				if (byteArg2 == 0)
					GameData.party[(byteArg1 - 1)].visible = false;
				else
					GameData.party[(byteArg1 - 1)].visible = true;
			break;
		case 72:
			intArg1 = readInt();
			if (!skipping) {
				// The entry index comes from the register for the current map, so on map 2 it
				// jumps through the table entry named by registers[1]. jumpTo also resets the
				// cursor that loadChunk left in place.
				loadChunk(intArg1);
				jumpTo(registers[GameData.currentMap.mapId - 1]);
			}
			break;
		case 73:
			byteArg1 = readByte();
			byteArg2 = readByte();
			// Register numbers are 1-based: operand 1 writes registers[0], and 0 or 31 falls
			// outside the array.
			if (!skipping)
				registers[byteArg1 - 1] = byteArg2;
			break;
		case 74:
			byteArg1 = readByte();
			if (!skipping)
				screen.setFollower(byteArg1);
			break;
		case 75:
			byteArg1 = readByte();
			if (!skipping)
				GameScreen.missionIndex = byteArg1;
			break;
		case 76:
			byteArg1 = readByte();
			// Tests 76-79 compare missionIndex with the operand by ==, >, < and != in turn. They
			// run only while not skipping, so once a test fails, later tests cannot reset the flag
			// until 39 or 62. Tests in a row therefore combine as an AND.
			if (!skipping) {
				skipping = false;
				if (GameScreen.missionIndex == byteArg1)
					skipping = false;
				else
					skipping = true;
			}
			break;
		case 77:
			byteArg1 = readByte();
			if (!skipping) {
				skipping = false;
				if (GameScreen.missionIndex > byteArg1)
					skipping = false;
				else
					skipping = true;
			}
			break;
		case 78:
			byteArg1 = readByte();
			if (!skipping) {
				skipping = false;
				if (GameScreen.missionIndex < byteArg1)
					skipping = false;
				else
					skipping = true;
			}
			break;
		case 79:
			byteArg1 = readByte();
			if (!skipping) {
				skipping = false;
				if (GameScreen.missionIndex != byteArg1)
					skipping = false;
				else
					skipping = true;
			}
			break;
		case 80:
			if (!skipping)
				screen.playMapMusic();
			break;
		case 81:
			byteArg1 = readByte();
			byteArg2 = readByte();
			byteArg3 = readByte();
			if (!skipping)
				screen.setTile(byteArg1, byteArg2, byteArg3);
			break;
		case 82:
			if (!skipping)
				screen.closeDialog();
			break;
		case 83:
			if (!skipping)
				GameScreen.startTutorial();
			break;
		case 84:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				GameScreen.scrollCamera(byteArg1, byteArg2);
			break;
		case 85:
			byteArg1 = readByte();
			if (!skipping)
				jumpTo(byteArg1);
			break;
		case 86:
			if (!skipping) {
				// Sets four skill ids and raises level by 40 before the 40 levelUp calls, so each
				// call sees the raised level. For example, level 5 becomes 45 first.
				GameData.party[0].skillIds = new byte[] { 3, 6, 9, 12, 0, 0, 0, 0, 0, 0 };
				GameData.party[0].level += 40;
				for (int i = 0; i < 40; i++)
					GameData.party[0].levelUp();
			}
			break;
		case 87:
			if (!skipping) {
				// Resets the leader to a single skill, level 1 and zero experience, then calls
				// resetStats.
				GameData.party[0].skillIds = new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
				GameData.party[0].level = 1;
				GameData.party[0].exp = 0;
				GameData.party[0].resetStats();
			}
			break;
		case 88:
			// Opcode 88 does not check skipping, so it ends the script even inside a skipped
			// block.
			screen.endScript();
			break;
		case 89:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				GameScreen.swapNpcs(byteArg1, byteArg2);
			break;
		case 90:
			if (!skipping)
				GameScreen.startShake();
			break;
		case 91:
			text1 = readString();
			if (!skipping)
				GameScreen.showTitle(text1);
			break;
		case 92:
			if (!skipping)
				GameScreen.gameState = 8;
			break;
		case 93:
			if (!skipping) {
				skipping = false;
				// Opcode 93 passes only when sound is on.
				if (GameData.soundOn)
					skipping = false;
				else
					skipping = true;
			}
			break;
		case 94:
			byteArg1 = readByte();
			if (!skipping)
				GameData.party[0].inventory.addConsumable(byteArg1);
			break;
		case 95:
			intArg1 = readInt();
			if (!skipping)
				GameScreen.delay(intArg1);
			break;
		case 96:
			byteArg1 = readByte();
			if (!skipping)
				GameScreen.setPlayerDirection(byteArg1);
			break;
		case 97:
			if (!skipping)
				screen.openShop();
			break;
		case 98:
			intArg1 = readInt();
			// Continues only if experience is at least the operand; 102 does the same with
			// hitBonus.
			if (!skipping) {
				int requiredExp = intArg1;
				skipping = false;
				if (GameData.party[0].exp >= requiredExp)
					skipping = false;
				else
					skipping = true;
			}
			break;
		case 99:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				screen.joinParty(byteArg1, byteArg2);
			break;
		case 100:
			byteArg1 = readByte();
			intArg1 = readInt();
			intArg2 = readInt();
			byteArg2 = readByte();
			byteArg3 = readByte();
			byteArg5 = readByte();
			if (!skipping)
				screen.moveNpcPath(byteArg1, intArg1, intArg2,
						byteArg2, byteArg3, byteArg5);
			break;
		case 101:
			byteArg1 = readByte();
			if (!skipping)
				GameScreen.setChapter(byteArg1);
			break;
		case 102:
			intArg1 = readInt();
			if (!skipping) {
				int requiredHit = intArg1;
				skipping = false;
				if (GameData.party[0].hitBonus >= requiredHit)
					skipping = false;
				else
					skipping = true;
			}
			break;
		case 103:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				GameScreen.setNpcEntry(byteArg1, byteArg2);
			break;
		case 104:
			byteArg1 = readByte();
			byteArg2 = readByte();
			if (!skipping)
				GameScreen.setNpcSprite(byteArg1, byteArg2);
			break;
		case 105:
			if (!skipping)
				screen.showGameOver();
			break;
		case 106:
			// Opcode 106 takes no operands from the stream. Its position and map come from
			// GameScreen's saved values and are fetched even while skipping.
			intArg1 = GameScreen.getSavedX();
			intArg2 = GameScreen.getSavedY();
			byteArg1 = GameScreen.getSavedMap();
			if (!skipping) {
				GameScreen.uiAssets.resetState();
				GameScreen.placeMember(1, intArg1, intArg2, 2);
				GameScreen.loadMap(byteArg1);
			}
			break;
		case 107:
			byteArg1 = readByte();
			byteArg2 = readByte();
			intArg1 = readInt();
			intArg2 = readInt();
			if (!skipping)
				screen.teleport(byteArg1, byteArg2, intArg1, intArg2);
			break;
		}
	}

	/** The 30 script registers, for a save. */
	public final byte[] getRegisters() {
		// Returns the live array, so writes through it change where opcode 72 jumps.
		return registers;
	}

	// jumps to the offset stored in the chunk's table of little-endian 16-bit entries
	protected final void jumpTo(byte index) {
		// Entries start at byte 0, two bytes per index, so index 2 reads bytes 4 and 5. The offset
		// is added to the position just after the entry, not to the chunk start. With bytes 0x20
		// 0x00, the cursor lands at 6 + 32 = 38.
		position = 0;
		skip(index * 2);
		byte[] bytes = new byte[2];
		for (int i = 0; i < 2; i++)
			bytes[i] = data[(position++)];
		int offset = bytes[0] & 0xFF;
		for (int i = 1; i < 2; i++)
			offset += (bytes[1] << 8);
		skip(offset);
	}

	private byte readByte() {
		// Returns the raw signed byte and advances by one.
		return data[(position++)];
	}

	private int readInt() {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++)
			bytes[i] = data[(position++)];
		// Little-endian: the low byte is masked to 0-255, and the next three are added shifted by
		// 8, 16 and 24. For example, bytes 10 01 00 00 give 16 + 256 = 272.
		int value = bytes[0] & 0xFF;
		for (int i = 1; i < 4; i++)
			value += (bytes[i] << (i << 3));
		return value;
	}

	// reads a 16-bit length followed by UTF-8 encoded characters
	private String readString() {
		// The length is a big-endian count of bytes, not of characters. & binds tighter than |, so
		// the mask applies only to the second byte.
		int length = data[(position++)] << 8 | data[(position++)] & 0xFF;
		// Sized by the byte count, which is never below the number of chars produced: one char per
		// byte at most, or two for a four-byte sequence.
		char[] characters = new char[length];
		int bytesRead = 0;
		int charCount = 0;
		while (bytesRead < length)
			if (data[position] >>> 7 == 0) {
				characters[(charCount++)] = ((char) data[(position++)]);
				bytesRead++;
			} else if ((data[position] < -32) && (data[position] >= -64)) {
				// Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
				characters[(charCount++)] = ((char) (
						(data[(position++)] & 0x1F) << 6 | data[(position++)]
								& 0x3F));
				bytesRead += 2;
			} else if ((data[position] < -16) && (data[position] >= -32)) {
				characters[(charCount++)] = ((char) (
						(data[(position++)] & 0xF) << 12
								| (data[(position++)] & 0x3F) << 6 | data[(position++)]
								& 0x3F));
				bytesRead += 3;
			} else if ((data[position] < -8) && (data[position] >= -16)) {
				// Four bytes hold a code point past U+FFFF, kept as a surrogate pair.
				int code = (data[(position++)] & 0x7) << 18 | (data[(position++)] & 0x3F) << 12
						| (data[(position++)] & 0x3F) << 6 | data[(position++)] & 0x3F;
				// Example: U+1F600 gives 0xD7C0 + 0x7D = 0xD83D and 0xDC00 | 0x200 = 0xDE00. The
				// 0xD7C0 base already folds in the subtraction of 0x10000.
				characters[(charCount++)] = ((char) (0xD7C0 + (code >> 10)));
				characters[(charCount++)] = ((char) (0xDC00 | code & 0x3FF));
				bytesRead += 4;
			}
		// Only the first charCount chars form the string.
		return new String(characters, 0, charCount);
	}

	private void skip(int skip) {
		// Moves the cursor with no range test. jumpTo uses it both for the table index and for the
		// offset.
		position += skip;
	}
}
