/*
 * Application entry point. It loads localized strings, builds the menu canvas and the race canvas,
 * and runs one loop thread that ticks whichever screen screenState names (0 menu, 1 race). Screen
 * switches go through pendingAction, which setResumeFromSave sets, or the loop sets when the menu
 * reports a choice or the race reports it is finished; runPendingAction carries them out on the
 * loop thread. pauseApp and destroyApp only set flags and drop or join the thread; the loop itself
 * pauses, stops and releases the screens as it exits.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
	
	private Display display;
		
	private RaceCanvas gameView;
	private HighScoreCanvas menuScreen;


	private boolean firstRun = true;
	private int screenState = -1;

	private boolean destroyRequested = false;
	private boolean stopped = false;

	private boolean resumeFromSave;

	private volatile Thread thread;

	private HallOfFame hallOfFame;

	private static String[] strings;

	public String getString(int idx)
	{
		return strings[idx];
	}
	/**
	 * Extra strings start at index 20 of the same table, so getExtraString(3) returns strings[23].
	 */
	public static String getExtraString(int idx)
	{
		return strings[20 + idx];
	}

	public GameMIDlet()
	{
		try
		{
			// localization - read resource file for current locale
			String locale = null;
			// Cuts the locale to its language code: en-US gives en and the resource /en. A missing
			// property makes length() throw; the catch leaves locale null, and the /es resources
			// are used.
			try
			{
				locale = System.getProperty("microedition.locale");
				if (locale.length() > 2) locale = locale.substring(0, 2);
			}
			catch (Exception eix)	{  }

			String ext = "/es";
			if (locale != null) ext = "/" + locale.toLowerCase();

			// read language resources - public labels and text strings
			InputStream is = getClass().getResourceAsStream(ext);
			if (is == null) is = getClass().getResourceAsStream("/es");
			DataInputStream dis = new DataInputStream(is);
			// Resource layout: one byte for the string count, then that many modified-UTF strings.
			strings = new String[dis.readByte()];
			for (int i = 0; i < strings.length; i++)
				strings[i] = dis.readUTF();
			is.close();

			// read info text
			is = getClass().getResourceAsStream(ext + ".hlp");
			if (is == null) is = getClass().getResourceAsStream("/es.hlp");
			String infoText = new DataInputStream(is).readUTF();
			is.close();

			// init the hall of fame
			try
			{
				// A hall of fame that cannot be built is left null, and every later use checks for
				// null.
				hallOfFame = new HallOfFame("HallOfFame", "aaa", 0, 1, 5, true);
			}
			catch (Throwable t)
			{
				hallOfFame = null;
			}

			display = Display.getDisplay(this);

			menuScreen = new HighScoreCanvas();
			menuScreen.setMidlet(this);
			menuScreen.setInfoText(infoText);
			menuScreen.setHallOfFame(hallOfFame);
			menuScreen.initCommands(null);
			// The menu canvas handles commands chosen on either canvas, including those the race
			// canvas forwards below.
			menuScreen.setCommandListener(menuScreen);

			gameView = new RaceCanvas();
			gameView.setMidlet(this);
			gameView.initCommands(new Placeholder());
			gameView.setCommandListener(menuScreen);

			// preload all sounds
			SoundManager.loadSounds(this);

			menuScreen.setCounterCanvas(gameView);

			// The cancel command shows only when there is a race to go back to.
			BaseCanvas.setCancelVisible(gameView.isResumable());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.notifyDestroyed();
		}
	}
	/**
	 * The first start shows the menu and begins its timing; later starts resume whichever screen
	 * was active. The flags are cleared before the thread starts so that its loop condition holds.
	 */
	public void startApp()
	{
		try
		{
			destroying = false;
			paused = false;
			stopped = false;
			if (firstRun)
			{
				menuScreen.startGame();
				DeviceLights.turnOnLights();

				display.setCurrent(menuScreen);		
				pendingAction = -1;
				screenState =  0;
			}
			else
			{
				if (screenState == 0)
				{
					menuScreen.resumeGame();
				}
				else
				{
					gameView.resumeGame();
				}
			}
			
			// pauseApp nulls thread, so each resume starts a fresh loop; an older loop still
			// running sees that thread has changed and ends.
			if (thread == null)
			{
				thread = new Thread(this);
				thread.start();	
			} 
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.notifyDestroyed();
		}
	}

	private volatile boolean paused;

	
	/**
	 * Only flags are set here; the loop exits at its next check and pauses the current screen
	 * itself.
	 */
	public void pauseApp()
	{
		paused = true;
		thread = null;
	}
	private boolean destroying = false;
	
	/**
	 * The join waits for the loop to stop and release the screens; destroying tells the loop not
	 * to call notifyDestroyed itself.
	 */
	public void destroyApp(boolean unconditional)
	{
		destroyRequested = true;
		try
		{
			if (thread != null)
			{
				destroying = true;
				thread.join();
			}
		}
		catch (Exception ign) {}


	}

	/**
	 * Queues a switch to the race screen, which the loop performs on its next pass.
	 */
	public void setResumeFromSave(boolean resumeFromSave)
	{
		this.resumeFromSave = resumeFromSave;

		pendingAction = 1;
	}

	/**
	 * A finished race that cannot be resumed is stopped and its score checked for name entry; a
	 * running race is paused. In every case the cancel command follows resumability.
	 */
	private void showMenuScreen()
	{
		if (screenState != 0)
		{
			screenState = 0;
			
			boolean showNameEntry = false;
			
			if (gameView.isFinished() && !gameView.isResumable())
			{
				gameView.stopGame();
				BaseCanvas.setCancelVisible(gameView.isResumable());
				if (hallOfFame != null && hallOfFame.isHighScore(0, gameView.getScore()))
				{
					showNameEntry = true;
				}
			}
			else if (!gameView.isPaused())
			{
				gameView.pauseGame();

				BaseCanvas.setCancelVisible(gameView.isResumable());
			}
			else
			{
				BaseCanvas.setCancelVisible(gameView.isResumable());
			}

			menuScreen.startGame();
			menuScreen.resetIdleTimer();

			// Name entry shows its own form instead of the menu canvas.
			if (showNameEntry)
			{
				menuScreen.showNameEntry(0, gameView.getScore());
				return;
			}

			display.setCurrent(menuScreen);
		}
	}

	private void runPendingAction()
	{
		switch (pendingAction)
		{
		case 0:
			showMenuScreen();
			break;
		case 1:
			showGameScreen();
			break;
		default:
			break;
		}
		pendingAction = -1;
	}

	private int pendingAction = -1;

	/**
	 * Only marks the request; the loop stops the active screen and ends on its next pass.
	 */
	public void requestStop()
	{
		destroyRequested = true;
	}
	
	/**
	 * With resumeFromSave set, the race restarts from the first hall-of-fame score, or from 0
	 * without a hall of fame. Otherwise a finished race starts over and an unfinished one resumes.
	 */
	private void showGameScreen()
	{
		BaseCanvas.setCancelVisible(true);
		
		menuScreen.stopGame();
		
		screenState = 1;
		
		if (resumeFromSave)
		{
			if (!gameView.isFinished() && !firstRun)
				gameView.stopGame();
			gameView.repaint();
			
			if (hallOfFame != null)
				gameView.onCountChanged(hallOfFame.getScore(0, 0));
			else
				gameView.onCountChanged(0);
			gameView.startGame();
			display.setCurrent(gameView);
		}
		else
		{
			if (gameView.isFinished())
				gameView.startGame();
			else
				gameView.resumeGame();
			
			display.setCurrent(gameView);
		}
		
		firstRun = false;
	}	
	
	public void run()
	{
		// Last seen resumability, so cancelVisible is updated only when it changes.
		boolean lastFinished = gameView.isResumable();
		Thread current = Thread.currentThread();
		
		// pauseApp drops the thread: a loop that a quick resume has replaced ends here
		while (!stopped && !paused && thread == current)
		{
			// check - if one of the game screens revoked itself
			boolean revoke = false;
			
			if (screenState == 0)
			{
				menuScreen.tick();
				
				// A menu choice switches to the race unless an action is already queued, in which
				// case that action runs instead.
				if ((revoke = menuScreen.isGameChosen()) && pendingAction == -1)
					pendingAction = 1;
			}
			else if (screenState == 1)
			{
				gameView.tick();
				
				if ((revoke = gameView.isFinished()) && pendingAction == -1)
					pendingAction = 0;
			}
			
			// A queued action runs even when no screen revoked itself, for example one set by
			// setResumeFromSave.
			if (revoke || pendingAction != -1)
			{
				runPendingAction();
			}
			else
			{
				if (lastFinished != gameView.isResumable())
				{
					lastFinished = gameView.isResumable();
					BaseCanvas.setCancelVisible(lastFinished);
				}
			}

			if (destroyRequested)
			{
				if (screenState == 0)
					menuScreen.stopGame();
				else
					gameView.stopGame();
				
				stopped = true;
			}
		}
		
		// When destroyApp is waiting in join it is already destroying the midlet, so
		// notifyDestroyed is called only for a stop made through requestStop.
		if (stopped)
		{
			gameView.release();
			menuScreen.release();
			
			if (!destroying)
				notifyDestroyed();
		}
		// A loop ended by pauseApp pauses the screen it was ticking.
		if (paused)
		{
			if (screenState == 0)
				menuScreen.pauseGame();
			else
				gameView.pauseGame();
		}
	}


}
