import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving the frame loop (as the exit dialog's yes does) runs destroyApp and the MIDlet ends. */
public class ExitTest
{
    @Test
    public void theExitDialogsYesEndsTheMidletThroughDestroyApp()
    {
        // Setting the exit link and its flag here makes the exit dialog take its link branch.
        Phone.start();
        Phone.set("GloftMTOS", "exitLink", "http://127.0.0.1/");
        Phone.set("GloftMTOS", "exitLinkEnabled", true);
        Phone.set("Widget", "lastDialog", 2);
        Phone.onFrame(() -> Phone.call(Phone.call("Widget", "dialogList"), "setSelected", 0));
        // resolveDialog acts on the dialog when a confirm key is down
        Phone.onFrame(() -> {
            Phone.set("MeteosCanvas", "keysHeld", 0x10);
            return Phone.call("Widget", "resolveDialog");
        });
        // Once running is false the frame loop has ended, and the MIDlet should then leave.
        assertFalse(Phone.b("MeteosCanvas", "running"));
        Phone.until(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftMTOS"), 10000);
    }
}
