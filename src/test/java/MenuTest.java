/*
 * Starts FootballCareer to its menu and walks it: UP from the first item wraps to the last, the
 * sound and vibration items toggle both the setting and their label, and Exit ends the canvas
 * thread and replaces the running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start job: FootballCareer starts to its menu; arrows move, the toggles change, Exit ends it. */
public class MenuTest
{
    private static String label (Object canvas, int item) throws Exception
    {
        // menuItem maps a menu position to an index into messages, so the label follows the
        // current toggle state.
        return ((String[])Emulator.get (canvas, "messages"))[(Integer)Emulator.call (canvas, "menuItem", item)];
    }

    @Test
    public void menuMovesTogglesAndExits() throws Exception
    {
        Object canvas = Emulator.start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals ("Keepy-uppy", label (canvas, 0));
        assertEquals (0, Emulator.get (canvas, "menuIndex"));

        Emulator.tap (Emulator.UP);
        // UP from item 0 wraps round to item 7, the last one.
        assertEquals (7, Emulator.get (canvas, "menuIndex"));
        Emulator.tap (Emulator.DOWN);
        Emulator.choose (5);
        assertEquals (0, Emulator.call ("GameEvents", "getVolume", 0));
        assertEquals ("Sound off", label (canvas, 5));
        Emulator.tap (Emulator.FIRE);
        // A second FIRE on the same item flips the volume back to 100 and the label to on.
        assertEquals (100, Emulator.call ("GameEvents", "getVolume", 0));
        assertEquals ("Sound on", label (canvas, 5));

        Emulator.choose (6);
        assertEquals (false, Emulator.get (canvas, "vibrationEnabled"));
        assertEquals ("Vibration off", label (canvas, 6));

        Emulator.choose (7);
        // Exit is expected to end the canvas thread; the short sleep then gives the MIDlet time to
        // be replaced before the check.
        Emulator.await (canvas, "thread", null, 2000);
        Thread.sleep (200);
        assertNotSame (midlet, MIDletBridge.getCurrentMIDlet());
    }
}
