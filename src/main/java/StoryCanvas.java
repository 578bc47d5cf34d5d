/*
 * Shows a picture story of 20 page images and drives it from keys, touch, a frame thread and audio
 * events. In state 0 the first image is shown for about 30 frames of the run loop. The canvas then
 * moves to state 1 at pageIndex 1, the menu page, where menuSelection picks Read, Listen, Auto,
 * About, Help or Exit. Story pages run from pageIndex 2 to 18. Listen and Auto play
 * /sound/(pageIndex-1).amr for each page, and in Auto playerUpdate turns the page at end of media.
 * Activating the last page opens midlet.storeUrl and ends the app. The run thread repaints every
 * frameDelay ms while the canvas is shown and waits on the canvas monitor while it is hidden.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class StoryCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

    private Rubo midlet;
    private int screenWidth;
    private int screenHeight;
    /* 0 intro screen; 1 story pages */
    private int state;
    /**
     * pageIndex n shows /(n+1).jpg, so pageIndex 0 to 19 covers /1.jpg to /20.jpg, and pageCount -
     * 1 (19) is the last page.
     */
    private int pageCount = 20;
    private Image pageImage;
    private Thread thread;
    private boolean running;
    /** delay between frames in ms */
    private int frameDelay = 100;

    private Image autoActive;
    private Image autoIdle;
    private Image readActive;
    private Image readIdle;
    private Image listenActive;
    private Image listenIdle;
    private Image nextIcon;
    private Image prevIcon;
    private Image aboutIdle;
    private Image aboutActive;
    private Image exitIdle;
    private Image exitActive;
    private Image helpIdle;
    private Image helpActive;
    /**
     * This is the top of the Read button; Listen and Auto are stacked below it.
     */
    private int menuY;
    /**
     * The values are 0 Read, 1 Listen, 2 Auto, 3 About, 4 Help and 5 Exit. It is changed only on
     * the menu page and stays set while reading, where 0 to 2 act as the reading mode.
     */
    private int menuSelection = 0;
    private int initialSelection = 0;
    private int pageIndex = 0;
    /** counts frames on the intro screen */
    private int delayCounter = 0;
    /**
     * The About and Help forms share this command; commandAction puts the canvas back when it
     * fires.
     */
    private Command okCommand = new Command("OK", Command.OK, 0);
    private Player player;
    private VolumeControl volumeControl;

    public StoryCanvas(Rubo midlet) {
        this.midlet = midlet;

        setFullScreenMode(true);
        // Any failed load is swallowed, and that image field stays null.
        try {
            pageImage = Image.createImage("/" + (pageIndex + 1) + ".jpg");

            autoActive = Image.createImage("/auto.png");
            autoIdle = Image.createImage("/auto1.png");
            readActive = Image.createImage("/read.png");
            readIdle = Image.createImage("/read1.png");
            listenActive = Image.createImage("/listen.png");
            listenIdle = Image.createImage("/listen1.png");
            nextIcon = Image.createImage("/next.png");
            prevIcon = Image.createImage("/prev.png");
            aboutIdle = Image.createImage("/about1.png");
            aboutActive = Image.createImage("/about.png");
            exitIdle = Image.createImage("/exit1.png");
            exitActive = Image.createImage("/exit.png");
            helpIdle = Image.createImage("/help1.png");
            helpActive = Image.createImage("/help.png");
        } catch (Exception e) {
        }
        // Layout uses a fixed 128x160 size rather than getWidth and getHeight, and sizeChanged
        // ignores changes, so every position assumes that size.
        screenWidth = 128;
        screenHeight = 160;
        menuY = 3;
        initialSelection = 0;
        state = 0;
    }

    protected final void sizeChanged(int width, int height) {
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                g.drawImage(pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawImage(pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Render the menu.
                if (pageIndex == 1) {
                    if (menuSelection == 0) {
                        g.drawImage(readActive, screenWidth - autoActive.getWidth() - 5, menuY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(readIdle, screenWidth - autoActive.getWidth() - 5, menuY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (menuSelection == 1) {
                        g.drawImage(listenActive, screenWidth - autoActive.getWidth() - 5, (menuY + readActive.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(listenIdle, screenWidth - autoActive.getWidth() - 5, (menuY + readActive.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
                    }
                    if (menuSelection == 2) {
                        g.drawImage(autoActive, screenWidth - autoActive.getWidth() - 5, (menuY + readActive.getHeight() + 2 + listenActive.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(autoIdle, screenWidth - autoActive.getWidth() - 5, (menuY + readActive.getHeight() + 2 + listenActive.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
                    }
                    if (menuSelection == 3) {
                        g.drawImage(aboutActive, screenWidth - aboutActive.getWidth() * 3 - 15, screenHeight - aboutActive.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(aboutIdle, screenWidth - aboutActive.getWidth() * 3 - 15, screenHeight - aboutActive.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (menuSelection == 4) {
                        g.drawImage(helpActive, screenWidth - (helpIdle.getWidth() << 1) - 10, screenHeight - helpIdle.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(helpIdle, screenWidth - (helpActive.getWidth() << 1) - 10, screenHeight - helpIdle.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (menuSelection == 5) {
                        g.drawImage(exitActive, screenWidth - exitIdle.getWidth() - 5, screenHeight - exitIdle.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(exitIdle, screenWidth - exitIdle.getWidth() - 5, screenHeight - exitIdle.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // In Read and Listen, the previous arrow appears from pageIndex 2 onward, and the
                // next arrow appears only while pageIndex is below 19.
                if ((menuSelection == 0 || menuSelection == 1) && pageIndex > 1) {
                    g.drawImage(prevIcon, 1, screenHeight - prevIcon.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
                    if (pageIndex < pageCount - 1) {
                        g.drawImage(nextIcon, screenWidth - nextIcon.getWidth() - 1, screenHeight - nextIcon.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Auto draws a single arrow at bottom right. pointerReleased treats a tap there as
                // a return to the menu page.
                if (menuSelection == 2 && pageIndex != 1) {
                    g.drawImage(prevIcon, screenWidth - prevIcon.getWidth() - 1, screenHeight - prevIcon.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
                }

                break;
        }
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();
        // The loop keeps running only while the thread field still refers to this thread.
        while (thread == currentThread) {
            if (running) {
                switch (state) {
                    case 0:
                        // Show the intro logo for a number of frames, then
                        // proceed to the menu.
                        if (delayCounter < 30) {
                            delayCounter++;
                        } else {
                            delayCounter = 0;
                            state = 1;
                            pageIndex = 1;
                            try {
                                pageImage = Image.createImage("/" + (pageIndex + 1) + ".jpg");
                            } catch (Exception e) {
                            }
                        }
                        break;
                }
                waitFor(frameDelay);  // this should be repaint rate
                repaint();

            } else {
                // While hidden, the loop blocks here until showNotify calls notify.
                waitFor(0);
            }
        }
    }

    /** waits the given ms, waits until notified on 0 unless running, wakes the waiting loop on -1 */
    private void waitFor(int s) {
        try {
            synchronized (this) {
                if (s == 0) {
                    // Checked under the lock, so a showNotify between the loop's check and here is
                    // not missed.
                    if (!running) {
                        wait();
                    }
                } else if (s == -1) {
                    notify();
                } else {
                    // A timed wait is used instead of a sleep so that a notify from showNotify can
                    // end a frame early.
                    wait(s);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * This also runs when the canvas comes back from the About or Help form. It starts the loop
     * thread only once and wakes it from its wait. It replays the current page's clip in Listen or
     * Auto, because hideNotify stopped it; the menu page and the last page have no clip.
     */
    public final void showNotify() {
        running = true;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        waitFor(-1);
        if ((menuSelection == 1 || menuSelection == 2) && pageIndex != pageCount - 1 && pageIndex > 1) {
            playSound(pageIndex - 1);
        }
    }

    /**
     * It uses the same monitor as waitFor, so a change to running cannot slip between the loop's
     * check and its wait.
     */
    public final synchronized void hideNotify() {
        running = false;
        stopSound();
    }

    /**
     * Acts on the current pageIndex and menuSelection. On the last page it opens the store URL and
     * calls destroy. About and Help show a Form, and Exit calls destroy. On the menu page, Read,
     * Listen and Auto move to pageIndex 2.
     */
    private void activate() {
        if (pageIndex == pageCount - 1) {
            try {
                midlet.platformRequest(midlet.storeUrl);
                midlet.destroy();
            } catch (Exception ex) {
            }
        }
        // menuSelection can only reach 3 to 5 on the menu page, because only there do UP, DOWN and
        // the bottom-row taps change it.
        if (menuSelection == 3) {
            Form aboutForm = new Form("About Us");
            aboutForm.append("Developer Name : Sample Studio Pvt. Ltd.\n\nApplication Name : Marathi Kids Story Tahanlela Kawla\n\nApp Version : V1.0\n\nLanguage : Marathi\n\nVoice Over : Yes\n\nWe are a Mobile Application Developer and Publishers our strength and breath lies in kids. We develop only for kids games, stories, music, learning methods and many other ways to keep them engaged with fun filled learning experience. We also want to re-deliver rich Indian heritage and culture to new age kids with new age media. For more details please contact us at: http://www.sample-studio.example");
            aboutForm.addCommand(okCommand);
            aboutForm.setCommandListener(this);
            midlet.display.setCurrent(aboutForm);
            return;
        }
        if (menuSelection == 4) {
            Form helpForm = new Form("Help");
            helpForm.append("Story Options:\na.Read Story (No Voice Over and Manual Scroll)\n\nb.Listen Story (With Voice Over and Manual Scroll)\n\nc.AutoPlay Story (With Voice Over and Auto Scroll)\n\nKeys:\nLEFT: For previous screen\n\nRIGHT: For Next Screen");
            helpForm.addCommand(okCommand);
            helpForm.setCommandListener(this);
            midlet.display.setCurrent(helpForm);
            return;
        }
        if (menuSelection == 5) {
            midlet.destroy();
            return;
        }
        if (pageIndex == 1) {
            pageIndex++;
            try {
                pageImage = Image.createImage("/" + (pageIndex + 1) + ".jpg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // pageIndex is now 2, which is never pageCount - 1 when there are 20 pages, so Listen
            // and Auto start clip 1.
            if ((menuSelection == 1 || menuSelection == 2) && pageIndex != pageCount - 1) {
                playSound(pageIndex - 1);
            }
        }
    }

    /**
     * Putting the canvas back on screen triggers showNotify, which resumes the thread and the
     * clip.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            midlet.display.setCurrent(midlet.canvas);
        }
    }

    /**
     * It shares a monitor with hideNotify and playerUpdate, so a page turn from a key cannot
     * interleave with one from end of media.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (state == 1) {
            // UP and DOWN move through 0 to 5 and wrap, and only on the menu page. DOWN from 5
            // gives 0, and UP from 0 gives 5.
            if (getGameAction(keyCode) == Canvas.DOWN && (pageIndex == 1)) {
                if (menuSelection < 5) {
                    menuSelection++;
                } else {
                    menuSelection = 0;
                }
            }
            if (getGameAction(keyCode) == Canvas.UP && (pageIndex == 1)) {
                if (menuSelection > 0) {
                    menuSelection--;
                } else {
                    menuSelection = 5;
                }
            }
            // Key code -5 activates, as FIRE does.
            if (getGameAction(keyCode) == Canvas.FIRE || keyCode == -5) {
                activate();
            } else if (getGameAction(keyCode) == Canvas.LEFT) {
                // Auto ignores LEFT. In Read or Listen, LEFT from pageIndex 2 goes back to the
                // menu page, and there the clip is stopped.
                if ((menuSelection == 0 || menuSelection == 1) && pageIndex > 1) {
                    pageIndex--;

                    try {
                        pageImage = Image.createImage("/" + (pageIndex + 1) + ".jpg");
                    } catch (Exception e) {
                    }
                    if (menuSelection == 1 || menuSelection == 2) {
                        if (pageIndex >= 2) {
                            playSound(pageIndex - 1);
                        } else if (pageIndex == 1) {
                            stopSound();
                        }
                    }

                }
            } else if (getGameAction(keyCode) == Canvas.RIGHT) {
                // RIGHT does nothing on the menu page, where FIRE is used to advance. From
                // pageIndex 18 it moves to 19 and stops the clip; at 19 it stays put.
                if ((menuSelection == 0 || menuSelection == 1) && (pageIndex != 1)) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                    }
                    if (menuSelection == 1 || menuSelection == 2) {
                        if (pageIndex != pageCount - 1) {
                            playSound(pageIndex - 1);
                        } else {
                            stopSound();
                        }
                    }
                    try {
                        pageImage = Image.createImage("/" + (pageIndex + 1) + ".jpg");
                    } catch (Exception e) {
                    }
                }
            }

            // Returns to the menu page from any story page and stops the clip. pointerReleased
            // sends this code to leave Auto.
            if (keyCode == -7 && pageIndex != 1) {
                pageIndex = 1;

                try {
                    pageImage = Image.createImage("/" + (pageIndex + 1) + ".jpg");
                } catch (Exception e) {
                }
                stopSound();
            }
        }
        repaint();
    }

    protected final void keyReleased(int keyCode) {
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Maps taps to the same actions as keys, using paint's fixed layout. The checks run in order,
     * and one tap can match more than one of them.
     */
    public final void pointerReleased(int x, int y) {
        System.out.println("Pointer pressed x: " + x + "y: " + y);
        System.out.println("Pointer pressed x: " + (prevIcon.getWidth() + 10) + "y: " + (screenHeight - prevIcon.getHeight()));
        // All three bottom hit boxes use aboutActive's width with paint's spacing. The band covers
        // the bottom icon height plus 10 px.
        if (pageIndex == 1 && y >= screenHeight - helpIdle.getHeight() - 10) {
            if (x >= screenWidth - aboutActive.getWidth() * 3 - 15 && x <= screenWidth - aboutActive.getWidth() * 3 - 15 + aboutActive.getWidth()) {
                menuSelection = 3;
                activate();
                repaint();
            } else if (x >= screenWidth - (aboutActive.getWidth() << 1) - 10 && x <= screenWidth - (aboutActive.getWidth() << 1) - 10 + aboutActive.getWidth()) {
                menuSelection = 4;
                activate();
                repaint();
            } else if (x >= screenWidth - aboutActive.getWidth() - 5 && x <= screenWidth - aboutActive.getWidth() - 5 + aboutActive.getWidth()) {
                menuSelection = 5;
                activate();
                repaint();
            }
        }
        // Each side row is one autoActive height tall, starting at menuY. With a height of 20,
        // Read is y 3 to 23, Listen 23 to 43 and Auto 43 to 63. A boundary y such as 23 picks the
        // earlier row.
        if (x >= screenWidth - autoActive.getWidth() - 5 && x <= screenWidth - autoActive.getWidth() - 5 + autoActive.getWidth() + 2 && pageIndex == 1) {
            if (y >= menuY && y <= menuY + autoActive.getHeight()) {
                menuSelection = 0;
                activate();
                repaint();
            } else if (y >= menuY + autoActive.getHeight() && y <= menuY + autoActive.getHeight() + autoActive.getHeight()) {
                menuSelection = 1;
                activate();
                repaint();
            } else if (y >= (menuY + autoActive.getHeight() + autoActive.getHeight()) && y <= (menuY + autoActive.getHeight() + autoActive.getHeight() + autoActive.getHeight())) {
                menuSelection = 2;
                activate();
                repaint();
            }
        }
        // A tap in the bottom-left corner is passed to keyPressed as key code -3, and a tap in the
        // bottom-right corner as -4.
        if (x >= 0 && x <= prevIcon.getWidth() + 10 && y >= screenHeight - prevIcon.getHeight() - 15) {
            keyPressed(-3);
        }
        if (x > screenWidth - prevIcon.getWidth() - 10 && y > screenHeight - prevIcon.getHeight() - 15) {

            keyPressed(-4);
            // In Auto, a bottom-right tap also sends -7, which returns to the menu page. On the
            // menu page keyPressed ignores -7.
            if (menuSelection == 2 && pageIndex != 1) {
                keyPressed(-7);
            } else if (pageIndex == 1) {
                keyPressed(-7);
            }
        }
        // On the last page, a tap anywhere above the bottom 50 px activates, which opens the store
        // URL.
        if (pageIndex == pageCount - 1 && y > 0 && y < screenHeight - 50) {
            activate();
            repaint();
        }
    }

    public final void pointerPressed(int x, int y) {
    }

    /**
     * Callers pass pageIndex - 1 as the clip number, so page 2 plays /sound/1.amr and page 18 plays
     * /sound/17.amr.
     */
    private void playSound(int clipNumber) {
        try {
            // Stops the current clip first, so two clips never play at the same time.
            stopSound();
            if (player != null && player.getState() != Player.STARTED) {
                player.close();
            }
            // A missing resource or a failed player is caught and printed, so no new clip plays.
            player = Manager.createPlayer(new DataInputStream(getClass().getResourceAsStream("/sound/" + (clipNumber) + ".amr")), "audio/amr");
            player.realize();
            // Registering here lets END_OF_MEDIA reach playerUpdate, which Auto needs to turn
            // pages.
            player.addPlayerListener(this);
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                // 100 is the top of VolumeControl's 0 to 100 scale.
                volumeControl.setLevel(100);
            }
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps the player reference, so playSound can close it later. Any error is printed and
     * otherwise ignored.
     */
    private void stopSound() {
        try {
            if (player != null) {
                player.deallocate();
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the player's event thread and does not repaint. The run loop shows the new pageImage
     * within a frame. Synchronized, like keyPressed and hideNotify, so page and clip change together.
     */
    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        // Only Auto turns pages at end of media, and never from the menu page. At pageIndex 18 the
        // end of the clip moves to 19 and loads /20.jpg. No clip plays there, so Auto stops on the
        // last page.
        if (menuSelection == 2 && event == PlayerListener.END_OF_MEDIA && pageIndex != 1) {
            if (pageIndex < pageCount - 1) {
                pageIndex++;
            }
            try {
                pageImage = Image.createImage("/" + (pageIndex + 1) + ".jpg");
            } catch (Exception e) {
            }
            // menuSelection is always 2 at this point, so this check only excludes the last page.
            if ((menuSelection == 1 || menuSelection == 2) && pageIndex != pageCount - 1) {
                playSound(pageIndex - 1);
            }

        }
    }
}
