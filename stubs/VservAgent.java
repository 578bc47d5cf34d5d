/*
 * Plain stand-in for the ad and analytics SDK's agent, which is not to be had: it shows no ad and
 * sends nothing. Only the members that Rubo uses.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservAgent {

    public VservAgent(MIDlet midlet, Hashtable config) {
    }

    public void showAtStart() {
    }

    public void showAtEnd() {
    }
}
