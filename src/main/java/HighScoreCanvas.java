/*
 * Title and menu screen that also handles every command chosen on either canvas. It opens the
 * info, about and high-score forms, toggles and stores the sound flag, and takes a name for a new
 * high score. It also records a yes or no choice, which the midlet's loop picks up through
 * isGameChosen. An idle counter fed from updateGame opens the command list once after 5 seconds.
 * The title is drawn only on the first paint after startGame or showNotify.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class HighScoreCanvas extends BaseCanvas
{
	private HallOfFame hallOfFame;
	private boolean drawTitle = true;
	private Image titleImg;
	private Form form;
	private TextField playerNameField;
	private Form playerNameForm;
	private int score;
	private int table;
	private CounterCanvas counterCanvas;
	private boolean showList = false;
	private String infoText;
	private boolean firstRun = true;
	private boolean gameChosen;
	/**
	 * Screen restored when a form's back command is chosen.
	 */
	private Displayable returnScreen;
	/**
	 * 0 none, 1 yes, 2 no; set by the yes and no commands.
	 */
	private int choice;
	/**
	 * Milliseconds of smoothed tick time since the last reset. 100000 keeps it past the 5000 ms
	 * threshold, so the list does not open by itself.
	 */
	private int idleTicks = 0;

	public HighScoreCanvas()
	{
	}
	
	
	public void setInfoText(String infoText)
	{
		this.infoText = infoText;
	}
	
	public void setCounterCanvas(CounterCanvas counterCanvas)
	{
		this.counterCanvas = counterCanvas;
	}
	
	public void onListClosed()
	{
		idleTicks = 0;
	}
	
	/**
	 * super runs first, so a list selection is forwarded and calls this method again with the
	 * chosen command and a canvas as the displayable. The chain below handles that inner call; the
	 * outer call, holding the list's select command, matches no branch.
	 */
	public synchronized void commandAction(Command c, Displayable d)
	{
		super.commandAction(c, d);
		
		if (c == exitCommand)
		{
			midlet.requestStop();
		}
		else if (d == form && c == backCommand)
		{
			Display currDisplay = Display.getDisplay(midlet);
			
			// Returning to this canvas restarts the idle count so the list does not pop up at
			// once.
			if (returnScreen == this)
			{
				idleTicks = 0;
			}

			currDisplay.setCurrent(returnScreen);
			returnScreen = null;
			form = null;
		}
		else if (c == yesCommand)
		{
			choice = 1;
			
			applyChoice();
		}
		else if (c == noCommand)
		{
			choice = 2;
			
			applyChoice();
		}
		else if (c == infoCommand)
		{
			form = new Form("");
			form.addCommand(backCommand);
			form.setCommandListener(this);
			
			form.setTitle(midlet.getString(1));
			form.append(infoText);
			
			Display currDisplay = Display.getDisplay(midlet);
			// The form returns to whatever was on display when the command arrived, which may be
			// the command list itself.
			returnScreen = currDisplay.getCurrent();
			currDisplay.setCurrent(form);
		}
		else if (c == scoresCommand)
		{
			showHighScores(Display.getDisplay(midlet).getCurrent());
		}
		else if (c == aboutCommand)
		{
			form = new Form("");
			form.addCommand(backCommand);
			form.setCommandListener(this);
			
			form.setTitle(midlet.getString(11));
			form.append("FerrariExperience2 v1.1.2\nCopyright 2003 Examplesoft\nwww.examplesoft.example");
			
			Display currDisplay = Display.getDisplay(midlet);
			returnScreen = currDisplay.getCurrent();
			currDisplay.setCurrent(form);
		}
		else if (c == soundOnCommand || c == soundOffCommand)
		{
			// Flips the flag: 1 becomes 2 and then 0, while 0 becomes 1.
			settings[1] ++;
			settings[1] %= 2;
			
			refreshSoundCommands();
			// Both canvases carry their own sound command, so each one is refreshed.
			counterCanvas.refreshSoundCommands();
			
			SoundManager.setSoundEnabled(settings[1] == 1);
			
			saveSettings();
		}
		else if (c == submitCommand)
		{
			if (hallOfFame != null)
			{
				// Uses the table and score stored by showNameEntry. A failed save is ignored and
				// the list is still shown.
				hallOfFame.addEntry(table, playerNameField.getString(),score);
				try
				{
					hallOfFame.save();
				}
				catch (Exception e) {}
			}
			
			// Back from the score list returns to this canvas.
			showHighScores(this);
		}
	}


	/**
	 * Yes (1) asks the midlet for a fresh race and no (2) for a resume; gameChosen lets the loop
	 * notice the choice.
	 */
	private void applyChoice()
	{
		midlet.setResumeFromSave(choice == 1);
		
		gameChosen = true;
		choice = 0;
	}


	/**
	 * Lists table 0 as numbered lines in the race screen's score format, such as 1. name - 120.
	 * Without a hall of fame the form is empty.
	 */
	private void showHighScores(Displayable returnScreen)
	{
		form = new Form("");
		form.addCommand(backCommand);
		form.setCommandListener(this);
		
		form.setTitle(midlet.getString(2));
		
		String entry = "";
		if (hallOfFame != null)
		{
			for (int j = 0, i = 0;i < hallOfFame.getEntryCount();i ++)
			{
				String string = entry + (i + 1);
				string += ". ";
				
				string += hallOfFame.getName(j, i);
				string += " - ";
				string += counterCanvas.formatScore(hallOfFame.getScore(j, i));
				
				entry = string + "\n";
			}
		}
		
		form.append(entry);
		
		this.returnScreen = returnScreen;
		Display.getDisplay(midlet).setCurrent(form);
	}
	
	/**
	 * super runs first because it creates the shared submit command that the name form uses.
	 */
	public void initCommands(Object o) throws IOException
	{
		super.initCommands(o);
		playerNameField = new TextField(midlet.getString(8), "", 8, TextField.ANY);
		playerNameField.setMaxSize(8);
		playerNameForm = new Form(midlet.getString(7));
		playerNameForm.addCommand(submitCommand);
		playerNameForm.setCommandListener(this);
		playerNameForm.append(playerNameField);
	}
	
	public void setHallOfFame(HallOfFame hallOfFame)
	{
		this.hallOfFame = hallOfFame;
	}
	
	/**
	 * Reloads the title image, which stopGame drops, and clears the previous choice so the loop
	 * does not switch screens again.
	 */
	public void startGame()
	{
		try
		{
			titleImg = Image.createImage("/title.png");
		}
		catch (Exception e) {}
		
		choice = 0;
		gameChosen = false;
		drawTitle = true;
		super.startGame();
	}
	
	public void resetIdleTimer() { idleTicks = 0; }
	
	public void updateGame(int delta, int total)
	{
		try
		{
			idleTicks += delta;
			
			// Fires only on the tick that crosses 5000. From 4990 with delta 20 the count reaches
			// 5010 and the list opens; the next tick starts at 5010 and does not fire.
			if (idleTicks >= 5000
					&& idleTicks - delta < 5000 && !showList)
			{
				showCommandList();
			}
			
			// The title tune plays only on the first update in the canvas's life.
			if (firstRun)
			{
				firstRun = false;
				
				SoundManager.playTitle();
			}
			
			// Adds a 10 ms pause to each tick while no choice is pending.
			switch (choice)
			{
			case 1:
			case 2:
				break;
			default:
				Thread.sleep(10);
				break;
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	public void drawContent(Graphics g)
	{
		// Only the first paint after drawTitle is set clears the screen and draws the title; later
		// paints draw nothing here.
		if (drawTitle)
		{
			if (Display.getDisplay(midlet).isColor())
				g.setColor(0x000000);
			else
				g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (drawTitle)
		{
			drawTitle = false;
			drawTitle(g);
		}
	}
	
	private void drawTitle(Graphics g)
	{
		if (titleImg != null)
		{
			// centre the image inside a 128x128 area in the middle of the screen
			int x = (getWidth() - 128) / 2;
			int y = (getHeight() - 128) / 2;
			// Example: on a 176x208 screen the 128x128 area starts at 24, 40, and a 100x60 image
			// lands at 38, 74.
			int px = x + (128 - titleImg.getWidth()) / 2;
			int py = y + (128 - titleImg.getHeight()) / 2;
			
			g.drawImage(titleImg, px, py, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Any key other than a soft key opens the command list on this screen.
	 */
	public void onKeyPressed(int keyCode, int keyId)
	{
		showCommandList();
	}
	
	public void showNotify()
	{
		super.showNotify();
		// Redraws the title after a return from a form or the list.
		drawTitle = true;
	}
	
	public void stopGame()
	{
		super.stopGame();
		
		SoundManager.clearSound();
		
		// Pushes the idle count past the threshold so the list does not open while the menu is
		// stopped.
		this.idleTicks = 100000;
		
		// to gc
		titleImg = null;
	}
	
	/**
	 * Stores the table and score for the submit command, then shows the name form.
	 */
	public void showNameEntry(int table, int score)
	{
		this.score = score;
		this.table = table;
		Display.getDisplay(midlet).setCurrent(playerNameForm);
		idleTicks = 100000;
	}

	public boolean isGameChosen() {
		return gameChosen;
	}
	
}
