/*
 * Models one combatant in a turn-based battle: its stats, timed statuses, equipment, on-screen
 * position and a queue of four-int commands (type, argument, hit type, unused). startAction picks
 * targets and queues move-out, act and move-back. update then runs once per frame and steps the
 * current command by its frame counter. At fixed frames the attack, magic and item sequences
 * change the targets' values and push hit, miss and number-display commands onto the front of the
 * targets' own queues, so the targets react before they resume. draw renders the state those steps
 * leave behind, and readState and writeState stream the same arrays in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Fighter {

    /**
     * Codes stored in the first slot of each queued command; update switches on them via
     * actionType.
     */
    private static final int ACTION_ATTACK     = 1; // 普通攻击
    private static final int ACTION_MAGIC      = 2; // 施法攻击
    private static final int ACTION_ITEM       = 3; // 使用物品
    private static final int ACTION_SHOW_VALUE = 4; // 显示数值
    private static final int ACTION_MOVE       = 5; // 前进/后退
    private static final int ACTION_HIT        = 6; // 被击中
    private static final int ACTION_MISS       = 7; // 闪避
    private static final int ACTION_FLEE       = 8; // 逃跑

    public boolean visible;
    public boolean isMonster;
    public boolean poseEnabled;
    public String spriteName;
    /**
     * Percent multipliers. attackTarget picks one by the target's status level plus 3, and
     * attackWith by the status value itself; entry 0 (-100) reverses the sign of the damage.
     */
    private short[] multipliers;
    /**
     * Per-frame x offsets for the hit reaction. Entries 0–5 sum to 0 (0+4-7+5-3+1), and so do
     * entries 1–5, so the fighter ends where it started whether or not frame 0 runs.
     */
    private byte[] knockbackSteps;
    /**
     * Second number shown after a hit or item, displayed in green with hitType 1; reset at the
     * start of every damage calculation.
     */
    private int secondaryDamage;
    /**
     * Signed change to the entry-3 stat from the last attack or item (negative lowers it), later
     * turned into a red number by queueDamageDisplay.
     */
    private int damage;
    /**
     * Tile count of the current magic effect sprite, set from the effect id in bands of 20; it
     * also sets how long the magic sequence lasts.
     */
    public int hitSpan;
    /**
     * Tile count of the current item effect sprite, chosen the same way as hitSpan but used by the
     * faster item sequence.
     */
    public int effectSpan;
    /**
     * Status slots checked for the floating status glyph; parallel to glyphs, so both must keep
     * the same length.
     */
    private byte[] statusIndices;
    /**
     * One character per statusIndices entry, drawn over the fighter while that status is negative.
     */
    private char[] glyphs;

    //常量区 
    private static final int QUEUE_SIZE = 80;

    public int posX;
    public int posY;

    public int frame;
    public int job;

    public short[] statusValues;
    public short[] skills;
    public short[] equipment = new short[5];
    public short[] drops;

    /**
     * Reading and writing both start mid-array, so 40 ints (ten commands) are free in front for
     * pushFrontCommand and 40 behind for enqueueCommand; nextAction puts both back at 40 once the
     * queue drains.
     */
    public int readPos = QUEUE_SIZE / 2;
    public int writePos = readPos;

    /**
     * Holds commands of four ints each, running from readPos up to writePos.
     */
    public int[] commandQueue = new int[QUEUE_SIZE];

    /**
     * Filled by startAction; the attack, magic and item sequences apply their effect to every
     * fighter in it.
     */
    public Vector targets = new Vector();

    public String lastEffectName = "";

    // 每项为 short[]：[0]数值 [2]百分比 [3]按百分比算出的值
    public Object[] stats;

    /**
     * Current index into statusIndices and glyphs; draw moves it on every 15 frames and skips
     * slots whose status is not negative.
     */
    public int sparkleIndex;

    /**
     * True while a popped command is running; update pops the next command only when it is false.
     */
    public boolean actionActive;

    /**
     * Type code of the running command, copied from its first slot by popCommand.
     */
    public int actionType;
    
    /**
     * Sprite tile drawn for party members. The code uses 0 for idle, 1–3 for attack frames, 4 for
     * the hit reaction and 6 when the entry-3 stat reaches 0 or poseEnabled is off.
     */
    public int pose;
    int skillIndex;
    /**
     * hitType comes from the command's third slot and picks the red (0) or green (other) number in
     * draw.
     */
    public int commandArg, hitType;
    /**
     * On for the first 16 frames of a show-value command; draw lifts the number one pixel per
     * frame.
     */
    public boolean showStatusText;
    /**
     * Effect tile being drawn, advanced every 2 frames for items and every 4 for magic, and held
     * at span - 1.
     */
    public int effectFrame;

    public String effectName;
    public boolean showAura;    //是否显示
    /**
     * Set once a flee command finishes its eight frames.
     */
    public boolean finished;

    public int menuId;
    public int fighterId;         //生物表格
    public String displayName;
    /**
     * Set when the entry-3 stat clamps to 0 and cleared by reviving items or skills; startAction
     * matches targets by this flag.
     */
    public boolean isDefeated;
    public boolean levelledUp;
    public boolean showMark;

    /**
     * Anchor for the effect sprite, copied from the target's position every frame while a sequence
     * runs.
     */
    public int effectX, effectY;

    public boolean showEffect;

    /**
     * Matched against startAction's side argument when a single unit is targeted.
     */
    public int battleIndex;

    // 按单位种类编号创建战斗者
    public Fighter(int id, boolean monster) {
        // Copies the unit table's data: the icon ids give the sprite and job, and the status,
        // skill and drop arrays follow.
        UnitKind kind = Assets.getUnitKind(id);
        spriteName = "fighter_" + kind.iconIds[0];
        isMonster = monster;
        job = kind.iconIds[1];
        fighterId = id;
        displayName = kind.name;

        // The first two iconIds give the sprite and the job; the rest become stat entries. For
        // example, 50 becomes {50, 0, 100, 50, 0}, so [3] starts equal to [0] at 100%.
        stats = new Object[kind.iconIds.length - 2];
        
        for (int i = 2; i < kind.iconIds.length; i++) {
            stats[i - 2] = new short[] { kind.iconIds[i], 0, 100, kind.iconIds[i], 0 };
        }

        // Statuses sit at fixed indices. The code reads 0–9 as the attacker's inflicting statuses,
        // 10–19 and 40–49 as timed effects on the holder, 20–29 as multiplier triggers and 30–39
        // as multiplier levels.
        statusValues = new short[70];
        if (kind.statuses != null) {
            // statuses holds (status index, value) pairs.
            for (int i = 0; i < kind.statuses.length; i += 2)
                statusValues[kind.statuses[i]] = kind.statuses[i + 1];
        }

        // Monsters keep an array exactly as long as the table's list; party members always get 64
        // slots with the table's skills at the front.
        if (kind.skills != null) {
            skills = monster ? new short[kind.skills.length] : new short[64];
            for (int i = 0; i < kind.skills.length; i++)
                skills[i] = kind.skills[i];
        } else {
            skills = new short[64];
        }

        // Assigns the table's array itself, so both refer to the same object.
        drops = kind.drops;

        this.lastEffectName = "";

        // Indexed 0–4. For a status level of -1, attackTarget uses index 2, and 50 halves the
        // damage.
        this.multipliers = new short[]{ -100, 200, 50, 100, 0 };  
        this.knockbackSteps = new byte[]{ 0, 4, -7, 5, -3, 1 };
        // Covers the two timed-status ranges that useItem and attackWith set to negative
        // countdowns.
        this.statusIndices = new byte[]{ 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 40, 41, 42, 43, 44,
                                          45, 46, 47, 48, 49 };
        this.glyphs = new char[] { 0x6162, 0x9EBB, 0x9ED8, 0x76F2, 0x7720, 0x20, 0x20, 0x20, 0x20, 0x20, 0x901F, 0x7269, 0x9b54, 0x20, 0x20, 0x20, 
                                   0x20, 0x20, 0x20, 0x20 };

        this.hitSpan = 0;
        this.effectSpan = 0;
        this.posX = 0;
        this.posY = 0;
        this.damage = 0;
        this.secondaryDamage = 0;
        this.visible = true;
        this.levelledUp = false;
        this.poseEnabled = true;

    }

    //普通攻击动作
    private boolean advanceAttack(Vector vector) {
        // Attack timeline: poses change at frames 2, 4, 5 and 7, and hits resolve at frame 4. On a
        // hit the target's front queue becomes HIT, then the secondary number, then the damage
        // number, because each front push goes ahead of the last. The attack ends at frame 9.
        if (frame == 2) {
            pose = 1;
        }
        if (frame == 4) {
            pose = 2;
            for (int i = 0; i < vector.size();i++) {
                Fighter ft = (Fighter) vector.elementAt(i);
                if (ft.attackTarget(this)) {
                    ft.queueDamageDisplay();
                    ft.pushFrontCommand(ACTION_HIT, 0, 0, 0);
                } else {
                    ft.pushFrontCommand(ACTION_MISS, 0, 0, 0);
                }
            }
        }
        if (frame == 5) {
            pose = 3;
        }
        if (frame == 7) {
            pose = 1;
        }
        if (frame == 9) {
            return true;
        } else {
            return false;
        }
    }

    // 施放符箓
    private boolean runItemSequence(Vector vector, Item item) {
        // flag turns true on the closing frame for all targets alike, because each check uses the
        // same shared frame.
        boolean flag = false;
        pose = 1;
        for (int i = 0; i < vector.size(); i++) {
            Fighter fighter = (Fighter) vector.elementAt(i);
            
            if (frame == 1) {
                pose = 1;
            }
            // Frame 2 starts the effect. The effect id picks the tile count: for example, id 45
            // gives 4 tiles, so the effect is hidden at frame 8 and the item applies at frame 16.
            if (frame == 2) {
                fighter.showEffect = true;
                fighter.effectName = "effect_" + item.values[1];
                // 按特效编号决定帧数
                if (item.values[1] >= 0 && item.values[1] <= 19) {
                    this.effectSpan = 2;
                } else if (item.values[1] >= 20 && item.values[1] <= 39) {
                    this.effectSpan = 3;
                } else if (item.values[1] >= 40 && item.values[1] <= 59) {
                    this.effectSpan = 4;
                } else if (item.values[1] >= 60 && item.values[1] <= 79) {
                    this.effectSpan = 5;
                } else {
                    this.effectSpan = 1;
                }
                // A sprite is loaded only when not already held; the target's previous effect
                // sprite is released first, so only one effect per target stays loaded.
                if (Assets.getImage(fighter.effectName) == null) {
                    Assets.releaseSprite(fighter.lastEffectName);
                    Assets.load(fighter.effectName, this.effectSpan);
                    fighter.lastEffectName = fighter.effectName;
                } 
                fighter.effectFrame = 0;               
            }
            // Effect tiles advance on even frames and stop at the last tile.
            if (frame % 2 == 0) {
                fighter.effectFrame++;
                if (fighter.effectFrame >= this.effectSpan - 1) {
                    fighter.effectFrame = this.effectSpan - 1;
                }
            }
            fighter.effectX = fighter.posX + 1;
            fighter.effectY = fighter.posY - 2;
            // The effect hides at span * 2; the eight frames after it leave time before the values
            // change.
            if (frame == this.effectSpan * 2) {
                fighter.showEffect = false;
            }
            if (frame >= this.effectSpan * 2 + 8) {
                pose = 0;
                flag = true;
            }
            if (flag) {
                fighter.useItem(item);
                fighter.queueDamageDisplay();
            }
        }
        // Inventory drops by one per use, however many targets were affected.
        if (flag) {
            Assets.addItem(item.id, -1);
        }
        return flag;
    }

    //攻击效果动作
    private boolean runMagicSequence(Vector vector, Item skill) {
        // Like the item sequence, but four frames per tile. For example, effect id 25 gives
        // hitSpan 3, so the effect hides at frame 12 and damage resolves at frame 20.
        boolean flag = false;
        for (int i = 0; i < vector.size(); i++) {
            Fighter fighter = (Fighter) vector.elementAt(i);
            if (frame == 1) {
                pose = 1;
            }
            if (frame == 2) {
                // A negative values[3] means damage, so targets take the recoil pose now and get a
                // HIT command on resolve; positive values skip both.
                if (skill.values[3] < 0)
                    fighter.pose = 3;
                fighter.showEffect = true;
                fighter.effectName = "effect_" + skill.values[1];
                if (skill.values[1] >= 0 && skill.values[1] <= 19) {
                    this.hitSpan = 2;
                } else if (skill.values[1] >= 20 && skill.values[1] <= 39) {
                    this.hitSpan = 3;
                } else if (skill.values[1] >= 40 && skill.values[1] <= 59) {
                    this.hitSpan = 4;
                } else if (skill.values[1] >= 60 && skill.values[1] <= 79) {
                    this.hitSpan = 5;
                } else {
                    this.hitSpan = 1;
                }
                if (Assets.getImage(fighter.effectName) == null) {
                    Assets.releaseSprite(fighter.lastEffectName);
                    Assets.load(fighter.effectName, this.hitSpan);
                    fighter.lastEffectName = fighter.effectName;
                }
                fighter.effectFrame = 0;
            }
            // Tiles advance on every fourth frame, half the speed of item effects.
            if (frame % 4 == 0) {
                fighter.effectFrame++;
                if (fighter.effectFrame >= this.hitSpan - 1) {
                    fighter.effectFrame = this.hitSpan - 1;
                }
            }
            fighter.effectX = fighter.posX;
            fighter.effectY = fighter.posY;
            if (frame == this.hitSpan * 4) {
                fighter.showEffect = false;
            }
            if (frame >= this.hitSpan * 4 + 8) {
                pose = 0;
                flag = true;
            }
            if (flag) {
                // attackWith runs on the target with this fighter as caster; a miss pushes a dodge
                // instead of numbers.
                if (fighter.attackWith(this, skill)) {
                    fighter.queueDamageDisplay();
                    if (skill.values[3] < 0) {
                        fighter.pushFrontCommand(ACTION_HIT, 0, 0, 0);
                    }
                } else {
                    fighter.pushFrontCommand(ACTION_MISS, 0, 0, 0);
                }
            }
        }
        // Deducts skill.values[2] from this fighter's entry-5 stat once per cast, after all
        // targets resolve.
        if (flag) {
            this.setStat(5, 0, -skill.values[2], false);
        }
        return flag;
    }

    //检测读取指令位置
    private boolean isQueueEmpty() {
        // readPos can only pass writePos by reaching it, so the queue is empty when the two are
        // equal.
        return readPos >= writePos;
    }

    /**
     * Zero amounts get no display. Pushing damage before secondaryDamage puts the secondary number
     * first in the queue.
     */
    private void queueDamageDisplay() {
        if (damage != 0) {
            pushFrontCommand(ACTION_SHOW_VALUE, damage, 0, 0);
        }
        if (secondaryDamage != 0) {
            pushFrontCommand(ACTION_SHOW_VALUE, secondaryDamage, 1, 0);
        }
    }

    // 选出目标（-1 我方队伍，-2 怪物一方，其他为单位编号），然后排入 前进、动作、后退 三条指令
    public final void startAction(int action, RingBuffer queue, int side, boolean defeated, int argument) {
        // Any exception is printed and swallowed, so a failure leaves whatever commands were
        // already queued.
        try {
            // Targets are rebuilt from scratch each call; the defeated argument lets an action aim
            // only at defeated units, or only at standing ones.
            targets.removeAllElements();

            int i = 0;
            Fighter aFighter;
            for (; i < queue.count; i++) {
                aFighter = (Fighter) queue.peekAt(i);
                // For example, side -2 with defeated false selects every monster still standing,
                // and a non-negative side selects the unit with that battleIndex.
                if ((side == -1 && !aFighter.isMonster || side == -2 && aFighter.isMonster || side == aFighter.battleIndex) && 
                        aFighter.isDefeated == defeated) {
                    targets.addElement(aFighter);
                }
            }

            // Move out (+1), act, move back (-1); update runs them in this order because they are
            // appended behind any queued commands.
            this.enqueueCommand(ACTION_MOVE, 1, 0, 0);
            this.enqueueCommand(action, argument, 0, 0);
            this.enqueueCommand(ACTION_MOVE, -1, 0, 0);
            // Pops the first queued command and restarts the frame counter.
            nextAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a physical hit on this fighter from the given attacker. It returns false on a miss,
     * with both damage values left at 0.
     */
    private boolean attackTarget(Fighter fighter) {
        this.secondaryDamage = 0;
        this.damage = 0;
        // A negative attacker status 13 adds 50 to the evasion roll.
        int bonus = fighter.statusValues[13] < 0 ? 50 : 0;
        // A miss needs the roll plus bonus to reach 100 minus this fighter's entry-3 stat 10; a
        // negative status 14 here turns every miss into a hit.
        if (GameUtil.random(100) + bonus >= 100 - this.getStat(10, 3) &&
                this.statusValues[14] >= 0) {
            return false;
        }
        int multiplier = 100;
        // Integer math runs left to right. For example, attacker stat 6 = 30, defender stat 7 = 9
        // and attacker stat 0 = 10 give 30*20/10 = 60, then 60*70/100 = 42, so damage is -42.
        damage = -(fighter.getStat(6, 3) * 20 / (this.getStat(7, 3) + 1) * (60 + fighter.getStat(0, 0)) / 100);
        // Each positive attacker status 0–9 may pass to the defender's slot 10 higher as a
        // negative countdown, but only if that slot is not already positive.
        for (int i = 0; i < 10; i++) {
            if (fighter.statusValues[i] > 0 &&
                    this.statusValues[i + 10] < 1 &&
                    GameUtil.random(100) < GameUtil.statusPassChance) {
                this.statusValues[i + 10] = (short) -fighter.statusValues[i];
            }
        }
        // An active attacker status 20–29 takes the defender's status 30–39 plus 3 as the
        // multiplier index, and recomputes the base against defender stat 9 instead of 7; a later
        // match overrides an earlier one.
        for (int i = 20; i < 30; i++) {
            if (fighter.statusValues[i] > 0) {
                int level = this.statusValues[i + 10] + 3;
                multiplier = level > 4 ? multipliers[4] : multipliers[level];
                damage = -(fighter.getStat(6, 3) * 20 / (this.getStat(9, 3) + 1) * (60 + fighter.getStat(0, 0)) / 100);
            }
        }
        // The separate roll doubles the chosen multiplier.
        if (GameUtil.random(100) < 10) {
            multiplier *= 2;
        }
        damage = damage * multiplier / 100;
        // Status 41 halves whatever damage remains.
        if (this.statusValues[41] != 0) {
            damage /= 2;
        }
        // A negative status 14 is used up by a single hit.
        if (this.statusValues[14] < 0) {
            this.statusValues[14] = 0;
        }
        // Clamps the new value to between 0 and the entry-3 value of stat 2.
        int hp = clamp(getStat(3, 0) + damage, getStat(2, 3));
        if (hp == 0) {
            isDefeated = true;
        }
        setStat(3, 0, hp, true);
        return true;
    }

    /**
     * Equipping calls itself to take off the current piece first, so the stat deltas never stack.
     */
    public final void equip(Item item, boolean on) {
        short statValue;

        if (item == null) {
            return;
        }
        // sign makes the same code both apply (+1) and undo (-1) the item's effects.
        int sign = -1;
        if (on) {
            // The slot is code - 10, so only codes 10–14 fit equipment. A positive slot sum is
            // looked up as an item and removed first.
            if (equipment[item.kind - 10] > 0) {
                equip(Assets.getItem(equipment[item.kind - 10]), false);
            }
            sign = 1;
        }
        item.equippedCount += sign;
        // The slot holds the equipped item's id: adding and later subtracting the id brings it
        // back to 0.
        equipment[item.kind - 10] = (short) (equipment[item.kind - 10] + sign * item.id);
        short[] values = item.values;
        // values holds triples from index 2: stat index, delta and stats offset. After each change
        // the stat's entry 3 is recomputed as entry 0 * entry 2 / 100, for example 50 at 120%
        // gives 60.
        for (int i = 2; values != null && i < values.length; i += 3) {
            statValue = values[i + 1];
            statValue = (short) (statValue * sign);
            this.setStat(values[i], values[i + 2], statValue, false);
            this.setStat(values[i], 3, this.getStat(values[i], 0) *
                    this.getStat(values[i], 2) / 100, true);
        }
        // Status changes are (index, amount) pairs, added on equip and subtracted on removal.
        for (int i = 0; item.statusChanges != null && i < item.statusChanges.length; i += 2) {
            this.statusValues[item.statusChanges[i]] += (item.statusChanges[i + 1] * sign);
        }
    }

    /**
     * Negative statuses are countdowns: each call moves them one step toward 0 (for example, -3
     * becomes -2), or clears them at once when isPermanent is true; positive values stay.
     */
    public final void tickStatus(boolean isPermanent) {
        for (int i = 0; i < this.statusValues.length; i++) {
            if (statusValues[i] < 0) {
                statusValues[i] = (short) (!isPermanent ? statusValues[i] + 1 : 0);
            }
        }
    }

    /**
     * Applies an item to this fighter. Timed statuses are set first, then values[2] adds to
     * entry-3 stat 3 (capped by stat 2) and values[3] adds to stat 5 (capped by stat 4).
     */
    public final void useItem(Item item) {
        this.secondaryDamage = 0;
        this.damage = 0;
        // A timed status is written as a negative countdown, and only when its slot is not
        // positive.
        for (int index = 0; item.statusChanges != null && index < item.statusChanges.length; index += 2) {
            short key = item.statusChanges[index];
            short value = item.statusChanges[index + 1];
            if (key >= 10 && key <= 19 || key >= 40 && key <= 49)
                if (statusValues[key] < 1) {
                    statusValues[key] = (short) -value;
                }
        }
         // Index 2 pairs stat 3 with cap stat 2, and index 3 pairs stat 5 with cap stat 4.
         for (int index = 2; index < 4; index++) {
            int effective = (index == 2 ? 3 : 5);
            if (item.values[index] != 0) {
                int index2 = (effective == 3 ? 2 : 4);
                //效果
                short effect = item.values[index];
                int result = effect + getStat(effective, 0);
                // 不超过上限
                if (result > getStat(index2, 3))
                    result = getStat(index2, 3);
                // Item kinds with kind % 4 of 2 or 3 revive before the change is applied; other
                // kinds leave a defeated fighter's values untouched.
                if (item.kind % 4 > 1) {
                    this.isDefeated = false;
                    if (this.poseEnabled)
                        this.pose = 0;
                }
                if (!this.isDefeated)
                    setStat(effective, 0, result, true);
                if (getStat(3, 0) == 0) { //hp = 0
                    this.isDefeated = true;
                    if (this.poseEnabled)
                        this.pose = 6;
                }
                // The displayed amounts are the item's raw values, not what the cap let through.
                if (effective == 3) {
                    damage = effect;
                } else {
                    secondaryDamage = effect;
                }
            }
        }
    }

    /**
     * offset selects a field of the stat's entry; the stats comment above gives the meaning of
     * offsets 0, 2 and 3.
     */
    public final short getStat(int index, int offset) {
        return ((short[])stats[index])[offset];
    }

    // 每条指令占四格
    private void popCommand() {
        // commandArg carries the command argument: the shown value, the item id or the move
        // direction. The fourth slot is skipped.
        actionType = commandQueue[readPos++];
        commandArg = commandQueue[readPos++];
        hitType = commandQueue[readPos++];
        readPos++;
    }

    // 入队指令，每条四格
    public final void enqueueCommand(int p1, int p2, int p3, int p4) {
        this.commandQueue[writePos++] = p1;
        this.commandQueue[writePos++] = p2;
        this.commandQueue[writePos++] = p3;
        this.commandQueue[writePos++] = p4;
    }
    
    // 插入到队首
    private void pushFrontCommand(int p1, int p2, int p3, int p4) {
        // Written backwards so that p1 ends at the new readPos and pops first.
        this.commandQueue[--readPos] = p4;
        this.commandQueue[--readPos] = p3;
        this.commandQueue[--readPos] = p2;
        this.commandQueue[--readPos] = p1;
    }

    /**
     * Reads in the same order as writeState, and the array lengths set how many shorts are read,
     * so the arrays must be sized as they were when saved. Errors are swallowed, and fields not
     * yet reached keep their old values.
     */
    public final void readState(DataInputStream input) {
        try {
            for (int index = 0; index < this.stats.length; index++) {
                readShorts(input, (short[]) this.stats[index]);
            }
            readShorts(input, this.statusValues);
            readShorts(input, this.skills);
            readShorts(input, this.equipment);
            this.isDefeated = input.readBoolean();
        } catch (Exception e) {
        }
    }
    public final void writeState(DataOutputStream output) {
        try {
            for (int index = 0; index < this.stats.length; index++) {
                writeShorts(output, (short[]) this.stats[index]);
            }
            writeShorts(output, this.statusValues);
            writeShorts(output, this.skills);
            writeShorts(output, this.equipment);
            output.writeBoolean(this.isDefeated);
        } catch (Exception e) {
        }
    }

    /**
     * The sprite is drawn anchored at its bottom centre on (posX, posY); overlays are placed
     * relative to it.
     */
    public final void draw(Graphics g) {
        if (!this.visible) return;
        TiledImage sprite = Assets.getImage(this.spriteName);
        
        if (showAura) {
            g.setClip(0, 0, 128, 128);
            TiledImage cursor = Assets.getImage("system_9");
            // The cursor bobs 0, 2 or 4 px on a three-frame cycle beside the sprite.
            cursor.drawFull(g, posX - sprite.getWidth() / 2 - cursor.getWidth() + frame % 3 * 2, posY - 20);
        }

        // 人物
        int left = this.posX - sprite.getWidth() / 2;
        int top = this.posY - sprite.getHeight();
        // Monsters always draw the default frame; only party members show pose.
        if (isMonster) {
            sprite.drawFull(g, left, top);
        } else {
            sprite.drawTile(g, pose, left, top);
        }

        if (showStatusText) {
            int labelX = this.posX;
            // The number starts 12 px above the feet and rises with the frame counter.
            int labelY = this.posY - frame - 12;

            if (hitType == 0) {
                g.setColor(255, 0, 0);
                GameUtil.drawNumber(g, "system_6", labelX, labelY, commandArg, true);
            } else {
                g.setColor(0, 255, 0);
                GameUtil.drawNumber(g, "system_7", labelX, labelY, commandArg, true);
            }
        }

        if (showMark) {
            g.setClip(0, 0, 128, 128);
            int markX = isMonster ? posX - 4 : posX + 4;
            // The mark bobs 0–3 px with frame % 4.
            int markY = posY - sprite.getHeight() + frame % 4;
            Assets.getImage("system_8").drawFull(g, markX, markY);
        }

        // 特效
        if (showEffect) {
            TiledImage effect = Assets.getImage(effectName);
            int x, y;
            if (isMonster) {
                x = effectX - effect.getWidth() / 2;
            } else {
                x = effectX - effect.getWidth() / 2 + 4;
            }
            // Centres the effect vertically on the sprite: a 32 px effect on a 48 px sprite ends
            // 40 px above effectY.
            y = effectY - effect.getHeight() - (sprite.getHeight() - effect.getHeight()) / 2;

            effect.drawTile(g, effectFrame , x, y);
        }

        // 闪耀字
        if (isQueueEmpty()) {
            // Status glyphs show only while no command is queued, and rotate every 15 frames.
            if (frame % 15 == 14) {
                sparkleIndex = (sparkleIndex + 1) % statusIndices.length;
            }
            // Skips ahead at most one full round to the next negative status; if none is found,
            // nothing is drawn.
            if (statusValues[statusIndices[sparkleIndex]] >= 0) {
                for (int k = 0; k < statusIndices.length && statusValues[statusIndices[sparkleIndex]] >= 0; k++) {
                    sparkleIndex = (sparkleIndex + 1) % statusIndices.length;
                }
            }
            if (statusValues[statusIndices[sparkleIndex]] < 0) {
                int glyphX = this.isMonster ? posX - 12 : posX + 3;
                g.setColor(0);
                // A black copy offset by 1 px gives the white glyph a shadow.
                g.drawChar(glyphs[sparkleIndex], glyphX + 1, posY + 1 - 12, 0);
                g.setColor(0xffffff);
                g.drawChar(glyphs[sparkleIndex], glyphX, posY - 12, 0);
            }
        }
    }

    public final void setStat(int index, int offset, int val, boolean overwrite) {
        short[] entry = (short[]) stats[index];
        if (overwrite) {
            entry[offset] = (short) val;
        } else {
            // Adds to the field instead of overwriting it; the sum is truncated to a short.
            entry[offset] += (short) val;
        }
    }

    public final boolean nextAction() {
        if (isQueueEmpty()) {
            // Resetting both ends to the middle each time the queue drains restores room for both
            // front pushes and appends.
            this.readPos = QUEUE_SIZE / 2;
            this.writePos = QUEUE_SIZE / 2;
            this.actionActive = false;
            return false;
        } else {
            popCommand();
            this.effectY = this.effectX = 0;
            this.frame = 0;
            this.actionActive = true;
            this.sparkleIndex = 0;
            return true;
        }
    }

    // 每帧推进当前动作
    public final void update() {
        // Commands popped inside this call start at frame 0. Commands popped at the end of the
        // previous command first run at frame 1, once this increment happens.
        frame++;
        // While idle, the pose falls back to 0, or to 6 when poseEnabled is off.
        if (!actionActive && !nextAction())
            pose = poseEnabled ? 0 : 6;
        if (!actionActive) {
            return;
        }
        switch (actionType) {
            case ACTION_ATTACK: //普通攻击
                if (advanceAttack(targets)) {
                    nextAction();
                }
                break;

            case ACTION_MAGIC:
                Item magic = Assets.getItem(commandArg);
                if (runMagicSequence(targets, magic)) {
                    nextAction();
                }
                break;

            case ACTION_ITEM:
                Item item = Assets.getItem(commandArg);
                if (runItemSequence(targets, item)) {
                    nextAction();
                }
                break;

            case ACTION_SHOW_VALUE:
                // Shows the number for frames below 17, then moves on.
                if (frame < 17) {
                    pose = 0;
                    showStatusText = true;
                } else {
                    showStatusText = false;
                    nextAction();
                }
                break;

            case ACTION_MOVE:
                if (frame < 5) {
                    // commandArg is +1 or -1. Four 4-pixel steps (16 px) out, and the same back.
                    posX -= 4 * (isMonster ? -1 : 1) * commandArg;
                    pose = 0;
                } else {
                    nextAction();
                }
                break;

            case ACTION_HIT:
                // Frames 0–5 each move by one knockback step; monsters move in the opposite
                // direction.
                if (frame < 6) {
                    // One table entry per frame from 0 to 5; the sign is flipped for
                    // monsters.
                    posX += knockbackSteps[frame] * (isMonster ? -1 : 1);
                    pose = 4;
                } else {
                    nextAction();
                }
                break;
            case ACTION_MISS:
                // Frame 1 leaps 20 px opposite to the forward step, and other frames below 6 step
                // 4 px back. Over frames 0–5 that is -4 + 20 - 16 = 0.
                if (frame < 6) {
                    if (frame == 1) {
                        posX += 20 * (isMonster ? -1 : 1);
                        pose = 0;
                    } else {
                        posX -= 4 * (isMonster ? -1 : 1);
                    }
                } else {
                    nextAction();
                }
                break;
            case ACTION_FLEE:
                // Frames 1–7 each move 12 px away from the forward direction before the fighter is
                // marked finished.
                if (frame < 8) {
                    posX += 12 * (isMonster ? -1 : 1);
                    pose = 0;
                } else {
                    finished = true;
                    nextAction();
                }
                break;
        }
    }

    /**
     * Resolves a skill on this fighter from the caster. It rolls evasion as attackTarget does, but
     * without the status-13 bonus.
     */
    private boolean attackWith(Fighter fighter, Item skill) {
        this.secondaryDamage = 0;
        this.damage = 0;
        if (GameUtil.random(100) >= 100 - this.getStat(10, 3) && this.statusValues[14] >= 0) {
            return false;
        }
        short dmgMul = 100;
        // A positive values[3] is a fixed amount added directly. For example, 30 raises stat 3 by
        // 30 before the cap.
        if (skill.values[3] > 0) {
            this.damage = skill.values[3];
        } else {
            // For example, caster stat 8 = 20, values[3] = -5, target stat 0 = 10 and target stat
            // 9 = 9 give -196000 / 10000, which truncates toward zero to -19.
            this.damage = fighter.getStat(8, 3) * skill.values[3] * 28 *
                    (60 + this.getStat(0, 0)) /
                    ((this.getStat(9, 3) + 1) * 1000);
        }
        // Status pairs: keys 10–19 and 40–49 set countdowns on the target. Keys 30–39 choose the
        // multiplier index from the target's own positive status value; a later key overrides an
        // earlier one.
        for (int i = 0; skill.statusChanges != null && i < skill.statusChanges.length; i += 2) {
            short key = skill.statusChanges[i];
            short value = skill.statusChanges[i + 1];
            if ((key >= 10 && key <= 19) || (key >= 40 && key <= 49)) {
                if (statusValues[key] < 1) {
                    statusValues[key] = (short) -value;
                }
            }
            if (key >= 30 && key <= 39 && statusValues[key] > 0) {
                short dmgMulMode = statusValues[key];
                dmgMul = multipliers[dmgMulMode];
            }
        }
        this.damage = this.damage * dmgMul / 100;
        // Status 42 halves only harmful (negative) amounts.
        if (this.damage < 0 && this.statusValues[42] != 0) {
            this.damage /= 2;
        }
        // A status-14 guard is used up only when the skill does nothing.
        if (this.damage == 0 && this.statusValues[14] < 0) {
            this.statusValues[14] = 0;
        }
        int hp = clamp(this.damage + this.getStat(3, 0), this.getStat(2, 3));
        // Skill kinds with (kind - 20) % 4 of 2 or 3 revive the target before the new value is
        // applied.
        if ((skill.kind - 20) % 4 >= 2) {
            this.isDefeated = false;
            if (this.poseEnabled) {
                this.pose = 0;
            }
        }
        // A defeated target that was not revived keeps its value unchanged.
        if (!this.isDefeated) {
            this.setStat(3, 0, hp, true);
        }
        if (this.getStat(3, 0) == 0) {
            this.isDefeated = true;
            if (this.poseEnabled) {
                this.pose = 6;
            }
        }
        return true;
    }

    /**
     * Limits value to the range 0 to max.
     */
    private static int clamp(int value, int max) {
        if (value < 0) {
            return 0;
        }
        if (value > max) {
            return max;
        } else {
            return value;
        }
    }

    /**
     * Fills the whole array from the stream; an error stops midway and leaves the remaining
     * entries as they were.
     */
    private static void readShorts(DataInputStream in, short[] values) {
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readShort();
            }
        } catch (Exception e) {
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) {
        try {
            for (int i = 0; i < values.length; i++) {
                out.writeShort(values[i]);
            }
        } catch (Exception e) {
        }
    }
}
