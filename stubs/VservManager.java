/*
 * Plain stand-in for the ad and analytics SDK's manager, which is not to be had: it shows no ad.
 * Only the members that Rubo uses.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

    /** Set once the start ad is done; from then on Rubo.startApp goes straight to startMainApp. */
    public static boolean startMainApp = false;

    private MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    /** With no ad to show, hands control to the MIDlet at once. */
    public void showAtStart() {
        startMainApp = true;
        ((Rubo) midlet).constructorMainApp();
        ((Rubo) midlet).startMainApp();
    }

    /** With no ad to show, ends the MIDlet at once. */
    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
