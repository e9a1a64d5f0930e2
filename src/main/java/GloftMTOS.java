import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. Owns the single {@link MeteosCanvas} instance
 * and the MIDlet lifecycle hooks (pause / start / destroy).
 */
public class GloftMTOS extends MIDlet
{
    /**
     * Incremented once per constructor call, so the count is relative to this starting value
     * rather than to zero.
     */
    public static long instanceCount = -44739962589500707L;

    public static MeteosCanvas game;

    public static boolean exitLinkEnabled = false;
	
    public static String exitLink = "";
    
    public GloftMTOS()
	{
		instanceCount = instanceCount + 1;
	}
	
	protected void pauseApp()
	{
	}
	
	protected void startApp()
	{
        // startApp runs again after every resume, so the canvas is built only on the first call.
        if (game == null) {
			game = new MeteosCanvas(this);
		}
    }
	
	protected void destroyApp(boolean unconditional)
	{
		try
		{
			// Any exception from platformRequest is swallowed so that notifyDestroyed is still
			// reached.
			if (exitLinkEnabled)
			{
				platformRequest(exitLink);
			}
		}
		catch (Exception exception)
		{
		}
		notifyDestroyed();
	}
}
