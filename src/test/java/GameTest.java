/*
 * Checks the screen's states, menu, key bits and text loading against a MIDlet running under
 * MicroEmulator's headless host. startHost fills the static fields once, and every test reuses
 * that one screen and GameData's statics. So each test sets the state it needs, mostly through
 * menuAt, and does not rely on test order. frame() paints into a private 240x320 image rather than
 * the display. Tests that hand control to the host wait for the current screen to change before
 * asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet once, as MicroEmulator's headless host does, then stops its loop and drives
 * the frames itself: a key is pressed, a frame painted, then the key released.
 */
public class GameTest
{
	/**
	 * Key codes as the emulated device sends them; keysSetAndClearTheirBits pairs each with its
	 * bit in keysHeld and keysPressed.
	 */
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;

	static GameMIDlet midlet;
	static MainScreen screen;
	/**
	 * Read before any test changes the state, so the start test can check the state the MIDlet
	 * really began in.
	 */
	static byte startState;
	/**
	 * paint copies GameData's buffer onto this graphics, so test frames never reach the real
	 * display.
	 */
	static Graphics graphics;

	@BeforeClass
	public static void startHost() throws Exception
	{
		// Set before Headless.main so AWT starts without a window.
		System.setProperty("java.awt.headless", "true");
		// The system class loader makes the MIDlet use the same classes as this test, so both see
		// the same GameData statics; records are kept in memory only.
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--device", "org/microemu/device/large/device.xml", "GameMIDlet"});
		for(int wait = 0; screen == null && wait < 200; ++wait)
		{
			Thread.sleep(50);
			midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
			if(midlet != null && midlet.display != null && midlet.display.getCurrent() instanceof MainScreen)
			{
				screen = (MainScreen)midlet.display.getCurrent();
			}
		}

		startState = screen.getState();
		// Only the test paints from here on; the pause lets a frame already running finish.
		screen.stopLoop();
		Thread.sleep(300);
		graphics = Image.createImage(240, 320).getGraphics();
	}

	/** One frame with keyCode held through it; 0 paints it with no key. */
	static void frame(int keyCode)
	{
		// Pressed before the paint so the frame sees the key held, and released after it so the
		// next frame sees only the pressed bit.
		if(keyCode != 0)
		{
			screen.keyPressed(keyCode);
		}

		screen.paint(graphics);
		if(keyCode != 0)
		{
			screen.keyReleased(keyCode);
		}
	}

	static void waitForCurrent(Class type) throws InterruptedException
	{
		// At most 40 waits of 50 ms; it returns quietly on timeout and leaves the check to the
		// assertion that follows.
		for(int wait = 0; !type.isInstance(midlet.display.getCurrent()) && wait < 40; ++wait)
		{
			Thread.sleep(50);
		}
	}

	/** The menu, slid in, with the cursor on item and no game started. */
	static void menuAt(int item)
	{
		// With loadProgress at 4 the change to state 3 is accepted, and slideOffset 0 lets the
		// menu take keys.
		screen.loadProgress = 4;
		screen.started = false;
		screen.pendingResume = false;
		screen.setState((byte)3);
		screen.slideOffset = 0;
		screen.selectedIndex = (byte)item;
	}

	@Test
	public void startShowsTheTitleAndAKeyOpensTheMenuOnceLoaded()
	{
		assertEquals(18, startState);
		screen.setState((byte)18);
		screen.loadProgress = 0;
		frame(FIRE);
		assertEquals(18, screen.getState());
		// The refused FIRE frame raised loadProgress to 1, and three empty frames bring it to 4,
		// where the menu is no longer refused.
		for(int index = 0; index < 3; ++index)
		{
			frame(0);
		}

		frame(FIRE);
		assertEquals(3, screen.getState());
		// The menu is expected to start at offset 149 and lose 5 per frame.
		assertEquals(149, screen.slideOffset);
		frame(0);
		assertEquals(144, screen.slideOffset);
	}

	@Test
	public void menuWrapsAndIgnoresKeysWhileSliding()
	{
		menuAt(0);
		// While slideOffset is not 0, the menu ignores keys.
		screen.slideOffset = 10;
		frame(DOWN);
		assertEquals(0, screen.selectedIndex);
		screen.slideOffset = 0;
		// UP from entry 0 wraps to 4, the last of the five menu items.
		frame(UP);
		assertEquals(4, screen.selectedIndex);
		frame(DOWN);
		assertEquals(0, screen.selectedIndex);
		// A tap released before the next frame still moves the cursor.
		screen.keyPressed(DOWN);
		screen.keyReleased(DOWN);
		frame(0);
		assertEquals(1, screen.selectedIndex);
	}

	@Test
	public void newGameResetsTheDataForEachModeAndPlayReturnsToTheMenu()
	{
		GameData.altMode = true;
		// The stale entry must be gone after a new game: the pool is expected to be rebuilt as 0
		// to 6, not appended to.
		GameData.itemPool.addElement("left over");
		menuAt(0);
		frame(FIRE);
		assertEquals(12, screen.getState());
		assertEquals(7, GameData.itemPool.size());
		for(byte index = 0; index < 7; ++index)
		{
			assertEquals(new Byte(index), GameData.itemPool.elementAt(index));
		}

		assertEquals(5, GameData.modeLimit);
		assertEquals(1, GameData.modeStep);
		assertEquals(4, GameData.slotCount);
		assertEquals(4, screen.slotValues.length);
		assertEquals(4, screen.slotData.length);
		// A frame in state 12 marks the game started and moves to play, state 4.
		frame(0);
		assertTrue(screen.started);
		assertEquals(4, screen.getState());
		frame(FIRE);
		assertEquals(3, screen.getState());
		assertTrue(screen.started);

		GameData.altMode = false;
		menuAt(0);
		frame(FIRE);
		assertEquals(8, GameData.modeLimit);
		assertEquals(2, GameData.modeStep);
		assertEquals(3, GameData.slotCount);
		assertEquals(3, screen.slotValues.length);
	}

	@Test
	public void continueGoesOnlyToAStartedGameAndResumesOnceAfterAPause()
	{
		// Continue without a started game stays on the menu.
		menuAt(1);
		frame(FIRE);
		assertEquals(3, screen.getState());
		screen.started = true;
		frame(FIRE);
		assertEquals(4, screen.getState());

		menuAt(1);
		screen.started = true;
		// With a resume pending, continue goes to state 13 and clears the flag; any key there,
		// here LEFT, goes to play.
		screen.pendingResume = true;
		frame(FIRE);
		assertEquals(13, screen.getState());
		assertFalse(screen.pendingResume);
		frame(LEFT);
		assertEquals(4, screen.getState());
	}

	@Test
	public void modeSwitchesWithLeftAndRightAndFireReturns()
	{
		GameData.altMode = false;
		menuAt(2);
		frame(FIRE);
		assertEquals(7, screen.getState());
		frame(RIGHT);
		assertTrue(GameData.altMode);
		frame(LEFT);
		assertFalse(GameData.altMode);
		frame(FIRE);
		assertEquals(3, screen.getState());
	}

	@Test
	public void helpShowsTheFormAndItsOkCommandReturns() throws Exception
	{
		menuAt(3);
		// FIRE moves to help (6); the next frame paints state 6, which calls showHelp.
		frame(FIRE);
		frame(0);
		// The host changes the current screen on its own thread.
		waitForCurrent(Form.class);
		Form form = (Form)midlet.display.getCurrent();
		assertEquals(GameData.getText(5), form.getTitle());
		assertEquals(3, screen.getState());

		DisplayAccess host = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// Entry 0 is taken as the form's OK command; the two asserts below confirm its type and
		// label.
		Command ok = ((CommandUI)host.getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
		assertEquals(Command.OK, ok.getCommandType());
		assertEquals(GameData.getText(20), ok.getLabel());
		host.commandAction(ok, form);
		waitForCurrent(MainScreen.class);
		assertSame(screen, midlet.display.getCurrent());
		// The host paints the screen it shows again; that paint must not meet the next test's keys.
		Thread.sleep(200);
	}

	@Test
	public void pauseDuringPlayResumesThroughTheMenuAndElsewhereClearsTheGame()
	{
		menuAt(0);
		screen.started = true;
		screen.setState((byte)4);
		// Hidden during play, the screen pauses (11); a frame with no key stays paused, and FIRE
		// goes to the menu with a resume pending.
		screen.hideNotify();
		assertEquals(11, screen.getState());
		frame(0);
		assertEquals(11, screen.getState());
		frame(FIRE);
		assertEquals(3, screen.getState());
		assertTrue(screen.pendingResume);
		assertTrue(screen.started);

		// Hidden away from play, the screen is expected to drop the started game.
		screen.hideNotify();
		assertEquals(3, screen.getState());
		assertFalse(screen.started);
	}

	@Test
	public void exitStopsTheLoopAndDestroysTheMIDlet() throws Exception
	{
		// The loop is started from a thread of its own group, so its thread can be found.
		ThreadGroup loop = new ThreadGroup("loop");
		// A new thread joins its creator's thread group, so the loop thread started from inside
		// starter is counted by loop.
		Thread starter = new Thread(loop, new Runnable()
		{
			public void run()
			{
				screen.startLoop();
			}
		});
		menuAt(4);
		starter.start();
		starter.join();
		// No frame() here: the running loop is left to act on FIRE over the exit entry.
		screen.keyPressed(FIRE);
		for(int wait = 0; loop.activeCount() > 0 && wait < 40; ++wait)
		{
			Thread.sleep(50);
		}

		screen.keyReleased(FIRE);
		assertEquals(0, loop.activeCount());
		// Exit is expected to leave the host with a different current MIDlet, or none.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void keysSetAndClearTheirBits()
	{
		// 21 and -21 share bit 17, and 22 and -22 share bit 18; paint's state 4 checks these two
		// bits with 14 to leave play.
		int[] codes = new int[]{Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_STAR, Canvas.KEY_POUND, 21, -21, 22, -22, LEFT, UP, RIGHT, DOWN, FIRE};
		int[] bits = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 15, 16, 17, 17, 18, 18, 10, 11, 12, 13, 14};
		screen.clearKeys();
		for(int index = 0; index < codes.length; ++index)
		{
			screen.keyPressed(codes[index]);
			// Pressing sets both masks; releasing clears only keysHeld, so a tap is still seen as
			// pressed.
			assertEquals("key " + codes[index], 1 << bits[index], screen.keysHeld);
			assertEquals("key " + codes[index], 1 << bits[index], screen.keysPressed);
			screen.keyReleased(codes[index]);
			assertEquals("key " + codes[index], 0, screen.keysHeld);
			assertEquals("key " + codes[index], 1 << bits[index], screen.keysPressed);
		}
	}

	@Test
	public void consumeKeyAnswersWhileHeldAndConsumeKeyHeldOnce()
	{
		screen.clearKeys();
		screen.keyPressed(FIRE);
		// consumeKey answers true as often as asked while FIRE is held, and false once it is
		// released.
		assertTrue(screen.consumeKey((byte)14));
		assertTrue(screen.consumeKey((byte)14));
		screen.keyReleased(FIRE);
		assertFalse(screen.consumeKey((byte)14));

		screen.keyPressed(FIRE);
		// consumeKeyHeld answers true once for a press; after that, both calls answer false while
		// the same press lasts.
		assertTrue(screen.consumeKeyHeld((byte)14));
		assertFalse(screen.consumeKeyHeld((byte)14));
		assertFalse(screen.consumeKey((byte)14));
		screen.keyReleased(FIRE);
	}

	@Test
	public void setStateClearsKeysButARefusedChangeLeavesStateAndKeys()
	{
		screen.setState((byte)18);
		screen.loadProgress = 0;
		screen.keyPressed(FIRE);
		// The refused change keeps both the state and the held key; the accepted change to 7
		// clears both masks.
		screen.setState((byte)3);
		assertEquals(18, screen.getState());
		assertEquals(1 << 14, screen.keysHeld);
		screen.setState((byte)7);
		assertEquals(7, screen.getState());
		assertEquals(0, screen.keysHeld | screen.keysPressed);
		screen.keyReleased(FIRE);
	}

	@Test
	public void getTextReadsItsLine()
	{
		assertEquals("", GameData.getText(0));
		assertEquals("Help", GameData.getText(5));
		assertEquals("Press any key", GameData.getText(11));
		assertEquals("Alternate", GameData.getText(29));
	}
}
