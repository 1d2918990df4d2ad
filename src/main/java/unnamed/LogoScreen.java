/*
 * Plays a splash animation. Activation loads up to four numbered logo images, update moves to the
 * next frame every 16 ticks, and paint centres the current frame on a white 128x150 area. After
 * the last loaded frame, update sends the game a stage command.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen extends Screen
{
	private int frameCount = 0;

	private int currentFrame;

	private int frameTimer;

	private Image[] logoFrames;

	public LogoScreen(Game game)
	{
		super(game);
	}

	public final void paint(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 150);

		if (logoFrames[currentFrame] == null) return;

		int x = (128 - logoFrames[currentFrame].getWidth()) / 2;

		int y = (150 - logoFrames[currentFrame].getHeight()) / 2;
		
		g.drawImage(logoFrames[currentFrame], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void setActive(boolean active)
	{
		try
		{
			if (active)
			{
				logoFrames = new Image[4];
				int i = 0;
				try
				{
					do {
						if (i >= logoFrames.length) break;
						
						// A missing image throws and ends the loop, so frameCount counts only the
						// frames loaded before the first gap.
						logoFrames[i] = Image.createImage("/logo" + (i + 1) + ".png");
						
						frameCount++;
						i++;
					} while (true);
				}
				catch (Exception logoEx)
				{

				}
				currentFrame = 0;
				frameTimer = 0;
			}
			else
			{
				logoFrames = null;
			}
		}
		catch (Exception e)
		{

		}
	}

	public final void update()
	{
		frameTimer++;
		if (frameTimer > 15)
		{
			if (currentFrame < frameCount - 1)
			{
				currentFrame++;
				frameTimer = 0;
			}
			else
			{
				// frameTimer is not reset on this branch, so the dispatch repeats on every later
				// tick.
				game.dispatch(new String[]{"stage", "0", "1"}, false);
			}
		}

	}

}
