/*
 * Acts as the MIDlet entry point and wraps the story app in start and end sequences. On the first
 * startApp it fills a fresh configuration table for VservAgent and another for VservManager, calls
 * showAtStart on each, and returns without showing the story. Once the static
 * VservManager.startMainApp flag is true, startApp and pauseApp pass straight through to the empty
 * main-app hooks. constructorMainApp makes a StoryCanvas and shows it. destroy runs destroyApp
 * first and then repeats the two-table setup with showAtEnd.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Rubo extends MIDlet {

    Display display;
    StoryCanvas canvas;
    /**
     * StoryCanvas.activate passes this to platformRequest when the last story page is activated.
     */
    String storeUrl;
    /**
     * A new table is built before each agent or manager call, so no two calls share one.
     */
    static Hashtable configHashTable;

    /**
     * Stops a second startApp from repeating the start sequence before the flag is set. Nothing in
     * this class sets it back to false.
     */
    static boolean isStartInstanceRunning = false;

    public void startMainApp() {

    }

    public void pauseMainApp() {

    }

    public void destroyMainApp(boolean unconditional) {

    }


    public void destroy() {
        destroyApp(true);
        // The main-app teardown hook runs before the end sequence is shown.
        configHashTable = new Hashtable();
        configHashTable.put("analyticsKey", "YOUR_ANALYTICS_KEY");
        new VservAgent(this,configHashTable).showAtEnd();
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true");
        new VservManager(this, configHashTable).showAtEnd();
    }

    public void pauseApp() {
        // Until the flag is set, a pause is ignored, so pauseMainApp only sees pauses after the
        // main app has started.
        if (!VservManager.startMainApp)
            return;
        pauseMainApp();
    }

    public void destroyApp(boolean unconditional) {
        destroyMainApp(unconditional);
    }

    public void constructorMainApp() {
        storeUrl = "";
        storeUrl = "http://store.ovi.com/publisher/Sample%20Studio/?clickSource=search";

        if (storeUrl == null)
            storeUrl = "http://store.ovi.com/publisher/Sample%20Studio/?clickSource=search";

        display = Display.getDisplay(this);
        canvas = new StoryCanvas(this);
        display.setCurrent(canvas);
    }

    protected void startApp() {
        if (VservManager.startMainApp) {
            startMainApp();
            return;
        }
        if (isStartInstanceRunning)
            return;
        isStartInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("analyticsKey", "YOUR_ANALYTICS_KEY");
        new VservAgent(this, configHashTable).showAtStart();
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("staticAdTemplate", "staticAd_start.txt");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("showAds", "true");
        new VservManager(this, configHashTable).showAtStart();


    }

}
