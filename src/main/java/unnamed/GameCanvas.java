/*
 * Flags shared by the timer thread, the UI thread and the loading thread coordinate the game loop.
 * updating keeps rounds of gameTask from overlapping, painting makes a round skip its tick while
 * paint runs, hidden skips rounds while the canvas is off screen, and suspended freezes ticking
 * until the fire key is pressed. A round either builds a new Game, at start or after
 * requestRestart, or ticks the current one under its lock, which paint also holds while drawing
 * it. hideNotify saves the music position, and keyPressed with restoreState brings it back.
 * Nothing runs until startTimer schedules gameTask.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import engine.GameMIDlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Owns the game loop. A Timer task ticks and repaints the current Game, and a separate thread
 * repaints while loading.
 */
public final class GameCanvas extends FullCanvas {
    public GameMIDlet midlet;
    private boolean loading;
    public boolean updating;
    public boolean repainting;
    private Thread repaintThread = null;
    public TimerTask gameTask;
    private Timer timer;
    private boolean restartRequested;
    private int animFrame;
    /**
     * Track and loop count saved by hideNotify and replayed by restoreState; -1 until the first
     * hide.
     */
    private int savedTrack;
    private int savedLoops;
    public Game game;
    public boolean painting;
    private boolean hidden;
    public SaveData saveData;
    public boolean suspended;

    public GameCanvas(GameMIDlet midlet) {
        this.repainting = true;
        this.painting = false;
        this.updating = false;
        this.savedTrack = -1;
        this.savedLoops = -1;
        this.saveData = new SaveData();
        this.suspended = false;
        this.animFrame = 0;
        this.gameTask = new TimerTask() {
            public final void run() {
                try {
                    if (hidden) {
                        return;
                    }

                    if (!updating) {
                        updating = true;
                        // With no game or a pending restart, this round builds a fresh Game
                        // instead of ticking.
                        if (game == null || restartRequested) {
                            restartRequested = false;
                            // The old game is dropped and assets are released before gc, so their
                            // memory can be freed before the new game is allocated.
                            game = null;
                            Assets.release();
                            System.gc();
                            game = new Game(GameCanvas.this);
                            // This round ends without ticking; the new game is first ticked on the
                            // next round.
                            updating = false;
                            painting = false;
                            return;
                        }

                        // Skips the tick while paint is running, so the game is not advanced in
                        // the middle of a draw.
                        if (painting) {
                            return;
                        }

                        // Locked on game because paint draws it under the same monitor from the UI
                        // thread.
                        synchronized (game) {
                            if (!suspended) {
                                game.tick();
                            }
                        }

                        // serviceRepaints blocks until the requested paint is done, so updating
                        // stays set until the frame is drawn.
                        repaint();
                        serviceRepaints();
                        return;
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    updating = false;
                } finally {
                    // Clears updating on every exit path of the round, including the early returns
                    // and exceptions.
                    updating = false;
                }
            }
        };
        this.midlet = midlet;
        this.restartRequested = false;
    }

    public final void exitGame() {
        this.stopTimer();
        this.midlet.notifyDestroyed();
    }

    public final void hideNotify() {
        if (this.hidden) {
            return;
        }

        this.hidden = true;
        if (this.game != null && this.saveData != null) {
            // The music position is captured before stop, so restoreState can resume the same
            // track and loop count once the player presses fire.
            this.savedTrack = this.saveData.track;
            this.savedLoops = this.saveData.loops;
            this.saveData.stop(false);
            this.suspended = true;
        }

        KeyState.clearAll();
    }

    public final void keyPressed(int keyCode) {
        int gameAction = 0;
        // Key codes -6 and -7 bypass getGameAction and become the action unchanged, since they
        // pass the at-most-8 test below.
        if (keyCode == -6 || keyCode == -7) {
            gameAction = keyCode;
        }

        gameAction = gameAction == 0 ? super.getGameAction(keyCode) : gameAction;
        // Game actions 1 to 8 are used as they are; 0 or higher values fall back to the raw key
        // code. Example: a key mapped to FIRE gives 8, while one mapped to GAME_A (9) passes its
        // key code.
        int action = gameAction != 0 && gameAction <= 8 ? gameAction : keyCode;
        if (this.suspended) {
            // While suspended every key is ignored except action 8 (FIRE), which resumes ticking
            // and the saved music.
            if (action == 8) {
                this.suspended = false;
                this.restoreState();
            }

        } else {
            KeyState.setKey(true, action);
        }
    }

    public final void keyReleased(int keyCode) {
        // Releases are ignored while suspended, matching keyPressed, which sets no key state then.
        if (this.suspended) {
            return;
        }

        int gameAction = 0;
        if (keyCode == -6 || keyCode == -7) {
            gameAction = keyCode;
        }

        gameAction = gameAction == 0 ? super.getGameAction(keyCode) : gameAction;
        int action = gameAction != 0 && gameAction <= 8 ? gameAction : keyCode;
        KeyState.setKey(false, action);
    }

    public final void paint(Graphics g) {
        this.painting = true;

        try {
            g.setFont(FontConfig.font);
            if (this.suspended) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 150);
                g.setColor(255, 255, 255);
                g.drawString("按确定键继续", 64, 58, Graphics.TOP | Graphics.HCENTER);
            } else if (!this.loading && this.game != null) {
                synchronized (this.game) {
                    this.game.draw(g);
                }
            } else {
                int textWidth = GameUtil.textWidth("读取中");
                // Centers the text on the 128-pixel width; e.g. a 36-pixel text gives startX 46,
                // the text is drawn 4 pixels right of it and the spinner tile just left of it.
                int startX = (128 - textWidth) / 2;
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 150);
                g.setColor(255, 255, 255);
                g.drawString("读取中", startX + 4, 61, Graphics.TOP | Graphics.LEFT);
                if (GameUtil.loadingSprite != null) {
                    GameUtil.loadingSprite.drawTile(g, animFrame % GameUtil.loadingFrameCount, startX - GameUtil.loadingSprite.getWidth(), 67 - GameUtil.loadingSprite.getHeight()/2);
                }
                // Advances once per loading paint and wraps from 127 to 0; the tile drawn is
                // animFrame modulo loadingFrameCount.
                animFrame++;
                if (animFrame > 127) animFrame = 0;
            }
        } catch (Exception e) {
            System.out.println("main paint:" + e);
            e.printStackTrace();
        }

        // Reached even when drawing throws an Exception, since it is caught above, so timer rounds
        // are not kept skipping their tick.
        this.painting = false;
    }

    public final void restoreState() {
        if (this.saveData != null) {
            this.saveData.play(this.savedTrack, this.savedLoops);
        }
    }

    public final void requestRestart() {
        this.restartRequested = true;
    }

    public final void startTimer() {
        this.timer = new Timer();
        // First run after 1 ms, then every 66 ms, about 15 rounds per second.
        this.timer.schedule(this.gameTask, 1L, 66L);
    }

    public final void setLoadingState(boolean loading, int progress) {
        try {
            this.loading = loading;
            if (loading) {
                // Only one repaint thread runs at a time; a later call while loading just sets the
                // flag.
                if (this.repaintThread != null) {
                    return;
                }
                if(!repainting){
                    repainting=true;
                }

                this.repaintThread = new Thread() {
                    public final void run() {
                        while (repainting) {
                            try {
                                repaint();
                                serviceRepaints();
                                Thread.sleep(100L);
                                Thread.yield();
                            } catch (Exception e) {
                            }
                        }

                    }
                };
                // Priority 1 is Thread.MIN_PRIORITY, the lowest.
                this.repaintThread.setPriority(1);
                this.repaintThread.start();
            } else {
                // Clearing repainting ends the thread's loop, and dropping the reference lets the
                // next load start a fresh thread.
                this.repainting = false;
                this.repaintThread = null;
            }

        } catch (Exception e) {
        }
    }

    public final void showNotify() {
        if (!this.hidden) {
            return;
        }

        this.hidden = false;
        if (this.game != null) {
            if (this.suspended) {
                // A game still suspended on return has its music stopped again, so it stays silent
                // until fire resumes it.
                this.saveData.stop(false);
            }

            if (this.game.map != null) {
                this.game.map.dirty = true;
            }
        }

        // Clears key state on each visibility change so a key whose release was missed does not
        // stay pressed.
        KeyState.clearAll();
    }

    private void stopTimer() {
        // Cancels the timer and gameTask and drops both, so no further rounds run before exitGame
        // destroys the MIDlet.
        this.timer.cancel();
        this.timer = null;
        this.gameTask.cancel();
        this.gameTask = null;
    }
}
