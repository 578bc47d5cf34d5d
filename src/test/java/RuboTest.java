/*
 * Launches the Rubo MIDlet through MicroEmulator's Headless entry point in this JVM and checks its
 * behaviour only through what StoryCanvas paints, the player it holds and the messages the
 * emulator reports. Before each test, start clears two static flags, launches a new instance and
 * waits for the menu page. The tests then call keyPressed and pointerReleased directly. The page,
 * selected and clip helpers turn a painted frame or the canvas's private player back into numbers.
 * Emulator threads change state asynchronously, so await polls until a condition holds or ten
 * seconds pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Each test starts Rubo as MicroEmulator does (Headless, in this JVM), waits for the menu page and
 * drives StoryCanvas with the key codes and taps of the default device. What the screen shows is
 * read off a painted frame: each page and icon is a plain fill of its own colour.
 */
public class RuboTest {

    /**
     * Key codes as the canvas receives them; keyPressed is called directly, so no key mapping lies
     * between.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    /**
     * Static because the listener is registered once per class load; it gathers messages across
     * tests and only assertStoreOpenedAndEnded clears it. Vector's methods are synchronized, so
     * emulator threads can add while the test thread reads.
     */
    static final Vector<String> messages = new Vector<String>();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
    }

    Rubo midlet;
    StoryCanvas canvas;

    @Before
    public void start() throws Exception {
        // A new process starts with these cleared; here the JVM is shared between tests.
        VservManager.startMainApp = false;
        Rubo.isStartInstanceRunning = false;
        // The MIDlet left by the previous test, so the wait below can tell the new instance apart
        // from it.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclassloader", "system", "Rubo"});
        // Both parts are needed: the current MIDlet changes before its canvas is built.
        await(() -> MIDletBridge.getCurrentMIDlet() != before && ((Rubo) MIDletBridge.getCurrentMIDlet()).canvas != null);
        midlet = (Rubo) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        assertEquals("the intro page", 1, page());
        await(() -> page() == 2);
    }

    @Test
    public void startShowsIntroThenMenuWithReadHighlighted() throws Exception {
        assertEquals(0, selected());
        // A second startApp, as on resume, must reuse the canvas and keep it on the display.
        midlet.startApp();
        assertSame("a second startApp builds no second canvas", canvas, midlet.canvas);
        assertSame(canvas, midlet.display.getCurrent());
    }

    @Test
    public void menuHighlightMovesAndWraps() throws Exception {
        // Six icons, 0 to 5: DOWN from 5 wraps to 0 and UP from 0 wraps to 5.
        for (int i = 1; i <= 5; i++) {
            canvas.keyPressed(DOWN);
            assertEquals(i, selected());
        }
        canvas.keyPressed(DOWN);
        assertEquals(0, selected());
        canvas.keyPressed(UP);
        assertEquals(5, selected());
        canvas.keyPressed(UP);
        assertEquals(4, selected());
    }

    @Test
    public void readTurnsPagesSilently() throws Exception {
        canvas.keyPressed(FIRE);
        assertEquals(3, page());
        for (int i = 4; i <= 20; i++) {
            canvas.keyPressed(RIGHT);
            assertEquals(i, page());
        }
        // (110, 150) shows the navy next arrow on every other story page.
        assertFalse("no next arrow on the last page", shows(110, 150, 0x000080));
        canvas.keyPressed(RIGHT);
        assertEquals(20, page());
        // LEFT from page 3 leads back to the menu, page 2, with read highlighted again.
        for (int i = 19; i >= 2; i--) {
            canvas.keyPressed(LEFT);
            assertEquals(i, page());
        }
        assertEquals(0, selected());
        assertEquals("no sound", 0, clip());
    }

    @Test
    public void aboutAndHelpOpenFormsThatReturn() throws Exception {
        // With two DOWNs here and one in each loop pass, the first FIRE lands on About (3) and the
        // second on Help (4). The highlight therefore stays where it was after a form returns.
        canvas.keyPressed(DOWN);
        canvas.keyPressed(DOWN);
        String[] titles = {"About Us", "Help"};
        for (int i = 0; i < titles.length; i++) {
            canvas.keyPressed(DOWN);
            canvas.keyPressed(FIRE);
            await(() -> midlet.display.getCurrent() != canvas);
            Displayable form = midlet.display.getCurrent();
            assertEquals(titles[i], ((Form) form).getTitle());
            // Fires the form's OK command the way the emulator would, using the command object
            // read from the canvas.
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) field("okCommand"), form);
            await(() -> midlet.display.getCurrent() == canvas);
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // UP from read wraps to exit (5).
        canvas.keyPressed(UP);
        canvas.keyPressed(FIRE);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void lastPageOpensTheStoreAndEnds() throws Exception {
        canvas.keyPressed(FIRE);
        // 17 RIGHTs take page 3 to page 20, where FIRE opens the store.
        for (int i = 3; i < 20; i++) {
            canvas.keyPressed(RIGHT);
        }
        canvas.keyPressed(FIRE);
        assertStoreOpenedAndEnded();
    }

    @Test
    public void backKeyReturnsToMenu() throws Exception {
        canvas.keyPressed(FIRE);
        canvas.keyPressed(RIGHT);
        canvas.keyPressed(RIGHT);
        assertEquals(5, page());
        canvas.keyPressed(BACK);
        assertEquals(2, page());
        assertEquals(0, selected());
    }

    @Test
    public void tapsSelectIconsTurnPagesAndOpenTheStore() throws Exception {
        // (100, 10) lies on the read icon, whose highlight spot is (100, 15).
        canvas.pointerReleased(100, 10);
        assertEquals(3, page());
        for (int i = 4; i <= 20; i++) {
            // (120, 150) is the next-arrow area and (5, 150) the previous one.
            canvas.pointerReleased(120, 150);
            assertEquals(i, page());
        }
        canvas.pointerReleased(5, 150);
        assertEquals(19, page());
        canvas.pointerReleased(120, 150);
        canvas.pointerReleased(64, 100);
        assertStoreOpenedAndEnded();
    }

    @Test
    public void listenPlaysEachPagesClip() throws Exception {
        // Listen is icon 1; story page n plays clip n - 2, so page 3 plays clip 1 and page 19
        // plays clip 17.
        canvas.keyPressed(DOWN);
        canvas.keyPressed(FIRE);
        assertEquals(3, page());
        assertEquals(1, clip());
        canvas.keyPressed(RIGHT);
        assertEquals(4, page());
        assertEquals(2, clip());
        canvas.keyPressed(LEFT);
        assertEquals(1, clip());
        canvas.keyPressed(LEFT);
        assertEquals(2, page());
        assertEquals("back on the menu page", 0, clip());
        canvas.keyPressed(FIRE);
        assertEquals(1, clip());
        canvas.keyPressed(BACK);
        assertEquals(2, page());
        assertEquals(0, clip());
        canvas.keyPressed(FIRE);
        for (int i = 4; i <= 19; i++) {
            canvas.keyPressed(RIGHT);
        }
        assertEquals(17, clip());
        canvas.keyPressed(RIGHT);
        assertEquals(20, page());
        assertEquals("no clip on the last page", 0, clip());
    }

    @Test
    public void autoPlayTurnsPagesAsClipsEnd() throws Exception {
        canvas.keyPressed(DOWN);
        canvas.keyPressed(DOWN);
        canvas.keyPressed(FIRE);
        assertEquals(1, clip());
        // LEFT then RIGHT comes back to page 3 and must not turn the page by itself.
        canvas.keyPressed(LEFT);
        canvas.keyPressed(RIGHT);
        assertEquals(3, page());
        // Page 4 with clip 2 means clip 1's end turned the page.
        await(() -> page() == 4 && clip() == 2);
        canvas.keyPressed(BACK);
        assertEquals(2, page());
        assertEquals(0, clip());
        canvas.keyPressed(FIRE);
        canvas.pointerReleased(120, 150);
        assertEquals(2, page());
        assertEquals(0, clip());
        canvas.keyPressed(FIRE);
        await(() -> page() == 19 && clip() == 17);
        await(() -> page() == 20);
        assertEquals(0, clip());
    }

    @Test
    public void hidingStopsTheSoundAndShowingPlaysThePageAgain() throws Exception {
        canvas.keyPressed(DOWN);
        canvas.keyPressed(FIRE);
        canvas.keyPressed(RIGHT);
        // Hiding stops the player; showing plays the current page's clip again, here clip 2 on
        // page 4.
        canvas.hideNotify();
        assertEquals(0, clip());
        canvas.showNotify();
        assertEquals(2, clip());
        canvas.keyPressed(BACK);
        canvas.keyPressed(DOWN);
        canvas.keyPressed(FIRE);
        await(() -> page() == 4);
        canvas.hideNotify();
        // Gives the emulator's threads time to turn a page while hidden.
        Thread.sleep(600);
        assertEquals("no page turns while hidden", 4, page());
        canvas.showNotify();
        assertEquals(2, clip());
        await(() -> page() == 5 && clip() == 3);
    }

    private void assertStoreOpenedAndEnded() throws Exception {
        await(() -> !messages.isEmpty());
        // The store launch is reported as a message whose text ends with the store URL. Failures
        // print all messages.
        assertTrue(String.valueOf(messages), String.valueOf(messages.lastElement()).endsWith(midlet.storeUrl));
        // Cleared so a later wait for a message sees only new ones.
        messages.removeAllElements();
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** The clip playing now, told by its length: each clip has one of its own; 0 when none plays. */
    int clip() throws Exception {
        Player player = (Player) field("player");
        // No player, or one that is paused or ended, counts as silence (0).
        if (player == null || player.getState() != Player.STARTED) {
            return 0;
        }
        for (int n = 1; n <= 17; n++) {
            // Each resource clip goes through the replacement Manager, and its duration is
            // compared with the playing one. -1 means a clip is playing but matched none.
            if (Manager.createPlayer(getClass().getResourceAsStream("/sound/" + n + ".amr"), "audio/amr").getDuration() == player.getDuration()) {
                return n;
            }
        }
        return -1;
    }

    /** The page on screen, as its image number: the colour of a spot that no icon covers. */
    int page() throws Exception {
        // (10, 60) is a spot no icon covers, so its colour is the page's own. Page images are
        // loaded again on every call, and 0 means none matched.
        int shown = pixel(frame(), 10, 60);
        for (int n = 1; n <= 20; n++) {
            if (pixel(Image.createImage("/" + n + ".jpg"), 10, 60) == shown) {
                return n;
            }
        }
        return 0;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 10 s for what the emulator's threads do. */
    static void await(Condition condition) throws Exception {
        // Polls every 20 ms. The condition is checked once more after the loop, so the assertion
        // reflects the final state even if time ran out.
        for (long end = System.currentTimeMillis() + 10000; !condition.holds() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(condition.holds());
    }

    /** The highlighted menu icon: 0 read, 1 listen, 2 auto, 3 about, 4 help, 5 exit; -1 none. */
    int selected() throws Exception {
        // One spot per icon: read, listen and auto down the right side, then about, help and exit
        // along the bottom.
        int[][] spots = {{100, 15}, {100, 47}, {100, 79}, {38, 148}, {73, 148}, {108, 148}};
        int found = -1;
        for (int i = 0; i < spots.length; i++) {
            if (shows(spots[i][0], spots[i][1], 0xFFA500)) {
                // Fails if a second spot is also orange.
                assertEquals("one icon highlighted", -1, found);
                found = i;
            }
        }
        return found;
    }

    boolean shows(int x, int y, int rgb) throws Exception {
        return pixel(frame(), x, y) == rgb;
    }

    Image frame() {
        // Paints off screen at the device's 128 by 160 size, so frames are read without the
        // emulator's display.
        Image frame = Image.createImage(128, 160);
        canvas.paint(frame.getGraphics());
        return frame;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so results compare with 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared in StoryCanvas itself; setAccessible allows
        // reading the private ones.
        Field field = StoryCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }
}
