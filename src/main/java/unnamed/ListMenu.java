/*
 * Drives a nested list menu drawn as a scrolling panel. lists holds one Vector per list id, and
 * each Item or Fighter row names, through menuId, the list that confirming it opens. cursorStack
 * and history keep the path back. handleKeys returns 0, 1 (cursor moved), 2 (confirm) or 3 (back).
 * The descent or ascent it requests is stored in pendingAction and applied only at the start of
 * the next handleKeys call. paint keeps the visible window and lets the given Screen draw overlays
 * or cells itself.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListMenu {
   public Object selected;
   public int cursor;
   public int currentList;
   public int depth;
   /**
    * Number of queued back steps. handleKeys performs all but the last at once and leaves the last
    * in pendingAction for the next call.
    */
   public int pending;
   /**
    * 1 requests descending into the selected row's list, -1 requests going back and 0 requests
    * nothing.
    */
   public int pendingAction;
   private Vector[] lists;
   /**
    * Holds a (list id, cursor) pair for every level above the current one. The bottom pair 0,0
    * marks the root, so a size of 2 means the top level.
    */
   private IntStack cursorStack = new IntStack(19);
   /**
    * Holds the row chosen on each level that led here, with null at the bottom for the top level.
    */
   private Stack history = new Stack();
   public int cellX;
   public int cellY;
   /**
    * Rows on screen minus one. The value -1 makes the next paint rebuild the window.
    */
   private int visibleCount = -1;
   public boolean canScrollUp;
   public boolean canScrollDown;
   private int firstVisible;
   private int lastVisible;
   private int frameCount;
   private int upRepeat;
   private int downRepeat;
   public boolean highlightAll;
   public int slideState;
   public int slide;

   public ListMenu(Vector[] lists) {
      this.lists = lists;
      this.cursorStack.push(0);
      this.cursorStack.push(0);
      this.history.push(null);
      this.currentList = 1;
      this.depth = 1;
      this.pendingAction = 0;
      this.pending = 0;
      this.cursor = 0;
      this.visibleCount = -1;
      this.frameCount = 0;
   }

   public final void requestBack() {
      this.pendingAction = -1;
   }

   /**
    * With one level entered (size 4), depth 1 reads entry 2, the list that was left, and depth 2
    * reads the root marker 0.
    */
   public final int getHistoryId(int depth) {
      return depth == 0?this.currentList:this.cursorStack.get(this.cursorStack.size - depth * 2);
   }

   /**
    * Depth 1 returns the row chosen to open the current list.
    */
   public final Object getHistoryItem(int depth) {
      return depth == 0?this.selected:this.history.elementAt(this.history.size() - depth);
   }

   public final int getCursorValue(int depth) {
      return depth == 0?this.cursor:this.cursorStack.get(this.cursorStack.size - depth * 2 + 1);
   }

   /**
    * Slides the inclusive window just far enough to contain the cursor. With visibleCount 3 and
    * window 0..3, cursor 5 gives window 2..5 and canScrollUp true.
    */
   private void clampScroll() {
      if(this.cursor < this.firstVisible) {
         this.firstVisible = this.cursor;
         this.lastVisible = this.firstVisible + this.visibleCount;
      }

      if(this.cursor > this.lastVisible) {
         this.lastVisible = this.cursor;
         this.firstVisible = this.lastVisible - this.visibleCount;
      }

      this.canScrollUp = this.firstVisible > 0;
      this.canScrollDown = this.lastVisible < this.lists[this.currentList].size() - 1;
   }

   private void moveCursor(int dir) {
      if(this.lists[this.currentList] != null) {
         int size = this.lists[this.currentList].size();
         if(size != 0) {
            // Adding size keeps the sum non-negative, so cursor 0 moving -1 in a list of 5 wraps
            // to 4.
            this.cursor = (this.cursor + dir + size) % size;
            this.selected = this.lists[this.currentList].elementAt(this.cursor);
            this.clampScroll();
         }
      }
   }

   public final void paint(Screen screen, Graphics g, int maxVisible, int width) {
      ++this.frameCount;
      Vector items = this.lists[this.currentList];
      if(maxVisible == 0) {
         maxVisible = items.size();
      }

      // Only a change in row count resets the window to the top, so repeated paints keep the
      // scroll position.
      if(this.visibleCount != maxVisible - 1) {
         this.visibleCount = maxVisible - 1;
         this.firstVisible = 0;
         this.lastVisible = maxVisible - 1;
         this.clampScroll();
      }

      this.cellX = (128 - width) / 2;
      this.cellY = (142 - maxVisible * FontConfig.rowHeight) / 2;
      // A true result means the screen drew everything itself, and the panel is skipped.
      if(!screen.paintOverlay(g)) {
         GameUtil.drawPanel(g, this.cellX - 4, this.cellY - 4, width + 8, maxVisible * FontConfig.rowHeight + 12, GameUtil.panelColor);
         String desc;
         if(this.canScrollUp) {
            g.setColor(255, 0, 0);
            // The arrows blink: they are drawn on three frames of every four.
            if(this.frameCount % 4 != 0) {
               GameUtil.drawArrow(g, this.cellX + width / 2, this.cellY - 10, 8, 8, 1);
            }
         }

         if(this.canScrollDown) {
            g.setColor(255, 0, 0);
            if(this.frameCount % 4 != 0) {
               GameUtil.drawArrow(g, this.cellX + width / 2, this.cellY + FontConfig.rowHeight * maxVisible + 14, 8, 8, 2);
            }
         }

         if(items.size() == 0) {
            g.setColor(255, 255, 255);
            desc = "\u6ca1\u6709\u7269\u54c1";
            GameUtil.drawText(g, desc, this.cellX + (width - desc.length() * 15) / 2, this.cellY + FontConfig.rowHeight + 1);
         } else {
            int row = this.firstVisible;
            int drawCount = 0;

            while(row < items.size() && row <= this.lastVisible) {
               int rowIndex = drawCount * FontConfig.rowHeight;
               // highlightAll highlights every row for one paint and is cleared at the end.
               if(this.cursor == row || this.highlightAll) {
                  g.setColor(GameUtil.highlightColor);
                  g.fillRect(this.cellX, this.cellY + rowIndex, width, FontConfig.rowHeight + 1);
               }

               g.setColor(255, 255, 255);
               Object item = items.elementAt(row);
               // Rows must be Item or Fighter; anything else throws ClassCastException.
               String name = item instanceof Item?((Item)item).name:((Fighter)item).displayName;
               desc = item instanceof Item?((Item)item).desc:null;
               // The highlight is already drawn, so a screen that paints the cell itself still
               // gets it. A false result falls back to icon plus name, centred at 15 pixels per
               // character.
               if(!screen.paintCell(g, row, item, this.cellX + 3, this.cellY + rowIndex + 1)) {
                  if(item instanceof Item) {
                     Item itemObj = (Item)item;
                     GameUtil.drawItemIcon(g, this.cellX, this.cellY + rowIndex + 2, itemObj);
                  }

                  GameUtil.drawText(g, name, this.cellX + (width - name.length() * 15) / 2, this.cellY + rowIndex + 1);
               }

               if(this.cursor == row && desc != null && desc.length() > 0 && !Screen.isModal()) {
                  GameUtil.drawLabel(g, desc);
               }

               ++row;
               ++drawCount;
            }
         }
      }

      this.highlightAll = false;
   }

   public final void reset() {
      this.cursorStack.clear();
      this.cursorStack.push(0);
      this.cursorStack.push(0);
      this.history.removeAllElements();
      this.history.push(null);
      this.selected = null;
      this.currentList = 1;
      this.depth = 1;
      this.pendingAction = 0;
      this.pending = 0;
      this.cursor = 0;
      this.visibleCount = -1;
      this.frameCount = 0;
   }

   /**
    * Clamps the cursor after a list change: cursor 7 in a list of 5 becomes 4. A null or empty
    * list gives selected null.
    */
   private void refreshSelection() {
      if(this.lists[this.currentList] != null && this.lists[this.currentList].size() > 0) {
         if(this.cursor >= this.lists[this.currentList].size()) {
            this.cursor = this.lists[this.currentList].size() - 1;
         }

         this.selected = this.lists[this.currentList].elementAt(this.cursor);
      } else {
         this.selected = null;
      }

   }

   public final int handleKeys() {
      try {
         Object selected;
         int id;
         // A confirm from the previous call is applied now. A menuId above 0 opens that list at
         // cursor 0 and saves the way back; 0 or below leaves the menu unchanged.
         if(this.pendingAction == 1) {
            this.pendingAction = 0;
            selected = this.lists[this.currentList].elementAt(this.cursor);
            if(selected instanceof Item) {
               id = ((Item)selected).menuId;
            } else {
               id = ((Fighter)selected).menuId;
            }

            if(id > 0) {
               this.cursorStack.push(this.currentList);
               this.cursorStack.push(this.cursor);
               this.history.addElement(selected);
               ++this.depth;
               this.currentList = id;
               this.cursor = 0;
               this.refreshSelection();
               this.firstVisible = 0;
               this.lastVisible = this.visibleCount;
               this.clampScroll();
            }
         }

         // Trace with pending 2: the first pass turns one step into pendingAction -1. The second
         // pass goes back once and queues the other step, which the next call performs.
         do {
            if(this.pendingAction == -1) {
               this.pendingAction = 0;
               // Size 2 is only the root marker, so going back at the top list does nothing.
               if(this.cursorStack.size > 2) {
                  --this.depth;
                  this.cursor = this.cursorStack.pop();
                  this.currentList = this.cursorStack.pop();
                  this.history.pop();
                  this.refreshSelection();
                  this.firstVisible = 0;
                  this.lastVisible = this.visibleCount;
                  this.clampScroll();
               }
            }

            if(this.pending > 0) {
               this.pendingAction = -1;
               --this.pending;
            }
         } while(this.pending > 0);

         if(KeyState.consumePress(0, true)) {
            // While up is reported, the counter cycles 1, 2, 0, so the cursor moves on the first
            // report and on every third after it. An up move returns before down is checked.
            this.upRepeat = ++this.upRepeat % 3;
            if(this.upRepeat == 1) {
               this.moveCursor(-1);
               return 1;
            }
         } else {
            this.upRepeat = 0;
         }

         if(KeyState.consumePress(2, true)) {
            this.downRepeat = ++this.downRepeat % 3;
            if(this.downRepeat == 1) {
               this.moveCursor(1);
               return 1;
            }
         } else {
            this.downRepeat = 0;
         }

         // Confirm needs a non-empty list. clearAll keeps the same press from being read again.
         if((KeyState.consumePress(4, false) || KeyState.consumePress(5, false)) && this.lists[this.currentList].size() > 0) {
            KeyState.clearAll();
            this.pendingAction = 1;
            // Returning 2 before descending lets the caller still read the cursor and currentList
            // of the confirmed row.
            return 2;
         } else if(KeyState.consumePress(6, false)) {
            KeyState.clearAll();
            this.pendingAction = -1;
            return 3;
         } else {
            return 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return 0;
      }
   }
}
