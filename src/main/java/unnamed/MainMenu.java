/*
 * Title screen with a seven-entry main menu (list 1) and a two-entry sound submenu (list 3), both
 * run by one ListMenu. update passes input to handleAction only in state 1. That method starts a
 * new story, loads slot 1, shows help or about, fills the sound submenu, opens a URL from an app
 * property, or exits. setActive loads the background and menu strip images and starts title music
 * on activation, then frees them and stops the music on deactivation, so paint and paintOverlay
 * need it called with true first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends Screen {
    public Image backgroundImage;
    public boolean loading = true;
    public Image menuImage;
    public int state = 1;
    private ListMenu menuController;
    private Vector itemNames = new Vector();
    private Vector actionNames = new Vector();

    public MainMenu(Game game) {
        super(game);
        // Lists are addressed by index: 1 is itemNames, the main menu, and 3 is actionNames, the
        // sound submenu; the other slots are null.
        this.menuController = new ListMenu(new Vector[]{null, this.itemNames, null, this.actionNames, null});
        this.itemNames.removeAllElements();
        this.actionNames.removeAllElements();
        // The only nonzero value, 3, sits on the fifth entry, the one whose selection refills
        // actionNames (list 3).
        GameUtil.fillMenu(this.itemNames, new String[]{"新的故事", "继续游戏", "帮助", "关于", "声音设置", "QQ游戏中心", "退出游戏"}, null, new int[]{0, 0, 0, 0, 3, 0, 0});
    }

    public final boolean paintOverlay(Graphics g) {
        g.setClip(0, 0, 128, 128);
        // Row of menuImage to show; each row is 13 pixels high, so cursor 2 takes source y 26.
        int selected = this.menuController.cursor;
        int bgX = (128 - this.menuImage.getWidth()) / 2;

        g.setColor(game.red, game.green, game.blue);

        GameUtil.drawArrow(g, bgX + this.menuImage.getWidth() / 2, 101, 4, 4, 1);
        GameUtil.drawArrow(g, bgX + this.menuImage.getWidth() / 2, 105 + this.menuImage.getHeight() / 6 + 1, 4, 4, 2);
        switch (this.menuController.currentList) {
            case 1:
            case 3:
                if (this.menuController.currentList == 3) {
                    // In the sound submenu the strip stays on row 4, the sound entry, and false is
                    // returned; the main list returns true.
                    selected = 4;
                }

                GameUtil.drawRegion(g, this.menuImage, bgX, 105, 0, selected * 13, this.menuImage.getWidth(), 13);
                if (this.menuController.currentList == 3) {
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    private void handleAction() {
        // Acts only when the screen transition has finished and handleKeys reports 2 for this
        // frame.
        if (game.transition.isDone() && this.menuController.handleKeys() == 2) {
            if (this.menuController.currentList == 1) {
                switch (this.menuController.cursor) {
                    case 0:
                        game.dispatch(new String[]{"trigger", "0"}, false);
                        break;
                    case 1:
                        // loadGame(1) returning false shows the invalid-save message and leaves
                        // the menu in place.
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
                        this.actionNames.removeAllElements();
                        // The first submenu label depends on the current saveData.muted.
                        if (game.canvas.saveData.muted) {
                            GameUtil.fillMenu(this.actionNames, new String[]{"打开", "取消"}, null, null);
                        } else {
                            GameUtil.fillMenu(this.actionNames, new String[]{"关闭", "取消"}, null, null);
                        }
                        break;
                    case 5:
                        try {
                            // The URL comes from the application property QQURL; any failure to
                            // read or open it is ignored.
                            String qqURL = game.canvas.midlet.getAppProperty("QQURL");
                            game.canvas.midlet.platformRequest(qqURL);
                        } catch (Exception ex) {
                        }
                        break;
                    case 6:
                        game.exit();
                }
            }

            if (this.menuController.currentList == 3) {
                // Cursor 1 is the second entry. Cursor 0 takes the branch that matches the current
                // saveData.muted.
                if (this.menuController.cursor == 1) {
                    this.menuController.reset();
                } else if (game.canvas.saveData.muted) {
                    game.canvas.saveData.setMuted(false);
                    game.canvas.saveData.play(0, -1);
                    // Stores sound on as 1; the muting branch below stores 0.
                    GameUtil.saveSoundSetting(true, game, 1);
                    this.menuController.reset();
                } else {
                    game.canvas.saveData.stop(true);
                    game.canvas.saveData.setMuted(true);
                    GameUtil.saveSoundSetting(true, game, 0);
                    this.menuController.reset();
                    return;
                }
            }

        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 128, 128);
        switch (this.state) {
            case 1:
                g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (this.menuController.currentList == 3) {
                    // The sound submenu is painted at (2, 60) and the main list at (0, 0).
                    this.menuController.paint(this, g, 2, 60);
                } else {
                    this.menuController.paint(this, g, 0, 0);
                }
            default:
        }
    }

    public final void setActive(boolean active) {
        try {
            if (active) {
                // loading is true while images load and music starts, and an exception in between
                // leaves it true.
                this.loading = true;
                this.backgroundImage = GameUtil.loadImage("/logoback.png");
                this.menuImage = GameUtil.loadImage("/menu.png");
                game.setLoading(true, 80);
                game.canvas.saveData.play(0, -1);
                this.loading = false;
            } else {
                this.backgroundImage = null;
                this.menuImage = null;
                game.canvas.saveData.stop(true);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("setEnable:").append(e).toString());
            e.printStackTrace();
        }

    }

    public final void update() {
        switch (this.state) {
            case 0:
            // Only state 1, the initial state, reads input; state 0 does nothing.
            default:
                break;
            case 1:
                this.handleAction();
        }

    }
}
