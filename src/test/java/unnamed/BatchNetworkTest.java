package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import stubs.server.StandInServer;

/**
 * Sends requests through HttpConnector's batch queue to the stand-in server on localhost and
 * checks the replies; also checks the reply-stream reader with a gzip-encoded block.
 */
public class BatchNetworkTest {

    private static final int PORT = 18093;

    /** Collects one response and wakes the waiting test. */
    static final class Catcher implements ResponseListener {
        int status = -1;
        byte[] body;
        Exception error;

        public synchronized void onResponse(NetworkRequest request, EncodedResponse response) {
            try {
                body = new byte[response.payloadLength];
                new DataInputStream(response.openStream()).readFully(body);
            } catch (IOException e) {
                error = e;
            }
            status = response.headerFlags;
            notifyAll();
        }

        public synchronized void onError(NetworkRequest request, Exception e) {
            error = e;
            notifyAll();
        }

        synchronized void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (status < 0 && error == null && System.currentTimeMillis() < end) {
                wait(500);
            }
        }
    }

    @Test
    public void batchRoundTrip() throws Exception {
        StandInServer server = StandInServer.start(PORT);
        try {
            HttpConnector.init("test", "http://localhost:" + PORT + "/batch", "platform", "1.0", "dist");

            CachedRequest cookie = new CachedRequest("g:cookie", 1);
            Catcher cookieReply = new Catcher();
            cookie.listener = cookieReply;
            HttpConnector.getInstance().submit(cookie);
            cookieReply.await();
            assertEquals(200, cookieReply.status);
            assertEquals(8, cookieReply.body.length);

            BinaryMessage event = new BinaryMessage(ScreenTables.alertTable);
            event.setInt(1, 5);
            EventLogger.logEvent(event);

            MultipartHttpRequest help = new MultipartHttpRequest("http://localhost:" + PORT + "/help?hl=en");
            Catcher helpReply = new Catcher();
            help.listener = helpReply;
            HttpConnector.getInstance().submit(help);
            helpReply.await();
            assertEquals(200, helpReply.status);
            assertTrue(new String(helpReply.body).indexOf("<entry>") >= 0);
            assertEquals(1, server.events.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void readsGzipBlocks() throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(packed);
        gzip.write("hello gzip".getBytes());
        gzip.close();
        byte[] payload = packed.toByteArray();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeInt(2 + 2 + 3 + 4 + payload.length);
        out.writeShort(0x8100);
        out.writeShort(7);
        out.writeShort(200);
        out.writeUTF("g");
        out.writeInt(payload.length);
        out.write(payload);

        DirQueue reader = new DirQueue(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        EncodedResponse response = reader.readResponse2();
        assertEquals(7, response.id);
        byte[] text = new byte[10];
        new DataInputStream(response.openStream()).readFully(text);
        assertEquals("hello gzip", new String(text));
    }
}
