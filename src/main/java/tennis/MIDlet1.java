/*
 * Runs the game as a MIDP application: startApp shows the canvas built with this application, and
 * handleCommand ends it on an EXIT-type command.
 */
package tennis;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet
{
  private Display display = Display.getDisplay (this);
  public TennisCanvas canvas = new TennisCanvas (this);
  
  
  public void handleCommand(Command command, Displayable d)
  { if (command.getCommandType () == Command.EXIT)
      exit ();
  }


  public void startApp() 
  {
    // Any exception from setCurrent is caught and dropped, so startApp never throws.
    try
    {
      display.setCurrent (canvas);
    }
    catch (Exception e) { }
  } 
  

  public void pauseApp() 
  {
    notifyPaused();
  }


  public void destroyApp(boolean unconditional) 
  {
    notifyDestroyed();
  }


  public static void initialize()
  {
  }


  public void exit() 
  {
    notifyDestroyed();
  }
}
