package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: runs the game in MicroEmulator's Headless host inside the test JVM (one game per
 * JVM: surefire forks a JVM for each test class), sends keys, reads what is drawn and the game's
 * own state.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started = false;

    private Phone() {
    }

    /** Starts the free build, the one the program ships as. */
    static void start() throws Exception {
        start(false);
    }

    /**
     * Starts the game once per JVM; paid sets the billing stand-in active before the game asks it,
     * which only test code does.
     */
    static synchronized void start(boolean paid) throws Exception {
        if (started) {
            return;
        }
        started = true;
        if (paid) {
            GameSession session = new GameSession();
            set(GameSession.class, session, "active", true);
            set(BpiBillScreen.class, null, "session", session);
        }
        final String jad = new File("src/main/jad/game.jad").getAbsolutePath();
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                        "--propertiesjad", jad, "app.Launcher"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MIDletBridge.getCurrentMIDlet() instanceof app.Launcher && screen() != null;
            }
        }, 20000);
    }

    static AppContext context() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet instanceof AppMidlet ? (AppContext) get(AppMidlet.class, midlet, "context") : null;
    }

    /** The screen the canvas shows, or null while none has entered. */
    static BaseScreen screen() throws Exception {
        AppContext context = context();
        return context == null ? null : (BaseScreen) get(AppCanvas.class, context, "current");
    }

    /** The menu screen's mode, or null when another screen is shown. */
    static String mode() throws Exception {
        BaseScreen screen = screen();
        return screen instanceof GameScreen ? (String) get(GameScreen.class, screen, "mode") : null;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases a key, waits until the game has handled both and their messages, then
     * lets a tick pass.
     */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        settle();
        if (display() == null) {
            return; // the key ended the MIDlet
        }
        display().keyReleased(key);
        settle();
        AppContext context = context();
        if (context != null) {
            Thread.sleep((Integer) get(AppCanvas.class, context, "period"));
            synchronized (get(AppCanvas.class, context, "lock")) {
                // the tick that began meanwhile has finished
            }
        }
    }

    /**
     * Waits until the host has delivered the events sent so far, and the canvas has dispatched
     * the messages they queued.
     */
    static void settle() throws Exception {
        if (display() == null) {
            return;
        }
        final java.util.concurrent.CountDownLatch delivered = new java.util.concurrent.CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                delivered.countDown();
            }
        });
        delivered.await(5, java.util.concurrent.TimeUnit.SECONDS);
        AppContext context = context();
        if (context != null) {
            final java.util.Vector<?> queue = (java.util.Vector<?>) get(AppCanvas.class, context, "messages");
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return queue.isEmpty();
                }
            }, 5000);
            synchronized (get(AppCanvas.class, context, "lock")) {
                // the tick that took the messages has finished with them
            }
        }
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /** Holds a key down for the given time. */
    static void hold(int key, long millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(100);
    }

    /** What the game draws now. */
    static Image shot() {
        Image image = Image.createImage(240, 320);
        display().paint(image.getGraphics());
        return image;
    }

    static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (NullPointerException e) {
                // the state asked for does not exist yet
            }
            Thread.sleep(20);
        }
        fail("condition not met within " + millis + " ms");
    }

    /** Waits up to 5 s for the condition. */
    static void eventually(Callable<Boolean> condition) throws Exception {
        waitUntil(condition, 5000);
    }

    /** Waits until the menu screen shows the mode. */
    static void waitForMode(final String mode) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return mode.equals(mode());
            }
        }, 15000);
    }

    /** Plays the logo, answers the sound question with the given row and leaves the splash. */
    static void toMainMenu(int soundRow) throws Exception {
        waitForMode("snf");
        Thread.sleep(300);
        press(soundRow == 0 ? UP : DOWN);
        press(FIRE);
        waitForMode("sp");
        press(FIRE);
        waitForMode("mm");
        Thread.sleep(300);
    }

    /** The main menu's entry codes, as listed now. */
    static byte[] menuList() throws Exception {
        return ((byte[][]) get(GameScreen.class, screen(), "sequences"))[(Byte) get(GameScreen.class, screen(), "seqIndex")];
    }

    /** In the main menu: moves the cursor to the entry with the code and chooses it. */
    static void choose(int code) throws Exception {
        waitForMode("mm");
        for (int i = 0; menuList()[(Integer) get(GameScreen.class, screen(), "cursor")] != code; i++) {
            if (i > menuList().length) {
                fail("entry " + code + " is not listed");
            }
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitForTrialScreen() throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() instanceof BpiBillScreen;
            }
        }, 5000);
    }

    /** The level screen shown, or null. */
    static LevelScene level() throws Exception {
        BaseScreen screen = screen();
        return screen instanceof LevelScene ? (LevelScene) screen : null;
    }

    /** LevelScene's state: 4 intro, 6 ready, 7 go, 8 curtain, 9 playing, 10 won, 11 lost, 16 retry. */
    static int levelState() throws Exception {
        return ((Byte) get(LevelScene.class, level(), "state")).intValue();
    }

    static void waitForLevelState(final int state, long millis) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return level() != null && levelState() == state;
            }
        }, millis);
    }

    /** From a level's intro panel: fire, then skip the count-in with the right soft key. */
    static void skipToPlay() throws Exception {
        waitForLevelState(4, 15000);
        press(FIRE);
        waitForLevelState(6, 3000);
        press(RIGHT_SOFT);
        waitForLevelState(9, 5000);
    }

    /** An int field of the level screen. */
    static int num(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) field(name)).booleanValue();
    }

    /** The level's sprite at the index of its actors array. */
    static AnimatedSprite actor(int index) throws Exception {
        return ((AnimatedSprite[]) field("actors"))[index];
    }

    /** Waits until the level's int field has the value. */
    static void waitForNum(final String name, final int value, long millis) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num(name) == value;
            }
        }, millis);
    }

    /** A short key stroke: pressed for 10 ms, then let go. */
    static void stroke(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(10);
        display().keyReleased(key);
    }

    /** Presses fire for 10 ms as soon as the level's int field takes anew a value in low..high. */
    static void fireWhen(String name, int low, int high, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int last = num(name);
        while (true) {
            if (System.currentTimeMillis() > end) {
                fail(name + " reaches " + low + ".." + high);
            }
            int now = num(name);
            if (now != last && now >= low && now <= high) {
                stroke(FIRE);
                return;
            }
            last = now;
            Thread.sleep(2);
        }
    }

    /** A level is shown and in play. */
    static boolean playing() throws Exception {
        return level() != null && levelState() == 9;
    }

    /** Presses and releases a key without waiting, for players that time their keys by the state. */
    static void tap(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
    }

    /** The key that holdOnly holds down, 0 for none. */
    static int held = 0;

    /** Holds the key (0 for none), letting go of the one held before. */
    static void holdOnly(int key) {
        if (held != key) {
            if (held != 0) {
                display().keyReleased(held);
            }
            if (key != 0) {
                display().keyPressed(key);
            }
            held = key;
        }
    }

    /** A field of the level screen, read through its class between two ticks. */
    static Object field(String name) throws Exception {
        synchronized (get(AppCanvas.class, context(), "lock")) {
            return get(level().getClass(), level(), name);
        }
    }

    /**
     * In the paid build's main menu: opens every game at every difficulty, then plays the game at
     * the difficulty through the arcade (list, difficulty, intro scene) up to its intro panel.
     */
    static void openArcadeGame(int game, int difficulty) throws Exception {
        for (int d = 0; d < 3; d++) {
            context().updateLevel(11, d);
        }
        choose(2);
        waitForMode("ar");
        while (context().screen.cursor != game) {
            press(DOWN);
        }
        press(FIRE);
        waitForMode("arl");
        while (context().screen.cursor != difficulty) {
            press(DOWN);
        }
        press(FIRE);
        if (game != 3 && game != 7) {
            waitForMode("api");
            Thread.sleep(200);
            press(FIRE);
        }
        waitForLevelState(game == 3 || game == 7 ? 3 : 4, 10000);
    }

    /**
     * After an arcade level has ended (won, or lost and its retry list shown): leaves to the
     * arcade's game list, then to the main menu.
     */
    static void backToMenuAfterLevel() throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "ar".equals(mode()) || (level() != null && levelState() == 16);
            }
        }, 15000);
        if (level() != null) {
            press(DOWN, FIRE);
            waitForMode("ar");
        }
        press(RIGHT_SOFT);
        waitForMode("mm");
    }

    /** Sets the game thread's tick period, 50 ms as shipped; tests of long games may run faster. */
    static void setTickPeriod(int millis) throws Exception {
        set(AppCanvas.class, context(), "period", millis);
    }

    static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
