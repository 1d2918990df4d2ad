/*
 * Each tick first applies a pending scene switch, then advances the message box and transition,
 * runs queued script commands while nothing blocks them, and last updates the current scene and,
 * on the map, the hero's input. Scripts are arrays of String[] commands fed through one shared
 * queue; commands dispatched with wait or from a nested script are inserted ahead of the rest, and
 * urgent counts the waited ones at the front. A save writes map position, money, name, music,
 * party, item counts and event flags to one record store per slot, and loadGame reads them back in
 * the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The running game, built by GameCanvas: its scenes, the script runner, the party, money and the
 * counters that hold scripts back. Scenes: 0 the title group (arg 0 logo, 1 title menu, 2 end
 * screen), 1 shop, 2 party menu, 3 battle, 4 map. A scene switch asked for during a tick happens
 * at the start of the next one, so the asking scene may finish its update.
 */
public final class Game {
    public GameCanvas canvas;
    public MapScene map;
    public BattleView battle;
    public ShopScreen shop;
    public EquipmentScreen partyMenu;
    /**
     * Chosen by the scene arg, clamped to 2.
     */
    private Screen[] titles;
    private Screen current;
    /**
     * -1 until the first switch, so the first switch never counts as leaving a battle.
     */
    public int state = -1;
    /** The arg of the current scene. */
    public int sceneArg;
    public Transition transition;
    public MessageBox messageBox;
    public ConditionEvaluator conditions;
    public int red = 255;
    public int green = 200;
    public int blue = 0;
    public int money;
    public int turn;
    /** 1 lets the party and the monsters flee the current battle. */
    public int mode;
    public int stage;
    /** 1 shows info lines in the dialog box, 0 centred. */
    public int infoPage;
    /** The option last chosen in a dialog. */
    public int choice;
    /** The outcome of the last battle: 0 lost, 1 won, 2 fled. */
    public int result;
    public Vector party = new Vector();
    /** Raised by an open message box or a running transition; scripts and scenes wait for 0. */
    public int blockCount;
    public int dialogCount;
    public int activeTransitions;
    public int moveLocks;
    public String playerName = "sprite_0";
    public byte heroFlag = 1;
    private Object[] scripts;
    private Vector queue = new Vector();
    /** The first commands of queue, dispatched to wait: they run even in battle. */
    private int urgent;
    /**
     * -1 when no switch is pending; while one is pending, scripts and the hero wait.
     */
    private int pendingScene = -1;
    private int pendingArg;
    /**
     * The entry of /mapdata loaded as the next battle's ground, set by fight.
     */
    private int battleMap;
    /**
     * Set when the hero starts a step, so that once it ends the new square's trigger or encounter
     * is checked exactly once.
     */
    private boolean heroWalking;
    /** The character whose script runs, for its goods. */
    public Sprite talker;

    public Game(GameCanvas canvas) {
        this.canvas = canvas;
        transition = new Transition(this);
        messageBox = new MessageBox(this);
        conditions = new ConditionEvaluator(this);
        map = new MapScene(this);
        battle = new BattleView(this);
        shop = new ShopScreen(this);
        partyMenu = new EquipmentScreen(this);
        titles = new Screen[] {new LogoScreen(this), new MenuScreen(this), new EndScreen(this)};
        Assets.load("system_1");
        Assets.load("system_5", 11);
        Assets.load("system_8");
        Assets.load("system_9");
        Assets.load("system_10", 8, 8);
        Assets.load("system_11", 12);
        Assets.load("system_12");
        Assets.load("system_13");
        Assets.load("system_14", 4);
        GameUtil.loadingSprite = new TiledImage("/loading.png", GameUtil.loadingFrameCount);
        // A new game starts with fighter 0 alone in the party.
        party.addElement(new Fighter(0, false));
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/script.bin"));
            scripts = GameUtil.readScripts(dis);
            dis.close();
        } catch (Exception e) {
            System.out.println("script:" + e);
        }
        // A stored first byte of 0 means muted; with no record the saved sound setting is left as
        // it is.
        byte[] sound = GameUtil.readRecord("sound");
        if (sound != null) {
            canvas.saveData.setMuted(sound[0] == 0);
        }
        // Switches at once instead of on the next tick, so current is the logo screen before tick
        // or draw first run.
        setState(0, 0);
        switchScene();
    }

    public final void tick() {
        if (pendingScene >= 0) {
            switchScene();
        }
        messageBox.update();
        transition.update();
        runQueue();
        // While a message box or transition holds blockCount up, those two keep updating but the
        // scene and the hero stand still.
        if (blockCount == 0) {
            current.update();
            // The hero is skipped once a switch is asked for, so it does not act on a map being
            // left.
            if (state == 4 && pendingScene < 0) {
                updateHero();
            }
        }
    }

    public final void draw(Graphics g) {
        current.paint(g);
        messageBox.draw(g);
        transition.paint(g);
    }

    /** Asks for scene with arg; the switch happens at the start of the next tick. */
    public final void setState(int scene, int arg) {
        pendingScene = scene;
        pendingArg = arg;
    }

    private void switchScene() {
        int scene = pendingScene;
        // Cleared before the switch so a setState made while scenes activate is kept for the next
        // tick.
        pendingScene = -1;
        setLoading(true, 0);
        int old = state;
        state = scene;
        // The outcome is read from the party before the battle is shut down.
        if (old == 3 && scene != 3) {
            result = partyState();
            battle.setBattleActive(false);
        }
        if (current != null) {
            current.setActive(false);
        }
        sceneArg = pendingArg;
        // Slot 0 is empty because scene 0 takes its screen from titles.
        Screen[] scenes = {null, shop, partyMenu, battle, map};
        // An arg above 2 still shows the end screen: arg 5 gives titles[2].
        current = scene == 0 ? titles[Math.min(pendingArg, 2)] : scenes[scene];
        current.setActive(true);
        // The battle ground is read from /mapdata after the battle scene is active, drawn with the
        // map's current image.
        if (scene == 3) {
            battle.mapName = map.mapImageName;
            GameUtil.openResource("/mapdata", battleMap);
            battle.loadMap(GameUtil.mapDataStream);
            battle.setBattleActive(true);
        }
        setLoading(false, 100);
    }

    /** 0 when the whole party fell, 2 when a member fled, else 1. */
    private int partyState() {
        int outcome = 0;
        for (int i = 0; i < party.size(); i++) {
            Fighter f = (Fighter) party.elementAt(i);
            if (f.finished) {
                return 2;
            }
            if (!f.isDefeated) {
                outcome = 1;
            }
        }
        return outcome;
    }

    /** Shows the loading screen while loading is set; progress is the share loaded, for the record. */
    public final void setLoading(boolean loading, int progress) {
        canvas.setLoadingState(loading, progress);
    }

    /**
     * Runs command now, or with wait puts it before the rest of the script in the order given, to
     * run once nothing holds scripts back.
     */
    public final void dispatch(String[] command, boolean wait) {
        // Each waited command goes behind the earlier ones and raises urgent, so A then B end up
        // as A, B ahead of the running script.
        if (wait) {
            queue.insertElementAt(command, urgent++);
        } else {
            execute(command);
        }
    }

    /** Queues the commands of script before the rest of the running script. */
    public final void runScript(Object[] script) {
        // Inserting at urgent + i keeps the script's own order and puts it after the waited
        // commands but before the rest; urgent is not raised, so in battle these wait.
        for (int i = 0; script != null && i < script.length; i++) {
            queue.insertElementAt(script[i], urgent + i);
        }
    }

    public final boolean isScriptRunning() {
        return !queue.isEmpty();
    }

    private void runQueue() {
        // Stops as soon as a command raises blockCount, locks moves or asks for a scene, so the
        // next command waits for the message, move or switch to finish. In battle only the urgent
        // commands run; the rest of the script waits until the battle is left.
        while (blockCount == 0 && moveLocks == 0 && pendingScene < 0 && !queue.isEmpty() && (state != 3 || urgent > 0)) {
            String[] command = (String[]) queue.elementAt(0);
            queue.removeElementAt(0);
            // Keeps urgent in step with the front of the queue as the commands it counts are taken
            // off.
            if (urgent > 0) {
                urgent--;
            }
            execute(command);
        }
    }

    /**
     * A word that is not a number throws NumberFormatException.
     */
    private static int arg(String[] c, int i) {
        return Integer.parseInt(c[i]);
    }

    /**
     * Commands are words with the op first; an op not listed here is ignored.
     */
    private void execute(String[] c) {
        String op = c[0];
        if (op.equals("trigger")) {
            // The word is an index into the scripts read from /script.bin.
            runScript((Object[]) scripts[arg(c, 1)]);
        } else if (op.equals("stage")) {
            setState(arg(c, 1), arg(c, 2));
        } else if (op.equals("info")) {
            // Centred when infoPage is 0, as an info line when it is 1.
            showMessage(-1, c[1], null, infoPage == 0);
        } else if (op.equals("say")) {
            showMessage(arg(c, 1), c[2], c.length > 3 ? c[3] : null, false);
        } else if (op.equals("if")) {
            if (!conditions.evaluate(c[1])) {
                for (int i = arg(c, 2); i > 0 && queue.size() > urgent; i--) {
                    queue.removeElementAt(urgent);
                }
            }
        } else if (op.equals("event")) {
            // "event id" sets the flag; "event id 0" clears it, any other value sets it.
            Assets.events[arg(c, 1)] = c.length < 3 || arg(c, 2) != 0;
        } else if (op.equals("fight")) {
            fight(c);
        } else if (op.equals("map")) {
            enterMap(arg(c, 1), arg(c, 2), arg(c, 3), arg(c, 4));
        } else if (op.equals("music")) {
            canvas.saveData.play(arg(c, 1), arg(c, 2));
        } else if (op.equals("fade")) {
            transition.start(arg(c, 1), arg(c, 2), arg(c, 3));
        } else if (op.equals("tile")) {
            map.setTile(arg(c, 1), arg(c, 2), arg(c, 3), arg(c, 4));
        } else if (op.equals("mapimage")) {
            map.setMapImage(c[1]);
        } else if (op.equals("flag")) {
            map.setSpriteFlag(arg(c, 1), arg(c, 2) != 0);
        } else if (op.equals("remove")) {
            map.removeSprite(arg(c, 1));
        } else if (op.equals("sprites")) {
            map.setSpritesEnabled(arg(c, 1) != 0);
        } else if (op.equals("move")) {
            map.startMove(arg(c, 1), arg(c, 2), arg(c, 3));
        } else if (op.equals("hud")) {
            map.hudHidden = arg(c, 1) != 0;
        } else if (op.equals("shop")) {
            // When buying, the shop lists the goods of the character talked to, each row opening
            // menu 2; when selling, shop.items is left as it is.
            ShopScreen.buying = arg(c, 1) != 0;
            if (ShopScreen.buying) {
                Assets.fillItems(talker == null || talker.items == null ? null : talker.items.ids, shop.items, 2);
            }
            setState(1, 0);
        }
    }

    /** fight mode stage battleMap count monster...: the party and the monsters named enter battle. */
    private void fight(String[] c) {
        mode = arg(c, 1);
        stage = arg(c, 2);
        battleMap = arg(c, 3);
        for (int i = 0; i < party.size(); i++) {
            battle.addUnit((Fighter) party.elementAt(i));
        }
        // Every word from index 5 on is taken as a monster id.
        for (int i = 5; i < c.length; i++) {
            if (c[i] != null) {
                battle.addUnit(new Fighter(arg(c, i), true));
            }
        }
        // Clears the keys so a press from the map does not act in the battle.
        KeyState.clearAll();
        setState(3, 0);
    }

    /** Loads map id with the hero on square (x, y) facing dir, and shows it. */
    public final void enterMap(int id, int x, int y, int dir) {
        // Reads entry id of /scene through the shared mapDataStream.
        GameUtil.openResource("/scene", id);
        map.loadScene(GameUtil.mapDataStream, id, x, y, dir);
        // Every sprite gets the same list as its others.
        for (int i = 0; i < map.sprites.size(); i++) {
            ((Sprite) map.sprites.elementAt(i)).others = map.sprites;
        }
        // Reset so a step begun on the old map does not fire a trigger on the new one.
        heroWalking = false;
        setState(4, 0);
    }

    /** The arrow keys walk the hero, FIRE talks to the character faced, the left soft key opens the party menu. */
    private void updateHero() {
        Sprite hero = map.findSpriteById(0);
        // Nothing happens while the hero is missing or mid-step.
        if (hero == null || hero.isMoving()) {
            return;
        }
        // On the first still tick after a step, a trigger on the new square takes the place of a
        // random encounter.
        if (heroWalking) {
            heroWalking = false;
            Object[] command = map.findTriggerCommand(hero.tileX, hero.tileY);
            if (command != null) {
                runScript(command);
            } else if (map.hasSpawn) {
                map.tryEncounter();
            }
            return;
        }
        // Input is ignored while any script command is queued or moves are locked.
        if (!queue.isEmpty() || moveLocks > 0) {
            return;
        }
        // Directions are tried 0 to 3 and the first one pressed wins; walk tells whether a step
        // began.
        for (int dir = 0; dir < 4; dir++) {
            if (KeyState.consumePress(dir, true)) {
                heroWalking = hero.walk(dir);
                return;
            }
        }
        if (KeyState.consumePress(4, false)) {
            talk(hero);
        } else if (KeyState.consumePress(5, false)) {
            KeyState.clearAll();
            setState(2, 0);
        }
    }

    private void talk(Sprite hero) {
        // Finds the square in front of the hero.
        int x = hero.tileX + Sprite.DX[hero.direction];
        int y = hero.tileY + Sprite.DY[hero.direction];
        for (int i = 0; i < map.sprites.size(); i++) {
            Sprite s = (Sprite) map.sprites.elementAt(i);
            if (s != hero && s.flag && s.tileX == x && s.tileY == y && s.scripts != null) {
                talker = s;
                // Turns the character to face the hero: a hero facing 1 (right) makes it face 3
                // (left).
                s.direction = (byte) ((hero.direction + 2) % 4);
                runScript((Object[]) s.scripts[0]);
                return;
            }
        }
    }

    /** A message from character speaker (none when -1), with choices split by '|'. */
    public final void showMessage(int speaker, String text, String options, boolean centered) {
        // An unknown speaker id shows the message without a name.
        Sprite s = speaker < 0 ? null : map.findSpriteById(speaker);
        messageBox.show(s == null ? null : s.name, text, options, centered, true, 0);
    }

    public final void exit() {
        canvas.exitGame();
    }

    /** Saves to slot; refused on a map with random encounters unless force. */
    public final boolean saveGame(int slot, boolean force) {
        Sprite hero = map.findSpriteById(0);
        // && binds before ||: refused when there is no hero, or on an encounter map unless force
        // is set.
        if (hero == null || !force && map.hasSpawn) {
            return false;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This write order is the save format that loadGame reads back; change both together.
            out.writeShort(map.sceneId);
            out.writeShort(hero.tileX);
            out.writeShort(hero.tileY);
            out.writeByte(hero.direction);
            out.writeInt(money);
            out.writeUTF(playerName);
            out.writeByte(heroFlag);
            out.writeShort(canvas.saveData.track);
            out.writeShort(canvas.saveData.loops);
            out.writeByte(party.size());
            for (int i = 0; i < party.size(); i++) {
                Fighter f = (Fighter) party.elementAt(i);
                out.writeShort(f.fighterId);
                f.writeState(out);
            }
            Assets.writeItems(out);
            // All 256 event flags follow, one boolean each.
            for (int i = 0; i < Assets.events.length; i++) {
                out.writeBoolean(Assets.events[i]);
            }
            return GameUtil.writeRecord("save" + slot, bytes.toByteArray());
        } catch (Exception e) {
            return false;
        }
    }

    /** Loads slot and puts the player back on its map; false when there is no valid save. */
    public final boolean loadGame(int slot) {
        byte[] data = GameUtil.readRecord("save" + slot);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int mapId = in.readShort();
            int x = in.readShort();
            int y = in.readShort();
            int dir = in.readByte();
            money = in.readInt();
            playerName = in.readUTF();
            heroFlag = in.readByte();
            int track = in.readShort();
            int loops = in.readShort();
            // The party is replaced only after every field has been read; money, name, flag, items
            // and events are set as they are read.
            Vector members = new Vector();
            for (int n = in.readByte(); n > 0; n--) {
                Fighter f = new Fighter(in.readShort(), false);
                f.readState(in);
                members.addElement(f);
            }
            Assets.readItems(in);
            for (int i = 0; i < Assets.events.length; i++) {
                Assets.events[i] = in.readBoolean();
            }
            party = members;
            // Drops the commands of the running script so they do not carry over into the loaded
            // game.
            queue.removeAllElements();
            urgent = 0;
            enterMap(mapId, x, y, dir);
            // Queued as a waited command, so the music starts after the switch to the loaded map.
            dispatch(new String[] {"music", String.valueOf(track), String.valueOf(loops)}, true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
