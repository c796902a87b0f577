import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * MicroEmulator without a window, set up as its Headless class does, with the MIDlet suite
 * started from the packaged JAD. Its display paints the current canvas into an image on every
 * repaint request, as the emulator's Swing display does, and keys go in as the emulator's input
 * method hands them on. The game is read through reflection: its classes come from the jar.
 */
final class Emulator implements EmulatorContext {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Emulator running;

    private final J2SEMutableImage screenImage = new J2SEMutableImage(176, 220);
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    private final Common common;
    volatile String platformRequest;
    private volatile int paints;
    /** The screens shown since the last start, each once in a row. */
    final List<Integer> shown = new ArrayList<>();

    private final DisplayComponent displayComponent = new DisplayComponent() {
        public void addDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public void removeDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public MutableImage getDisplayImage() {
            return screenImage;
        }

        public void repaintRequest(int x, int y, int width, int height) {
            Graphics g = screenImage.getImage().getGraphics();
            ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, x, y, width, height);
            g.dispose();
            paints++;
        }
    };

    private Emulator() {
        Logger.setLocationEnabled(false);
        common = new Common(this);
        String jad = System.getProperty("jad.file", "target/wordgame-1.0.0.jad");
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", new File(jad).getAbsolutePath())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** A first start: the record stores are empty. Waits for the main menu. */
    static Emulator start() {
        if (running == null) {
            running = new Emulator();
        }
        running.stop();
        MIDletBridge.getRecordStoreManager().deleteStores();
        running.launch();
        return running.toMainMenu();
    }

    /** The host ends the MIDlet, as closing the emulator does, and starts it again. */
    Emulator restart() {
        stop();
        launch();
        return toMainMenu();
    }

    private Emulator toMainMenu() {
        shown.clear();
        waitFor(() -> {
            if (shown.isEmpty() || shown.get(shown.size() - 1) != screen()) {
                shown.add(screen());
            }
            return screen() == 2;
        }, 10000);
        return this;
    }

    private void launch() {
        platformRequest = null;
        common.initMIDlet(true);
    }

    void stop() {
        if (midlet() != null) {
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    MIDlet midlet() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals("MainMIDlet") ? midlet : null;
    }

    Object game() {
        return field(midlet(), "game");
    }

    int screen() {
        return (Integer) get("screen");
    }

    BufferedImage picture() {
        return (BufferedImage) screenImage.getImage();
    }

    /**
     * Once the screen has slid in, as a user waits to see it, one key is pressed and let go;
     * returns once a frame has handled it and been painted, or the MIDlet has ended.
     */
    void key(int code) {
        waitFor(() -> (Integer) get("slide") <= 0, 3000);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        // the keys queue on the emulator's event thread: a call queued after them runs once they are in
        AtomicBoolean handedOn = new AtomicBoolean();
        display.getDisplay().callSerially(() -> handedOn.set(true));
        waitFor(() -> midlet() == null || handedOn.get(), 3000);
        waitFor(() -> midlet() == null || (Integer) get("action") == 0, 3000);
        if (midlet() != null) {
            frames(1);
        }
    }

    void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /**
     * From the drop phase (28): drops each letter into the column under the cursor once the last
     * one has landed, until the deck is empty and the game has ended (32).
     */
    void dropAll() {
        for (int drop = 0; drop < 60 && screen() == 28; drop++) {
            waitFor(() -> screen() != 28 || !landing(), 5000);
            if (screen() == 28) {
                key(DOWN);
            }
        }
        waitFor(() -> screen() == 32, 5000);
    }

    /** Whether a letter on the board is still moving to its cell. */
    boolean landing() {
        return (Boolean) call("hasPendingSlot");
    }

    /** Waits until every letter on the board has landed. */
    void settle() {
        waitFor(() -> !landing(), 5000);
    }

    /** Waits while the game paints the given number of frames. */
    void frames(int count) {
        int target = paints + count;
        waitFor(() -> paints >= target, 3000 + 200 * count);
    }

    /** Polls the condition; one that throws, while the MIDlet is starting, counts as false. */
    void waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception | AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError(e);
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A field of GameScreen or GameCanvas. */
    Object get(String name) {
        return field(game(), name);
    }

    /** A static field of GameState, as the running MIDlet's class loader has it. */
    Object state(String name) {
        try {
            return field(midlet().getClass().getClassLoader().loadClass("GameState"), name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of an id, as GameScreen.textFor gives it. */
    String text(int id) {
        return (String) call("textFor", id);
    }

    /** A method of GameScreen or GameCanvas, found by name and argument count. */
    Object call(String name, Object... args) {
        for (Class<?> c = game().getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(game(), args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static Object field(Object target, String name) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        platformRequest = url;
        return false;
    }
}
