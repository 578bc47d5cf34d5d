/*
 * Stand-in for the phone's AMR audio player, which MicroEmulator does not have: it makes no sound,
 * but times each clip by its AMR-NB frames and tells the listeners when the clip has ended. It
 * comes before MicroEmulator's own Manager on the class path and replaces it; only the member
 * that StoryCanvas calls.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

    private static final String AMR_HEADER = "#!AMR\n";

    /**
     * Bytes in an AMR-NB frame, its header byte included, by the frame type in bits 3 to 6 of that
     * byte: 0 to 7 speech modes, 8 comfort noise, the rest carry no data after the header.
     */
    private static final int[] FRAME_SIZES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    /** Each AMR-NB frame holds 20 ms of sound. */
    private static final long FRAME_MS = 20;

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (!"audio/amr".equals(type)) {
            throw new MediaException("Unsupported content type: " + type);
        }
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            clip.write(buffer, 0, n);
        }
        byte[] data = clip.toByteArray();
        if (!new String(data, 0, Math.min(data.length, AMR_HEADER.length()), "ISO-8859-1").equals(AMR_HEADER)) {
            throw new MediaException("Not an AMR-NB clip");
        }
        long frames = 0;
        for (int i = AMR_HEADER.length(); i < data.length; i += FRAME_SIZES[(data[i] >> 3) & 0x0F]) {
            frames++;
        }
        return new AmrPlayer(frames * FRAME_MS);
    }

    /** Plays nothing: once the clip's length has passed after start, it tells its listeners END_OF_MEDIA. */
    private static final class AmrPlayer extends BasicPlayer implements Runnable {

        private final long length;
        /** The thread timing the current start; cleared by stop, deallocate, close and the clip's end. */
        private Thread timer;

        AmrPlayer(long length) {
            this.length = length;
        }

        public synchronized void start() throws MediaException {
            if (getState() != STARTED) {
                super.start();
                timer = new Thread(this);
                timer.start();
            }
        }

        public void run() {
            try {
                Thread.sleep(length);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (timer != Thread.currentThread()) {
                    return;
                }
                timer = null;
                setState(PREFETCHED);
            }
            // Outside the lock, so a listener may stop, close and replace this player.
            for (Enumeration e = getListenersVector().elements(); e.hasMoreElements(); ) {
                ((PlayerListener) e.nextElement()).playerUpdate(this, PlayerListener.END_OF_MEDIA, Long.valueOf(length));
            }
        }

        public synchronized void stop() throws MediaException {
            if (getState() == STARTED) {
                timer = null;
                super.stop();
            }
        }

        public synchronized void deallocate() {
            timer = null;
            if (getState() > REALIZED) {
                setState(REALIZED);
            }
        }

        public synchronized void close() {
            timer = null;
            setState(CLOSED);
        }

        public long getDuration() {
            return length * 1000;
        }

        public String getContentType() {
            return "audio/amr";
        }

        public Control getControl(String type) {
            return null;
        }

        public Control[] getControls() {
            return new Control[0];
        }
    }
}
