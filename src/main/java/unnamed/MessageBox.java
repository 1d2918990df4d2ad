/*
 * Shows a dialogue or notice box that types its text out one character per draw call and can offer
 * a row of choices separated by '|'. show sets the box up and raises the game's dialog and block
 * counters. update reads keys to page, move the selection or close. On close it lowers those
 * counters and stores the picked choice in game.choice. A non-centred box pages two lines at a
 * time, while a centred box shows all its text at once and closes by itself after its delay in
 * ticks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBox
{
	private boolean centered;

	private String options;
	
	private int tickCounter;
	
	private TiledImage cursorSprite;

	private int autoTimer;

	private int charIndex;

	private int boxHeight;

	private boolean bordered;

	public Game game;

	private int optionCount;

	private boolean typing;

	private String speaker;

	public boolean visible;

	private String text;

	public int boxX;

	public int boxY;

	private int selectedOption;

	private int revealLimit;

	private int delay;

	private int boxWidth;

	public MessageBox(Game game)
	{
		this.game = game;

		this.delay = GameUtil.messageDelay;
	}

	public final boolean isHidden()
	{
		return !visible;
	}

	public final void draw(Graphics g)
	{
		if (!visible) return;

		int x;
		g.setClip(0, 0, 128, 150);

		if (this.bordered)
		{
			GameUtil.drawPanel(g, boxX, boxY, boxWidth, boxHeight, GameUtil.panelColor);
		}

		g.setColor(GameUtil.textColor);

		x = boxX + 3;
		
		int y = boxY + 2;

		if (this.revealLimit == 0 && speaker != null)
		{
			g.setColor(GameUtil.highlightColor);

			GameUtil.drawText(g, speaker, x, y + 1);

			x += GameUtil.textWidth(speaker);

			GameUtil.drawChar(g, '：', x, y + 1, true);

			x += GameUtil.charWidth('：');

			g.setColor(GameUtil.textColor);
		}

		int lines = 0;

		for (int i = 0; i < charIndex; ++i)
		{
			char ch = text.charAt(i);
			
			// Backslash escapes work as follows: b switches to the highlight colour, c switches
			// back to the text colour, and d draws a 16-pixel-wide icon. A backslash before a
			// quote draws the quote, and any other escape letter draws nothing.
			if (ch == '\\')
			{
				char esc = text.charAt(i + 1);
				
				if (esc == 'b')
				{
					g.setColor(GameUtil.highlightColor);
				}
				
				if (esc == 'c')
				{
					g.setColor(GameUtil.textColor);
				}
				
				if (esc == 'd' && i >= this.revealLimit)
				{
					TiledImage img = Assets.getImage("system_12");
					
					img.drawFull(g, x + 2, y + 2 + Math.abs((FontConfig.fontHeight - 12) / 2) + 1);

					x += 16;

					++i;
					
					continue;
				}
				
				// If the backslash is the last revealed character, charIndex grows by one so the
				// escape letter is revealed with it and typing never pauses inside an escape.
				if (i >= charIndex - 1)
				{
					++charIndex;
				}
				
				++i;
				
				if (esc != '"') continue;
				ch = esc;
			}
			
			if (i < this.revealLimit) continue;

			int maxX = this.centered ? this.boxWidth + this.boxX : this.boxWidth - 6 - 4;

			if (x + 7 >= maxX)
			{
				++lines;
				
				// A third line would overflow the two-line box, so typing stops and the character
				// that did not fit stays undrawn until update starts the next page from it.
				if (lines >= 2)
				{
					this.typing = false;
					
					break;
				}
				
				x = boxX + 3;
				
				y += FontConfig.lineHeight;
			}

			x += GameUtil.drawChar(g, ch, x, y + 1, true);
		}

		if (this.typing)
		{
			if (this.charIndex < this.text.length())
			{
				++this.charIndex;
			}
			else
			{
				this.typing = false;
			}
		}

		if (!this.typing && this.options != null)
		{
			// The choice row width is one cursor-plus-gap slot per option plus one more, plus the
			// option text, minus one separator width for each '|'.
			int totalWidth = (this.optionCount + 1) * (cursorSprite.getWidth() + 5) + GameUtil.textWidth(this.options) - (this.optionCount - 1) * FontConfig.separatorWidth;

			x = (128 - totalWidth) / 2;

			if (bordered)
			{
				GameUtil.drawPanel(g, x - 4, 68, totalWidth, FontConfig.fontHeight + 4 + 1, GameUtil.panelColor);
			}

			x += cursorSprite.getWidth() + 1;

			int selIdx = 0;

			for (int i = 0; i < this.options.length(); ++i)
			{
				char optionChar = this.options.charAt(i);
				
				if (optionChar != '|')
				{
					g.setColor(GameUtil.textColor);
					
					GameUtil.drawChar(g, optionChar, x, 70, true);
				}

				if (optionChar == '|')
				{
					++selIdx;
					
					x += cursorSprite.getWidth() + 5;
					
					continue;
				}

				if (selIdx == this.selectedOption)
				{
					// The cursor sits just left of the selected option's first character and
					// shifts by -2 to +1 pixels as tickCounter cycles through 0..3. Setting selIdx
					// to 255 keeps it from being drawn again for that option's later characters.
					cursorSprite.drawFull(g, x - cursorSprite.getWidth() + this.tickCounter % 4 - 2, 71);
					
					selIdx = 255;
				}

				x += GameUtil.charWidth(optionChar);
			}
		}
	}

	public final void show(String speaker, String text, String options, boolean centered, boolean border, int delay)
	{
		// A second call while the box is up is ignored, which keeps these increments paired with
		// the single decrement in update.
		if (visible) return;

		this.game.dialogCount++;
		
		this.game.blockCount++;

		this.bordered = border;
		
		this.speaker = speaker;
		
		this.text = text;
		
		this.options = options;
		
		this.centered = centered;

		this.delay = delay == 0 ? GameUtil.messageDelay : delay;

		this.typing = true;
		
		this.visible = true;

		this.charIndex = 0;
		
		this.revealLimit = 0;

		this.autoTimer = 0;

		if (this.options != null)
		{
			this.cursorSprite = Assets.getImage("system_9");
		}

		if (centered)
		{
			this.boxWidth = GameUtil.textWidth(text) + 6;
			
			this.boxHeight = FontConfig.lineHeight + 6;
			
			this.boxX = (128 - this.boxWidth) / 2;
			
			this.boxY = (150 - this.boxHeight) / 2;
			
			// Because the text is revealed in full here, draw finds nothing left to type and
			// clears typing on its first call.
			this.charIndex = text.length();
		}
		else
		{
			this.boxWidth = 127;
			
			this.boxHeight = FontConfig.lineHeight * 2 + 10;
			
			this.boxX = 0;
			
			this.boxY = 150 - this.boxHeight;
		}

		if (this.options != null)
		{
			this.optionCount = 1;
			
			this.selectedOption = 0;

			int i = 0;
			
			// Each '|' adds one option, so "Yes|No" gives 2. On the fifth option the method
			// returns early with optionCount at 5.
			while (i < this.options.length())
			{
				if (this.options.charAt(i++) == '|')
				{
					++this.optionCount;

					if (this.optionCount > 4)
					{
						return;
					}
				}
			}
		}
	}

	public final void update()
	{
		if (!visible) return;

		boolean shouldClose = false;

		if (!typing)
		{
			if (centered)
			{
				++this.autoTimer;

				if (this.autoTimer > this.delay)
				{
					shouldClose = true;
				}
			}
			else
			{
				// Key codes 4 and 5 turn the page: revealLimit = charIndex - 1 restarts at the
				// character that did not fit, and a press after the whole text is shown closes the
				// box.
				if (KeyState.consumePress(4, false) || KeyState.consumePress(5, false))
				{
					this.typing = true;
					
					this.revealLimit = this.charIndex - 1;

					if (this.charIndex == this.text.length())
					{
						shouldClose = true;
					}
				}

				if (this.options != null)
				{
					// Key codes 3 and 1 move the selection back and forward, clamped to
					// 0..optionCount - 1.
					if (KeyState.consumePress(3, true))
					{
						--this.selectedOption;

						if (this.selectedOption < 0)
						{
							this.selectedOption = 0;
						}
					}

					if (KeyState.consumePress(1, true))
					{
						++this.selectedOption;

						if (this.selectedOption >= this.optionCount)
						{
							this.selectedOption = this.optionCount - 1;
						}
					}
				}

				KeyState.clearAll();
			}

			if (shouldClose)
			{
				if (this.options != null)
				{
					this.game.choice = this.selectedOption;

					this.cursorSprite = null;
				}

				this.visible = false;
				
				this.game.dialogCount--;
				
				this.game.blockCount--;
			}
		}
		else
		{
			this.autoTimer = 0;
		}

		++this.tickCounter;
	}

}
