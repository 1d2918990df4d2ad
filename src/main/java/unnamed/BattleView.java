package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Battle screen. Monsters act through performAiTurn. Party members get the command menu and a
 * panel in the bottom row.
 */
public final class BattleView extends Screen {

	private int[] iconIds = new int[GameUtil.slots];

	public final short[] itemKinds = new short[]{0, 1, 2, 3, 4, 5};

	private RingBuffer units = new RingBuffer(10);
	private boolean loading; // indicates whether it's still loading
	private int frameCount;

	// layout constants
	private static final int groundY = 150; // y of floor of battle area

	private int firstSlotX = 15; // x of the first unit panel

	public String mapName;
	private TiledImage tileSet;
	private byte[] tileData = null;
	private int mapWidth, mapHeight;

	private int rowY; // top of the unit panel row

	// unit data
	private int partyCount; // number of counted party members
	private int monsterCount; // number of counted monsters

	private Fighter activeUnit; // the unit whose turn it currently is

	private boolean actionPending; // set while units are still busy with an action
	private boolean escaped; // indicates whether there was an escape
	private boolean summaryShown; // indicates whether battle summary has been shown

	private int animTick;

	private Vector commandList = null;
	private Vector magicList = null;
	private Vector itemList = null;
	private Vector targetList = null;

	private ListMenu menu = null;

	public BattleView(Game target) {
		super(target);
		commandList = null;
		magicList = null;
		itemList = null;
		targetList = null;
		menu = null;
	}

	// called when new unit is added to this Battle screen
	public final void addUnit(Fighter unit) {
		unit.poseEnabled = true;
		// The index is the unit's position in the list. markTargets and startAction address units by
		// it.
		unit.battleIndex = units.count;
		if (unit.isMonster) {
			monsterCount++;
		} else {
			partyCount++;
		}
		unit.tickStatus(true);
		unit.poseEnabled = true;
		unit.finished = false;
		units.add(unit);
	}

	private void drawUnits() {
		TiledImage image;
		int iconIndex = 0; // index into icon ids
		int x = firstSlotX;
		image = Assets.getImage("system_0"); // draw background sprite to backbuffer
		rowY = groundY - image.getHeight();
		image.drawFull(game.map.buffers[0], 0, rowY);
		for (int i = 0; i < units.count; i++) {
			Fighter unit = (Fighter) units.peekAt(i);
			if (unit.isMonster) {
				continue;
			}
			if (!GameUtil.iconMode) { // if not using icons, draw character sprite into backbuffer
				game.map.buffers[0].setColor(0x6e, 0x32, 0x18);
				game.map.buffers[0].setClip(0, 0, 128, 150);

				image = Assets.getImage(unit.spriteName);
				image.drawTile(game.map.buffers[0], 0, x - 2, rowY + 19 - image.getHeight());
			} else {
				// iconIndex only advances for party members. This matches the order in which
				// setBattleActive fills iconIds.
				image = Assets.getImage("system_4_" + iconIds[iconIndex++]);
				// Centers the icon in the 41 px panel. A 25 px wide icon starts at x - 12 + 8.
				image.drawFull(game.map.buffers[0], x - 12 + (41 - image.getWidth()) / 2, rowY + 3);
			}
			Assets.getImage("system_1").drawFull(game.map.buffers[0], x - 12, rowY + 19);
			// Maximum values are baked into the back buffer once. paint overlays the current
			// values every frame, so its x steps must match these.
			GameUtil.drawNumber(game.map.buffers[0], "system_5", x + 29, rowY + 19, unit.getStat(2, 3), false); // add max HP
			Assets.getImage("system_5").drawTile(game.map.buffers[0], 10, x + 11, rowY + 19 + 1); // draw slash.
			GameUtil.drawNumber(game.map.buffers[0], "system_5", x + 29, rowY + 28, unit.getStat(4, 3), false); // add max MP
			Assets.getImage("system_5").drawTile(game.map.buffers[0], 10, x + 11, rowY + 28 + 1); // draw slash.
			x += 41; // move to next unit
		}
	}

	// handles the player's menu choices for the active unit
	private void processMenuAction() {
		int selection;

		if (!game.transition.isDone()) {
			return;
		}

		selection = menu.handleKeys();
		if (menu.currentList == 1 && selection == 2) { // a command was chosen in the main menu
			if (menu.cursor == 0) { // basic attack
				collectUnits(targetList, true, false);
			}
			if (menu.cursor == 1 || menu.cursor == 2) {
				if (menu.cursor == 1) { // magic
					if (activeUnit.statusValues[12] < 0) { // if silenced
						game.showMessage(-1, "不能施法", null, true);
						menu.pendingAction = 0;
					} else {
						if (activeUnit.skills.length >= 1) {
							Assets.fillItems(activeUnit.skills, magicList, 4);
							for (int i2 = 0; i2 < magicList.size(); i2++) {
								// drop entries that cost more than the unit's current MP
								if (((Item) magicList.elementAt(i2)).values[2] > activeUnit.getStat(5, 0)) {
									// Stepping back keeps the element that slid into this slot
									// from being skipped.
									magicList.removeElementAt(i2--);
								}
							}
							if (magicList.size() < 1) {
								game.showMessage(-1, "无法使用", null, true);
								menu.pendingAction = 0;
							}
						} else {
							game.showMessage(-1, "无" + GameUtil.magicLabel, null, true);
							menu.pendingAction = 0;
						}
					}
				} else { // item
					Assets.listHeldItems(itemKinds, itemList, 4);
				}
			}
			if (menu.cursor == 3) { // escape
				if ((game.mode == 1) && (GameUtil.random(100) <= GameUtil.escapeChance)) {
					activeUnit.showAura = false;
					activeUnit = null;
					escaped = true;
					for (int i2 = 0; i2 < units.count; i2++) {
						Fighter enemy = (Fighter) units.peekAt(i2);
						if (!enemy.isMonster && !enemy.isDefeated) {
							enemy.enqueueCommand(8, 0, 0, 0); // escape.
							enemy.nextAction();
						}
					}
				} else { // escaping failed
					activeUnit.showAura = false;
					activeUnit = null;
					game.showMessage(-1, "逃跑失败", null, true);
				}
			}
		}
		if (menu.currentList == 2 || menu.currentList == 3) {
			if (selection == 2) { // an entry was confirmed
				Item item = (Item) menu.selected;
				// type > 3 selects the monsters, and type % 4 > 1 selects dead units. For example,
				// type 6 targets dead monsters.
				int type = menu.currentList == 2 ? item.kind - 20 : item.kind;
				if (!collectUnits(targetList, type > 3, (type % 4) > 1)) {
					game.showMessage(-1, "无法使用", null, true);
					menu.pendingAction = 0;
				}
			}
		}

		if (menu.currentList == 4) { // target selection
			int parentList = menu.getHistoryId(1);
			if (selection < 2) { // cursor still moving
				if (parentList == 0) {
					markTargets(((Fighter) menu.selected).battleIndex, false);
				}
				if (parentList > 0) {
					Item item = (Item) menu.getHistoryItem(1);
					int type = menu.currentList == 2 ? item.kind - 20 : item.kind;
					int targetIndex = ((Fighter) menu.selected).battleIndex;
					// Kinds 1, 3, 21 and 23 highlight every party member. Kinds 5 and 25
					// highlight every monster.
					if (type == 1 || type == 3 || type == 21 || type == 23) {
						targetIndex = -1;
					} else if (type == 5 || type == 25) {
						targetIndex = -2;
					}
					markTargets(targetIndex, type % 4 > 1);
				}
			}
			if (selection == 2) { // target confirmed
				int command;

				// -3 matches no index, so every highlight is cleared.
				markTargets(-3, false); // clear highlights

				command = menu.getCursorValue(2);
				if (command == 0) {
					activeUnit.startAction(1, units, ((Fighter) menu.selected).battleIndex, false, 0);
				}
				if (command > 0) {
					Item item = (Item) menu.getHistoryItem(1);
					int type = command == 1 ? item.kind - 20 : item.kind;
					int targetIndex = ((Fighter) menu.selected).battleIndex;
					// Odd types hit a whole side: -2 when type > 3, otherwise -1.
					if (type % 2 == 1) {
						targetIndex = type > 3 ? -2 : -1;
					}
					activeUnit.startAction(command + 1, units, targetIndex, type % 4 > 1, item.id);
				}
				activeUnit.showAura = false; // unit ended its action
				// Clearing activeUnit lets update pick the next unit.
				activeUnit = null;
			}
			if (selection == 3) { // cancelled
				markTargets(-3, false); // clear highlights
			}
		}
	}

	public final boolean paintOverlay(Graphics g) {
		if (!game.transition.isDone()) {
			// true while resources are still loading.
			return true;
		}

		if (menu.slideState == 1) {
			menu.slide -= 7; // slide the menu in
			return false;
		}
		return false;
	}

	// controls how list items are drawn
	public final boolean paintCell(Graphics g, int selection, Object entry, int x, int y) {
		int cx, numberOffset, iconOffset, width, level;
		String name;

		if (menu.currentList != 2 && menu.currentList != 3) {
			return false;
		}
		if (!(entry instanceof Item)) {
			return true;
		}

		Item item = (Item) entry;
		int[] rect = GameUtil.drawItemIcon(g, x, y, item);
		// Centers 8 px digits in a cell. With fontHeight 16 this gives 4, and the 12 px icon offset
		// gives 4 as well.
		numberOffset = Math.abs(FontConfig.fontHeight - 8) / 2;
		iconOffset = Math.abs(FontConfig.fontHeight - 12) / 2 + 1 + 1;

		// draw item name text centered after the icon
		name = item.name;
		cx = rect[0] + rect[2] + (90 - GameUtil.textWidth(name)) / 2;
		GameUtil.drawText(g, name, cx, y);

		if (menu.currentList == 2) {
			GameUtil.drawNumber(g, "system_11", x + 99, y + numberOffset, item.values[2], false);
			cx = x + 115 - 15;
			Assets.getImage("system_13").drawFull(g, cx, y + iconOffset);
		}
		if (menu.currentList == 3) {
			width = rect[0] + rect[2];
			level = item.quantity;
			// Levels below 1 are shown as 1.
			if (level <= 0) {
				level = 1;
			}
			GameUtil.drawNumber(g, "system_11", width + 115 - 30, y + numberOffset, level, true);
		}
		return true;
	}

	// turn of a computer-controlled unit
	private void performAiTurn(Fighter unit) {
		short skillId;
		int type, target;

		if (game.mode == 1 && (GameUtil.random(100) < GameUtil.monsterFleeChance)) {
			unit.enqueueCommand(8, 0, 0, 0); // escape
			unit.nextAction();
		} else {
			skillId = unit.skills[unit.skillIndex];
			type = skillId == 0 ? 1 : 2; // 1: plain attack, 2: skill
			target = pickTarget(false);
			if (type == 2) {
				Item card;
				card = Assets.getItem(skillId);
				// A skill needs its cost strictly below current MP, and statusValues[12] must not be
				// negative. Otherwise the unit falls back to a plain attack.
				if (card != null && card.values[2] < unit.getStat(5, 0) && (unit.statusValues[12] >= 0)) {
					if (card.kind > 21) {
						target = card.kind % 2 == 0 ? pickTarget(false) : -1;
					} else {
						target = card.kind % 2 == 0 ? pickTarget(true) : -2;
					}
				} else {
					type = 1; // use default attack otherwise
				}
			}
			// The index moves on before the skill is used, but skillId was already read. With
			// three skills, index 2 wraps to 0. skills must not be empty.
			unit.skillIndex = ++unit.skillIndex % unit.skills.length; // cycle through the skills
			unit.startAction(type, units, target, false, skillId);
		}
		// Makes update keep ticking units until their animations finish.
		actionPending = true;
	}

	// ends the battle and reports its outcome
	private void finishBattle() {
		Fighter unit;
		Item item;
		int i2, j, exp, gold, mult1, mult2, rest;
		ShortList drops;
		// Pairs with the game.turn++ in setBattleActive.
		game.turn--;

		if ((escaped) || (partyCount > 0) || (game.stage == 0)) {
			game.dispatch(new String[]{"stage", "4", "0"}, true);
		}
		if ((!escaped) && (partyCount == 0)) {
			game.dispatch(new String[]{"stage", "0", "2"}, true);
		}

		// print the summary of what happened
		if (escaped) {
			game.infoPage = 0;
			game.dispatch(new String[]{"info", "逃离战场"}, true);
		} else if (partyCount > 0) { // battle won: collect experience, gold and drops
			game.infoPage = 1;
			exp = 0;
			gold = 0;
			drops = new ShortList(17);
			mult1 = 1;
			mult2 = 1;
			for (i2 = 0; i2 < units.count; i2++) {
				unit = (Fighter) units.peekAt(i2);
				if ((unit.isMonster) && (!unit.finished)) {
					exp += unit.getStat(1, 0);
					gold += unit.getStat(11, 0);
					if (unit.drops != null) {
						// pairs of item id and drop chance
						for (j = 0; j < unit.drops.length; j += 2) {
							// Entries are id and chance pairs. The pair {12, 30} adds item 12 when
							// the roll is below 30.
							if (GameUtil.random(100) < unit.drops[j + 1]) {
								drops.add(unit.drops[j]);
							}
						}
					}
				}
				if ((!unit.isMonster) && (!unit.isDefeated)) {
					if (unit.statusValues[50] > 0) {
						mult1 = 2;
					}
					if (unit.statusValues[51] > 0) {
						mult2 = 2;
					}
				}
			}

			for (j = 0; j < drops.size; j++) {
				item = Assets.getItem(drops.get(j));
				Assets.addItem(item.id, 1);
				game.dispatch(new String[]{"info", "得到 " + item.name}, true);
			}

			gold *= mult2;
			game.money += gold;
			game.dispatch(new String[]{"info", "得到" + gold + "\\d"}, true);
			exp *= mult1;

			for (i2 = 0; i2 < units.count; i2++) {
				unit = (Fighter) units.peekAt(i2);
				if (unit.isMonster || exp <= 0 || unit.isDefeated) {
					continue;
				}
				unit.setStat(1, 0, exp, false);
				// A result of 0 or less means a level up. Its absolute value is carried over as
				// experience.
				if ((rest = GameUtil.expToNextLevel(unit)) <= 0) { // level up
					unit.setStat(0, 0, 1, false);
					unit.setStat(1, 0, Math.abs(rest), true);
					unit.setStat(2, 0, GameUtil.classStats[unit.job][0], false);
					unit.setStat(4, 0, GameUtil.classStats[unit.job][1], false);
					// These must come after the class gains above, because they read the raised
					// values. With stat(2,0) = 80, stats 6 and 7 become 9 and 11. With stat(4,0) =
					// 30, stats 8 and 9 become 16 and 21.
					unit.setStat(6, 0, unit.getStat(2, 0) / 10 + 1, true);
					unit.setStat(7, 0, unit.getStat(2, 0) / 8 + 1, true);
					unit.setStat(8, 0, unit.getStat(4, 0) / 2 + 1, true);
					unit.setStat(9, 0, unit.getStat(4, 0) * 2 / 3 + 1, true);
					// also update growth values
					for (j = 0; j < unit.stats.length; j++) {
						short[] growth = (short[]) unit.stats[j];
						// For growth values 10, 5 and 80, the result is (10 + 5) * 80 / 100 = 12.
						growth[3] = (short) ((growth[0] + growth[1]) * growth[2] / 100);
					}
					// When the battle ends, setBattleActive(false) refills HP and MP to the
					// maximum.
					unit.levelledUp = true;
					game.dispatch(new String[]{"info", unit.displayName + "升级了"}, true);
				}
			}

			game.dispatch(new String[]{"info", "得到" + exp + "点经验"}, true);
		} else {
			game.infoPage = 0;
			game.dispatch(new String[]{"info", "战斗失败"}, true); // battle lost
		}
	}

	// fills the list with the matching units that are still in the battle; returns whether any were found
	private boolean collectUnits(Vector collects, boolean monsters, boolean dead) {
		Fighter unit;
		int i;

		// The list is emptied first, so it only ever holds this call's matches.
		collects.removeAllElements();
		for (i = 0; i < units.count; i++) {
			unit = (Fighter) (units.peekAt(i));
			if ((unit.isMonster == monsters) && (unit.isDefeated == dead) && (!unit.finished)) {
				unit.menuId = 0;
				collects.addElement(unit);
			}
		}

		if (collects.size() > 0) {
			return true;
		}
		return false;
	}

	// picks a random living unit of the given side; returns its index or -1
	private int pickTarget(boolean monsters) {
		int skip;
		Fighter unit;

		// Takes the matching living unit at a random position. The result is -1 when there are
		// fewer matches than that position.
		skip = GameUtil.random(monsters ? monsterCount : partyCount);
		for (int i = 0; i < units.count; i++) {
			unit = (Fighter) units.peekAt(i);
			if ((unit.isMonster == monsters) && !unit.isDefeated) {
				if (skip-- <= 0) {
					return unit.battleIndex;
				}
			}
		}
		return -1;
	}

	// reads the tile data of the battle map and draws it into the back buffer
	public final void loadMap(DataInputStream stream) {

		int x, y, cols, rows, row, size, drawX, drawY;
		byte data;
		try {
			mapWidth = stream.readInt();
			mapHeight = stream.readInt();
			// The header is two ints followed by one skipped byte.
			stream.readByte();
			cols = mapWidth;
			rows = mapHeight;
			if (mapWidth > 128) {
				cols = 128; // limit draw
			}
			if (mapHeight > 150) {
				rows = 150;
			}

			size = mapHeight * mapWidth;
			tileData = null; // free memory
			tileData = new byte[size];
			stream.readFully(tileData, 0, mapWidth * mapHeight);
			tileSet = Assets.getImage(mapName);

			// draw map
			drawY = 0;
			for (y = 0; y < rows; y++) {
				drawX = 0;
				// The row stride uses the full map width, so clipped rows still index correctly.
				// With mapWidth 10, tile (3,2) is byte 23 and is drawn at 48,32.
				row = y * mapWidth;

				for (x = 0; x < cols; x++) {
					data = tileData[row + x];
					if (data > 0) { // data "0" means "no draw"
						tileSet.drawTile(game.map.buffers[0], data, drawX, drawY);
					}
					drawX += 16;
				}
				drawY += 16;
			}
		} catch (Exception er) {
			er.printStackTrace();
		}
	}

	// game rendering in battle screen
	public final void paint(Graphics g) {
		Fighter unit;

		animTick++;
		if (animTick % 4 == 0) {
			animTick = 0;
		}

		g.setColor(0x000000);
		g.setClip(0, 0, 128, 150);

		if (loading) {
			g.fillRect(0, 0, 128, 150); // blacken screen when loading
			return;
		}
		g.drawImage(game.map.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

		int x = firstSlotX;
		try {
			for (int i = 0; i < units.count; i++) {
				unit = (Fighter) units.peekAt(i);
				if (!unit.isMonster) {
					GameUtil.drawNumber(g, "system_5", x + 11, rowY + 19, unit.getStat(3, 0), false); // add current HP
					GameUtil.drawNumber(g, "system_5", x + 11, rowY + 28, unit.getStat(5, 0), false); // add current MP
					// Steps 41 px per party member, as in drawUnits.
					x += 41;
				}

				unit.draw(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		g.setClip(0, 0, 128, 150);

		// active unit
		if (activeUnit != null) {
			if (menu.currentList == 4) {
				Item item = (Item) menu.getHistoryItem(1);
				// Kinds above 20 have 20 subtracted. Odd types hit a whole side, so the menu
				// flashes.
				int type = item.kind > 20 ? item.kind - 20 : item.kind;
				if (type % 2 == 1) {
					menu.highlightAll = true;
				}
			}
			if (menu.currentList == 2 || menu.currentList == 3) {
				menu.paint(this, g, 4, 115);
			} else {
				if (menu.currentList == 1) {
					menu.paint(this, g, 4, 30);
				} else {
					menu.paint(this, g, 3, 75);
				}
			}
		}

		frameCount++;
	}

	// highlights the units matching the target: -1 the party, -2 the monsters, otherwise a unit index
	private void markTargets(int search, boolean dead) {
		Fighter unit;
		for (int i = 0; i < units.count; i++) {
			unit = (Fighter) units.peekAt(i);
			// Matching units are only highlighted when their dead state equals the argument.
			// Matching units with the other state keep their previous highlight.
			if (search == -1 && (!unit.isMonster) || search == -2 && (unit.isMonster) || search == unit.battleIndex) {
				if (unit.isDefeated == dead) {
					unit.showMark = true;
				}
			} else {
				unit.showMark = false;
			}
		}
	}

	// loads or releases the battle resources and lays out the units
	public final void setBattleActive(boolean active) {
		Fighter unit;
		int height, slotWidth, offset, partySlot, monsterSlot;

		animTick = 0;
		// Keeps update idle and paint black until the layout below is done.
		loading = true;

		if (active) {
			commandList = new Vector(4);
			magicList = new Vector();
			itemList = new Vector();
			targetList = new Vector(6);
			menu = new ListMenu(new Vector[]{null, commandList, magicList, itemList, targetList});
			GameUtil.fillMenu(commandList, new String[]{"攻击", "魔法", "物品", "逃跑"}, null, new int[]{4, 2, 3, 0});

			// remember the music playing to play it again after the battle
			if (game.canvas.saveData.isPlaying()) {
				// The music is played again when the battle is released.
				savedTrack = game.canvas.saveData.track;
				savedLoops = game.canvas.saveData.loops;
				game.canvas.saveData.stop(true);
			}

			// loading resources
			game.setLoading(true, 10);
			Assets.load("system_0"); // background to use for battle
			Assets.load("system_6", 12);
			Assets.load("system_7", 12);
			game.setLoading(true, 80);
		} else {
			// unloading resources
			commandList = null;
			magicList = null;
			itemList = null;
			targetList = null;
			menu = null;

			game.map.dirty = true;
			game.canvas.saveData.stop(true);
			game.canvas.saveData.play(savedTrack, savedLoops);
			tileData = null; // free map data

			savedTrack = savedLoops = -1;
			Assets.releaseSprite("system_4");
			Assets.releaseSprite("system_0"); // release background image
			Assets.releaseSprite("system_6");
			Assets.releaseSprite("system_7");
		}

		// load/discard unit sprites
		int iconIndex = 0;
		if (GameUtil.iconMode) {
			// Unused slots stay -1, so the release loop skips them.
			for (int i1 = 0; i1 < GameUtil.slots; i1++) {
				iconIds[i1] = -1;
			}
		}
		for (int i1 = 0; i1 < units.count; i1++) {
			unit = (Fighter) units.peekAt(i1);
			if (active) {
				if (unit.isMonster) {
					Assets.load(unit.spriteName);
				} else {
					Assets.load(unit.spriteName, 7);
					UnitKind portraitSprite = Assets.getUnitKind(unit.fighterId);
					// There must be no more party members than GameUtil.slots.
					iconIds[iconIndex++] = portraitSprite.iconIds[0];
					if (GameUtil.iconMode) {
						String portraitKey = "system_4_" + portraitSprite.iconIds[0];
						Assets.cache(GameUtil.loadImage("/system/4_" + portraitSprite.iconIds[0] + ".png"), portraitKey);
					}
				}
			} else {
				if (unit.levelledUp) {
					// Units that levelled up start with full HP and MP.
					unit.setStat(3, 0, unit.getStat(2, 3), true);
					unit.setStat(5, 0, unit.getStat(4, 3), true);
					unit.levelledUp = false;
				}
				Assets.releaseSprite(unit.spriteName);
				Assets.releaseSprite(unit.effectName);
			}
		}

		// position units
		if (active) {
			game.turn++;
			partySlot = 0;
			monsterSlot = 0;
			for (int i1 = 0; i1 < units.count; i1++) {
				unit = (Fighter) units.peekAt(i1);
				height = Assets.getImage(unit.spriteName).getHeight();

				if (unit.isMonster) {
					unit.posX = 25;
					// The middle of three units is shifted by rowBonus: down for monsters, up for
					// party members.
					if (monsterCount == 3 && monsterSlot == 1) {
						unit.posX += GameUtil.rowBonus;
					}
					// For two units, slots are 39 px wide. A sprite 30 px tall gets offset 4,
					// giving x = 66 and 105. When height is at least the slot width, the offset is
					// slotWidth - height.
					slotWidth = 79 / monsterCount; // pixels allotted to each unit
					offset = slotWidth > height ? (slotWidth - height) / 2 : slotWidth - height;

					unit.posY = 32 + slotWidth * monsterSlot + offset + height;
					monsterSlot++;
				} else {
					unit.posX = 105;
					if (partyCount == 3 && partySlot == 1) {
						unit.posX -= GameUtil.rowBonus;
					}
					slotWidth = 79 / partyCount; // pixels allotted to each unit
					offset = slotWidth > height ? (slotWidth - height) / 2 : slotWidth - height;

					unit.posY = 32 + slotWidth * partySlot + offset + height;
					partySlot++;
				}
			}
		} else {
			// end battle
			if (GameUtil.iconMode) {
				for (int i1 = 0; i1 < GameUtil.slots; i1++) {
					if (iconIds[i1] != -1) {
						Assets.releaseSprite("system_4_" + iconIds[i1]);
					}
				}
			}

			units.clear();
			partyCount = 0;
			monsterCount = 0;
			escaped = false;
			summaryShown = false;
		}

		if (active) {
			drawUnits();
			game.canvas.saveData.play(1, -1);
		}

		loading = false;
	}

	// updates game state until battle is finished.
	public final void update() {
		Fighter unit = null;
		int i1;

		// While loading, while a menu turn is open or while any unit is still busy, units are only
		// ticked and no new turn is chosen.
		if ((loading) || (activeUnit != null) || (actionPending)) {
			if (activeUnit != null) {
				processMenuAction();
			}
			actionPending = false;
			for (i1 = 0; i1 < units.count; i1++) {
				unit = (Fighter) units.peekAt(i1);
				unit.update();
				if (unit.actionActive) {
					actionPending = true; // still animating
				}
			}
			return;
		}

		for (i1 = 0; i1 < units.count; i1++) {
			unit = (Fighter) units.peekAt(i1);
			// The poseEnabled flag keeps monsterCount and partyCount in step. A dead or removed unit is
			// subtracted once, and a unit that is alive again is added back once.
			if (unit.poseEnabled && (unit.isDefeated || unit.finished)) {
				unit.poseEnabled = false;
				unit.tickStatus(true);
				if (unit.isMonster) {
					unit.visible = false;
					monsterCount--;
				} else {
					unit.pose = 6;
					partyCount--;
				}
			}
			if ((!unit.isDefeated) && (!unit.poseEnabled) && (!unit.finished)) {
				unit.poseEnabled = true;
				if (unit.isMonster) {
					unit.visible = true;
					monsterCount++;
				} else {
					partyCount++;
				}
			}
		}

		if ((partyCount > 0) && (monsterCount > 0)) {
			do {
				unit = (Fighter) units.readNext();
				if (unit == units.peekAt(0)) { // a new round begins
					for (i1 = 0; i1 < units.count; i1++) {
						Fighter other = (Fighter) units.peekAt(i1);
						other.tickStatus(false);
					}
				}
			}
			while ((unit.isDefeated) || (unit.finished) || (unit.statusValues[11] < 0)); // until unit can act

			if (unit.isMonster) {
				performAiTurn(unit);
			} else {
				menu.reset();
				activeUnit = unit;
				activeUnit.showAura = true;
			}
			frameCount = 0;
		} else { // one side eliminated
			// summaryShown makes finishBattle run only once per battle.
			if (!summaryShown) {
				summaryShown = true;
				finishBattle();
			}
		}
	}
}
