/*
 * Builds MicroEmulator's default device once so that tests can create a Game and step it frame by
 * frame. start() runs setUp() and then constructs a Game, and frames() calls Game.frame() the
 * given number of times. setUp() is synchronized and guarded by the static ready flag, so later
 * calls reuse the first device. It hands Common an EmulatorContext with a no-UI display, J2SE
 * input, display and fonts, and with resources looked up through Phone's class loader.
 */
import java.io.InputStream;
import java.util.ArrayList;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/*
 * Sets up MicroEmulator's default device the way org.microemu.app.Headless does, without starting
 * a MIDlet, so that the game's canvas, images and graphics work in plain JUnit.
 */
final class Phone {

    /**
     * Set only at the end of setUp(), so if initParams throws, the next call tries the whole setup
     * again.
     */
    private static boolean ready;

    /**
     * A new game on the device, as GameMIDlet makes it.
     */
    static Game start() {
        // The device must exist before the Game is constructed, since the Game's canvas, images
        // and graphics depend on it.
        setUp();
        return new Game();
    }

    /**
     * Runs n frames, as the game's thread does.
     */
    static void frames(int n) {
        for (int i = 0; i < n; i++) Game.frame();
    }

    private static synchronized void setUp() {
        if (ready) return;
        // Set before any of the display, input or font objects below are created, so they are made
        // under headless mode.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            // Receives the context itself, so this display can reach the other three members
            // through it.
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Phone is in the default package, so names resolve from the classpath root.
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Every platform request is reported as not handled.
                return false;
            }
        };
        ArrayList params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        // Passes "--rms memory" and the default device descriptor, and builds the device as a
        // J2SEDevice.
        new Common(context).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        ready = true;
    }
}
