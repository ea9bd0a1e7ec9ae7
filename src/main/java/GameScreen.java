/*
 * Drives a 240x320 game canvas through a background thread that repaints about every 100 ms. The
 * title, menu and options draw methods each read input and draw, and they move between screens by
 * setting a state byte through setState. Key events fold into two bitmasks, one for keys held down
 * and one for presses no frame has read yet. Draw methods poll these masks with consumeKey and
 * reset them with clearKeys. The menu slides in and reads input before it draws. Choosing an item
 * either resets shared GameData values for a new game or switches to another state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends BaseCanvas implements CommandListener, Runnable
{
	/**
	 * The run loop continues only while this field still names its own thread; volatile makes a
	 * change from stopLoop or a new startLoop visible to it.
	 */
	private volatile Thread loopThread;
	
	public boolean started = false;
	public GameMIDlet midlet = null;

	/**
	 * Current screen state; change it only through setState so the menu guard and the key reset
	 * apply.
	 */
	private byte state = 0;

	long frameTime;
	
	/**
	 * Bitmask of keys now down: bits 0 to 8 are digits 0 to 8, bits 10 to 14 are left, up, right,
	 * down and fire, 15 is star, 16 is pound, and 17 and 18 are key codes 21 and 22 or their
	 * negatives.
	 */
	int keysHeld = 0;
	/**
	 * Bitmask of presses not yet read by consumeKey or consumeKeyHeld.
	 */
	int keysPressed = 0;
	
	private Image titleImage = null;

	protected Image menuImage = null;
	private Image menuWordImage = null;
	private Image continueGameImage = null;

	private FrameSprite cursor = null;

	protected byte selectedIndex = 0;
	/**
	 * Pixels the menu words sit to the right of their resting place; drawMenu lowers it by 5 each
	 * frame and takes input only at 0.
	 */
	int slideOffset = 0;
	public byte subState = 0;

	public boolean gameEnded = false;
	public boolean pendingResume = false;
	byte stage = 0;
	byte restartPending = 0;
	byte titleHighlight = 1;
	int[] slotValues;
	int[][] slotData;
	int slotIndex = 0;
	/**
	 * setState refuses state 3 until this reaches 4.
	 */
	public byte loadProgress = 0;
	Form infoForm = null;

	public GameScreen(GameMIDlet midlet)
	{
		this.midlet = midlet;
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Starts in state 18 and sets GameData to the normal-mode values that activateMenuItem
		// also restores when altMode is off; the 240x320 buffer matches the coordinates the draw
		// methods use.
		this.setState((byte)18);
		GameData.altMode = false;
		GameData.frameCounter = 0;
		GameData.bufferImage = Image.createImage(240, 320);
		GameData.bufferGraphics = GameData.bufferImage.getGraphics();
		GameData.baseValue = 123;
		GameData.modeLimit = 8;
		GameData.modeStep = 2;
		GameData.slotCount = 3;
	}

	public final void setState(byte newState)
	{
		// The menu state is only entered once loading has progressed far enough
		if(newState != 3 || this.loadProgress >= 4)
		{
			this.state = newState;
			switch(this.state)
			{
				case 3:
					this.loadImages();
					break;
				default:
					break;
			}
			// Every accepted change drops all key bits, so the press that chose this state is not
			// read again by the next screen; a refused change leaves the bits as they are.
			this.clearKeys();
		}
	}

	private void releaseImages()
	{
		this.menuImage = null;
		this.menuWordImage = null;
		this.cursor = null;
		this.continueGameImage = null;
	}

	private void loadImages()
	{
		// Each image loads only while null, so it reloads after releaseImages but not on a
		// repeated entry while still present.
		if(this.continueGameImage == null)
		{
			this.continueGameImage = GameData.loadImage("/cgame.png");
		}

		if(this.menuImage == null)
		{
			this.menuImage = GameData.loadImage("/menu.png");
		}

		if(this.menuWordImage == null)
		{
			this.menuWordImage = GameData.loadImage("/menuword.png");
		}

		if(this.cursor == null)
		{
			this.cursor = new FrameSprite("/cur.png", 2, 0, 0, false);
		}
	}

	public final byte getState()
	{
		return this.state;
	}

	public final synchronized void startLoop()
	{
		// Calling this again replaces the field, so the older loop sees a mismatch and exits after
		// its current frame.
		this.loopThread = new Thread(this);
		this.loopThread.start();
	}

	public final synchronized void stopLoop()
	{
		// The loop is not interrupted; it exits when its next check finds the field changed.
		this.loopThread = null;
	}

	public final void run()
	{
		Thread current = Thread.currentThread();
		while(current == this.loopThread)
		{
			try
			{
				// The counter runs from 0 to 119 and wraps; drawTitle blinks on its parity.
				++GameData.frameCounter;
				
				if(GameData.frameCounter == 120)
				{
					GameData.frameCounter = 0;
				}

				this.frameTime = System.currentTimeMillis();
				if(this.isShown())
				{
					this.repaint();
					this.serviceRepaints();
				}

				// Pads each frame to 100 ms: a 30 ms paint waits 70 ms, while a paint of 100 ms or
				// more only yields.
				this.frameTime = System.currentTimeMillis() - this.frameTime;
				if(this.frameTime < 100L)
				{
					// wait needs this object's monitor, and a notify on this screen can end the
					// pause early.
					synchronized(this)
					{
						this.wait(100L - this.frameTime);
					}
				}
				else
				{
					Thread.yield();
				}
			}
			catch(Exception e)
			{
			}
		}
	}

	protected final void keyPressed(int keyCode)
	{
        switch(keyCode)
        {
            // Raw key codes set their bits here; the game-action switch below also runs, so one
            // key can set two bits, such as a digit the device also maps to UP.
            case Canvas.KEY_POUND:
            this.keysHeld |= 0x1 << 16;
            break;
            
            case Canvas.KEY_STAR:
            this.keysHeld |= 0x1 << 15;
            break;
            
            case Canvas.KEY_NUM0:
            this.keysHeld |= 0x1;
            break;
            
            case Canvas.KEY_NUM1:
            this.keysHeld |= 0x1 << 1;
            break;
            
            case Canvas.KEY_NUM2:
            this.keysHeld |= 0x1 << 2;
            break;
            
            case Canvas.KEY_NUM3:
            this.keysHeld |= 0x1 << 3;
            break;
            
            case Canvas.KEY_NUM4:
            this.keysHeld |= 0x1 << 4;
            break;
            
            case Canvas.KEY_NUM5:
            this.keysHeld |= 0x1 << 5;
            break;
            
            case Canvas.KEY_NUM6:
            this.keysHeld |= 0x1 << 6;
            break;
            
            case Canvas.KEY_NUM7:
            this.keysHeld |= 0x1 << 7;
            break;
            
            case Canvas.KEY_NUM8:
            this.keysHeld |= 0x1 << 8;
            break;
            
            case 21:
            case -21:
            this.keysHeld |= 0x1 << 17;
            break; 
            
            case 22:
            case -22:
            this.keysHeld |= 0x1 << 18;
            break; 
        }
    
        switch(this.getGameAction(keyCode))
        {
            case Canvas.UP:
            this.keysHeld |= 0x1 << 11;
            break;
            
            case Canvas.LEFT:
            this.keysHeld |= 0x1 << 10;
            break;
            
            case Canvas.RIGHT:
            this.keysHeld |= 0x1 << 12;
            break;
            
            case Canvas.DOWN:
            this.keysHeld |= 0x1 << 13;
            break;
            
            case Canvas.FIRE:
            this.keysHeld |= 0x1 << 14;
            break;
        }
    
    // Assignment, not OR: the pressed set becomes exactly the held set, so an unread tap of a key
    // already released is dropped by this press.
    this.keysPressed = this.keysHeld;
	}

	protected final void keyReleased(int keyCode)
	{
        switch(keyCode)
        {
            case Canvas.KEY_POUND:
            this.keysHeld &= ~(0x1 << 16);
            break;
            
            case Canvas.KEY_STAR:
            this.keysHeld &= ~(0x1 << 15);
            break;
            
            case Canvas.KEY_NUM0:
            this.keysHeld &= ~0x1;
            break;
            
            case Canvas.KEY_NUM1:
            this.keysHeld &= ~(0x1 << 1);
            break;
            
            case Canvas.KEY_NUM2:
            this.keysHeld &= ~(0x1 << 2);
            break;
            
            case Canvas.KEY_NUM3:
            this.keysHeld &= ~(0x1 << 3);
            break;
            
            case Canvas.KEY_NUM4:
            this.keysHeld &= ~(0x1 << 4);
            break;
            
            case Canvas.KEY_NUM5:
            this.keysHeld &= ~(0x1 << 5);
            break;
            
            case Canvas.KEY_NUM6:
            this.keysHeld &= ~(0x1 << 6);
            break;
            
            case Canvas.KEY_NUM7:
            this.keysHeld &= ~(0x1 << 7);
            break;
            
            case Canvas.KEY_NUM8:
            this.keysHeld &= ~(0x1 << 8);
            break;
            
            case 21:
            case -21:
            this.keysHeld &= ~(0x1 << 17);
            break; 
            
            case 22:
            case -22:
            this.keysHeld &= ~(0x1 << 18);
            break; 
        }
        
        switch(this.getGameAction(keyCode))
        {
            case Canvas.UP:
            this.keysHeld &= ~(0x1 << 11);
            break;
            
            case Canvas.LEFT:
            this.keysHeld &= ~(0x1 << 10);
            break;
            
            case Canvas.RIGHT:
            this.keysHeld &= ~(0x1 << 12);
            break;
            
            case Canvas.DOWN:
            this.keysHeld &= ~(0x1 << 13);
            break;
            
            case Canvas.FIRE:
            this.keysHeld &= ~(0x1 << 14);
            break;
        }

		// A press that no frame has read yet keeps its bit, so a tap between two frames counts.
		this.keysPressed |= this.keysHeld;
	}

	/**
	 * Returns true for an unread press and clears only its pressed bit, then keeps returning true
	 * while the key stays held; a held fire key reads true every frame until release or clearKeys.
	 */
	public final boolean consumeKey(byte bit)
	{
		if(((this.keysPressed >>> bit) & 1) == 1)
		{
			this.keysPressed &= ~(1 << bit);
			return true;
		}
		else
		{
			if(((this.keysHeld >>> bit) & 1) == 1)
			{
				return true;
			}

			return false;
		}
	}

	/**
	 * Returns true only for an unread press and also clears the held bit, so a key kept down reads
	 * false afterwards until it is pressed again.
	 */
	public final boolean consumeKeyHeld(byte bit)
	{
		if(((this.keysPressed >>> bit) & 1) == 1)
		{
			this.keysPressed &= ~(1 << bit);
			this.keysHeld &= ~(1 << bit);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * This also forgets keys still down; they read as up until a new keyPressed.
	 */
	public final void clearKeys()
	{
		this.keysHeld = 0;
		this.keysPressed = 0;
	}

	protected final void showHelp()
	{
		if(this.infoForm == null)
		{
			// The form is built once per showing because commandAction drops it; text ids 5, 8 and
			// 20 supply the title, body and OK label.
			this.infoForm = new Form(GameData.getText(5));
			this.infoForm.append(GameData.getText(8));
			this.infoForm.addCommand(new Command(GameData.getText(20), Command.OK, 1));
			this.infoForm.setCommandListener(this);
		}

		this.midlet.display.setCurrent(this.infoForm);
		// This request is refused while loadProgress is below 4.
		this.setState((byte)3);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		// OK is the only command added to the form.
		if(displayable == this.infoForm && command.getCommandType() == Command.OK)
		{
			// Dropping the form makes the next showHelp build a fresh one.
			this.midlet.display.setCurrent(this);
			this.infoForm = null;
		}
	}

	protected final void hideNotify()
	{
		// Leaving the screen from state 4 moves to state 11; from any other state it returns to
		// the menu and clears started, which makes resume do nothing and shows the continue image.
		if(this.getState() == 4)
		{
			this.setState((byte)11);
		}
		else
		{
			this.setState((byte)3);
			this.started = false;
		}
	}

	final void drawTitle(Graphics graphics)
	{
		// Any pending key leaves the title; slideOffset 149 makes the menu slide in, and at 5 per
		// frame the cursor first appears on the 31st menu frame, about 3 s at the 100 ms pace.
		if(this.keysPressed != 0)
		{
			this.setState((byte)3);
			this.slideOffset = 149;
			this.titleImage = null;
		}
		else
		{
			if(this.titleImage == null)
			{
				this.titleImage = GameData.loadImage("/menu.png");
			}

			graphics.drawImage(this.titleImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			// Even frames only, so the prompt blinks on alternate 100 ms frames.
			if(GameData.frameCounter % 2 == 0)
			{
				GameData.drawOutlinedString(graphics, GameData.getText(11), 120, 240, 16776960, 16711680, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	protected final void drawMenu(Graphics graphics)
	{
		// Input runs before drawing; once it leaves the menu the images may already be released,
		// so nothing is drawn.
		if(this.handleMenuInput())
		{
			return;
		}

		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(this.menuImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		graphics.drawImage(this.menuWordImage, 91 + this.slideOffset, 34, Graphics.TOP | Graphics.LEFT);
		// The continue image shows only while started is false.
		if(!this.started)
		{
			graphics.drawImage(this.continueGameImage, 101 + this.slideOffset, 79, Graphics.TOP | Graphics.LEFT);
		}

		// Clamps the -1 left by the last step (149 minus 30 steps of 5) and draws the cursor only
		// once the slide has settled; items are 22 pixels apart, so index 2 sits at y 114.
		if(this.slideOffset <= 0)
		{
			this.slideOffset = 0;
			this.cursor.draw(graphics, 157, 70 + this.selectedIndex * 22, false);
		}

		if(this.slideOffset > 0)
		{
			this.slideOffset -= 5;
		}
	}

	private boolean handleMenuInput()
	{
		boolean leftMenu = false;
		
		// Keys pressed during the slide are not cleared and take effect on the first settled
		// frame.
		if(this.slideOffset == 0)
		{
			if(this.keysPressed == 0)
			{
				return false;
			}

			// Short-circuit: if fire was read, bit 17 stays pending until clearKeys below.
			if(this.consumeKey((byte)14) || this.consumeKey((byte)17))
			{
				this.activateMenuItem();
				if(this.selectedIndex != 1 || this.started)
				{
					leftMenu = true;
				}
			}
			else if(this.consumeKey((byte)11))
			{
				// From 0 the byte goes to -1, which wraps to the last item, for example 4 with
				// five items.
				--this.selectedIndex;
				if(this.selectedIndex < 0)
				{
					this.selectedIndex = (byte)(GameData.menuItems.length - 1);
				}
			}
			else if(this.consumeKey((byte)13))
			{
				++this.selectedIndex;
				if(this.selectedIndex == GameData.menuItems.length)
				{
					this.selectedIndex = 0;
				}
			}

			// Clears all bits after each handled frame, so a held arrow moves the cursor once per
			// press.
			this.clearKeys();
		}

		// true tells drawMenu() to skip drawing this frame; item 1 sets it only once a game has
		// started, since it leaves the menu only then and its images are released.
		return leftMenu;
	}

	private void activateMenuItem()
	{
		switch(this.selectedIndex)
		{
		default:
			break;
		case 0:
			this.releaseImages();
			this.stage = 0;
			// Refills the pool with the seven values 0 to 6 as Byte objects.
			GameData.itemPool.removeAllElements();
			
			for(byte index = 0; index < 7; ++index)
			{
				GameData.itemPool.addElement(new Byte(index));
			}

			GameData.baseValue = 123;
			if(this.stage == 2)
			{
				this.restartPending = 3;
			}
			else
			{
				this.restartPending = 0;
			}

			// altMode, toggled in drawOptions, picks the limit, step and slot count: 5, 1 and 4 in
			// alt mode; 8, 2 and 3 in normal mode.
			if(GameData.altMode)
			{
				GameData.modeLimit = 5;
				GameData.modeStep = 1;
				GameData.slotCount = 4;
			}
			else
			{
				GameData.modeLimit = 8;
				GameData.modeStep = 2;
				GameData.slotCount = 3;
			}

			// Each slot gets one value and a row of 4 ints, so there are 3 or 4 slots depending on
			// the mode.
			this.slotValues = new int[GameData.slotCount];
			this.slotData = new int[GameData.slotCount][4];
			this.slotIndex = 0;
			this.gameEnded = false;
			this.setState((byte)12);
			break;
		case 1:
			// Resume acts only once started is true; a pending resume goes to state 13 once and is
			// cleared, otherwise play goes to state 4.
			if(this.started)
			{
				this.releaseImages();
				if(this.pendingResume)
				{
					this.setState((byte)13);
					this.pendingResume = false;
				}
				else
				{
					this.setState((byte)4);
				}
			}
			break;
		case 2:
			this.setState((byte)7);
			break;
		case 3:
			this.setState((byte)6);
			break;
		case 4:
			// Stops the frame loop before asking the MIDlet to exit.
			this.stopLoop();
			this.midlet.exitGame();
		}
	}

	public final void drawOptions(Graphics graphics)
	{
		int color;
		
		// Bit 17, 18 or fire returns to the menu; short-circuit means only the first one found is
		// consumed, and setState clears the rest.
		if(!this.consumeKey((byte)17) && !this.consumeKey((byte)18) && !this.consumeKey((byte)14))
		{
			if(this.consumeKey((byte)10))
			{
				// Left and right both toggle because there are only two choices.
				GameData.altMode = !GameData.altMode;
			}
			else if(this.consumeKey((byte)12))
			{
				GameData.altMode = !GameData.altMode;
			}

			// Clearing on every frame makes a held arrow toggle only once per press.
			this.clearKeys();
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			color = 16776960;
			if(this.titleHighlight == 1)
			{
				color = 16711680;
			}

			graphics.setColor(color);
			graphics.drawString(GameData.getText(27), 120, 120, Graphics.TOP | Graphics.HCENTER);
			// The active mode's label is white and the other grey: text 29 on the right marks
			// altMode, text 28 on the left marks normal mode.
			graphics.setColor(GameData.altMode ? 16777215 : 8947848);
			graphics.drawString(GameData.getText(29), 160, 160, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(!GameData.altMode ? 16777215 : 8947848);
			graphics.drawString(GameData.getText(28), 80, 160, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			this.setState((byte)3);
			this.clearKeys();
		}
	}
}
