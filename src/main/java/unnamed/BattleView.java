package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Battle screen. Units with ally == true act through performAiTurn. Units with ally == false get
 * the command menu and a panel in the bottom row.
 */
public final class BattleView extends Screen {

	private int[] iconIds = new int[GameUtil.slots];

	public final short[] slotOrder = new short[]{0, 1, 2, 3, 4, 5};

	private UnitList units = new UnitList(10);
	private boolean loading; // indicates whether it's still loading
	private int frameCount;

	// layout constants
	private static final int groundY = 150; // y of floor of battle area

	private int firstSlotX = 15; // x of the first unit panel

	public String mapName;
	private Sprite tileSet;
	private byte[] tileData = null;
	private int mapWidth, mapHeight;

	private int rowY; // top of the unit panel row

	// unit data
	private int foeCount; // number of counted units with ally == false
	private int allyCount; // number of counted units with ally == true

	private Hero activeUnit; // the unit whose turn it currently is

	private boolean actionPending; // set while units are still busy with an action
	private boolean escaped; // indicates whether there was an escape
	private boolean summaryShown; // indicates whether battle summary has been shown

	private int animTick;

	private Vector commandList = null;
	private Vector itemList = null;
	private Vector magicList = null;
	private Vector targetList = null;

	private BattleMenu menu = null;

	public BattleView(Game target) {
		super(target);
		commandList = null;
		itemList = null;
		magicList = null;
		targetList = null;
		menu = null;
	}

	// called when new unit is added to this Battle screen
	public final void addUnit(Hero hero) {
		hero.counted = true;
		// The index is the unit's position in the list. markTargets and useSkill address units by
		// it.
		hero.index = units.count;
		if (hero.ally) {
			allyCount++;
		} else {
			foeCount++;
		}
		hero.refreshStats(true);
		hero.counted = true;
		hero.removed = false;
		units.add(hero);
	}

	private void drawUnits() {
		Sprite tex;
		int dex = 0; // index into icon ids
		int x = firstSlotX;
		tex = Database.sprite("system_0"); // draw background sprite to backbuffer
		rowY = groundY - tex.getHeight();
		tex.draw(game.screen.layers[0], 0, rowY);
		for (int i = 0; i < units.count; i++) {
			Hero hero = (Hero) units.get(i);
			if (hero.ally) {
				continue;
			}
			if (!GameUtil.iconMode) { // if not using icons, draw character sprite into backbuffer
				game.screen.layers[0].setColor(0x6e, 0x32, 0x18);
				game.screen.layers[0].setClip(0, 0, 128, 150);

				tex = Database.sprite(hero.spriteKey);
				tex.drawFrame(game.screen.layers[0], 0, x - 2, rowY + 19 - tex.getHeight());
			} else {
				// dex only advances for ally == false units. This matches the order in which
				// setBattleActive fills iconIds.
				tex = Database.sprite("system_4_" + iconIds[dex++]);
				// Centers the icon in the 41 px panel. A 25 px wide icon starts at x - 12 + 8.
				tex.draw(game.screen.layers[0], x - 12 + (41 - tex.getWidth()) / 2, rowY + 3);
			}
			Database.sprite("system_1").draw(game.screen.layers[0], x - 12, rowY + 19);
			// Maximum values are baked into the back buffer once. paint overlays the current
			// values every frame, so its x steps must match these.
			GameUtil.drawNumber(game.screen.layers[0], "system_5", x + 29, rowY + 19, hero.stat(2, 3), false); // add max HP
			Database.sprite("system_5").drawFrame(game.screen.layers[0], 10, x + 11, rowY + 19 + 1); // draw slash.
			GameUtil.drawNumber(game.screen.layers[0], "system_5", x + 29, rowY + 28, hero.stat(4, 3), false); // add max MP
			Database.sprite("system_5").drawFrame(game.screen.layers[0], 10, x + 11, rowY + 28 + 1); // draw slash.
			x += 41; // move to next unit
		}
	}

	// handles the player's menu choices for the active unit
	private void processMenuAction() {
		int selection;

		if (!game.loader.isLoaded()) {
			return;
		}

		selection = menu.getSelected();
		if (menu.mode == 1 && selection == 2) { // a command was chosen in the main menu
			if (menu.selection == 0) { // basic attack
				collectUnits(targetList, true, false);
			}
			if (menu.selection == 1 || menu.selection == 2) {
				if (menu.selection == 1) { // magic
					if (activeUnit.attrs[12] < 0) { // if silenced
						game.showMessage(-1, "不能施法", null, true);
					} else {
						if (activeUnit.skillIds.length >= 1) {
							Database.fillItems(activeUnit.skillIds, itemList, 4);
							for (int i2 = 0; i2 < itemList.size(); i2++) {
								// drop entries that cost more than the unit's current MP
								if (((Card) itemList.elementAt(i2)).stats[2] > activeUnit.stat(5, 0)) {
									// Stepping back keeps the element that slid into this slot
									// from being skipped.
									itemList.removeElementAt(i2--);
								}
							}
							if (itemList.size() < 1) {
								game.showMessage(-1, "无法使用", null, true);
								menu.cursor = 0;
							}
						} else {
							game.showMessage(-1, "无" + GameUtil.noneLabel, null, true);
							menu.cursor = 0;
						}
					}
				} else { // item
					Database.fillMagic(slotOrder, magicList, 4);
				}
			}
			if (menu.selection == 3) { // escape
				if ((game.mode == 1) && (GameUtil.random(100) <= GameUtil.escapeChance)) {
					activeUnit.acting = false;
					activeUnit = null;
					escaped = true;
					for (int i2 = 0; i2 < units.count; i2++) {
						Hero enemy = (Hero) units.get(i2);
						if (!enemy.ally && !enemy.dead) {
							enemy.command(8, 0, 0, 0); // escape.
							enemy.execute();
						}
					}
				} else { // escaping failed
					activeUnit.acting = false;
					activeUnit = null;
					game.showMessage(-1, "逃跑失败", null, true);
				}
			}
		}
		if (menu.mode == 2 || menu.mode == 3) {
			if (selection == 2) { // an entry was confirmed
				Card item = (Card) menu.target;
				// type > 3 selects the ally == true side, and type % 4 > 1 selects dead units. For
				// example, type 6 targets dead units with ally == true.
				int type = menu.mode == 2 ? item.kind - 20 : (int) item.kind;
				if (!collectUnits(targetList, type > 3, (type % 4) > 1)) {
					game.showMessage(-1, "无法使用", null, true);
					menu.cursor = 0;
				}
			}
		}

		if (menu.mode == 4) { // target selection
			int father = menu.pickIndex(1);
			if (selection < 2) { // cursor still moving
				if (father == 0) {
					markTargets(((Hero) menu.target).index, false);
				}
				if (father > 0) {
					Card item = (Card) menu.getItem(1);
					int type = menu.mode == 2 ? item.kind - 20 : (int) item.kind;
					int targetIndex = ((Hero) menu.target).index;
					// Kinds 1, 3, 21 and 23 highlight every ally == false unit. Kinds 5 and 25
					// highlight every ally == true unit.
					if (type == 1 || type == 3 || type == 21 || type == 23) {
						targetIndex = -1;
					} else if (type == 5 || type == 25) {
						targetIndex = -2;
					}
					markTargets(targetIndex, type % 4 > 1);
				}
			}
			if (selection == 2) { // target confirmed
				int child;

				// -3 matches no index, so every highlight is cleared.
				markTargets(-3, false); // clear highlights

				child = menu.pick(2);
				if (child == 0) {
					activeUnit.useSkill(1, units, ((Hero) menu.target).index, false, 0);
				}
				if (child > 0) {
					Card item = (Card) menu.getItem(1);
					int type = child == 1 ? item.kind - 20 : (int) item.kind;
					int targetIndex = ((Hero) menu.target).index;
					// Odd types hit a whole side: -2 when type > 1, otherwise -1.
					if (type % 2 == 1) {
						targetIndex = type > 1 ? -2 : -1;
					}
					activeUnit.useSkill(child + 1, units, targetIndex, type % 4 > 1, item.extra);
				}
				activeUnit.acting = false; // unit ended its action
				// Clearing activeUnit lets update pick the next unit.
				activeUnit = null;
			}
			if (selection == 3) { // cancelled
				markTargets(-3, false); // clear highlights
			}
		}
	}

	public final boolean updateTransition(Graphics g) {
		if (!game.loader.isLoaded()) {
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
	public final boolean paintListItem(Graphics g, int selection, Object entry, int x, int y) {
		int cx, numberOffset, iconOffset, width, level;
		String name;

		if (menu.mode != 2 && menu.mode != 3) {
			return false;
		}
		if (!(entry instanceof Card)) {
			return true;
		}

		Card item = (Card) entry;
		int[] rect = GameUtil.layoutCard(g, x, y, item);
		// Centers 8 px digits in a cell. With cellSize 16 this gives 4, and the 12 px icon offset
		// gives 4 as well.
		numberOffset = Math.abs(GameConfig.cellSize - 8) / 2;
		iconOffset = Math.abs(GameConfig.cellSize - 12) / 2 + 1 + 1;

		// draw item name text centered after the icon
		name = item.name;
		cx = rect[0] + rect[2] + (90 - GameUtil.textWidth(name)) / 2;
		GameUtil.drawText(g, name, cx, y);

		if (menu.mode == 2) {
			GameUtil.drawNumber(g, "system_11", x + 99, y + numberOffset, item.stats[2], false);
			cx = x + 115 - 15;
			Database.sprite("system_13").draw(g, cx, y + iconOffset);
		}
		if (menu.mode == 3) {
			width = rect[0] + rect[2];
			level = item.level;
			// Levels below 1 are shown as 1.
			if (level <= 0) {
				level = 1;
			}
			GameUtil.drawNumber(g, "system_11", width + 115 - 30, y + numberOffset, level, true);
		}
		return true;
	}

	// turn of a computer-controlled unit
	private void performAiTurn(Hero hero) {
		short skillId;
		int type, target;

		if (game.mode == 1 && (GameUtil.random(100) < GameUtil.magicChance)) {
			hero.command(8, 0, 0, 0); // escape
			hero.execute();
		} else {
			skillId = hero.skillIds[hero.skillIndex];
			type = skillId == 0 ? 1 : 2; // 1: plain attack, 2: skill
			target = pickTarget(false);
			if (type == 2) {
				Card card;
				card = Database.card(skillId);
				// A skill needs its cost strictly below current MP, and attrs[12] must not be
				// negative. Otherwise the unit falls back to a plain attack.
				if (card != null && card.stats[2] < hero.stat(5, 0) && (hero.attrs[12] >= 0)) {
					if (card.kind > 21) {
						target = card.kind % 2 == 1 ? pickTarget(false) : -1;
					} else {
						target = card.kind % 2 == 1 ? pickTarget(true) : -2;
					}
				} else {
					type = 1; // use default attack otherwise
				}
			}
			// The index moves on before the skill is used, but skillId was already read. With
			// three skills, index 2 wraps to 0. skillIds must not be empty.
			hero.skillIndex = ++hero.skillIndex % hero.skillIds.length; // cycle through the skills
			hero.useSkill(type, units, target, false, skillId);
		}
		// Makes update keep ticking units until their animations finish.
		actionPending = true;
	}

	// ends the battle and reports its outcome
	private void finishBattle() {
		Hero hero;
		Card item;
		int i2, j, exp, gold, mult1, mult2, rest;
		IntList drops;
		// Pairs with the game.turn++ in setBattleActive.
		game.turn--;

		if ((escaped) || (foeCount > 0) || (game.stage == 0)) {
			game.dispatch(new String[]{"stage", String.valueOf(4), "0"}, true);
		}
		if ((!escaped) && (foeCount == 0)) {
			game.dispatch(new String[]{"stage", String.valueOf(0), String.valueOf(2)}, true);
		}

		// print the summary of what happened
		if (escaped) {
			game.infoPage = 0;
			game.dispatch(new String[]{"info", "逃离战场"}, true);
		} else if (foeCount > 0) { // battle won: collect experience, gold and drops
			game.infoPage = 1;
			exp = 0;
			gold = 0;
			drops = new IntList(17);
			mult1 = 1;
			mult2 = 1;
			for (i2 = 0; i2 < units.count; i2++) {
				hero = (Hero) units.get(i2);
				if ((hero.ally) && (!hero.removed)) {
					exp += hero.stat(1, 0);
					gold += hero.stat(11, 0);
					if (hero.drops != null) {
						// pairs of item id and drop chance
						for (j = 0; j < hero.drops.length; j += 2) {
							// Entries are id and chance pairs. The pair {12, 30} adds item 12 when
							// the roll is below 30.
							if (GameUtil.random(100) < hero.drops[j + 1]) {
								drops.add(hero.drops[j]);
							}
						}
					}
				}
				if ((!hero.ally) && (!hero.dead)) {
					if (hero.attrs[50] > 0) {
						mult1 = 2;
					}
					if (hero.attrs[51] > 0) {
						mult2 = 2;
					}
				}
			}

			for (j = 0; j < drops.size; j++) {
				item = Database.card(drops.get(j));
				Database.addItem(item.extra, 1);
				game.dispatch(new String[]{"info", "得到 " + item.name}, true);
			}

			gold *= mult2;
			game.money += gold;
			game.dispatch(new String[]{"info", "得到" + gold + "\\d"}, true);
			exp *= mult1;

			for (i2 = 0; i2 < units.count; i2++) {
				hero = (Hero) units.get(i2);
				if (hero.ally || exp <= 0 || hero.dead) {
					continue;
				}
				hero.setStat(1, 0, exp, false);
				// A result of 0 or less means a level up. Its absolute value is carried over as
				// experience.
				if ((rest = GameUtil.levelUpCheck(hero)) <= 0) { // level up
					hero.setStat(0, 0, 1, false);
					hero.setStat(1, 0, Math.abs(rest), true);
					hero.setStat(2, 0, GameUtil.classStats[hero.classId][0], false);
					hero.setStat(4, 0, GameUtil.classStats[hero.classId][1], false);
					// These must come after the class gains above, because they read the raised
					// values. With stat(2,0) = 80, stats 6 and 7 become 9 and 11. With stat(4,0) =
					// 30, stats 8 and 9 become 16 and 21.
					hero.setStat(6, 0, hero.stat(2, 0) / 10 + 1, true);
					hero.setStat(7, 0, hero.stat(2, 0) / 8 + 1, true);
					hero.setStat(8, 0, hero.stat(4, 0) / 2 + 1, true);
					hero.setStat(9, 0, hero.stat(4, 0) * 2 / 3 + 1, true);
					// also update growth values
					for (j = 0; j < hero.growths.length; j++) {
						short[] growth = (short[]) hero.growths[j];
						// For growth values 10, 5 and 80, the result is (10 + 5) * 80 / 100 = 12.
						growth[3] = (short) ((growth[0] + growth[1]) * growth[2] / 100);
					}
					// When the battle ends, setBattleActive(false) refills HP and MP to the
					// maximum.
					hero.needsRefresh = true;
					game.dispatch(new String[]{"info", hero.name + "升级了"}, true);
				}
			}

			game.dispatch(new String[]{"info", "得到" + exp + "点经验"}, true);
		} else {
			game.infoPage = 0;
			game.dispatch(new String[]{"info", "战斗失败"}, true); // battle lost
		}
	}

	// fills the list with the matching units that are still in the battle; returns whether any were found
	private boolean collectUnits(Vector collects, boolean ally, boolean dead) {
		Hero hero;
		int i;

		// The list is emptied first, so it only ever holds this call's matches.
		collects.removeAllElements();
		for (i = 0; i < units.count; i++) {
			hero = (Hero) (units.get(i));
			if ((hero.ally == ally) && (hero.dead == dead) && (!hero.removed)) {
				hero.moveCount = 0;
				collects.addElement(hero);
			}
		}

		if (collects.size() > 0) {
			return true;
		}
		return false;
	}

	// picks a random living unit of the given side; returns its index or -1
	private int pickTarget(boolean ally) {
		int elapse;
		Hero hero;

		// Takes the matching living unit at a random position. The result is -1 when there are
		// fewer matches than that position.
		elapse = GameUtil.random(foeCount);
		for (int i = 0; i < units.count; i++) {
			hero = (Hero) units.get(i);
			if ((hero.ally == ally) && !hero.dead) {
				if (elapse-- <= 0) {
					return hero.index;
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
			stream.read(tileData, 0, mapWidth * mapHeight);
			tileSet = Database.sprite(mapName);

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
						tileSet.drawFrame(game.screen.layers[0], data, drawX, drawY);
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
		Hero hero;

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
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(game.screen.images[0], 0, 0, 20);

		int x = firstSlotX;
		try {
			for (int i = 0; i < units.count; i++) {
				hero = (Hero) units.get(i);
				if (!hero.ally) {
					GameUtil.drawNumber(g, "system_5", x + 11, rowY + 19, hero.stat(3, 0), false); // add current HP
					GameUtil.drawNumber(g, "system_5", x + 11, rowY + 28, hero.stat(5, 0), false); // add current MP
					// Steps 41 px per ally == false unit, as in drawUnits.
					x += 41;
				}

				hero.draw(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		g.setClip(0, 0, 128, 150);

		// active unit
		if (activeUnit != null) {
			if (menu.mode == 4) {
				Card item = (Card) menu.getItem(1);
				// Kinds above 20 have 20 subtracted. Odd types hit a whole side, so the menu
				// flashes.
				int type = item.kind > 20 ? item.kind - 20 : (int) item.kind;
				if (type % 2 == 1) {
					menu.flash = true;
				}
			}
			if (menu.mode == 2 || menu.mode == 3) {
				menu.paintMenu(this, g, 4, 115);
			} else {
				if (menu.mode == 1) {
					menu.paintMenu(this, g, 4, 30);
				} else {
					menu.paintMenu(this, g, 3, 75);
				}
			}
		}

		frameCount++;
	}

	// highlights the units matching the target: -1 all non-ally, -2 all ally, otherwise a unit index
	private void markTargets(int search, boolean dead) {
		Hero hero;
		for (int i = 0; i < units.count; i++) {
			hero = (Hero) units.get(i);
			// Matching units are only highlighted when their dead state equals the argument.
			// Matching units with the other state keep their previous highlight.
			if (search == -1 && (!hero.ally) || search == -2 && (hero.ally) || search == hero.index) {
				if (hero.dead == dead) {
					hero.highlighted = true;
				}
			} else {
				hero.highlighted = false;
			}
		}
	}

	// loads or releases the battle resources and lays out the units
	public final void setBattleActive(boolean active) {
		Hero hero;
		int height, slotWidth, offset, foeSlot, allySlot;

		animTick = 0;
		// Keeps update idle and paint black until the layout below is done.
		loading = true;

		if (active) {
			commandList = new Vector(4);
			itemList = new Vector();
			magicList = new Vector();
			targetList = new Vector(6);
			menu = new BattleMenu(new Vector[]{null, commandList, itemList, magicList, targetList});
			GameUtil.setupMenu(commandList, new String[]{"攻击", "魔法", "物品", "逃跑"}, null, new int[]{4, 2, 3, 0});

			// remember the cursor position to restore it after the battle
			if (game.ui.cursor.hasSaved()) {
				// The cursor position is restored when the battle is released.
				savedRow = game.ui.cursor.savedRow;
				savedCol = game.ui.cursor.savedCol;
				game.ui.cursor.clearSaved(true);
			}

			// loading resources
			game.setLock(true, 10);
			Database.load("system_0"); // background to use for battle
			Database.load("system_6", 12);
			Database.load("system_7", 12);
			game.setLock(true, 80);
		} else {
			// unloading resources
			commandList = null;
			itemList = null;
			magicList = null;
			targetList = null;
			menu = null;

			game.screen.dirty = true;
			game.ui.cursor.clearSaved(true);
			game.ui.cursor.setCursor(savedRow, savedCol);
			tileData = null; // free map data

			savedRow = savedCol = -1;
			Database.release("system_4");
			Database.release("system_0"); // release background image
			Database.release("system_6");
			Database.release("system_7");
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
			hero = (Hero) units.get(i1);
			if (active) {
				if (hero.ally) {
					Database.load(hero.spriteKey);
				} else {
					Database.load(hero.spriteKey, 7);
					Portrait portraitSprite = Database.portrait(hero.portraitId);
					// There must be no more ally == false units than GameUtil.slots.
					iconIds[iconIndex++] = portraitSprite.ids[0];
					if (GameUtil.iconMode) {
						String portraitKey = "system_4_" + portraitSprite.ids[0];
						Database.cache(GameUtil.readImage("/system/4_" + portraitSprite.ids[0] + ".png"), portraitKey);
					}
				}
			} else {
				if (hero.needsRefresh) {
					// Units that levelled up start with full HP and MP.
					hero.setStat(3, 0, hero.stat(2, 3), true);
					hero.setStat(5, 0, hero.stat(4, 3), true);
					hero.needsRefresh = false;
				}
				Database.release(hero.spriteKey);
				Database.release(hero.portraitName);
			}
		}

		// position units
		if (active) {
			game.turn++;
			foeSlot = 0;
			allySlot = 0;
			for (int i1 = 0; i1 < units.count; i1++) {
				hero = (Hero) units.get(i1);
				height = Database.sprite(hero.spriteKey).getHeight();

				if (hero.ally) {
					hero.y = 25;
					// The middle of three units is shifted by rowBonus: down for ally == true
					// units, up for the others.
					if (allyCount == 3 && allySlot == 1) {
						hero.y += GameUtil.rowBonus;
					}
					// For two units, slots are 39 px wide. A sprite 30 px tall gets offset 4,
					// giving x = 66 and 105. When height is at least the slot width, the offset is
					// slotWidth - height.
					slotWidth = 79 / allyCount; // pixels allotted to each unit
					offset = slotWidth > height ? (slotWidth - height) / 2 : slotWidth - height;

					hero.x = 32 + slotWidth * allySlot + offset + height;
					allySlot++;
				} else {
					hero.y = 105;
					if (foeCount == 3 && foeSlot == 1) {
						hero.y -= GameUtil.rowBonus;
					}
					slotWidth = 79 / foeCount; // pixels allotted to each unit
					offset = slotWidth > height ? (slotWidth - height) / 2 : slotWidth - height;

					hero.x = 32 + slotWidth * foeSlot + offset + height;
					foeSlot++;
				}
			}
		} else {
			// end battle
			if (GameUtil.iconMode) {
				for (int i1 = 0; i1 < GameUtil.slots; i1++) {
					if (iconIds[i1] != -1) {
						Database.release("system_4_" + iconIds[i1]);
					}
				}
			}

			units.clear();
			foeCount = 0;
			allyCount = 0;
			escaped = false;
			summaryShown = false;
		}

		if (active) {
			drawUnits();
			game.ui.cursor.setCursor(1, -1);
		}

		loading = false;
	}

	// updates game state until battle is finished.
	public final void update() {
		Hero hero = null;
		int i1;

		// While loading, while a menu turn is open or while any unit is still busy, units are only
		// ticked and no new turn is chosen.
		if ((loading) || (activeUnit != null) || (actionPending)) {
			if (activeUnit != null) {
				processMenuAction();
			}
			actionPending = false;
			for (i1 = 0; i1 < units.count; i1++) {
				hero = (Hero) units.get(i1);
				hero.tick();
				if (hero.busy) {
					actionPending = true; // still animating
				}
			}
			return;
		}

		for (i1 = 0; i1 < units.count; i1++) {
			hero = (Hero) units.get(i1);
			// The counted flag keeps allyCount and foeCount in step. A dead or removed unit is
			// subtracted once, and a unit that is alive again is added back once.
			if (hero.counted && (hero.dead || hero.removed)) {
				hero.counted = false;
				hero.refreshStats(true);
				if (hero.ally) {
					hero.inFront = false;
					allyCount--;
				} else {
					hero.pose = 6;
					foeCount--;
				}
			}
			if ((!hero.dead) && (!hero.counted) && (!hero.removed)) {
				hero.counted = true;
				if (hero.ally) {
					hero.inFront = true;
					allyCount++;
				} else {
					foeCount++;
				}
			}
		}

		if ((foeCount > 0) && (allyCount > 0)) {
			do {
				hero = (Hero) units.next();
				if (hero == units.get(0)) { // a new round begins
					for (i1 = 0; i1 < units.count; i1++) {
						Hero other = (Hero) units.get(i1);
						other.refreshStats(false);
					}
				}
			}
			while ((hero.dead) || (hero.removed) || (hero.attrs[11] < 0)); // until hero can act

			if (hero.ally) {
				performAiTurn(hero);
			} else {
				menu.reset();
				activeUnit = hero;
				activeUnit.acting = true;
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
