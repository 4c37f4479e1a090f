/*
 * Limits reading from an underlying stream to a fixed byte count, and wakes waiting threads once
 * that count is used up, the source ends or a read fails. Callers can read byte by byte straight
 * from the source. They can instead call fillBuffer to copy the remaining bytes into a Diagnostics
 * buffer, after which read serves from that buffer and rethrows any fill error after the buffered
 * bytes. awaitEnd blocks on lock until signalEnd sets closed, and close drains what is left by
 * reading until -1.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class DelimitedInputStream extends InputStream
{
    public volatile boolean closed;
    public InputStream source;
    public Diagnostics buffer;
    public int remaining;
    public Object lock = new Object();
    private IOException fillError;

    /**
     * Sets closed only once and wakes every thread in awaitEnd. It synchronizes on lock rather
     * than on this.
     */
    private void signalEnd()
    {
        synchronized (this.lock)
        {
            if (!this.closed) {
                this.closed = true;

                this.lock.notifyAll();
            }
        }
    }

    public final void awaitEnd() {
        synchronized (this.lock)
        {
            // Interrupts are swallowed, so the wait ends only once closed is set.
            while (!this.closed) {
                try
                {
                    this.lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public final void fillBuffer() {
        synchronized (this)
        {
            // With nothing left to read, waiters are released at once and no buffer is made.
            if (remaining == 0) {
                signalEnd();
                return;
            }

            if (this.buffer != null) {
                return;
            }

            // Capacity is capped at 65536, so remaining 1000 gives a 1000-byte buffer.
            this.buffer = new Diagnostics(Math.min(65536, this.remaining));
        }

        byte[] chunk = new byte[1024];
        try
        {
            while (this.remaining > 0) {
                int i = -1;
                try {
                    if (this.remaining > 0) {
                        i = this.source.read(chunk, 0, Math.min(chunk.length, this.remaining));
                        if (i > 0) {
                            this.remaining -= i;
                        }
                        // A read that returns no bytes, or that uses up the count, signals the end
                        // before the premature-EOF exception below is thrown.
                        if ((i <= 0) || (this.remaining == 0))
                            signalEnd();
                    }
                }
                catch (IOException e)
                {
                    signalEnd();
                    throw e;
                }
                if (i <= 0) {
                    throw new IOException("Premature EOF");
                }
                buffer.write(chunk, i);
            }
        } catch (IOException e) {
            this.fillError = e;
            ErrorLog.logError("DelimitedInputStream", e);
        } finally {
            this.buffer.finish();
        }
    }

    public final synchronized int read() throws IOException
    {
        // Once buffered, reads come from the buffer, not the source; a failed fill is thrown after
        // the bytes it got.
        if (buffer != null) {
            int i = buffer.read();
            if (i < 0 && fillError != null) {
                throw fillError;
            }
            return i;
        }

        if (remaining <= 0) {
            signalEnd();
            return -1;
        }

        try
        {
            int i = source.read();

            if ((i < 0) || (--remaining == 0)) {
                signalEnd();
            }

            return i;
        } catch (IOException e) {
            signalEnd();
            throw e;
        }
    }

    public final synchronized void close() throws IOException
    {
        super.close();

        while (read() >= 0);
    }

    public DelimitedInputStream(InputStream inputStream, int length)
    {
        this.source = inputStream;
        this.remaining = length;
    }
}
