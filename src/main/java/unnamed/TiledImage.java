/*
 * Wraps an image cut into equal tiles, addressed by index in row-major order. The constructors
 * split it either by a frame count (positive splits across, negative down, 0 or 1 not at all) or
 * by an explicit tile size, and buildTileTable then stores each tile's pixel offset. drawTile
 * clips to one tile and shifts the image so only that tile shows. drawFull draws the whole image
 * with the clip reset to the 128x150 screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImage
{
	private short tileHeight;

	private short tileWidth;

	private Image image;

	private short[] offsetX;

	private short[] offsetY;

	private boolean tiled;

	/**
	 * 按帧数切分图片的构造函数
	 * */
	public TiledImage(String imagePath, int frames)
	{
		image = loadImage(imagePath);


		configure(image, frames);

	}

	/**
	 * 按指定帧宽高切分图片的构造函数
	 * */
	public TiledImage(String imagePath, int frameWidth, int frameHeight)
	{
		tiled = true;
		
		tileWidth = (short) frameWidth;
		tileHeight = (short) frameHeight;
		image = loadImage(imagePath);
		
		buildTileTable();
	}

	/**
	 * 资源构造函数
	 * */
	public TiledImage(Image img, int frames)
	{
		image = img;


		configure(image, frames);

	}

	/**
	 * 资源构造函数
	 * */
	public TiledImage(String imagePath)
	{
		image = loadImage(imagePath);
	}

	// ─── 构造辅助函数 ─────────────────────────────────────

	private void configure(Image img, int frames)
	{
		try
		{
			// 帧数为 0 或 1 时不切分
			if (frames == 1 || frames == 0) {
				tileWidth = (short) (img.getWidth());
				tileHeight = (short) (img.getHeight());

				this.tiled = false;
			} else {
				this.tiled = true;
				
				if (frames > 0)
				{
					// For example, a 64-pixel-wide strip with frames 4 gives 16-pixel-wide tiles.
					tileWidth = (short) (img.getWidth() / frames);
					tileHeight = (short) img.getHeight();
				}
				else
				{
					// 帧数为负时按纵向切分
					tileWidth = (short) img.getWidth();
					tileHeight = (short) (img.getHeight() / -frames);
				}
				
				buildTileTable();
			}

		}
		catch (Exception e)
		{
			System.out.println("new BaseImage:" + e);
		}
	}

	// ─── Utility ─────────────────────────────────────────────────

	private static Image loadImage(String path)
	{
		return GameUtil.loadImage(path);
	}


	// ─── Rendering ───────────────────────────────────────────────

	public final int getHeight()
	{
		// Tiled images report one tile's size, while the path-only constructor leaves tiled false,
		// so that image reports its whole size.
		if (this.tiled) {
			return tileHeight;
		}

		return image.getHeight();
	}

	public final int getWidth()
	{
		if (this.tiled) {
			return tileWidth;
		}

		return image.getWidth();
	}

	private void buildTileTable()
	{ // 分割图片表
		try
		{
			// Integer division drops any partial tile at the right or bottom edge. With 16x16
			// tiles, a 64x32 image gives 8 entries, and index 5 sits at offset (16, 16).
			int columns = image.getWidth() / tileWidth;
			int rows = image.getHeight() / tileHeight;
			
			offsetX = new short[columns * rows];
			offsetY = new short[columns * rows];
			
			int idx = 0;
			
			for (int row = 0; row < rows; row++)
			{
				for (int col = 0; col < columns; col++)
				{
					offsetX[idx] = (short) (col * tileWidth);
					offsetY[idx] = (short) (row * tileHeight);
					
					idx++;
				}
			}

		}
		catch (Exception e)
		{}
	}

	/**
	 * 绘制图片
	 * 以left和top作为左上角绘制
	 * 只绘制整块tile，不缩放
	 * */
	public final void drawTile(Graphics g, int tileIndex, int left, int top)
	{
		g.setClip(left, top, tileWidth, tileHeight);
		// Subtracting the tile's offset from left and top lines that tile up with the clip
		// rectangle.
		g.drawImage(image, left - offsetX[tileIndex], top - offsetY[tileIndex],
				Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * 绘制完整的图片 以左上角为准
	 * */
	public final void drawFull(Graphics g, int left, int top)
	{
		g.setClip(0, 0, 128, 150);

		g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
	}
}
