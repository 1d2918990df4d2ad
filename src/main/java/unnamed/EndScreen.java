/*
 * Shows the end-of-game screen. Activation records in result whether the first party member is
 * defeated (0) or not (1). Once game.sceneArg is nonzero, paint shows the matching centred caption
 * on black. update asks the canvas to restart after 30 frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EndScreen extends Screen {
   private int timer;
   private int result;

   public EndScreen(Game game) {
      super(game);
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, 128, 150);
      g.setColor(0);
      g.fillRect(0, 0, 128, 150);
      // Only black is drawn while game.sceneArg is 0.
      if(this.game.sceneArg == 0) {
         return;
      }

      if(this.result == 0) {
         g.setColor(16777215);
         String text = "\u6e38\u620f\u7ed3\u675f";
         // Centred horizontally: a text width of 48 gives x = (128 - 48) / 2 = 40.
         g.drawString(text, (128 - GameUtil.textWidth(text)) / 2, 67, 0);
      }

      if(this.result == 1) {
         g.setColor(16777215);
         String text = "\u6e38\u620f\u901a\u5173";
         g.drawString(text, (128 - GameUtil.textWidth(text)) / 2, 67, 0);
      }

   }

   public final void setActive(boolean active) {
      if(active) {
         Fighter hero = (Fighter)this.game.party.elementAt(0);
         if(hero.isDefeated) {
            this.result = 0;
         }

         if(!hero.isDefeated) {
            this.result = 1;
         }
      } else {
         System.gc();
      }

      // The timer restarts on both activation and deactivation.
      this.timer = 0;
   }

   /**
    * timer is tested before it is incremented, so requestRestart first runs on the 31st update
    * after activation and again on every update after that.
    */
   public final void update() {
      if(this.result == 0 && this.timer >= 30) {
         this.game.canvas.requestRestart();
      }

      if(this.result == 1 && this.timer >= 30) {
         this.game.canvas.requestRestart();
      }

      ++this.timer;
   }
}
