package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The media layer: the scroll model role of MediaPlayerWrapper, the stand-in video device, and a stream
 * the device cannot open.
 */
public class MediaPlayerTest {

    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/media/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith("/ok");
            byte[] body = (found ? "duration=1200\ntitle=T\n" : "not found").getBytes("UTF-8");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        base = "localhost:" + server.getAddress().getPort() + "/media/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Records events as "name" or "name=data". */
    private static final class Recorder implements PlayerListener {
        final Vector events = new Vector();

        public synchronized void playerUpdate(javax.microedition.media.Player player, String event, Object data) {
            events.addElement(data instanceof String || data instanceof Long ? event + "=" + data : event);
            notifyAll();
        }

        synchronized boolean waitFor(String event, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (!events.contains(event)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                wait(left);
            }
            return true;
        }
    }

    @Test
    public void scrollModelKeepsViewportInsideContent() {
        MediaPlayerWrapper s = new MediaPlayerWrapper(1, 2, 3, 4);
        assertTrue(s.setViewSize(100, 50));
        assertFalse(s.setViewSize(100, 50));
        s.setContentBounds(0, 0, 100, 200);
        assertTrue(s.isAtLimit(1));
        assertFalse(s.isAtLimit(2));
        assertTrue(s.isInViewToward(new Rect(0, 40, 100, 30), 2));
        s.scrollToRect(new Rect(0, 120, 100, 20));
        assertEquals(90, s.viewport.y);
        assertTrue(s.isVisible(new Rect(0, 120, 100, 20)));
        s.scrollToward(2, new Rect(0, 150, 100, 100));
        assertEquals(140, s.viewport.y);
        s.scrollToward(2, new Rect(0, 150, 100, 100));
        assertEquals(150, s.viewport.y);
        assertTrue(s.isAtLimit(2));
        s.scrollStep(1);
        assertEquals(138, s.viewport.y);
        assertTrue(s.intersects(0, 180, 10, 10));
        assertFalse(s.intersects(0, 0, 10, 10));
    }

    @Test
    public void deviceRunsTheClockToTheEnd() throws Exception {
        Recorder r = new Recorder();
        javax.microedition.media.Player p = Manager.createPlayer("rtsp://" + base + "ok?fmt=6");
        p.addPlayerListener(r);
        p.realize();
        assertEquals(1200000L, p.getDuration());
        VolumeControl volume = (VolumeControl) p.getControl("VolumeControl");
        volume.setLevel(40);
        p.start();
        assertTrue(r.waitFor("started=0", 2000));
        p.stop();
        long paused = p.getMediaTime();
        Thread.sleep(200);
        assertEquals(paused, p.getMediaTime());
        p.setMediaTime(1000000L);
        p.start();
        assertTrue(r.waitFor("endOfMedia=1200000", 3000));
        assertEquals(javax.microedition.media.Player.PREFETCHED, p.getState());
        assertTrue(r.events.contains("volumeChanged"));
        p.close();
        assertTrue(r.waitFor("closed", 2000));
    }

    @Test
    public void missingStreamFailsToRealize() throws Exception {
        javax.microedition.media.Player p = Manager.createPlayer("http://" + base + "gone");
        try {
            p.realize();
            fail("realized a missing stream");
        } catch (MediaException e) {
            assertEquals("Cannot open stream: HTTP 404", e.getMessage());
        }
    }

    @Test
    public void wrapperReportsAStreamItCannotOpen() throws Exception {
        Recorder r = new Recorder();
        MediaPlayerWrapper device = new MediaPlayerWrapper(r);
        MediaPlayerWrapper volume = new MediaPlayerWrapper(r, false);
        MediaPlayerWrapper stream = new MediaPlayerWrapper("http://" + base + "gone", r, volume, device);
        Thread t = new Thread(new Task2(stream, 1));
        t.start();
        t.join(5000);
        assertTrue(r.events.contains("PlayWidgetError=Cannot open stream: HTTP 404"));
        assertFalse(stream.ready);
        assertEquals(0L, stream.getDurationMillis());
    }
}
