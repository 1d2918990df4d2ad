/*
 * Shows one of two help texts read in order from the /help.bin resource as UTF strings: the first
 * when showGuide is set, otherwise the second. The Back command hands the screen back to the game
 * canvas, clears its suspended flag and calls restoreState so play resumes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class HelpForm extends Form implements CommandListener {
   public GameCanvas canvas;
    
   public Command backCommand = new Command( "返回", Command.BACK, 2 );
    
   public String introText;
   public String detailText;
    
   /**
    构造函数
    @param canvas 游戏画面
    @param showGuide 是否说明指南
    */
   public HelpForm( GameCanvas canvas, boolean showGuide ) {
      // 创建窗口
      super("");
      this.canvas = canvas;
        
      this.setCommandListener(this);
        
      // 给窗口添加菜单项
      this.addCommand(backCommand);
        
      try
      {
            
         // 从资源文件读入两部分文本
         InputStream is = getClass().getResourceAsStream( "/help.bin" );
         DataInputStream dis = new DataInputStream( is );
            
         // readUTF expects a two-byte length followed by modified UTF-8, so both texts must be
         // stored in this order.
         introText = dis.readUTF(); // 第一段文本
         detailText  = dis.readUTF(); // 第二段文本
            
         dis.close();
            
      }
      catch( Exception e ) { System.out.println( "help:" + e ); }
        
      finally
      {
         // 加入窗口
         if ( showGuide ) this.append( introText );
         else this.append( detailText );
      }
   }
    
   public final void commandAction(Command c, Displayable d) {
      if( c == backCommand ) {
         //切换回游戏画面
         Display.getDisplay(canvas.midlet).setCurrent( canvas );
         // Cleared after the canvas is shown again so the game loop resumes with the restored
         // state.
         canvas.suspended = false;
         canvas.restoreState();
      }
   }
}
