/*
 * Reads application descriptor attributes into static GameState fields when constructed, then on
 * first start builds one GameScreen, makes it the current display and runs it on its own thread.
 * Pause is passed on to the screen. Destruction stops its track, calls GameState.persist(true) and
 * tells the platform the MIDlet has finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet
    extends MIDlet
{
    private GameScreen game;
    private Thread gameThread;

    public MainMIDlet()
    {
        // Each attribute is read in its own try block, so a missing or malformed attribute leaves
        // only that GameState field at its prior value and does not stop the others from being
        // read.
        try {GameState.version = this.getAppProperty("MIDlet-Version");} catch(Exception ex) {}

        try
        {
            int index = Integer.parseInt(this.getAppProperty("default-lang"));
            // Negative values are clamped to 0. A non-numeric value throws and leaves defaultLanguage
            // unchanged.
            GameState.defaultLanguage = (index >= 0) ? index : 0;
        }
        catch(Exception ex) {}

        try
        {
            String id = this.getAppProperty("gmg-string");
            if (id != null && id != "")
            {
                // The gmg-string attribute holds the name of another attribute, and that second
                // attribute's value becomes the more-games link.
                String message = this.getAppProperty(id);
                if (message != null && message.length() > 0)
                {
                    GameState.moreGamesUrl = message;
                }
            }
        }
        catch(Exception ex) {}

        try
        {
            String remove = this.getAppProperty("disable-wap");
            if (remove != null && remove.equals("true"))
            {
                System.out.println("AZA remove ma che cazz!");
                GameState.online = false;
            }
        }
        catch(Exception ex) {}

        try
        {
            if (this.getAppProperty("wow-publisher") != null)
            {
                this.getAppProperty("wow-publisher");
            }
        }
        catch(Exception ex) {}
    }

    public void startApp()
    {
        // The platform calls startApp again when the MIDlet resumes after pauseApp, so this null
        // check keeps a single screen and a single game thread.
        if (this.game == null)
        {
            GameState.persist(false);
            this.game = new GameScreen(this);
            Display.getDisplay(this).setCurrent(this.game);
            this.gameThread = new Thread(this.game);
            this.gameThread.start();
        }
    }

    public void pauseApp()
    {
        // Relies on startApp having already created the screen.
        this.game.pause();
    }

    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        this.game.stopTrack();

        GameState.persist(true);

        this.notifyDestroyed();
    }

    final void quit()
    {
        // Lets game code shut down through the same path the platform uses; the checked exception
        // is dropped.
        try {destroyApp(true);} catch (MIDletStateChangeException ex) {}
    }
}
