/*
 * Full-screen canvas base that runs a fixed-rate tick loop with smoothed frame timing, and shows
 * its own command list in place of the platform soft-key menu. Commands given to addCommand go
 * into a vector ordered by priority. showCommandList copies their labels into an implicit List
 * whose row indices match that vector, and choosing a row forwards the matching command to the
 * listener set by setCommandListener. The Command objects and the settings array are static and
 * shared by every canvas; the first initCommands call creates them. tick does no work until
 * startGame or resumeGame clears the paused flag, and it passes the smoothed delay to updateGame
 * for subclasses.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class BaseCanvas extends FullCanvas implements CommandListener
	{
		/**
		 * Starts true, so tick only sleeps until startGame or resumeGame clears it.
		 */
		private boolean paused;
		protected GameMIDlet midlet;
		/**
		 * When false, paint clears the screen instead of calling drawContent.
		 */
		public boolean active;
		
		public BaseCanvas()
		{
			paused = true;
			active = false;
			frameTimes = new int[5];
			frameDelay = 20;
			elapsed = 0;
			// A tick longer than maxStep counts as maxStep ms, so a long stall is not handed to
			// updateGame as one step.
			maxStep = 500;
			stepSize = 20;
		}
		
		public void setMidlet(GameMIDlet midlet)
		{
			this.midlet = midlet;
		}
		
		/**
		 * Ring of five running sums: each slot adds every tick's time and is emptied when read, so
		 * it holds the total of the last five ticks.
		 */
		private int frameTimes[];
		private int frameDelay;
		private int frameIndex;
		private int stepSize;
		private int maxStep;
		/**
		 * Total of clamped tick times since resetFrames, passed to updateGame as its second
		 * argument.
		 */
		private int elapsed;
		
		public void drawContent(Graphics g)
		{
		}
		
		public void onKeyPressed(int keyCode, int keyId)
		{
		}
		
		public void onKeyReleased(int keyCode, int keyId)
		{
		}
		
		public void onKeyRepeated(int keyCode, int keyId)
		{
		}
		
		public static Command yesCommand;
		public static Command noCommand;
		public static Command infoCommand;
		public static Command exitCommand;
		public static Command backCommand;
		public static Command aboutCommand;
		public static Command soundOnCommand;
		public static Command soundOffCommand;
		public static Command scoresCommand;
		
		public static Command submitCommand;
		
		/**
		 * Index 1 is the sound flag (1 on, 0 off). It is stored as record 1 of the AppData record
		 * store and shared by every canvas.
		 */
		public static byte[] settings = new byte[] {1,1,1};
		
		private List commandList;
		/**
		 * Commands shown in the command list, kept in priority order; its indices must match the
		 * list rows.
		 */
		private Vector commands;
		private Command listBackCommand;
		private CommandListener commandListener;
		
		

		
		private long lastTime;
		
		/**
		 * Each canvas gets its own list and back command. Only the first call builds the shared
		 * commands, and that is also when the saved settings are loaded.
		 */
		public void initCommands(Object o) throws IOException
		{
			listBackCommand = new Command(midlet.getString(5), Command.BACK, 2);
			
			commandList = new List("FerrariExp2",List.IMPLICIT);
			commandList.addCommand(listBackCommand);
			commandList.setCommandListener(this);
			
			commands = new Vector();
			
			
			if (yesCommand == null)
			{
				try
				{
					// Opens the store, creating it if needed. An empty store gets the defaults as
					// record 1; otherwise record 1 replaces the defaults. Any failure is printed
					// and the defaults stay.
					RecordStore recordStore = RecordStore.openRecordStore("AppData",true);
					int numOfRecords = recordStore.getNumRecords();
					if (numOfRecords  == 0)
					{
						recordStore.addRecord(settings, 0, settings.length);
					}
					else
					{
						settings = recordStore.getRecord(1);
					}
					recordStore.closeRecordStore();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				SoundManager.setSoundEnabled(settings[1] == 1);
				// Remembers which sound command the vector now holds, so refreshSoundCommands can
				// tell when the flag has changed.
				cachedSound = settings[1];
				
				submitCommand = new Command(midlet.getString(4),Command.OK,1);
				backCommand   = new Command(midlet.getString(5),Command.BACK,2);
				noCommand = new Command(midlet.getString(0),Command.SCREEN,1);
				yesCommand    = new Command(midlet.getString(10),Command.SCREEN,2);
				scoresCommand = new Command(midlet.getString(2),Command.SCREEN,5);
				infoCommand   = new Command(midlet.getString(1),Command.SCREEN,6);
				soundOnCommand = new Command(midlet.getString(14) + midlet.getString(12),Command.SCREEN,3);
				soundOffCommand = new Command(midlet.getString(14) + midlet.getString(13),Command.SCREEN,3);
				aboutCommand   = new Command(midlet.getString(11),Command.SCREEN,7);
				exitCommand   = new Command(midlet.getString(3),Command.EXIT,8);
			}

			addCommand(yesCommand);			
			addCommand(infoCommand);
			addCommand(scoresCommand);
			// Only one of the two sound commands is in the vector at a time, matching the current
			// flag.
			if (settings[1] == 1)
			{
				addCommand(soundOnCommand);
			}
			else
			{
				addCommand(soundOffCommand);
			}
			cachedSound = settings[1];
			
			if (aboutCommand != null)
				addCommand(aboutCommand);
			
			addCommand(exitCommand);
			
			if (softkeyImage == null)
			{
				softkeyImage = Image.createImage("/softkey.png");
			}
		}
		
		/**
		 * Resets frame timing and the clock, so the first tick measures only the time since this
		 * call.
		 */
		public void startGame()
		{
			
			refreshSoundCommands();
			active = true;
			paused = false;
			resetFrames();
			lastTime = System.currentTimeMillis();
		}

		
		/**
		 * Seeds the ring as if each recent tick took stepSize. With five slots and 20 ms, slot t
		 * gets (5 - t) × 20, giving 100, 80, 60, 40, 20, so the first average read from slot 0 is
		 * near 20 ms.
		 */
		private void resetFrames()
		{
			elapsed = 0;
			frameIndex = 0;
			for (int i = 0; i < frameTimes.length; i ++)
				frameTimes[i] = 0;
			for (int i = frameTimes.length-1; i >= 0; i --)
			{
				for (int t = i; t >= 0; t --)
				{
					frameTimes[t] += stepSize;
				}
			}
			frameDelay = stepSize;
		}
		
		
		public void pauseGame()
		{
			if (!paused)
			{
				paused = true;
			}

		}
		
		/**
		 * Resets lastTime so the time spent paused is not counted in the next tick.
		 */
		public void resumeGame()
		{
			paused = false;
			active = true;
			refreshSoundCommands();
			lastTime = System.currentTimeMillis();
		}
		
		public void stopGame()
		{
			active = false;
			paused = false;
		}
		
		public void release()
		{
			
		}
		
		/**
		 * Writes the settings over record 1 without creating the store; any failure is only
		 * printed.
		 */
		public void saveSettings()
		{
			try
			{
				RecordStore recordStore = RecordStore.openRecordStore("AppData",false);
				recordStore.setRecord(1, settings, 0, settings.length);
				recordStore.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		
		public void updateGame(int timeElapsed,int elapsed)
		{
		}
		
		public boolean isPaused()
		{
			return paused;
		}
		
		/**
		 * After drawContent the clip is reset to the full screen, so the soft-key image at the
		 * bottom left is drawn whatever clip the subclass left behind.
		 */
		public void paint(Graphics g)
		{
			if (active)
			{
				drawContent(g);
			}
			else
			{
				// With no running game the screen is cleared: black on colour displays, white on
				// monochrome ones.
				if (Display.getDisplay(midlet).isColor())
					g.setColor(0, 0, 0);
				else
					g.setColor(0xffffff);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			
			
			g.setClip(0,0,getWidth(),getHeight());
			
			g.drawImage(softkeyImage, 2, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
		}
		
		private Image softkeyImage;
		
		
		// -6 and -7 are the soft keys, -5 the select key
		protected void keyPressed(int keyCode)
		{
			// Both soft keys open the command list. The select key reaches subclasses as KEY_NUM5
			// with FIRE; other keys arrive with their game action.
			if (keyCode == -6)
			{
				showCommandList();
			}
			else if (keyCode == -7)
			{
				showCommandList();
			}
			else if (keyCode == -5)
			{
				onKeyPressed(KEY_NUM5, FIRE);
			}
			else
			{
				onKeyPressed(keyCode, getGameAction(keyCode));
			}
		}
		
		protected void keyReleased(int keyCode)
		{
			// Soft-key releases reach no subclass hook, matching keyPressed, where those keys open
			// the list instead.
			if (keyCode == -6)
			{
			}
			else if (keyCode == -7)
			{
			}
			else if (keyCode == -5)
			{
				onKeyReleased(KEY_NUM5, FIRE);
			}
			else
			{
				onKeyReleased(keyCode, getGameAction(keyCode));
			}
		}
		
		protected void keyRepeated(int keyCode)
		{
			// Soft-key repeats are ignored as well.
			if (keyCode == -6)
			{
				
			}
			else if (keyCode == -7)
			{
			}
			else if (keyCode == -5)
			{
				onKeyRepeated(KEY_NUM5, FIRE);
			}
			else
			{
				onKeyRepeated(keyCode, getGameAction(keyCode));
			}
		}
		
		/**
		 * Pauses a running canvas when another displayable, such as the command list, covers it;
		 * showNotify resumes it when it comes back.
		 */
		public void hideNotify()
		{
			if (active && !isPaused())
			{
				pauseGame();
			}
		}
		
		public void showNotify()
		{
			if (active && isPaused())
			{
				resumeGame();
			}
		}
		
		/**
		 * One loop step, called over and over from the midlet's run loop. It measures the real
		 * time since the last tick, folds it into the smoothed delay and updates. While this
		 * canvas is on screen it then repaints and sleeps stepSize ms; when hidden or paused it
		 * sleeps 100 ms.
		 */
		public void tick()
		{
			try
			{
				if (!isPaused())
				{
					
					long time = System.currentTimeMillis();
					int timeElapsed = (int)(time - lastTime);
					lastTime = time;
					
					updateFrameTiming(timeElapsed);
					updateGame(frameDelay, elapsed);
					
					// serviceRepaints blocks until paint has run, so each update is drawn before
					// the next sleep.
					if (Display.getDisplay(midlet).getCurrent() == this)
					{
						repaint();
						serviceRepaints();
						Thread.sleep(stepSize);
					}
					else
					{
						Thread.sleep(100);
					}
				}
				else
				{
					 Thread.sleep(100);
				}
				Thread.yield();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
		/**
		 * Example just after resetFrames: a 30 ms tick makes slot 0 hold 130, so frameDelay
		 * becomes 130 / 5 = 26. Slot 0 is then zeroed and the index moves to slot 1, which now
		 * holds 110. A 2000 ms tick would count as 500.
		 */
		private void updateFrameTiming(int timeTaken)
		{
			if (timeTaken > maxStep)
			{
				timeTaken = maxStep;
			}
			
			elapsed += timeTaken;
			
			for (int i = 0;i < frameTimes.length;i ++)
			{
				frameTimes[i] += timeTaken;
			}
			int average = frameTimes[frameIndex]/frameTimes.length;
			frameTimes[frameIndex] = 0;
			frameIndex = (frameIndex + 1) % frameTimes.length;
			frameDelay = average;
		}
		
		
		
		/**
		 * The sound flag that the current sound command reflects; comparing it with settings[1]
		 * detects a toggle made on another canvas.
		 */
		public byte cachedSound;
		
		/**
		 * Swaps the sound command in place when the flag has changed, then re-inserts the cancel
		 * command only while cancelVisible is set. Called on start, on resume and before the list
		 * is shown.
		 */
		public void refreshSoundCommands()
		{
			if (cachedSound != settings[1])
			{
				if (cachedSound == 1)
				{
					replaceCommand(soundOnCommand, soundOffCommand);
				}
				else
				{
					replaceCommand(soundOffCommand, soundOnCommand);
				}
				
				cachedSound = settings[1];
			}
			removeCommand(noCommand);
			if (cancelVisible)
			{
				addCommand(noCommand);
			}
		}
		
		/**
		 * Shared by all canvases; the midlet sets it from whether the race can be resumed.
		 */
		public static boolean cancelVisible = false;
		
		public static void setCancelVisible(boolean cancelVisible)
		{
			BaseCanvas.cancelVisible = cancelVisible;
		}

		/**
		 * Keeps the vector in ascending priority order without touching the platform's own command
		 * set. Ties go after existing entries, because only a strictly higher priority stops the
		 * scan: priorities 2, 3, 6 plus a new 5 give 2, 3, 5, 6. A command already present is
		 * ignored.
		 */
		public void addCommand(Command command)
		{
			if (!commands.contains(command))
			{
				boolean added = false;
				for (int i = 0;i < commands.size();i ++)
				{
					if (((Command)commands.elementAt(i)).getPriority() > command.getPriority())
					{
						commands.insertElementAt(command, i);
						added = true;
						break;
					}
				}
				if (!added)
				{
					commands.addElement(command);
				}
			}
		}
		
		/**
		 * Puts the new command at the old one's index so the list rows stay aligned, and relabels
		 * that row if the list is filled. Nothing changes if the old command is absent.
		 */
		public void replaceCommand(Command oldCommand, Command newCommand)
		{
			int index = -1;
			for(int i=0;i<commands.size();i++)
			{
				if (commands.elementAt(i) == oldCommand)
				{
					index = i;
					break;
				}
			}
			if(index != -1)
			{
				commands.setElementAt(newCommand, index);
				if (commandList.size() > 0)
				{
					commandList.set(index, newCommand.getLabel(), null);
				}
			}
		}
		
		public void removeCommand(Command command)
		{
			commands.removeElement(command);
		}
		
		public void setCommandListener(CommandListener commandListener)
		{
			this.commandListener = commandListener;
		}
		
		/**
		 * The list is rebuilt from the vector each time it opens, so its rows always match vector
		 * indices. Nothing happens if the list is already showing.
		 */
		public void showCommandList()
		{
			Display currentDisplay = Display.getDisplay(midlet);
			if (currentDisplay.getCurrent() != commandList)
			{
				refreshSoundCommands();
				
				if (commandList.size() > 0)
				{
					while(commandList.size() > 0)
					{
						commandList.delete(0);
					}
				}
				
				for (int i = 0;i < commands.size();i++)
				{
					commandList.append(((Command)commands.elementAt(i)).getLabel(), null);
				}
				currentDisplay.setCurrent(commandList);
			}
		}
		
		public void onListClosed()
		{
		}
		
		
		
		/**
		 * Because && binds before ||, the list's back command is handled whatever displayable sent
		 * it. A selection forwards the vector entry at the selected row to the listener, with this
		 * canvas as the displayable; the display is not changed here.
		 */
		public void commandAction(Command c, Displayable d)
		{
			if(d == commandList && c == List.SELECT_COMMAND || c == listBackCommand)
			{
				if(c != listBackCommand)
				{
					commandListener.commandAction((Command)commands.elementAt(commandList.getSelectedIndex()),this);
				}
				else
				{
					// Back runs the subclass hook, returns to this canvas and empties the list.
					onListClosed();
					Display.getDisplay(midlet).setCurrent(this);
					while(commandList.size() > 0)
					{
						commandList.delete(0);
					}
				}
			}
		}
	}
