/*
 * Runs the field menu for viewing hero stats, changing equipment, using and viewing items and
 * setting system options, all on one ListMenu over eight numbered lists. setActive creates the
 * lists and placeholder cards. update reacts to a confirmed row either by filling the list the
 * menu shows next or by applying the choice. paint, with the paintCell and paintOverlay callbacks,
 * draws the map, the active list and the stats page. Handlers read earlier choices through the
 * menu history (getHistoryId, getHistoryItem and getCursorValue at depth 1 or 2), so each one
 * depends on the path taken to reach it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EquipmentScreen extends Screen {
	private ListMenu menu;
	private Item unequipItem;
	private Item wholeParty;
	private Item emptyItem;
	private Vector mainMenuList;
	private Vector systemMenuList;
	private Vector itemList;
	private Vector heroList;
	private Vector slotList;
	private Vector equippedList;
	private Vector statsList;
	private Vector optionList;
	/**
	 * Kinds offered by 使用物品; update treats the odd kinds (1 and 3) as whole-party items.
	 */
	private static final short[] usableKinds = new short[] { 0, 1, 2, 3 };
	/**
	 * Kinds listed by 道具查看, covering every usable kind and every slot kind.
	 */
	private static final short[] allKinds = new short[] { 0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 30 };
	/**
	 * Indexed by the slot cursor in list 5: row n lists only kind 10 + n, so cursor 2 lists kind
	 * 12.
	 */
	private static final short[][] slotKinds = new short[][] { { 10 }, { 11 }, { 12 }, { 13 }, { 14 } };

	public final boolean paintOverlay(Graphics g) { // 绘制英雄详细属性
		if (this.menu.currentList == 8) return false; // 选项列表打开时不绘制
		else if (this.menu.currentList == 7) { // 显示英雄详细信息
			Fighter hero = (Fighter)this.menu.getHistoryItem(1); // 从菜单列表中获取英雄信息
			// The panel spans 128x150, the same area paintCell clips to, and each text row steps
			// down by FontConfig.lineHeight.
			GameUtil.drawPanel(g, 0, 0, 128, 150, GameUtil.panelColor);
			g.setColor(255, 255, 255); // 设置文本颜色
			GameUtil.drawText(g, "等级 " + hero.getStat(0, 0), 4, 0); // 等级
			GameUtil.drawText(g, "体力 " + hero.getStat(3, 0) + '/' + hero.getStat(2, 3), 4, FontConfig.lineHeight + 6 - 6); // 体力
			GameUtil.drawText(g, GameUtil.energyLabel + " " + hero.getStat(5, 0) + '/' + hero.getStat(4, 3), 4, FontConfig.lineHeight * 2 + 6 - 6);
			GameUtil.drawText(g, "职业 ", 4, FontConfig.lineHeight * 3 + 6 - 6);
			// The job icon is tile job - 1 of the sheet, so job 1 uses tile 0, and it is placed
			// three pixels after the width of the label.
			Assets.getImage("system_14").drawTile(g, hero.job - 1, 4 + GameUtil.textWidth("职业") + 3, FontConfig.lineHeight * 3 + 8 - 6);
			g.setClip(0, 0, 128, 150);
			GameUtil.drawText(g, "物攻 " + hero.getStat(6, 3), 4, FontConfig.lineHeight * 4 + 6 - 6);
			GameUtil.drawText(g, GameUtil.magicAttackLabel + " " + hero.getStat(8, 3), 4, FontConfig.lineHeight * 5 + 6 - 6);
			GameUtil.drawText(g, "速度 " + hero.getStat(10, 3), 4, FontConfig.lineHeight * 6 + 6 - 6);
			GameUtil.drawText(g, "物防 " + hero.getStat(7, 3), 4, FontConfig.lineHeight * 7 + 6 - 6);
			GameUtil.drawText(g, GameUtil.magicDefenseLabel + " " + hero.getStat(9, 3), 4, FontConfig.lineHeight * 8 + 6 - 6);
			// A divider at x 64, from row 5 to row 9, splits off a right column that holds
			// experience and money beside the attack and defence rows.
			g.drawLine(64, FontConfig.lineHeight * 5 + 6 - 6, 64, FontConfig.lineHeight * 9 + 6 - 6);
			GameUtil.drawText(g, "经验:", 66, FontConfig.lineHeight * 5 + 6 - 6);
			GameUtil.drawText(g, "" + hero.getStat(1, 0), 68, FontConfig.lineHeight * 6 + 6 - 6);
			GameUtil.drawText(g, "金钱:", 66, FontConfig.lineHeight * 7 + 6 - 6);
			GameUtil.drawText(g, "" + this.game.money, 68, FontConfig.lineHeight * 8 + 6 - 6);
			// Returns true only for the stats page; every other list returns false.
			return true;
		} else return false;
	}

	/**
	 * Leaves every list null, so setActive(true) must run before paint, paintCell or update,
	 * because they dereference menu and the lists directly.
	 */
	public EquipmentScreen(Game game) {
		super(game);
		this.mainMenuList = null;
		this.systemMenuList = null;
		this.itemList = null;
		this.heroList = null;
		this.slotList = null;
		this.equippedList = null;
		this.statsList = null;
		this.optionList = null;
		this.menu = null;
		this.wholeParty = null;
		this.emptyItem = null;
		this.unequipItem = null;
	}

	/**
	 * Draws rows itself only for the item list (3) and the slot list (5), and returns false for
	 * any other list.
	 */
	public final boolean paintCell(Graphics g, int rowPos, Object objectToDraw, int x, int y) {
		g.setClip(0, 0, 128, 150); // 设置clip
		int numberOffsetY;
		int textX;
		String name;
		if (this.menu.currentList == 5) { // 等于装备列表界面
			Item card = (Item)objectToDraw; // 从列表里获取装备栏信息
			GameUtil.drawText(g, card.name, x, y); // 装备栏名称
			// equippedList is filled by fillEquipment with one entry per equipment slot, so rowPos
			// pairs each slot name with what is in that slot.
			String itemName = ((Item)this.equippedList.elementAt(rowPos)).name;
			// The item name is centred in a 90-pixel column that starts 35 pixels right of x; for
			// example, a 40-pixel name starts at x + 60.
			GameUtil.drawText(g, itemName, x + 30 + 5 + (90 - GameUtil.textWidth(itemName)) / 2, y); // 已装备的物品名
			return true; // 表示已经完全渲染
		} else if (this.menu.currentList == 3) { // 在使用物品界面下
			Item card = (Item)objectToDraw; // 得到物品信息
			numberOffsetY = Math.abs(FontConfig.lineHeight - 8) / 2; // 数量的垂直偏移
			int iconWidth;
			int[] metrics = GameUtil.drawItemIcon(g, x, y, card); // 绘制物品前缀并返回位置信息
			textX = metrics[0];
			iconWidth = metrics[2];
			// When coming from the slot list, only copies not already equipped are counted, so
			// quantity 3 with 1 equipped shows 2; a result of 0 or less is drawn as 1.
			int count = this.menu.getHistoryId(1) == 5 ? card.quantity - card.equippedCount : card.quantity;
			if (count <= 0) count = 1;
			name = card.name;
			// Row 0 is the unequip card, centred across 115 pixels from textX without the icon
			// width and drawn with no number.
			if (this.menu.getHistoryId(1) == 5 && rowPos == 0) { // 第一行为卸下装备，不显示数量
				if (rowPos == 0) GameUtil.drawText(g, name, textX + (115 - GameUtil.textWidth(name)) / 2, y);
				else {
					GameUtil.drawText(g, name, textX + iconWidth + (90 - GameUtil.textWidth(name)) / 2, y);
					GameUtil.drawNumber(g, "system_11", textX + iconWidth + 115 - 30, y + numberOffsetY, count, true);
				}
			} else {
				// The name is centred in 90 pixels after the icon, and the count sits 115 - 30
				// pixels past the icon.
				GameUtil.drawText(g, name, textX + iconWidth + (90 - GameUtil.textWidth(name)) / 2, y);
				GameUtil.drawNumber(g, "system_11", textX + iconWidth + 115 - 30, y + numberOffsetY, count, true);
			}
			return true;
		} else return false;
	}

	// 按英雄的装备栏填充列表
	private void fillEquipment(Vector targetVector, Fighter hero, int menuId) {
		targetVector.removeAllElements(); // 先清除列表
		// There is one entry per equipment slot, in slot order, so rowPos in paintCell and the
		// slot cursor index the same array.
		for (int slot = 0; slot < hero.equipment.length; slot++) {
			// Empty slots (id 0 or less) all share the one emptyItem card, so menuId is set
			// on that shared object.
			Item entry = this.emptyItem;
			if (hero.equipment[slot] > 0) entry = Assets.getItem(hero.equipment[slot]);
			entry.menuId = (byte)menuId;
			targetVector.addElement(entry);
		}
	}

	// 填充英雄列表
	private void fillHeroes(Vector targetVector, int menuId) {
		targetVector.removeAllElements(); // 清除列表
		for (int i = 0; i < this.game.party.size(); i++) {
			Fighter hero = (Fighter)this.game.party.elementAt(i);
			// menuId is written onto the shared party Fighter objects, so the last fill decides
			// the value every hero carries.
			hero.menuId = menuId;
			targetVector.addElement(hero);
		}
	}

	public final void paint(Graphics g) { // 绘制背景和当前菜单列表
		this.game.map.paint(g);
		// Lists 3 and 5 are drawn with the second and third arguments set to 4,115 and 5,115;
		// every other list uses 0,75.
		if (this.menu.currentList != 3 && this.menu.currentList != 5) { // 普通列表
			this.menu.paint(this, g, 0, 75);
		} else if (this.menu.currentList != 5) { // 物品列表
			this.menu.paint(this, g, 4, 115);
		} else { // 装备栏列表
			this.menu.paint(this, g, 5, 115);
		}
	}

	/**
	 * Every list and placeholder card exists only while the screen is active. paint and
	 * update use them without null checks.
	 */
	public final void setActive(boolean active) { // 激活时保存菜单项，不激活时释放
		if (active) { // 激活时创建菜单列表
			this.mainMenuList = new Vector();
			this.systemMenuList = new Vector();
			this.itemList = new Vector();
			this.heroList = new Vector();
			this.slotList = new Vector();
			this.equippedList = new Vector();
			this.statsList = new Vector();
			this.optionList = new Vector();
			// The array position is the list id used everywhere else: 1 main menu, 2 system menu,
			// 3 item rows (itemList), 4 hero rows (heroList), 5 equipment slot names (slotList), 6
			// equipped items (equippedList), 7 the stats page (statsList), 8 sound options.
			// Reordering it breaks every currentList and history check.
			this.menu = new ListMenu(new Vector[] { null, this.mainMenuList, this.systemMenuList, this.itemList, this.heroList, this.slotList, this.equippedList, this.statsList, this.optionList });
			// These placeholder cards all have id 0: wholeParty replaces the hero rows for
			// whole-party items, emptyItem fills empty slots and the stats rows, and unequipItem
			// heads the equipment choices.
			this.wholeParty = new Item(0, (byte)0, "全体使用", "", (short)0, null, null);
			this.emptyItem = new Item(0, (byte)0, "无", "", (short)0, null, null);
			this.unequipItem = new Item(0, (byte)0, "卸下装备", "", (short)0, null, null);
			// Each row's number matches a list id in the table above: hero list 4 for the first
			// two rows, item list 3 for the next two and system menu 2 for the last.
			GameUtil.fillMenu(this.mainMenuList, new String[] { "角色属性", "角色装备", "使用物品", "道具查看", "系统菜单" }, null, new int[] { 4, 4, 3, 3, 2 });
			// Only 声音设置 carries a list id (8); the other rows carry 0.
			GameUtil.fillMenu(this.systemMenuList, new String[] { "保存进度", "读取进度", "声音设置", "返回主菜单" }, null, new int[] { 0, 0, 8, 0 });
			GameUtil.fillMenu(this.slotList, GameUtil.slotLabels, null, new int[] { 3, 3, 3, 3, 3 });
			GameUtil.fillMenu(this.optionList, new String[] { "打开", "关闭", "取消" }, null, null);
			// The two emptyItem rows give list 7 entries to stand under the stats page that
			// paintOverlay draws.
			this.statsList.addElement(this.emptyItem);
			this.statsList.addElement(this.emptyItem);
			this.menu.reset();
		} else { // 不激活时释放菜单列表
			this.mainMenuList = null;
			this.systemMenuList = null;
			this.itemList = null;
			this.heroList = null;
			this.slotList = null;
			this.equippedList = null;
			this.statsList = null;
			this.optionList = null;
			this.menu = null;
			this.wholeParty = null;
			this.emptyItem = null;
			this.unequipItem = null;
		}
	}

	public final void update() { // 背包，装备，状态，系统界面中的响应
		if (this.game.transition.isDone()) { // 可以响应输入时
			int action = this.menu.handleKeys(); // 获取菜单操作结果
			int i;
			Item card;
			if (this.menu.currentList == 1) { // 主菜单
				// Action 2 is a confirmed row, and the list that row leads to is filled here:
				// heroes are tagged 6 or 5, and items are tagged 4 for use or 0 for viewing only.
				if (action == 2) {
					if (this.menu.cursor == 0) this.fillHeroes(this.heroList, 6); // 角色属性列表
					if (this.menu.cursor == 1) this.fillHeroes(this.heroList, 5); // 角色装备列表
					if (this.menu.cursor == 2) Assets.listHeldItems(usableKinds, this.itemList, 4); // 可使用的物品
					if (this.menu.cursor == 3) Assets.listHeldItems(allKinds, this.itemList, 0); // 全部道具
				}
				if (action == 3) {
					this.game.setState(4, 0);
				}
			}
			if (this.menu.currentList == 2 && action == 2) {
				switch(this.menu.cursor) {
				case 0:
					// Saving uses slot 1; on success the message is shown and the state is set to
					// 4, and on failure only the message is shown.
					if (this.game.saveGame(1, false)) {
						this.game.showMessage(-1, "存档完成", null, true);
						this.game.setState(4, 0);
					} else this.game.showMessage(-1, "此处不行", null, true);
					break;
				case 1:
					if (!this.game.loadGame(1)) this.game.showMessage(-1, "无效存档", null, true);
					break;
				case 2:
					// The options list is rebuilt with only the choice that flips the current
					// state plus 取消, so in list 8 cursor 0 always toggles and cursor 1 cancels.
					this.optionList.removeAllElements();
					if (this.game.canvas.saveData.muted) GameUtil.fillMenu(this.optionList, new String[] { "打开", "取消" }, null, null);
					else GameUtil.fillMenu(this.optionList, new String[] { "关闭", "取消" }, null, null);
					break;
				case 3:
					this.game.canvas.saveData.stop(true);
					this.game.canvas.requestRestart();
				}
			}
			if (this.menu.currentList == 3 && action == 2) { // 正在使用物品
				i = this.menu.getHistoryId(1); // 上一级列表
				int previousCursor = this.menu.getCursorValue(1); // 上一级光标位置
				Fighter hero;
				if (i == 1 && previousCursor == 2) { // 从主菜单的使用物品进入
					// An odd kind marks an item that affects the whole party, so the hero
					// list holds only the single all-use entry.
					card = (Item)this.menu.selected;
					if (card.kind % 2 > 0) {
						this.heroList.removeAllElements();
						this.heroList.addElement(this.wholeParty);
					} else this.fillHeroes(this.heroList, 0);
				}
				if (i == 5) { // 从装备栏进入
					// Depth 1 is the slot list and depth 2 the hero list, so the hero is read two
					// levels back.
					hero = (Fighter)this.menu.getHistoryItem(2); // 两级之前选择的英雄
					card = (Item)this.menu.selected;
					// Cursor 0 is the unequip row, and any other row equips the selected card.
					// Unequipping looks up the item in the slot chosen one level back, so slot
					// cursor 2 reads hero.equipment[2].
					if (this.menu.cursor > 0) hero.equip(card, true); // 装备所选物品
					else hero.equip(Assets.getItem(hero.equipment[this.menu.getCursorValue(1)]), false); // 卸下当前装备
					// equippedList is rebuilt so that paintCell shows the new slot contents.
					this.fillEquipment(this.equippedList, hero, 0);
					this.menu.pending = 1;
				}
			}
			if (this.menu.currentList == 4 && action == 2) {
				i = this.menu.getHistoryId(1);
				int previousCursor = this.menu.getCursorValue(1);
				// Picking a hero under 角色属性 retags the party with 7, the stats list id.
				if (i == 1 && previousCursor == 0) this.fillHeroes(this.heroList, 7);
				// Under 角色装备, the selected hero's slots are loaded into equippedList, which
				// paintCell pairs with the slot names.
				if (i == 1 && previousCursor == 1) this.fillEquipment(this.equippedList, (Fighter)this.menu.selected, 0);
				if (i == 3) {
					card = (Item)this.menu.getHistoryItem(1);
					// Odd kinds go to every party member and even kinds only to the selected hero;
					// either way, one copy is removed and the usable list is relisted to match the
					// new count.
					if (card.kind % 2 > 0) for (i = 0; i < this.game.party.size(); ++i) ((Fighter)this.game.party.elementAt(i)).useItem(card); else ((Fighter)this.menu.selected).useItem(card);
					Assets.addItem(card.id, -1);
					Assets.listHeldItems(usableKinds, this.itemList, 4);
					this.menu.pending = 1;
				}
			}
			if (this.menu.currentList == 5 && action == 2) {
				// Each slot row in slotList maps to one row group here, so the cursor must stay
				// within 0 to 4.
				Assets.listHeldItems(slotKinds[this.menu.cursor], this.itemList, 0);
				Fighter hero = (Fighter)this.menu.getHistoryItem(1);
				// 去掉职业不符或已全部装备的物品
				for (i = 0; i < this.itemList.size(); ++i) {
					Item slotCard = (Item)this.itemList.elementAt(i);
					short requiredJob = slotCard.values[1];
					// A card stays only if it suits any job (0) or the hero's job and still has
					// unequipped copies, so quantity 2 with 2 equipped is removed. removeElementAt
					// shifts the rest left, so i-- re-checks the same index.
					if (requiredJob == 0 || requiredJob == hero.job) {
						if (slotCard.quantity != slotCard.equippedCount) continue;
					}
					this.itemList.removeElementAt(i--);
				}
				// Unequip is inserted after filtering, so it is always row 0. update treats
				// cursor 0 as unequip and any other cursor as equip, and paintCell draws row 0
				// without a count.
				this.itemList.insertElementAt(this.unequipItem, 0);
			}
			if (this.menu.currentList == 8 && action == 2) {
				if (this.menu.cursor == 0) {
					// The track and loops in effect are read back and replayed after unmuting; the
					// setting is saved as 1 when sound is turned on and as 0 when it is turned
					// off.
					if (this.game.canvas.saveData.muted) {
						this.savedTrack = this.game.canvas.saveData.track;
						this.savedLoops = this.game.canvas.saveData.loops;
						this.game.canvas.saveData.setMuted(false);
						this.game.canvas.saveData.play(this.savedTrack, this.savedLoops);
						GameUtil.saveSoundSetting(true, this.game, 1);
					} else {
						this.game.canvas.saveData.stop(false);
						this.game.canvas.saveData.setMuted(true);
						GameUtil.saveSoundSetting(true, this.game, 0);
					}
					// After toggling, the menu steps back, as it does for 取消 at cursor 1.
					this.menu.requestBack();
				}
				if (this.menu.cursor == 1) this.menu.requestBack();
			}

		}
	}
}
