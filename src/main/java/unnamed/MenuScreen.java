/*
 * Runs the title menu: a ListMenu whose list 1 holds the seven main entries and whose list 3 holds
 * a two-entry sound sub-list. setActive loads the background and menu strip images and starts
 * music track 0. update passes input to handleMenuChoice while state is 1. paint draws the
 * background and then lets the menu paint itself with this screen passed in.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Screen {

    public boolean loading;
    public Image backgroundImage;
    public Image menuImage;
    public int state;
    private ListMenu menu;
    private Vector items;
    private Vector subItems;

    public MenuScreen(Game obj) {
        super(obj);
        loading = true;
        items = new Vector();
        subItems = new Vector();
        state = 1;
        // Only slots 1 and 3 of the list array hold item vectors, matching the currentList values
        // 1 and 3 checked below. The last fillMenu argument has its only nonzero value, 3, on the
        // fifth entry, whose case fills subItems.
        menu = new ListMenu(new Vector[] { null, items, null, subItems, null });
        items.removeAllElements();
        subItems.removeAllElements();
        GameUtil.fillMenu(items, new String[] { "\u65b0\u7684\u6545\u4e8b", "\u7ee7\u7eed\u6e38\u620f",
                "\u5e2e\u52a9", "\u5173\u4e8e", "\u58f0\u97f3\u8bbe\u7f6e", "QQ\u6e38\u620f\u4e2d\u5fc3",
                "\u9000\u51fa\u6e38\u620f" }, null, new int[] { 0, 0, 0, 0, 3, 0, 0 });
    }

    /**
     * Draws an arrow above and below the strip, then the strip for the current entry. The strip is
     * cut 13 px high from menu.png at source y cursor * 13, so cursor 2 uses y 26. Case 3 falls
     * through to case 1 with strip 4, and only list 3 returns false.
     */
    public final boolean paintOverlay(Graphics g) {

        g.setClip(0, 0, 128, 150);
        int menuTop = 123;
        int selectedIndex = menu.cursor;
        int menuLeft = (128 - menuImage.getWidth()) / 2;
        g.setColor(game.red, game.green, game.blue);
        GameUtil.drawArrow(g, menuLeft + menuImage.getWidth() / 2, menuTop, 4, 4, 1);
        GameUtil.drawArrow(g, menuLeft + menuImage.getWidth() / 2, menuTop + 4 + menuImage.getHeight() / 6 + 1, 4, 4, 2);
        // menu.png holds one 13px strip per entry; the sub-menu shows strip 4
        switch (menu.currentList) {
            case 3:
                selectedIndex = 4;
            case 1:
                GameUtil.drawRegion(g, menuImage, menuLeft, menuTop + 4, 0, selectedIndex * 13, menuImage.getWidth(), 13);
                if (menu.currentList == 3) {
                    return false;
                }
            default:
                return true;
        }
    }

    private final void handleMenuChoice() {

        // Acts only once the transition is done and handleKeys returns 2.
        if (game.transition.isDone() && menu.handleKeys() == 2) {
            if (menu.currentList == 1) {
                switch (menu.cursor) {
                    case 0:
                        game.dispatch(new String[] { "trigger", "0" }, false);
                        break;
                    case 1:
                        // Loads save slot 1; a failed load shows a message instead.
                        if (!game.loadGame(1)) {
                            game.showMessage(-1, "无效存档", null, true);
                        }
                        break;
                    case 2:
                        GameUtil.showHelp(game.canvas, true);
                        break;
                    case 3:
                        GameUtil.showHelp(game.canvas, false);
                        break;
                    case 4:
                        // The sub-list is rebuilt on each visit, and its first entry depends on
                        // game.canvas.saveData.muted.
                        subItems.removeAllElements();
                        if (game.canvas.saveData.muted) {
                            GameUtil.fillMenu(subItems, new String[] { "打开", "取消" }, null, null);
                        } else {
                            GameUtil.fillMenu(subItems, new String[] { "关闭", "取消" }, null, null);
                        }
                        break;
                    case 5:
                        // The URL comes from an application property, and any failure while
                        // opening it is ignored.
                        try {
                            String url = game.canvas.midlet.getAppProperty("QQURL");
                            game.canvas.midlet.platformRequest(url);
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    case 6:
                        game.exit();
                        break;
                }
            }
            if (menu.currentList == 3) {
                // Cursor 1 only returns to the main list. Cursor 0 toggles saveData.muted, then returns.
                if (menu.cursor == 1) {
                    menu.requestBack();
                    return;
                }
                // Unmuting restarts track 0 and stores 1 as the setting. Muting stops playback
                // before setting the flag and stores 0. Both then return to the main list.
                if (game.canvas.saveData.muted) {
                    game.canvas.saveData.setMuted(false);
                    game.canvas.saveData.play(0, -1);
                    GameUtil.saveSoundSetting(true, game, 1);
                    menu.requestBack();
                } else {
                    game.canvas.saveData.stop(true);
                    game.canvas.saveData.setMuted(true);
                    GameUtil.saveSoundSetting(true, game, 0);
                    menu.requestBack();
                }
            }
        }
    }

    public final void paint(Graphics g) {
        // Only state 1 draws. The sub-list is placed at 2,75 and the main list at 0,0.
        g.setClip(0, 0, 128, 150);
        switch (state) {
            case 1:
                g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (menu.currentList == 3) {
                    menu.paint(this, g, 2, 75);
                } else {
                    menu.paint(this, g, 0, 0);
                }
            default:
                return;
        }
    }

    /**
     * loading stays true while the images load on activation. Deactivating drops both images and
     * stops the music. A failure is printed, and the fields keep whatever was set before it.
     */
    public final void setActive(boolean b) {
        try {
            if (b) {
                loading = true;
                backgroundImage = GameUtil.loadImage("/logoback.png");
                menuImage = GameUtil.loadImage("/menu.png");
                game.setLoading(true, 80);
                game.canvas.saveData.play(0, -1);
                loading = false;
            } else {
                backgroundImage = null;
                menuImage = null;
                game.canvas.saveData.stop(true);
            }
        } catch (Exception e) {
            System.out.println("setEnable:" + e);
            e.printStackTrace();
        }
    }

    public final void update() {
        // Only state 1 handles input.
        switch (state) {
            case 0:
                return;
            case 1:
                handleMenuChoice();
            default:
                return;
        }
    }
}
