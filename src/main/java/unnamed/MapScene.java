/*
 * Loads one map scene from a data stream and keeps it scrolling, animating and drawing in a 128 by
 * 150 view. loadScene reads the tile layers, encounter table, triggers and NPC records, adds the
 * hero, loads the images it needs and centres the view. setActive(true) must create the two view
 * images before paint can run. Each update advances tile animations, moves the camera toward a
 * startMove target or keeps it centred on focusSprite, and animates sprites. paint keeps the
 * static base tiles in two alternating off-screen images, reusing the previous frame shifted by
 * the scroll, then draws animated tiles, sorted sprites and the overlay layer on top.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene extends Screen {

    static final int TILE_SIZE = 16;
    static final int VIEW_WIDTH = 128;
    static final int VIEW_HEIGHT = 150;

    /**
     * Current tile id for each animated tile. Slot n is what a cell holding -n shows, and slot 0
     * is unused. update refills it from animations every tick.
     */
    public byte[] animFrames;
    /**
     * One byte array per animation as read by readTileData: a frame delay, then the tile ids it
     * cycles through.
     */
    private Vector animations;
    /**
     * Running totals of the encounter weights in spawnData, one per monster entry. loadScene
     * builds them and tryEncounter searches them.
     */
    private byte[] thresholds;
    public Object[] mapScripts;
    public Graphics[] buffers;
    public Image[] images;
    /**
     * View offsets at the last scroll or paint. paint compares them with offsetX and offsetY to
     * choose between a shifted copy and a full redraw.
     */
    private int prevX;
    private int prevY;
    public boolean hasSpawn;
    /**
     * Counts update calls while animations exist. It is divided by each animation's delay to pick
     * that animation's frame.
     */
    private int animTick;
    private Object[] triggers;
    public int encounterCounter;
    /**
     * Index of the off-screen image paint draws into next. The other image holds the previous
     * frame.
     */
    private int drawIndex;
    public int sceneId;
    public Sprite focusSprite;
    /**
     * Camera move state set by startMove. targetX,targetY is the map point to bring to the view
     * centre, and moveSteps is the largest offset change per update; zero or less means one jump.
     */
    private int moveSteps;
    private boolean moving;
    private int targetX;
    private int targetY;
    public boolean hudHidden;
    /**
     * Third per-cell layer, handed to each sprite through setMap and written by setTile in modes
     * other than 0 and 1.
     */
    public byte[] tileData;
    public int mapRows;
    public int mapCols;
    public String mapImageName;
    /**
     * Per-cell layers in row-major order, indexed row * mapCols + col. A positive id is a static
     * tile, a negative id -n is animated through animFrames[n], and zero draws nothing.
     * overlayTiles exists only when tileType is above 2 and is drawn over the sprites.
     */
    public byte[] overlayTiles;
    public byte[] tiles;
    public int tileType;
    /**
     * Encounter table: element 0 goes into the fight command, followed by pairs of monster id and
     * weight.
     */
    public short[] spawnData;
    /**
     * Start x,y of each NPC in file order, two shorts per NPC.
     */
    public short[] startSquares;
    /**
     * Deltas seen by the previous stepCamera call. An unchanged pair means clamping has stopped
     * the view, and that ends the move.
     */
    private int lastDx;
    private int lastDy;
    /**
     * When set, the next paint redraws the whole base layer instead of shifting the previous
     * frame.
     */
    public boolean dirty;
    /**
     * Screen position of the map's top-left corner. It is zero or negative when the map is larger
     * than the view, and a positive centring margin when the map is smaller.
     */
    public int offsetX;
    public int offsetY;
    private Vector visibleSprites;
    public Vector sprites;
    public Vector loadedImageNames;
    /**
     * Visible tile range computed by paint, with the start inclusive and the end exclusive,
     * clamped to the map. The draw helpers use the values from the same frame.
     */
    private int viewEndCol;
    private int viewStartCol;
    private int viewEndRow;
    private int viewStartRow;

    /**
     * Starts dirty so the first paint draws the full base layer. The view images stay null until
     * setActive(true).
     */
    public MapScene(Game g) {
        super(g);
        mapImageName = "";
        hudHidden = false;
        animations = new Vector();
        loadedImageNames = new Vector();
        sprites = new Vector();
        visibleSprites = new Vector();
        images = null;
        buffers = null;
        dirty = true;
        drawIndex = 0;
    }

    /**
     * Ignores null and sprites already in the list, so repeated calls with one sprite keep a
     * single entry.
     */
    public final void addSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (sprites.indexOf(sprite) < 0) {
            sprites.addElement(sprite);
        }
    }

    /**
     * Asks each trigger in file order for a command at map square x,y and returns the first
     * non-null one. It returns null when the scene has no triggers or when none matches.
     */
    public final Object[] findTriggerCommand(int x, int y) {
        if (triggers != null) {
            for (int i = 0; i < triggers.length; i++) {
                Object[] command;
                if ((command = ((Trigger) triggers[i]).commandAt(x, y)) != null) {
                    return command;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Redraws only cells that hold negative ids, using their current frame from animFrames. They
     * are drawn directly onto the screen after the buffered base layer has been copied. px and ty
     * are screen coordinates: the map pixel plus the offset.
     */
    private void drawAnimatedTiles(Graphics g, TiledImage tileImage, byte[] tileArray) {
        int tx = viewStartCol * TILE_SIZE;
        int ty = offsetY + viewStartRow * TILE_SIZE;
        for (int row = viewStartRow; row < viewEndRow; row++) {
            int px = offsetX + tx;
            int index = row * mapCols;
            for (int col = viewStartCol; col < viewEndCol; col++) {
                byte id;
                if ((id = tileArray[index + col]) < 0 && animFrames != null) {
                    tileImage.drawTile(g, animFrames[-id], px, ty);
                }
                px += TILE_SIZE;
            }
            ty += TILE_SIZE;
        }
    }

    /**
     * Draws every visible cell of a layer. Positive ids are drawn as they are, negative ids
     * through animFrames, and zero is skipped. paint calls it with layer 0 for a full base redraw
     * into a buffer, and with layer 1 for the overlay on the screen.
     */
    private void drawTileLayer(Graphics g, TiledImage tileImage, byte[] tileArray, int layer) {
        int tx = viewStartCol * TILE_SIZE;
        int ty = offsetY + viewStartRow * TILE_SIZE;
        for (int row = viewStartRow; row < viewEndRow; row++) {
            int px = offsetX + tx;
            int index = row * mapCols;
            for (int col = viewStartCol; col < viewEndCol; col++) {
                byte tile;
                if ((tile = tileArray[index + col]) > 0) {
                    tileImage.drawTile(g, tile, px, ty);
                }
                if (layer == 0 && tile > 0) {
                    tileImage.drawTile(g, tile, px, ty);
                } else if (tile < 0 && animFrames != null) {
                    tileImage.drawTile(g, animFrames[-tile], px, ty);
                }
                px += TILE_SIZE;
            }
            ty += TILE_SIZE;
        }
    }

    /**
     * Redraws the static base tiles from start to end-1 of one row (rowMajor, fixed is the row) or
     * one column (fixed is the column). Animated tiles are left to drawAnimatedTiles.
     */
    private void drawEdgeStrip(Graphics g, TiledImage tileImage, boolean rowMajor, int start, int end, int fixed) {
        // Map-pixel position of the fixed row or column. Adding offsetX and offsetY turns map
        // pixels into screen pixels.
        int pixel = fixed * TILE_SIZE;
        for (int i = start; i < end; i++) {
            byte tile;
            if (rowMajor) {
                if ((tile = tiles[fixed * mapCols + i]) > 0) {
                    tileImage.drawTile(g, tile, offsetX + i * TILE_SIZE, offsetY + pixel);
                }
            } else if ((tile = tiles[i * mapCols + fixed]) > 0) {
                tileImage.drawTile(g, tile, offsetX + pixel, offsetY + i * TILE_SIZE);
            }
        }
    }

    /**
     * Sets active on every sprite in the scene, the hero included.
     */
    public final void setSpritesEnabled(boolean b) {
        for (int j = 0; j < sprites.size(); j++) {
            ((Sprite) sprites.elementAt(j)).active = b;
        }
    }

    /**
     * Linear search in which the first sprite with this id wins. The hero built by loadScene has
     * id 0.
     */
    public final Sprite findSpriteById(int id) {
        if (sprites == null) {
            return null;
        }
        for (int j = 0; j < sprites.size(); j++) {
            Sprite sprite = (Sprite) sprites.elementAt(j);
            if (sprite.id == id) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Stream layout: int columns, int rows and byte tileType come first. Then comes one byte per
     * cell for tiles, for overlayTiles only if tileType is above 2, and for tileData. Last comes
     * an animation count, and for each animation a byte n followed by n+1 bytes. The stream is
     * closed when done, and a read error is swallowed, which ends reading at that point.
     */
    private void readTileData(DataInputStream dis) {
        try {
            mapCols = dis.readInt();
            mapRows = dis.readInt();
            tileType = dis.readByte();
            tiles = new byte[mapCols * mapRows];
            dis.readFully(tiles, 0, mapCols * mapRows);
            if (tileType > 2) {
                overlayTiles = new byte[mapCols * mapRows];
                dis.readFully(overlayTiles, 0, mapCols * mapRows);
            }
            tileData = new byte[mapCols * mapRows];
            dis.readFully(tileData, 0, mapCols * mapRows);
            byte frames;
            if ((frames = dis.readByte()) > 0) {
                animations.removeAllElements();
                // One slot more than the animation count, so tile id -n maps to slot n. For
                // example, 3 animations give slots 1 to 3 for ids -1 to -3.
                animFrames = new byte[frames + 1];
                for (int i = 0; i < frames; i++) {
                    byte[] frame = new byte[dis.readByte() + 1];
                    for (int j = 0; j < frame.length; j++) {
                        frame[j] = dis.readByte();
                    }
                    animations.addElement(frame);
                }
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the whole scene. mapId is only stored in sceneId, and startX, startY and direction
     * place the hero. Any exception is printed and leaves the scene partly loaded.
     */
    public final void loadScene(DataInputStream dis, int mapId, int startX, int startY, int direction) {
        try {
            // Old sprites, animations, triggers and layers are dropped before reading so the
            // garbage collector can reclaim them.
            if (sprites != null) {
                sprites.removeAllElements();
            }
            if (animations != null) {
                animations.removeAllElements();
            }
            if (triggers != null) {
                mapScripts = null;
                triggers = null;
            }
            tileData = null;
            overlayTiles = null;
            tiles = null;
            System.gc();
            sceneId = mapId;
            Vector imageNames = new Vector();
            // Reads in this order: map image id, map-data resource index, spawn table, spawn flag,
            // triggers, map scripts, then the NPC records.
            int mapImageId = dis.readUnsignedShort();
            mapImageName = "mappic_" + mapImageId;
            imageNames.addElement(mapImageName);
            // The tile layers come from a separate resource. readTileData reads
            // GameUtil.mapDataStream and closes it, and the reference is then cleared.
            GameUtil.openResource("/mapdata", dis.readUnsignedShort());
            readTileData(GameUtil.mapDataStream);
            GameUtil.mapDataStream = null;
            spawnData = GameUtil.readShortArray(dis);
            if (spawnData != null) {
                // Cumulative encounter weights for the monster entries
                thresholds = new byte[spawnData.length / 2];
                byte count = 0;
                // Weights sit at even indexes from 2. For spawnData {s, 7, 30, 9, 50} this gives
                // thresholds {30, 80}: monster 7 for rolls below 30, and monster 9 for rolls from
                // 30 to 79.
                for (int i = 0; i < spawnData.length / 2; i++) {
                    thresholds[i] = (byte) (count + spawnData[i * 2 + 2]);
                    count = thresholds[i];
                }
            }
            hasSpawn = dis.readBoolean();
            triggers = readTriggers(dis);
            mapScripts = GameUtil.readScripts(dis);
            int spriteCount = dis.readInt();
            startSquares = new short[spriteCount * 2];
            // One record per NPC, read field by field in this order. Its start x,y are also kept
            // in startSquares, two shorts per NPC.
            for (int i = 0; i < spriteCount; i++) {
                byte id = dis.readByte();
                String name = GameUtil.readString(dis);
                short x = dis.readShort();
                startSquares[i * 2] = x;
                short y = dis.readShort();
                startSquares[i * 2 + 1] = y;
                byte dir = dis.readByte();
                byte solid = dis.readByte();
                byte flag = dis.readByte();
                byte speed = dis.readByte();
                Frame frame = Assets.loadFrame(GameUtil.readString(dis));
                String imageName = "sprite_" + GameUtil.readString(dis);
                imageNames.addElement(imageName);

                Behavior behavior = Assets.loadBehavior(GameUtil.readString(dis));
                ItemList itemList = GameUtil.readItemList(dis);
                byte useItem = dis.readByte();
                Object[] scripts = GameUtil.readScripts(dis);
                // Read unsigned and stored as a byte. It is the image height given to Assets.load
                // and the culling height used in paint.
                byte height = (byte) dis.readUnsignedByte();
                Sprite npc = new Sprite(id, name, x, y, dir, solid, flag, speed,
                        frame, imageName, behavior, itemList, useItem, scripts, height);
                npc.setMap(mapCols, mapRows, tileData);
                sprites.addElement(npc);
            }
            // The hero always has id 0. It takes the party leader's name, the manual behavior and
            // game.playerName as its image. It is added last, so it follows all NPCs in sprites.
            imageNames.addElement(game.playerName);
            Sprite hero = new Sprite(0, ((Fighter) game.party.elementAt(0)).displayName,
                    startX, startY, (byte) direction,
                    (byte) 0, game.heroFlag, (byte) 2, Assets.loadFrame(GameUtil.HERO_FRAME_NAME), game.playerName,
                    Assets.loadBehavior("manual"), null, (byte) 0,
                    null, GameUtil.FRAME_HEIGHT);
            hero.setMap(mapCols, mapRows, tileData);
            sprites.addElement(hero);
            // Focusing the hero makes update keep it centred, and centerOnFocus here places the
            // first frame.
            focusSprite = hero;
            centerOnFocus();
            dis.close();

            // Releases every previously loaded image this scene does not use. The i-- stops the
            // loop from skipping the element that moves into the freed slot.
            for (int i = 0; i < this.loadedImageNames.size(); i++) {
                if (imageNames.indexOf(this.loadedImageNames.elementAt(i)) == -1) {
                    Assets.releaseSprite((String) this.loadedImageNames.elementAt(i));
                    this.loadedImageNames.removeElementAt(i--);
                }
            }
            System.gc();
            // Only the map tile image is loaded here, as 16 by 16 tiles; sprite images are loaded
            // below with each sprite's own height. Every name is recorded so the next scene can
            // release it.
            for (int i = 0; i < imageNames.size(); i++) {
                String imgName = (String) imageNames.elementAt(i);
                if (imgName.indexOf("mappic") > -1) {
                    Assets.load(imgName, TILE_SIZE, TILE_SIZE);
                }
                if (this.loadedImageNames.indexOf(imgName) == -1) {
                    this.loadedImageNames.addElement(imgName);
                }
            }
            for (int i = 0; i < sprites.size(); i++) {
                Sprite sprite = (Sprite) sprites.elementAt(i);
                Assets.load(sprite.imageName, TILE_SIZE, sprite.height);
            }
            // Sets a fresh encounter countdown and forces a full redraw. Buffer 0 is cleared to
            // black so nothing from the previous map shows before the first paint.
            updateEncounterCounter();
            dirty = true;
            drawIndex = 0;
            if (buffers != null) {
                buffers[drawIndex].setColor(0);
                buffers[drawIndex].setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
                buffers[drawIndex].fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            }
        } catch (Exception e) {
            System.out.println("loadScene:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Ignored while a move is running. Clearing focusSprite stops update from following a sprite,
     * and game.moveLocks stays raised until update sees stepCamera finish. After the move, the
     * view stays where it ended until focusSprite is set again.
     */
    public final void startMove(int targetViewXIn, int targetViewYIn, int speed) {
        if (!moving) {
            targetX = targetViewXIn;
            targetY = targetViewYIn;
            moveSteps = speed;
            focusSprite = null;
            moving = true;
            game.moveLocks++;
        }
    }

    /**
     * Adds dx,dy to the offsets and clamps them so the view stays inside the map. An axis where
     * the map fits in the view is centred instead and ignores its delta. Example: 6 columns are 96
     * px, giving offsetX 16. 20 columns are 320 px, so offsetX stays within -192 to 0.
     */
    private void scrollView(int dx, int dy) {
        // Saved before the change so paint can compute the scroll delta.
        prevX = offsetX;
        prevY = offsetY;
        int mapWidthPx;
        if ((mapWidthPx = mapCols * TILE_SIZE) <= VIEW_WIDTH) {
            offsetX = (VIEW_WIDTH - mapWidthPx) / 2;
        } else {
            offsetX += dx;
            if (offsetX > 0) {
                offsetX = 0;
            }
            if (offsetX + mapWidthPx < VIEW_WIDTH) {
                offsetX = VIEW_WIDTH - mapWidthPx;
            }
        }
        int mapHeightPx;
        if ((mapHeightPx = mapRows * TILE_SIZE) <= VIEW_HEIGHT) {
            offsetY = (VIEW_HEIGHT - mapHeightPx) / 2;
        } else {
            offsetY += dy;
            if (offsetY > 0) {
                offsetY = 0;
            }
            if (offsetY + mapHeightPx < VIEW_HEIGHT) {
                offsetY = VIEW_HEIGHT - mapHeightPx;
            }
        }
    }

    /**
     * Scrolls by the difference between the current offsets and the offsets that centre the
     * sprite. Example: with mapX 100 the wanted offsetX is 64 - 100 - 8 = -44, so from offsetX -40
     * it scrolls by -4, subject to scrollView's clamping.
     */
    private void centerOnFocus() {
        // This puts the centre of the sprite's frame at the centre of the view.
        scrollView(VIEW_WIDTH / 2 - offsetX - focusSprite.mapX - TILE_SIZE / 2,
                VIEW_HEIGHT / 2 - offsetY - focusSprite.mapY - GameUtil.FRAME_HEIGHT / 2);
    }

    /**
     * The counter is compared before it is decremented, so a counter of 2 lets three calls pass
     * and fires on the fourth. The counter is then reset, and the fight gets 1 plus random(3)
     * monsters.
     */
    public final void tryEncounter() {
        if (spawnData != null && encounterCounter-- < 0) {
            updateEncounterCounter();
            int monsterCount = GameUtil.random(3) + 1;
            // Command layout: fight, 1, 1, spawnData[0], the monster count, then one monster id
            // per slot.
            String[] command = new String[monsterCount + 5];
            command[0] = "fight";
            command[1] = "1";
            command[2] = "1";
            command[3] = String.valueOf(spawnData[0]);
            command[4] = String.valueOf(monsterCount);
            // Roll each monster against the cumulative weights in thresholds
            for (int i = 0; i < monsterCount; i++) {
                // The roll range shrinks as the group grows: 100 for one monster, 80 for two, 60
                // for three. Larger groups therefore favour entries with lower totals. A roll at
                // or above the last total leaves that slot null.
                int r = GameUtil.random(120 - monsterCount * 20);
                for (int k = 0; k < thresholds.length; k++) {
                    if (r < thresholds[k]) {
                        command[i + 5] = String.valueOf(spawnData[k * 2 + 1]);
                        break;
                    }
                }
            }
            KeyState.clearAll();
            game.dispatch(command, false);
        }
    }

    /**
     * Moves the view one step toward putting targetX,targetY at the view centre, and returns true
     * when the move is over. With moveSteps above zero, the longer axis moves at most moveSteps
     * and the other axis scales to keep the direction. For example, deltaX -30, deltaY 10 and
     * moveSteps 4 scroll by -4 and 1, since 10 * -4 / -30 truncates to 1. The move ends when both
     * deltas are zero or match the last call's. With moveSteps zero or less, the view jumps in one
     * call.
     */
    private boolean stepCamera() {
        int deltaX = VIEW_WIDTH / 2 - offsetX - targetX;
        int deltaY = VIEW_HEIGHT / 2 - offsetY - targetY;
        if (moveSteps > 0) {
            if (lastDx == deltaX && lastDy == deltaY || deltaX == 0 && deltaY == 0) {
                return true;
            }
            int  xv;
            int  yv;
            if (Math.abs(deltaX) >= Math.abs(deltaY)) {
                xv = Math.abs(deltaX) > moveSteps ? GameUtil.sign(deltaX) * moveSteps : deltaX;
                yv = deltaY * xv / deltaX;
            } else {
                yv = Math.abs(deltaY) > moveSteps ? GameUtil.sign(deltaY) * moveSteps : deltaY;
                xv = deltaX * yv / deltaY;
            }
            scrollView(xv, yv);
            lastDx = deltaX;
            lastDy = deltaY;
            return false;
        }
        scrollView(deltaX, deltaY);
        return true;
    }

    /**
     * Requires setActive(true) first. The image at drawIndex gets this frame's base tiles, either
     * redrawn in full or copied from the other image (the previous frame) shifted by the scroll.
     * Everything else is drawn straight onto g, so the buffers hold the base tiles only. An
     * exception ends the frame quietly without advancing drawIndex.
     */
    public final void paint(Graphics g) {
        try {
            TiledImage tileImage = Assets.getImage(mapImageName);
            int nextBuffer = (drawIndex + 1) % buffers.length;
            Graphics bg = buffers[drawIndex];
            bg.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            bg.setColor(0);
            bg.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            if (tileImage != null) {
                // Example: offsetX -44 on a 20-column map gives start column 2 and end 20 - (18*16
                // - 128)/16 + 1 = 11. Columns 2 to 10 then cover screen x -12 to 131. A positive
                // offset on a small map gives a negative start, which is clamped to 0.
                viewStartCol = (0 - offsetX) / TILE_SIZE;
                viewStartCol = viewStartCol < 0 ? 0 : viewStartCol;
                viewEndCol = mapCols - ((mapCols - viewStartCol) * TILE_SIZE - VIEW_WIDTH) / TILE_SIZE + 1;
                viewEndCol = viewEndCol > mapCols ? mapCols : viewEndCol;
                viewStartRow = (0 - offsetY) / TILE_SIZE;
                viewStartRow = viewStartRow < 0 ? 0 : viewStartRow;
                viewEndRow = mapRows - ((mapRows - viewStartRow) * TILE_SIZE - VIEW_HEIGHT) / TILE_SIZE + 1;
                viewEndRow = viewEndRow > mapRows ? mapRows : viewEndRow;
                // A jump of more than one tile cannot be patched with two edge strips, so it
                // forces a full redraw.
                if (Math.abs(prevX - offsetX) > TILE_SIZE || Math.abs(prevY - offsetY) > TILE_SIZE) {
                    dirty = true;
                }
                if (dirty) {
                    drawTileLayer(bg, tileImage, tiles, 0);
                    dirty = false;
                } else {
                    // Shift the other buffer by the scroll delta and redraw only the exposed edges
                    int xDiff = offsetX - prevX;
                    int yDiff = offsetY - prevY;
                    // A negative xDiff means the map moved left, which uncovers columns on the
                    // right.
                    bg.drawImage(images[nextBuffer], xDiff, yDiff, Graphics.TOP | Graphics.LEFT);
                    // Each side redraws two columns or rows because a shift of up to one tile can
                    // uncover parts of both the outermost cell and the next one. Cells with id
                    // zero stay black from the fill above.
                    if (xDiff < 0) {
                        drawEdgeStrip(bg, tileImage, false, viewStartRow, viewEndRow, viewEndCol - 1);
                        drawEdgeStrip(bg, tileImage, false, viewStartRow, viewEndRow, viewEndCol - 2);
                    }
                    if (xDiff > 0) {
                        drawEdgeStrip(bg, tileImage, false, viewStartRow, viewEndRow, viewStartCol);
                        drawEdgeStrip(bg, tileImage, false, viewStartRow, viewEndRow, viewStartCol + 1);
                    }
                    if (yDiff < 0) {
                        drawEdgeStrip(bg, tileImage, true, viewStartCol, viewEndCol, viewEndRow - 1);
                        drawEdgeStrip(bg, tileImage, true, viewStartCol, viewEndCol, viewEndRow - 2);
                    }
                    if (yDiff > 0) {
                        drawEdgeStrip(bg, tileImage, true, viewStartCol, viewEndCol, viewStartRow);
                        drawEdgeStrip(bg, tileImage, true, viewStartCol, viewEndCol, viewStartRow + 1);
                    }
                }
                // Recorded so the next frame's delta is measured from what this buffer shows.
                prevX = offsetX;
                prevY = offsetY;
            }
            synchronized (images) {
                g.drawImage(images[drawIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            drawAnimatedTiles(g, tileImage, tiles);
            int insertAt = 0;
            visibleSprites.removeAllElements();
            for (int i = 0; i < sprites.size(); i++) {
                Sprite sprite = (Sprite) sprites.elementAt(i);
                byte height = sprite.height;
                int drawX = offsetX + sprite.mapX;
                int drawY = offsetY + sprite.mapY;
                if (!(drawX <= -TILE_SIZE || drawX >= VIEW_WIDTH || drawY <= -height || drawY >= VIEW_HEIGHT)) {
                    // Keep visible sprites sorted by mapY so lower ones are drawn on top
                    for (insertAt = 0; insertAt < visibleSprites.size()
                            && ((Sprite) visibleSprites.elementAt(insertAt)).mapY <= sprite.mapY; insertAt++)
                        ;
                    // Inserted after every sprite with the same or a smaller mapY, so sprites with
                    // equal mapY keep their order from sprites.
                    visibleSprites.insertElementAt(sprite, insertAt);
                }
            }
            for (int j = 0; j < visibleSprites.size(); j++) {
                ((Sprite) visibleSprites.elementAt(j)).draw(g, offsetX, offsetY);
            }
            if (overlayTiles != null) {
                drawTileLayer(g, tileImage, overlayTiles, 1);
            }
            g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
            // Blacks out a 16-pixel band at the top and one at rows 134 to 149, over the map,
            // sprites and overlay.
            if (hudHidden) {
                g.setColor(0);
                g.fillRect(0, 0, VIEW_WIDTH, 16);
                g.fillRect(0, 134, VIEW_WIDTH, 16);
            }
            // After this swap, the image just shown becomes the source of the next frame's shifted
            // copy.
            drawIndex = nextBuffer;
        } catch (Exception e) {
        }
    }

    /**
     * Parses the trigger string with GameUtil.split. The '$' and '#' split yields entries whose
     * first part lists squares and whose second part is a command. Squares split on '/' and ','
     * into x,y pairs, and the command splits on ';' and ' '. A null or empty string gives null,
     * which findTriggerCommand treats as no triggers.
     */
    private static Object[] readTriggers(DataInputStream dis) {
        String data;
        if ((data = GameUtil.readString(dis)) != null && data.length() > 0) {
            Object[] entries = GameUtil.split(data, '$', '#');
            Object[] triggers = new Object[entries.length];
            for (int i = 0; i < triggers.length; i++) {
                Object[] pairs = GameUtil.split(((String[]) entries[i])[0], '/', ',');
                Object[] squares = new Object[pairs.length];
                for (int j = 0; j < pairs.length; j++) {
                    String[] coords = (String[]) pairs[j];
                    short[] square = new short[2];
                    square[0] = (short) Integer.parseInt(coords[0]);
                    square[1] = (short) Integer.parseInt(coords[1]);
                    squares[j] = square;
                }
                Object[] command = GameUtil.split(((String[]) entries[i])[1], ';', ' ');
                triggers[i] = new Trigger(squares, command);
            }
            return triggers;
        }
        return null;
    }

    /**
     * Does nothing for an unknown id. Only the first sprite with the id is disposed and removed.
     */
    public final void removeSprite(int id) {
        Sprite sprite;
        if ((sprite = findSpriteById(id)) != null) {

            sprite.dispose();
            sprites.removeElementAt(sprites.indexOf(sprite));
        }
    }

    /**
     * Sets the countdown tryEncounter uses: encounterRange[1] plus random(encounterRange[0]), so
     * encounterRange[1] is the base count.
     */
    public final void updateEncounterCounter() {
        encounterCounter = GameUtil.random(GameUtil.encounterRange[0]) + GameUtil.encounterRange[1];
    }

    /**
     * Both view images are created on the first activation only. Deactivating while game.state is
     * 3 drops the second image, and the next activation recreates it.
     */
    public final void setActive(boolean b) {
        if (b && images == null) {
            images = new Image[2];
            images[0] = Image.createImage(VIEW_WIDTH, VIEW_HEIGHT);
            images[1] = Image.createImage(VIEW_WIDTH, VIEW_HEIGHT);
            buffers = new Graphics[2];
            buffers[0] = images[0].getGraphics();
            buffers[1] = images[1].getGraphics();
        }
        if (b) {
            if (images[1] == null) {
                images[1] = Image.createImage(VIEW_WIDTH, VIEW_HEIGHT);
            }
            if (buffers[1] == null) {
                buffers[1] = images[1].getGraphics();
            }
        } else if (game.state == 3) {
            images[1] = null;
            buffers[1] = null;
        }
    }

    /**
     * Mode 0 writes the base layer and, for a positive id, draws the tile straight into the
     * current buffer. Mode 1 writes overlayTiles, and any other mode writes tileData. x,y are map
     * cells, so x 3, y 2 on a 20-column map is index 43. dirty is set in every mode.
     */
    public final void setTile(int mode, int x, int y, int tile) {

        byte[] tileArray;
        switch (mode) {
            case 0:
                tileArray = tiles;
                if (tile > 0) {
                    int tx = offsetX + x * TILE_SIZE;
                    int ty = offsetY + y * TILE_SIZE;
                    Assets.getImage(mapImageName).drawTile(buffers[drawIndex], tile, tx, ty);
                }
                break;
            case 1:
                tileArray = overlayTiles;
                break;
            default:
                tileArray = tileData;
        }
        tileArray[y * mapCols + x] = (byte) tile;
        dirty = true;
    }

    /**
     * Gives the sprite with id 0 (the hero in loadScene) this image name. It loads the image at
     * that sprite's height unless loadedImageNames already has it. Without sprite 0 nothing
     * happens.
     */
    public final void setMapImage(String mapImageName) {
        Sprite sprite;
        if ((sprite = findSpriteById(0)) != null) {
            sprite.imageName = mapImageName;
            if (loadedImageNames.indexOf(mapImageName) == -1) {
                Assets.load(mapImageName, TILE_SIZE, sprite.height);
                loadedImageNames.addElement(mapImageName);
            }
        }
    }

    /**
     * id must belong to a sprite in the scene, since findSpriteById returns null otherwise.
     */
    public final void setSpriteFlag(int id, boolean flag) {
        findSpriteById(id).flag = flag;
    }

    /**
     * One tick: picks each animation's current tile, moves the camera one step or recentres it on
     * focusSprite, then animates every sprite. game.moveLocks is lowered in the tick the move
     * finishes.
     */
    public final void update() {
        if (animFrames != null) {
            // Each animation entry starts with its frame delay, followed by the tile ids
            for (int i = 0; i < animations.size(); i++) {
                byte[] frame = (byte[]) animations.elementAt(i);
                // Example: delay 3 with four tile ids shows the first id for ticks 0 to 2 and the
                // second for ticks 3 to 5, then wraps back at tick 12.
                animFrames[i + 1] = frame[(animTick / frame[0]) % (frame.length - 1) + 1];
            }
            animTick++;
        }
        if (moving) {
            if (stepCamera()) {
                moving = false;
                game.moveLocks--;
            }
        } else if (focusSprite != null) {
            centerOnFocus();
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.size(); i++) {
                ((Sprite) sprites.elementAt(i)).animate();
            }
        }
    }
}
