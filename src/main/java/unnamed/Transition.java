/*
 * Animates screen transitions by type. Type 0 closes a black frame around a point and 1 opens one.
 * Type 2 covers the area from the top down and 3 uncovers it from the top. Type 4 shows a black
 * caption screen while a music track plays. Type 5 slides bars in from top and bottom, or out
 * again. start sets the parameters, update advances one step per call, and paint draws the current
 * state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Black transition over the 128x150 area; type -1 means idle. start raises the game's
 * activeTransitions and blockCount, and only the paint after the run ends lowers them. So paint
 * must still be called once a run has finished.
 */
public final class Transition {
   /**
    * Minimum updates per type, indexed by type.
    */
   private int[] durations = new int[]{10, 10, 8, 8, 30, 1, 1};
   public Game game;
   public int savedTrack;
   public int savedLoops;
   public boolean running;
   private int type;
   /**
    * For types 0 and 1 these are the frame centre. For 2 and 3 they are the band's top and bottom.
    * For 5 they are the mode and the bar target height.
    */
   private int anchorX;
   private int anchorY;
   /**
    * Half-size of the clear hole for types 0 and 1, and bar height for type 5.
    */
   private int extent;
   private int frame;

   public Transition(Game game) {
      this.savedTrack = this.savedLoops = -1;
      this.game = game;
      this.frame = 0;
      this.type = -1;
   }

   public final void paint(Graphics g) {
      if(this.type != -1) {
         g.setColor(0);
         switch(this.type) {
         case 0:
         case 1:
            // Four rectangles leave a clear square centred on the anchor. With anchor (64,75) and
            // extent 20, x 44..84 and y 55..95 stay visible.
            g.fillRect(0, 0, this.anchorX - this.extent, 150);
            g.fillRect(this.anchorX + this.extent, 0, 128 - this.anchorX - this.extent, 150);
            g.fillRect(this.anchorX - this.extent, 0, this.extent * 2, this.anchorY - this.extent);
            g.fillRect(this.anchorX - this.extent, this.anchorY + this.extent, this.extent * 2, 150 - this.anchorY - this.extent);
            break;
         case 2:
         case 3:
            g.fillRect(0, this.anchorX, 128, this.anchorY - this.anchorX);
            break;
         case 4:
            g.fillRect(0, 0, 128, 150);
            g.setColor(16777215);
            String text = "\u4e00\u591c\u8fc7\u53bb...";
            g.drawString(text, (128 - GameUtil.textWidth(text)) / 2, 67, 0);
            break;
         case 5:
            g.fillRect(0, 0, 128, this.extent);
            g.fillRect(0, 150 - this.extent, 128, this.extent);
         }

         if(!this.running) {
            this.type = -1;
            --this.game.activeTransitions;
            --this.game.blockCount;
         }

      }
   }

   public final void start(int type, int p1, int p2) {
      // A start during a run is ignored, so the counters rise once per run.
      if(!this.running) {
         this.running = true;
         ++this.game.activeTransitions;
         ++this.game.blockCount;
         this.frame = 0;
         this.type = type;
         switch(type) {
         case 0:
            this.anchorX = p1;
            this.anchorY = p2;
            // At 150 the hole first covers the whole area; update shrinks it by 16 per step.
            this.extent = 150;
            return;
         case 1:
            this.anchorX = p1;
            this.anchorY = p2;
            this.extent = 0;
            return;
         case 2:
            this.anchorX = 0;
            this.anchorY = 0;
            return;
         case 3:
            this.anchorX = 0;
            this.anchorY = 150;
            return;
         case 4:
            // The music is saved only while it plays. Otherwise the previously saved values,
            // initially -1, are played at the end.
            if(this.game.canvas.saveData.isPlaying()) {
               this.savedTrack = this.game.canvas.saveData.track;
               this.savedLoops = this.game.canvas.saveData.loops;
            }

            this.game.canvas.saveData.play(2, 1);
            break;
         case 5:
            this.anchorX = p1;
            // These steps give a bar target height of 16: 3 / 2 = 1, times 16.
            this.anchorY = 3;
            if(this.anchorY <= 1) {
               this.anchorY = 2;
            }

            this.anchorY /= 2;
            this.anchorY *= 16;
            // With p1 of 1 the bars grow from 0. Other values start them at full height and hide
            // the message box while they retract.
            if(this.anchorX == 1) {
               this.extent = 0;
            } else {
               this.extent = this.anchorY;
               this.game.messageBox.visible = false;
            }
         default:
         }
      }
   }

   /** True once no run is going on. */
   public final boolean isDone() {
      return !this.running;
   }

   public final void update() {
      if(this.running) {
         switch(this.type) {
         case 0:
            this.extent -= 16;
            break;
         case 1:
            this.extent += 16;
            break;
         case 2:
            this.anchorY += 24;
            break;
         case 3:
            this.anchorX += 24;
            break;
         case 5:
            if(this.anchorX == 1) {
               if(this.extent <= this.anchorY) {
                  this.extent += 4;
               }
            } else if(this.extent >= 0) {
               this.extent -= 4;
            }
         }

         // frame++ compares the old value, so type 2 with duration 8 ends on the 9th update. By
         // then anchorY is 216 and the band covers all 150 rows.
         if(this.type != -1 && this.frame++ >= this.durations[this.type]) {
            // Type 0 also waits for the hole to fall below 16. After 11 updates it is 150 - 176 =
            // -26, so the duration decides.
            if(this.type == 0 && this.extent >= 16) {
               return;
            }

            if(this.type == 5) {
               // Sliding in ends only once the bars reach 16, and the message box is shown again.
               // With p1 0, sliding out waits for height 0.
               if(this.extent < this.anchorY && this.anchorX == 1) {
                  return;
               }

               if(this.extent >= this.anchorY && this.anchorX == 1) {
                  this.game.messageBox.visible = true;
               }

               if(this.extent > 0 && this.anchorX == 0) {
                  return;
               }
            }

            // Plays again the music saved in start.
            if(this.type == 4) {
               this.game.canvas.saveData.play(this.savedTrack, this.savedLoops);
            }

            this.running = false;
         }
      }
   }
}
