package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen {
  public final short[] slots;
  private int[] slotIcons;
  private RingBuffer units;
  private int panelX, panelY;
  private int monsterCount, partyCount;
  private Vector commandMenu, itemList, skillList, targetList;
  private Fighter actingUnit;
  private BattleState battleState;
  private Sprite background;
  public String backgroundName;
  private int mapWidth;
  private int mapHeight;
  private byte[] tileData;
  private int animTick;
  private int frameCount;
  private boolean redrawNeeded;
  private boolean inBattle;
  private boolean resultShown;
  private boolean escaped;

  public BattleScreen(GameHost host) {
    super(host);
    tileData = null;
    slotIcons = new int[GameUtil.slotCount];
    slots = new short[]{0, 1, 2, 3, 4, 5};
    units = new RingBuffer(10);
    panelX = 15;
    commandMenu = itemList = skillList = targetList = null;
    battleState = null;
  }

  /**
   * Adds a unit to the battle and counts it on its side.
   */
  public final void addUnit(Fighter unit) {
    unit.poseEnabled = true;
    // battleIndex is the unit's index in units, since it is set before the add; markTargets,
    // pickRandomUnit and startAction targets compare against this index.
    unit.battleIndex = units.count;
    if (unit.isMonster) {
      monsterCount++;
    } else {
      partyCount++;
    }
    unit.tickStatus(true);
    // Set again after tickStatus(true), so the unit always enters enabled and not finished.
    unit.poseEnabled = true;
    unit.finished = false;
    units.add(unit);
  }

  /**
   * Updates the battle screen. While idle, refreshes the unit counts and picks the next
   * unit to act; otherwise runs the pending player action and updates all units.
   */
  public final void update() {
    // Idle: no transition, no pending player action and no unit still animating
    if (!inBattle && actingUnit == null && !redrawNeeded) {
      // Keeps the side counts equal to the enabled units: defeated or finished units are disabled
      // and uncounted, and any that recovered are re-enabled and recounted.
      int i;
      for (i = 0; i < units.count; i++) {
        Fighter u;
        if ((u = (Fighter) units.peekAt(i)).poseEnabled && (u.isDefeated || u.finished)) {
          u.poseEnabled = false;
          u.tickStatus(true);
          if (u.isMonster) {
            u.visible = false;
            --monsterCount;
          } else {
            u.pose = 6;
            --partyCount;
          }
        }
        if (!u.isDefeated && !u.poseEnabled && !u.finished) {
          u.poseEnabled = true;
          if (u.isMonster) {
            u.visible = true;
            ++monsterCount;
          } else ++partyCount;
        }
      }

      // Pick the next unit able to act, or end the battle
      if (partyCount > 0 && monsterCount > 0) {
        Fighter next;
        // Round-robin through units; each time the read wraps back to the first unit, every unit
        // gets tickStatus(false) once. Defeated or finished units, and those with statusValues[11]
        // below zero, are passed over.
        do {
          if (((next = (Fighter) units.readNext()) == units.peekAt(0))) {
            for (i = 0; i < units.count; i++) {
              Fighter other;
              (other = (Fighter) units.peekAt(i)).tickStatus(false);
            }
          }
        } while (next.isDefeated || next.finished || next.statusValues[11] < 0);

        // isMonster units act at once through actUnit; any other unit waits for menu input in
        // runPendingAction.
        if (next.isMonster) {
          actUnit(next);
        } else {
          battleState.reset();
          actingUnit = next;
          actingUnit.showAura = true;
        }
        frameCount = 0;
      } else {
        // resultShown limits finishBattle to one call per battle; setBattleMode(false) clears it.
        if (!resultShown) {
          resultShown = true;
          finishBattle();
        }
      }
    } else {
      if (actingUnit != null) {
        runPendingAction();
      }

      // Stays true while any unit has an action running, which keeps update out of the idle branch
      // until every animation ends.
      redrawNeeded = false;
      for (int i = 0; i < units.count; i++) {
        Fighter u;
        (u = (Fighter) units.peekAt(i)).update();
        if (u.actionActive) {
          redrawNeeded = true;
        }
      }
    }
  }

  public final boolean animateSlide(Graphics graphics) {
    if (!this.host.transition.isDone()) {
      return true;
    }
    if (this.battleState.slideMode == 1) {
      this.battleState.slideOffset -= 7;
      return false;
    }
    return false;
  }

  /**
   * Draws one entry of a magic or item selection list.
   */
  public final boolean drawListItem(Graphics graphics, int index, Object entry, int x, int y) {
    if (this.battleState.phase != 2 && this.battleState.phase != 3) {
      return false;
    }
    if (!(entry instanceof Item)) {
      return true;
    }
    Item item = (Item) entry;
    int[] iconBox = GameUtil.drawItemIcon(graphics, x, y, item);
    // These are fixed: numberOffset is 2 and iconOffset is 1.
    int numberOffset = Math.abs(5) / 2;
    int iconOffset = Math.abs(1) / 2 + 1;
    int iconX = iconBox[0];
    int iconWidth = iconBox[2];
    String label = item.label;
    // Centers the label in a 72-pixel field after the icon; a 30-pixel label starts 21 pixels past
    // the icon.
    GameUtil.drawText(graphics, label, iconX + iconWidth + (72 - GameUtil.stringWidth(label)) / 2, y);
    if (this.battleState.phase == 2) {
      GameUtil.drawNumber(graphics, "system_11", x + 99, y + numberOffset, item.values[2], false);
      Assets.getImage("system_13").draw(graphics, x + 115 - 15, y + iconOffset);
    }
    if (this.battleState.phase == 3) {
      byte amount;
      // Amounts of zero or less are shown as 1.
      if ((amount = item.amount) <= 0) {
        amount = 1;
      }
      GameUtil.drawNumber(graphics, "system_11", iconX + iconWidth + 115 - 24, y + numberOffset, amount, true);
    }
    return true;
  }

  /**
   * Renders the current battle screen. Draws the background, the party numbers, the
   * units and the open command menu.
   * @param graphics - target graphics context
   */
  public final void render(Graphics graphics) {
    Fighter u;
    Item item;
    this.animTick++;
    // Counts 1, 2, 3, 0 across frames.
    if (this.animTick % 4 == 0) {
      this.animTick = 0;
    }

    graphics.setColor(0, 0, 0);
    graphics.setClip(0, 0, 128, 128);

    if (this.inBattle) {
      graphics.fillRect(0, 0, 128, 128);
    } else {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      graphics.drawImage(this.host.display.images[0], 0, 0, 20);
      int x = this.panelX;

      try {
        for (int i = 0; i < this.units.count; i++) {
          // Each non-isMonster unit gets a 41-pixel column starting at panelX, matching
          // drawPartyStatus.
          if (!(u = (Fighter) this.units.peekAt(i)).isMonster) {
            GameUtil.drawNumber(graphics, "system_5", x + 11, this.panelY + 19, u.clamp(3, 0), false);
            GameUtil.drawNumber(graphics, "system_5", x + 11, this.panelY + 28, u.clamp(5, 0), false);
            x += 41;
          }
          u.draw(graphics);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      graphics.setClip(0, 0, 128, 128);

      if (this.actingUnit != null) {
        int conditionType;
        if (this.battleState.phase == 4
            && (conditionType = (item = (Item) this.battleState.peek(1)).stateId > 20 ? item.stateId - 20 : (int) item.stateId) % 2 == 1) {
          this.battleState.ready = true;
        }

        if (this.battleState.phase != 2 && this.battleState.phase != 3) {
          if (this.battleState.phase == 1) {
            this.battleState.draw(this, graphics, 4, 24);
          } else {
            this.battleState.draw(this, graphics, 3, 60);
          }
        } else {
          this.battleState.draw(this, graphics, 5, 115);
        }
      }

      this.frameCount++;
    }
  }

  /**
   * Enters or exits battle mode. Initializes or releases the command menu and sprite
   * state, repositions participants, and switches the music.
   * @param battleMode - true to enter battle, false to leave it
   */
  public final void setBattleMode(boolean battleMode) {
    int i;
    Fighter u;
    UnitKind kind;

    animTick = 0;
    // inBattle stays true for the whole switch, so render draws a black screen and update skips
    // its idle branch until the flag is cleared at the end.
    inBattle = true;
    if (battleMode) {
      commandMenu = new Vector(4);
      itemList = new Vector();
      skillList = new Vector();
      targetList = new Vector(6);

      battleState = new BattleState(new Vector[]{null, this.commandMenu, this.itemList, this.skillList, this.targetList});
      // Entry order gives the selection values that runPendingAction tests: 0 attack, 1 magic, 2
      // items, 3 flee.
      GameUtil.setupMenu(this.commandMenu, new String[]{"攻击", "魔法", "物品", "逃跑"}, null, new int[]{4, 2, 3, 0});
      // Music is saved only while it is playing. Leaving the battle plays savedTrack at
      // savedVolume, then resets both to -1.
      if (this.host.audio.music.isPlaying()) {
        this.savedTrack = this.host.audio.music.trackId;
        super.savedVolume = this.host.audio.music.volume;
        this.host.audio.music.setPaused(true);
      }
      this.host.startTransition(true, 10);
      Assets.preloadSprite("system_0");
      Assets.preloadSprite("system_6", 12);
      Assets.preloadSprite("system_7", 12);
      this.host.startTransition(true, 80);
    } else {
      commandMenu = null;
      itemList = null;
      skillList = null;
      targetList = null;
      battleState = null;
      this.host.display.dirty = true;
      this.host.audio.music.setPaused(true);
      this.host.audio.music.play(this.savedTrack, super.savedVolume);
      this.tileData = null;
      this.savedTrack = -1;
      super.savedVolume = -1;
      Assets.releaseSprite("system_4");
      Assets.releaseSprite("system_0");
      Assets.releaseSprite("system_6");
      Assets.releaseSprite("system_7");
    }

    // Icons are stored for the non-isMonster units in unit order, the order drawPartyStatus reads
    // them. There must be no more of these units than GameUtil.slotCount.
    int iconIndex = 0;
    if (GameUtil.useIconSlots) {
      for (i = 0; i < GameUtil.slotCount; i++) {
        this.slotIcons[i] = -1;
      }
    }

    for (i = 0; i < this.units.count; i++) {
      u = (Fighter) this.units.peekAt(i);
      if (battleMode) {
        if (u.isMonster) {
          Assets.preloadSprite(u.spriteName);
        } else {
          Assets.preloadSprite(u.spriteName, 7);
          kind = Assets.loadUnitKind(u.fighterId);
          this.slotIcons[iconIndex++] = kind.iconIds[0];
          if (GameUtil.useIconSlots) {
            String iconName = "system_4_" + kind.iconIds[0];
            Assets.registerImage(GameUtil.loadResource("/system/4_" + kind.iconIds[0] + ".png"), iconName);
          }
        }
      } else {
        // levelledUp comes from a level-up in finishBattle; stats 3 and 5 of such units are then set
        // from clamp(2, 3) and clamp(4, 3).
        if (u.levelledUp) {
          u.setStat(3, 0, u.clamp(2, 3), true);
          u.setStat(5, 0, u.clamp(4, 3), true);
          u.levelledUp = false;
        }

        Assets.releaseSprite(u.spriteName);
        Assets.releaseSprite(u.effectName);
      }
    }

    if (battleMode) {
      this.host.turns++;
      int partyIndex = 0;
      int monsterIndex = 0;
      for (i = 0; i < this.units.count; i++) {
        u = (Fighter) this.units.peekAt(i);
        int spriteHeight = Assets.getImage(u.spriteName).getHeight();
        if (u.isMonster) {
          u.posX = 25;
          if (this.monsterCount == 3 && monsterIndex == 1) {
            u.posX += GameUtil.slotOffset;
          }

          // Each side shares a 57-pixel column. Two units with 20-pixel sprites give a slot of 28,
          // an offset of 4 and posY 56 then 84. A sprite taller than its slot is aligned to the
          // slot's bottom. The side count is at least 1 here, because addUnit counted every unit
          // reaching this branch.
          int offset = 57 / this.monsterCount > spriteHeight
              ? (57 / this.monsterCount - spriteHeight) / 2 : 57 / this.monsterCount - spriteHeight;
          u.posY = 32 + 57 / this.monsterCount * monsterIndex + offset + spriteHeight;
          ++monsterIndex;
        } else {
          u.posX = 105;
          if (this.partyCount == 3 && partyIndex == 1) {
            u.posX -= GameUtil.slotOffset;
          }

          int offset = 57 / this.partyCount > spriteHeight
              ? (57 / this.partyCount - spriteHeight) / 2 : 57 / this.partyCount - spriteHeight;
          u.posY = 32 + 57 / this.partyCount * partyIndex + offset + spriteHeight;
          ++partyIndex;
        }
      }
    } else {
      if (GameUtil.useIconSlots) {
        for (i = 0; i < GameUtil.slotCount; i++) {
          if (this.slotIcons[i] != -1) {
            Assets.releaseSprite("system_4_" + this.slotIcons[i]);
          }
        }
      }

      // Empties the battle so the next one starts with no units, zero counts and cleared flee and
      // result flags.
      this.units.clear();
      this.partyCount = this.monsterCount = 0;
      this.escaped = false;
      this.resultShown = false;
    }

    if (battleMode) {
      this.drawPartyStatus();
      this.host.audio.music.play(1, -1);
    }

    this.inBattle = false;
  }

  /**
   * Processes the active player unit's queued battle action step by step. Translates
   * menu selections into battle commands and resolves target groups.
   */
  private void runPendingAction() {
    Item item;
    // No input is handled until the screen transition has finished.
    if (!this.host.transition.isDone()) {
      return;
    }
    int inputKind = this.battleState.getKind();
    int in = -1;
    if (this.battleState.phase == 1 && inputKind == 2) {
      if (this.battleState.selection == 0) {
        this.collectUnits(this.targetList, true, false);
      }
      if (this.battleState.selection == 1 || this.battleState.selection == 2) {
        if (this.battleState.selection == 1) {
          if (this.actingUnit.statusValues[12] < 0) {
            this.host.showDialog(-1, "不能施法", null, true);
            this.battleState.result = 0;
          } else if (this.actingUnit.skills.length >= 1) {
            Assets.fillItems(this.actingUnit.skills, this.itemList, 4);
            // Spells costing more than clamp(5, 0) are dropped. i steps back so the element that
            // moves into the freed place is still checked.
            for (int i = 0; i < this.itemList.size(); i++) {
              if (((Item) this.itemList.elementAt(i)).values[2] > this.actingUnit.clamp(5, 0)) {
                Vector vector = this.itemList;
                int index = i;
                i = index - 1;
                vector.removeElementAt(index);
              }
            }
            if (this.itemList.size() < 1) {
              this.host.showDialog(-1, "无法使用", null, true);
              this.battleState.result = 0;
            }
          } else {
            this.host.showDialog(-1, "无" + GameUtil.emptyLabel, null, true);
            this.battleState.result = 0;
          }
        } else {
          Assets.fillSkills(this.slots, this.skillList, 4);
        }
      }
      if (this.battleState.selection == 3) {
        // Fleeing is possible only when playerSide is 1. Success queues command 8 for every living
        // non-isMonster unit; failure still ends this unit's turn.
        if (this.host.playerSide == 1 && GameUtil.randomInt(100) <= GameUtil.fleeChance) {
          this.actingUnit.showAura = false;
          this.actingUnit = null;
          this.escaped = true;
          for (int i = 0; i < this.units.count; i++) {
            Fighter u;
            if (!(u = (Fighter) this.units.peekAt(i)).isMonster && !u.isDefeated) {
              u.enqueueCommand(8, 0, 0, 0);
              u.nextAction();
            }
          }
        } else {
          this.actingUnit.showAura = false;
          this.actingUnit = null;
          this.host.showDialog(-1, "逃跑失败", null, true);
        }
      }
    }

    if ((this.battleState.phase == 2 || this.battleState.phase == 3) && inputKind == 2) {
      item = (Item) this.battleState.target;
      // Magic stateIds carry a 20 offset. Levels above 3 target the isMonster side, and a level %
      // 4 above 1 picks defeated units; magic stateId 22 gives 2, which picks defeated
      // non-isMonster units.
      int skillLevel = this.battleState.phase == 2 ? item.stateId - 20 : (int) item.stateId;
      if (!this.collectUnits(this.targetList, skillLevel > 3, skillLevel % 4 > 1)) {
        this.host.showDialog(-1, "无法使用", null, true);
        this.battleState.result = 0;
      }
    }

    if (this.battleState.phase == 4) {
      int argument = this.battleState.argInt(1);
      // Kinds below 2 only move the marks, kind 2 starts the action and kind 3 clears the marks.
      if (inputKind < 2) {
        if (argument == 0) {
          this.markTargets(((Fighter) this.battleState.target).battleIndex, false);
        }

        if (argument > 0) {
          item = (Item) this.battleState.peek(1);
          // Phase is 4 here, so stateId is used without removing the 20 offset.
          int skillLevel = this.battleState.phase == 2 ? item.stateId - 20 : (int) item.stateId;
          in = ((Fighter) this.battleState.target).battleIndex;
          // Types 1, 3, 21 and 23 mark all non-isMonster units (-1), and 5 and 25 mark all
          // isMonster units (-2); any other type marks only the chosen unit.
          if (skillLevel != 1 && skillLevel != 3 && skillLevel != 21 && skillLevel != 23) {
            if (skillLevel == 5 || skillLevel == 25) {
              in = -2;
            }
          } else {
            in = -1;
          }

          this.markTargets(in, skillLevel % 4 > 1);
        }
      }

      if (inputKind == 2) {
        // -3 matches no team and no side, so every mark is cleared.
        int skillLevel = -3;
        this.markTargets(skillLevel, false);
        if ((skillLevel = this.battleState.nextArg(2)) == 0) {
          this.actingUnit.startAction(1, this.units, ((Fighter) this.battleState.target).battleIndex, false, 0);
        }

        if (skillLevel > 0) {
          item = (Item) this.battleState.peek(1);
          // Mode 1 removes the 20 offset. An odd effectId hits a whole side, -1 up to 3 and -2 above
          // 3; an even one hits only the chosen unit.
          int effectId = skillLevel == 1 ? item.stateId - 20 : (int) item.stateId;
          in = ((Fighter) this.battleState.target).battleIndex;
          if (effectId % 2 == 1) {
            in = effectId > 3 ? -2 : -1;
          }

          this.actingUnit.startAction(skillLevel + 1, this.units, in, effectId % 4 > 1, item.effectId);
        }

        // Starting an action ends this unit's turn.
        this.actingUnit.showAura = false;
        this.actingUnit = null;
      }

      if (inputKind == 3) {
        this.markTargets(-3, false);
      }
    }
  }

  /**
   * Draws the party status panel at the bottom of the back buffer: portraits and the
   * numeric labels for each party unit.
   */
  private void drawPartyStatus() {
    Sprite panel = Assets.getImage("system_0");
    Fighter u;
    int iconIndex = 0;
    int x = this.panelX;

    this.panelY = 128 - panel.getHeight();
    panel.draw(this.host.display.buffers[0], 0, this.panelY);

    for (int i = 0; i < this.units.count; i++) {
      if (!(u = (Fighter) this.units.peekAt(i)).isMonster) {
        Sprite sprite;
        if (!GameUtil.useIconSlots) {
          this.host.display.buffers[0].setColor(110, 50, 24);
          this.host.display.buffers[0].setClip(0, 0, 128, 128);
          (sprite = Assets.getImage(u.spriteName)).draw(this.host.display.buffers[0], 0, x - 2, this.panelY + 19 - sprite.getHeight());
        } else {
          (sprite = Assets.getImage("system_4_" + this.slotIcons[iconIndex++])).draw(this.host.display.buffers[0], x - 12 + (41 - sprite.getWidth()) / 2, this.panelY + 3);
        }

        Assets.getImage("system_1")
                .draw(this.host.display.buffers[0], x - 12, this.panelY + 19);
        GameUtil.drawNumber(this.host.display.buffers[0], "system_5", x + 29, this.panelY + 19, u.clamp(2, 3), false);
        Assets.getImage("system_5")
                .draw(this.host.display.buffers[0], 10, x + 11, this.panelY + 19 + 1);
        GameUtil.drawNumber(this.host.display.buffers[0], "system_5", x + 29, this.panelY + 28, u.clamp(4, 3), false);
        Assets.getImage("system_5")
                .draw(this.host.display.buffers[0], 10, x + 11, this.panelY + 28 + 1);
        x += 41;
      }
    }
  }

  private boolean collectUnits(Vector list, boolean isMonster, boolean isDefeated) {
    Fighter u;
    list.removeAllElements();

    for (int i = 0; i < this.units.count; i++) {
      // Resets each chosen unit's menuId to 0; returns false when nothing matched, and callers then
      // refuse the command.
      if ((u = (Fighter) this.units.peekAt(i)).isMonster == isMonster && u.isDefeated == isDefeated && !u.finished) {
        u.menuId = 0;
        list.addElement(u);
      }
    }

    if (list.size() > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * -1 selects all non-isMonster units, -2 all isMonster units, any other value the unit with
   * that team. A selected unit is marked only when its isDefeated equals defeated and otherwise
   * keeps its previous mark; unselected units are unmarked.
   */
  private void markTargets(int targetType, boolean defeated) {
    for (int i = 0; i < this.units.count; i++) {
      Fighter u = (Fighter) this.units.peekAt(i);
      if ((targetType == -1 && !u.isMonster) || (targetType == -2 && u.isMonster) || targetType == u.battleIndex) {
        if (u.isDefeated == defeated) {
          u.showMark = true;
        }
      } else {
        u.showMark = false;
      }
    }
  }

  /**
   * Reads width and height as ints, skips one byte, then reads width * height tile bytes in row
   * order. At most 128 columns and rows are drawn into the back buffer, 16 pixels per tile, and
   * tiles of zero or below stay blank. A read error is printed and ends the load.
   */
  public final void loadTiles(DataInputStream stream) {
    try {
      this.mapWidth = stream.readInt();
      this.mapHeight = stream.readInt();
      stream.readByte();
      int visibleWidth = this.mapWidth;
      int visibleHeight = this.mapHeight;
      if (this.mapWidth > 128) {
        visibleWidth = 128;
      }

      if (this.mapHeight > 128) {
        visibleHeight = 128;
      }

      int size = this.mapHeight * this.mapWidth;
      this.tileData = null;
      this.tileData = new byte[size];
      stream.readFully(this.tileData, 0, this.mapWidth * this.mapHeight);
      this.background = Assets.getImage(this.backgroundName);
      int y = 0;

      for (int row = 0; row < visibleHeight; row++) {
        int x = 0;
        int rowStart = row * this.mapWidth;

        for (int column = 0; column < visibleWidth; column++) {
          byte tile;
          if ((tile = this.tileData[rowStart + column]) > 0) {
            this.background.draw(this.host.display.buffers[0], tile, x, y);
          }
          x += 16;
        }

        y += 16;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void actUnit(Fighter actor) {
    int actionType;
    if (this.host.playerSide == 1 && GameUtil.randomInt(100) < GameUtil.skipChance) {
      actor.enqueueCommand(8, 0, 0, 0);
      actor.nextAction();
    } else {
      short itemId;
      Item item;
      // skills is walked in turn through skillIndex, so it needs at least one entry. An entry of 0
      // means a plain attack; any other value is a spell id.
      actionType = (itemId = actor.skills[actor.skillIndex]) == 0 ? 1 : 2;
      int targetIdx = this.pickRandomUnit(false);
      if (actionType == 2) {
        // Falls back to attack if the spell is unknown, costs clamp(5, 0) or more, or
        // statusValues[12] is negative.
        if ((item = Assets.findItem(itemId)) != null && item.values[2] < actor.clamp(5, 0) && actor.statusValues[12] >= 0) {
          // Above 21, an even stateId hits one random non-isMonster unit and an odd one all of
          // them (-1). Otherwise an even one hits one random isMonster unit and an odd one all of
          // them (-2).
          if (item.stateId > 21) {
            targetIdx = item.stateId % 2 == 0 ? this.pickRandomUnit(false) : -1;
          } else {
            targetIdx = item.stateId % 2 == 0 ? this.pickRandomUnit(true) : -2;
          }
        } else {
          actionType = 1;
        }
      }

      actor.skillIndex = ++actor.skillIndex % actor.skills.length;
      actor.startAction(actionType, this.units, targetIdx, false, itemId);
    }
    // Keeps update out of the idle branch until the new action has run.
    this.redrawNeeded = true;
  }

  private int pickRandomUnit(boolean isMonster) {
    // Skips chosenOffset living units of the requested side and returns the team of the next one,
    // or -1 when the draw passes the last. The draw range is the count of that side.
    int chosenOffset = GameUtil.randomInt(isMonster ? this.monsterCount : this.partyCount);
    Fighter u;
    for (int i = 0; i < this.units.count; i++) {
      if ((u = (Fighter) this.units.peekAt(i)).isMonster == isMonster && !u.isDefeated) {
        int offset = chosenOffset;
        chosenOffset = offset - 1;
        if (offset <= 0) {
          return u.battleIndex;
        }
      }
    }

    return -1;
  }

  /**
   * Plays the battle-end state handling: displays results, applies post-battle changes,
   * and transitions back to the field.
   */
  private void finishBattle() {
    // Paired with the increment made on entering battle.
    this.host.turns--;
    // Stage 4 runs after fleeing, while non-isMonster units remain, or when level is 0.
    if (this.escaped || this.partyCount > 0 || this.host.level == 0) {
      this.host.execute(new String[]{"stage", String.valueOf(4), "0"}, true);
    }

    if (!this.escaped && this.partyCount == 0) {
      this.host.execute(new String[]{"stage", String.valueOf(0), String.valueOf(2)}, true);
    }

    int expTotal = 0;
    int goldTotal = 0;
    int levelDelta = 0;
    if (this.escaped) {
      // 1 ^ 1 is 0.
      this.host.messageType = 1 ^ 1;
      this.host.execute(new String[]{"info", "逃离战场"}, true);
    } else if (this.partyCount > 0) {
      this.host.messageType = 1;
      ShortList drops = new ShortList(17);
      int expFactor = 1;
      int goldFactor = 1;
      Fighter u = null;

      for (int i = 0; i < this.units.count; i++) {
        if ((u = (Fighter) this.units.peekAt(i)).isMonster && !u.finished) {
          expTotal += u.clamp(1, 0);
          goldTotal += u.clamp(11, 0);

          // drops holds pairs of an item id and a percent drop chance.
          for (int j = 0; u.drops != null && j < u.drops.length; j += 2) {
            if (GameUtil.randomInt(100) < u.drops[j + 1]) {
              drops.add(u.drops[j]);
            }
          }
        }

        if (!u.isMonster && !u.isDefeated) {
          // One living non-isMonster unit with statusValues[50] or [51] above zero doubles the
          // experience or the gold.
          if (u.statusValues[50] > 0) {
            expFactor = 2;
          }

          if (u.statusValues[51] > 0) {
            goldFactor = 2;
          }
        }
      }

      for (int i = 0; i < drops.size; i++) {
        Item item = Assets.findItem(drops.get(i));
        Assets.grantItem(item.effectId, 1);
        this.host.execute(new String[]{"info", "得到 " + item.label}, true);
      }

      goldTotal *= goldFactor;
      this.host.gold += goldTotal;
      this.host.execute(new String[]{"info", "得到" + goldTotal + "\\d"}, true);
      expTotal *= expFactor;

      Fighter member = null;
      for (int i = 0; i < this.units.count; i++) {
        // Each living non-isMonster member gains the full total.
        if (!(member = (Fighter) this.units.peekAt(i)).isMonster && expTotal > 0 && !member.isDefeated) {
          member.setStat(1, 0, expTotal, false);
          // There is no loop here, so a member gains at most one level per battle.
          if ((levelDelta = GameUtil.levelUpDelta(member)) <= 0) {
            member.setStat(0, 0, 1, false);
            member.setStat(1, 0, Math.abs(levelDelta), true);
            member.setStat(2, 0, GameUtil.growthTable[member.job][0], false);
            member.setStat(4, 0, GameUtil.growthTable[member.job][1], false);
            // With clamp(2, 0) at 50, stats 6 and 7 get 6 and 7; with clamp(4, 0) at 30, stats 8
            // and 9 get 16 and 21.
            member.setStat(6, 0, member.clamp(2, 0) / 10 + 1, true);
            member.setStat(7, 0, member.clamp(2, 0) / 8 + 1, true);
            member.setStat(8, 0, member.clamp(4, 0) / 2 + 1, true);
            member.setStat(9, 0, (member.clamp(4, 0) * 2) / 3 + 1, true);

            short[] stat = null;
            for (int j = 0; j < member.stats.length; j++) {
              (stat = (short[]) member.stats[j])[3] = (short) ((stat[0] + stat[1]) * stat[2] / 100);
            }

            member.levelledUp = true;
            this.host.execute(new String[]{"info", member.displayName + "升级了"}, true);
          }
        }
      }

      this.host.execute(new String[]{"info", "得到" + expTotal + "点经验"}, true);
    } else {
      this.host.messageType = 1 ^ 1;
      this.host.execute(new String[]{"info", "战斗失败"}, true);
    }
  }
}
