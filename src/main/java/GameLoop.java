/*
 *  Main game thread. Sleeps to a fixed frame time (20 ms while
 *  screenState is 2, otherwise 125 ms), updates the current
 *  screen and repaints the canvas.
 */
public class GameLoop extends Thread
{
	public WCorporations host;
	public long now;

	public long frameDelta;
	public long lastTime;
	public long startTime = 0;
	public long frames = 0;

	public GameLoop(WCorporations g)
	{
		host = g;
	}

	public boolean running = false;

	public void run()
	{
		running = true;
		// wait for host.game to be created
		while (host.game == null)
		{
			// spin until game instance exists
		}

		lastTime = System.currentTimeMillis();
		frameDelta = now - lastTime;
		host.game.setTarget((short)20, (short)20);
		int targetMs = 125;

		while (true)
		{
			now = System.currentTimeMillis();
			frameDelta = now - lastTime;

			if (host.game.screenState == 2)
				targetMs = 20;		// 50fps while screenState is 2
			else
				targetMs = 125;		// 8fps otherwise

			if (frameDelta < targetMs)
			{
				try
				{
					// Sleeps away the rest of the frame. With targetMs 125 and 40 ms already
					// spent, it sleeps 85 ms; a frame that is already late only yields.
					Thread.sleep(targetMs - frameDelta);
				}
				catch (Exception e) {}
			}
			else
				Thread.yield();

			// lastTime is taken after the sleep, so the next frameDelta measures only the update
			// and repaint work below.
			lastTime = System.currentTimeMillis();

			// While inMenu is false nothing is updated or repainted; only the level's lastUpdate
			// is zeroed.
			if (!host.game.inMenu)
			{
				host.game.level.lastUpdate = 0;
			}
			else
			{
				if (host.game.lightsEnabled)
					host.game.updateLights();

				if (host.game.screenState == 1)
				{
					host.game.level.lastUpdate = 0;
					host.game.dispatchMenuAction();
					if (host.game.menu != null)
						host.game.menu.tick();
				}
				else if (host.game.screenState == 3)
				{
					if (host.game.level != null)
					{
						host.game.handleAction();
						if (!host.game.showMap)
							host.game.level.tick();
					}
				}
				else if (host.game.screenState == 4)
				{
					host.game.level.lastUpdate = 0;
					host.game.goToMenu();
				}
				else if (host.game.screenState == 2)
				{
					if (host.game.level != null)
						host.game.level.lastUpdate = 0;
					if (host.game.level != null && host.game.level.levelScreen != null)
						host.game.level.levelScreen.handleInput();
				}
				host.game.repaint();
				host.game.serviceRepaints();
			}
		}
	}
}
