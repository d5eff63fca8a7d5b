import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 *  Runs the MIDlet once in MicroEmulator's headless device, in the tests'
 *  own class loader with a record store in memory, and drives it.
 */
public class Phone
{
	public static WCorporations midlet;

	public static GameCanvas game()
	{
		// Started once per JVM, so every later test shares this midlet and its state.
		if (midlet == null)
		{
			// in a thread of its own: exit ends the MIDlet's threads, not the tests'
			Thread t = new Thread() { public void run() { Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "WCorporations" }); } };
			t.start();
			try
			{
				// The MIDlet is read only after Headless.main has returned.
				t.join();
			}
			catch (InterruptedException e)
			{
			}
			midlet = (WCorporations)MIDletBridge.getCurrentMIDlet();
			waitFor("the main menu", new Check() { public boolean ok() { return midlet.game.menu.menuType == 0 && !midlet.game.menu.actionPending; } });
		}
		return midlet.game;
	}

	// the main menu, as after a start, with the game loop running
	public static GameCanvas atMenu()
	{
		GameCanvas g = game();
		g.inMenu = true;
		g.screenState = 1;
		g.menu.openMenu((byte)0, (short)1);
		return g;
	}

	public interface Check
	{
		boolean ok();
	}

	public static void waitFor(String what, Check c)
	{
		// Waits at most 10 s, checking every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!c.ok())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("waited in vain for " + what);
			sleep(20);
		}
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	// a key pressed and released, then the frame the game loop takes it in
	public static void key(int code)
	{
		final GameCanvas g = game();
		g.keyPressed(code);
		g.keyReleased(code);
		// A pressedAction of -100 means the key has been taken, and 300 ms more lets the frame
		// run.
		waitFor("key " + code, new Check() { public boolean ok() { return g.pressedAction == -100; } });
		sleep(300);
	}

	// what the screen shows now, painted as the canvas paints it
	public static void paint()
	{
		// An offscreen 176 by 220 image takes the place of the screen.
		Graphics gr = Image.createImage(176, 220).getGraphics();
		game().paint(gr);
	}

	// a mission loaded beside the running game, for its rules
	public static Battlefield level(int n, boolean hard)
	{
		// A new Battlefield leaves g.level as it is; hardMode is set before loadStage, which gives
		// hard its own timers.
		Battlefield b = new Battlefield(game(), 1);
		b.hardMode = hard;
		b.loadStage(n);
		return b;
	}
}
