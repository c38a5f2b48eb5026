/*
 * Runs the game as a full-screen MIDlet. One canvas paints either the game or a black screen with
 * a small animated loading bar, drawing into an offscreen image when the platform does not
 * double-buffer. initGame starts two threads that share the flags below. A loader thread repaints
 * the loading bar while the game is absent, paused or busy. A game thread builds the BattleScreen,
 * steps it with the elapsed milliseconds and repaints after each step. The field state goes from 0
 * while starting, to 1 once the game has started, to 2 when the game loop ends, and the loader
 * thread exits on 2.
 */
package com.ea.simsdj;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleScreen;

public final class main extends MIDlet implements CommandListener
{
  /**
   * Set on the first startApp call, so a later call is treated as a resume; it is also passed to
   * Display.getDisplay and game.start.
   */
  public main instance = null;
  public GameCanvas gameCanvas = null;
  public Display display = null;
  public BattleScreen game = null;
  /**
   * Becomes true only after game.start succeeds, is then replaced by each game.update result, and
   * is cleared by destroyApp; once false, the game loop exits.
   */
  public boolean running = false;
  public boolean paused = false;
  public boolean loading = false;
  /**
   * Both threads call serviceRepaints, so this flag makes a paint that begins while another is in
   * progress return at once.
   */
  public boolean painting = false;
  public int state = 0;
  /**
   * Value from 0 to 3 written by the loader thread; it picks which 15-pixel segment of the loading
   * bar is lit.
   */
  public int loadFrame = 0;
  /**
   * Canvas visibility as last seen by the game loop; a change from it triggers pauseApp or
   * resumeApp.
   */
  public boolean shown = false;
  public int peakFreeMemory = 0;
  public int lastFreeMemory = 0;


  class GameCanvas extends Canvas
  {

    public GameCanvas()
    {
      this.buffer = null;
      setFullScreenMode(true);
      // Without platform double buffering, paint draws into this screen-sized image and copies it
      // to the screen at the end, so partly drawn frames are never shown.
      if(!isDoubleBuffered())
      {
        buffer = Image.createImage(getWidth(), getHeight());
      }
    }

    public final void paint(Graphics g)
    {
      if(paused || painting)
      {
        return;
      }

      painting = true;

      Graphics target = null;
      if(buffer != null)
      {
        target = buffer.getGraphics();
      } else
      {
        target = g;
      }
      if(running && game != null)
      {
        // The game draws through the Graphics stored on its screen, so that reference must point
        // at this frame's target before drawLoading or draw runs.
        game.display.screen.graphics = target;
        if(loading)
        {
          game.drawLoading(loadFrame);
        } else
        {
          game.draw();
        }
      } else
      {
        int width = getWidth();
        int height = getHeight();
        target.setColor(0);
        target.fillRect(0, 0, width, height);
        if(loading)
        {
          target.setColor(0x808080);
          target.fillRect(0, height - 5, width, 5);
          target.setColor(0xffffff);
          // The lit segment starts at width/2 - 30 plus 15 per frame; at width 240 frames 0 to 3
          // start at x 90, 105, 120 and 135, so they step across a 60-pixel strip centred on the
          // screen.
          target.fillRect((width / 2 - 30) +15 * loadFrame, height - 5, 15, 5);
        }
      }
      if(game != null)
      {
        // memory usage overlay, switched off
        game.showMemory=false;
        if(game.showMemory && game.display.busyDepth == 0)
        {
          int totalMemory = (int)Runtime.getRuntime().totalMemory();
          int freeMemory = (int)Runtime.getRuntime().freeMemory();
          if(freeMemory > lastFreeMemory)
          {
            peakFreeMemory = freeMemory;
          }
          lastFreeMemory = freeMemory;
          int width = getWidth();
          target.setClip(0, 0, width, 20);
          target.setColor(0xff0000);
          target.fillRect(0, 0, width, 20);
          target.setColor(0xff);
          // The blue part covers peakFreeMemory/totalMemory of the width; for example 512 KB of
          // 1024 KB on a 240-pixel screen fills 120 pixels.
          target.fillRect(0, 0, (peakFreeMemory * width) / totalMemory, 20);
          target.setColor(0xffffff);
          // Anchor 24 is Graphics.TOP|RIGHT and 20 is TOP|LEFT, so the total sits at the right
          // edge and the other numbers are left-aligned.
          target.drawString((new StringBuffer()).append("").append(totalMemory / 1024).toString(), width, 0, 24);
          target.drawString((new StringBuffer()).append("").append(peakFreeMemory / 1024).toString(), (peakFreeMemory * width) / totalMemory, 0, 20);
          target.drawString((new StringBuffer()).append("").append(lastFreeMemory / 1024).toString(), 0, 0, 20);
        }
      }
      if(buffer != null)
      {
        g.drawImage(buffer, 0, 0, 20);
      }
      painting = false;
    }

    public final void forwardKey(int keyCode, boolean pressed)
    {
      // Keys are dropped until the game has started and while it is paused.
      if(!running || paused)
      {
        return;
      }
      if(game != null)
      {
        game.sendInput(keyCode, pressed);
      }
    }

    public final void keyPressed(int keyCode)
    {
      forwardKey(keyCode, true);
    }

    public final void keyReleased(int keyCode)
    {
      forwardKey(keyCode, false);
    }

    public Image buffer;

  }


  public final void startApp()
  {
    // Only the first call builds the game; later calls come after a pause, so they only show the
    // current screen again and resume.
    if(null == instance)
    {
      instance = this;

      // If initGame reports failure, the MIDlet destroys itself straight away.
      if(!initGame())
      {
        quit();
      }
    } else
    {
      display = Display.getDisplay(instance);
      Displayable current;
      if(null != (current = display.getCurrent()))
      {
        display.setCurrent(current);
      }
      resumeApp();
    }
  }

  /**
   * Only the first pause calls game.pause; repeated pauses do nothing.
   */
  public final void pauseApp()
  {
    if(!paused)
    {
      paused = true;
      if(game != null)
      {
        game.pause();
      }
    }
  }

  public final void resumeApp()
  {
    // Runs only after a pause, so game.resume is never called twice in a row.
    if(paused)
    {
      if(game != null)
      {
        game.resume();
      }
      paused = false;
    }
  }

  public final void destroyApp(boolean unconditional)
  {
    // Clearing running ends the game loop; the loader thread keeps running until state reaches 2.
    running = false;
    if(game != null)
    {
      game.stop();
      game = null;
    }
  }

  public final void commandAction(Command command, Displayable displayable)
  {
  }

  public final boolean initGame()
  {
    gameCanvas = new GameCanvas();
    // The canvas must be current before the threads start so their repaints reach the screen.
    display = Display.getDisplay(instance);
    display.setCurrent(gameCanvas);

    // repaints the loading bar while the game is missing, paused or busy
    Thread loaderThread = new Thread(new Runnable()
    {

      public void run()
      {
        try {
        int elapsed = 0;
        // Times are cut to int. A negative delta after wraparound counts as 0, and each step adds
        // at most 100 ms, so a long stall moves the animation forward by only one frame.
        int lastTime = (int)System.currentTimeMillis();
        do
        {
          if(state == 2)
          {
            return;
          }
          Thread.sleep(10L);

          int now = (int)System.currentTimeMillis();
          int delta = now - lastTime;
          lastTime = now;
          if(delta < 0)
          {
            delta = 0;
          }
          elapsed += min(delta, 100);
          // One frame per 100 ms, cycling through four frames: elapsed 350 gives frame 3, and 420
          // gives frame 0.
          loadFrame = (elapsed / 100) % 4;
          // The loading bar is drawn while there is no game or game screen yet, and while the app
          // is paused.
          if(game == null || game.display == null || paused)
          {
            loading = true;
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
          } else
          if(game.display.busyDepth != 0)
          {
            // While the game reports busy work, the bar is drawn only when some time has passed
            // since the busy period began and the canvas is visible.
            if(elapsed > 0 && gameCanvas.isShown())
            {
              loading = true;
              gameCanvas.repaint();
              gameCanvas.serviceRepaints();
            }
          } else
          {
            // Resetting elapsed makes each busy period start its animation from frame 0.
            loading = false;
            elapsed = 0;
          }
        } while(true);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
      }

    }
    );
    loaderThread.setPriority(Thread.NORM_PRIORITY);
    loaderThread.start();
    // main game loop
    Thread gameThread = new Thread(new Runnable()
    {

      public void run()
      {
        // This thread owns game creation, so the loader thread sees game as null until the
        // constructor returns.
        state = 0;
        int lastTime = (int)System.currentTimeMillis();
        try {
            if(game == null)
            {
              game = new BattleScreen();
              // If start fails, running stays false and the loop below exits on its first pass,
              // which leads to quit.
              if(game != null && game.start(instance))
              {
                running = true;
                state = 1;
              }
            }
            do
            {
              if(!running)
              {
                break;
              }
              int now = (int)System.currentTimeMillis();
              int delta = now - lastTime;
              if(delta < 0)
              {
                delta = 0;
              }
              lastTime = now;
              boolean visible = gameCanvas.isShown();
              // A hidden canvas pauses the game and a visible one resumes it. On the first pass
              // shown is false, so the resumeApp call does nothing unless a pause has already
              // happened.
              if(visible != shown)
              {
                if(shown)
                {
                  pauseApp();
                } else
                {
                  resumeApp();
                }
                shown = visible;
              }
              if(visible)
              {
                // update receives the milliseconds since the previous pass; a false result ends
                // the loop on the next check.
                running = game.update(delta);
                if(running && !paused)
                {
                  // A pending song start is handed to startSongClock before the frame is painted.
                  if(game.display.screen.songStartPending != 0)
                  {
                    game.startSongClock();
                  }
                  gameCanvas.repaint();
                  gameCanvas.serviceRepaints();
                }
              }
              // The game thread runs at maximum priority, so yielding lets the loader and UI
              // threads run.
              Thread.yield();
            } while(true);
         } catch(Throwable throwable) {
                throwable.printStackTrace();
         }
         // State 2 makes the loader thread return before the MIDlet is destroyed.
         state = 2;
         instance.quit();
       }

    }
    );
    gameThread.setPriority(Thread.MAX_PRIORITY);
    gameThread.start();
    // An initial paint shows the black loading screen while the threads are still starting.
    gameCanvas.repaint();
    gameCanvas.serviceRepaints();
    return true;
  }

  public final void quit()
  {
    destroyApp(true);
    notifyDestroyed();
  }

  public final void exitApp()
  {
    quit();
  }

  public static final int min(int i, int j)
  {
    // When the values are equal, j is returned, which is the same value.
    return i >= j ? j : i;
  }

}
