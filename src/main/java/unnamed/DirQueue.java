/*
 * Bundles several roles, each chosen by the constructor that builds the instance, and these roles
 * share fields. They are a batching event queue, a linked blocking FIFO whose nodes are DirQueue
 * objects, a cookie response handler, a font adapter that measures through TextWrapper, a reader
 * of framed protocol responses, a pointer-gesture mapper and a one-shot result holder. In the
 * batch queue, dispatch stores items and either schedules a FlushTask, flushes at once or waits
 * for a later flush. flushNow sets pending and wakes the worker instance, whose run loop takes a
 * snapshot of items under the shared lock and passes it to Diagnostics.handleBatch.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class DirQueue implements Runnable, ResponseListener, WidgetFont
{
    /**
     * Shared two-slot output buffer for TextWrapper measurements; callers lock on it, so width
     * queries from all instances run one at a time.
     */
    private static final int[] results = {
            0, 0
    };
    private MediaPlayerWrapper listener;
    private FontFactory fontFactory;
    private WidgetFont font;
    /**
     * Set only on the worker instance; it points at the batch queue whose items that worker
     * drains.
     */
    private DirQueue parentQueue;
    private DataInputStream input;
    private ResultCallback callback;
    private BinaryMessage message;
    private PointerEvent lastPointer;
    public long delayMillis;
    /**
     * Front node of the FIFO; for the queue owner, next holds the tail.
     */
    private DirQueue head;
    /**
     * Moves delayMillis ahead on each mode-1 dispatch, while maxDeadline stays fixed from the
     * first delayed item and caps the total wait.
     */
    public long deadline;
    public long maxDelay;
    public FlushTask flushTask;
    /**
     * For the FIFO owner this is the tail node; for a node instance it is the node that follows.
     */
    public DirQueue next;
    public Diagnostics diagnostics;
    public Timer timer;
    private DelimitedInputStream stream;
    /**
     * Monitor for the batch or FIFO state; a FIFO node stores its item here instead, and a result
     * holder stores the delivered value.
     */
    public Object lock;
    /**
     * For the batch queue this tells the worker a flush is due; mapPointer reuses it to remember
     * that a drag happened.
     */
    public boolean pending;
    public long maxDeadline;
    public Vector items;

    private DirQueue(Timer timer, Diagnostics diagnostics, long delay, long maxDelay)
    {
        this.delayMillis = 10L;
        this.maxDelay = 100L;
        this.lock = new Object();
        this.items = new Vector();
        this.pending = false;
        // A null timer or diagnostics, a non-positive delay or maxDelay, or a maxDelay not above
        // delay each fail a Diagnostics check; the two-argument constructor passes 10 and 100 ms.
        Diagnostics.checkNotNull(timer);
        Diagnostics.checkNotNull(diagnostics);
        boolean valid;
        if(delay > 0L) {
            valid = true;
        } else {
            valid = false;
        }

        Diagnostics.check(valid);
        if(maxDelay > 0L) {
            valid = true;
        } else {
            valid = false;
        }

        Diagnostics.check(valid);
        if(maxDelay > delay) {
            valid = true;
        } else {
            valid = false;
        }

        Diagnostics.check(valid);
        // Once the fields are set, a worker instance pointing back at this queue is started on a
        // thread named BatchEventQueue, so batches are handled as soon as the constructor returns.
        this.timer = timer;
        this.diagnostics = diagnostics;
        this.delayMillis = delay;
        this.maxDelay = maxDelay;
        (new WorkerThread("BatchEventQueue", new DirQueue(this))).start();
    }

    public DirQueue(boolean flag, boolean otherFlag)
    {
        // FIFO owner: the instance is its own monitor for push, pop and size.
        this.lock = this;
    }

    public DirQueue(Timer timer, Diagnostics diagnostics)
    {
        this(timer, diagnostics, 10L, 100L);
    }

    public DirQueue(boolean flag) {
    }

    public DirQueue(MIDlet midlet) {
    }

    public void onResponse(NetworkRequest request, EncodedResponse response)
    {
        // Runs under the media player's global lock. A 200 reply must carry exactly 8 bytes
        // holding the cookie as a long, while any other status or a read failure stores cookie 0.
        // In every case the in-progress flag is cleared and waiters are notified.
        synchronized(MediaPlayerWrapper.getLock()) {
            try {
                int status = response.status;
                int length = response.payloadLength;
                if(status == 200) {
                    Diagnostics.assertEquals("CookieService.requestNewCookie(): Cookie length check", 8, length);
                    DataInputStream dataIn = new DataInputStream(response.openStream());
                    MediaPlayerWrapper.setCookie(this.listener, dataIn.readLong());
                    MediaPlayerWrapper.setCookieExpired(this.listener, false);
                } else {
                    MediaPlayerWrapper.setCookie(this.listener, 0L);
                }
            } catch (IOException e) {
                MediaPlayerWrapper.setCookie(this.listener, 0L);
            } finally {
                MediaPlayerWrapper.setRequestInProgress(this.listener, false);
                MediaPlayerWrapper.notifyWaiting(this.listener);
            }

        }
    }

    public DirQueue(MIDlet midlet, boolean flag)
    {
    }

    public void run() {
        // Worker loop: it waits on the parent's lock until pending is set and then copies and
        // clears the items before releasing the lock. handleBatch therefore runs outside the lock
        // and does not block new dispatches. The loop never ends, and exceptions from handleBatch
        // are printed and skipped.
        while(true) {
            Object[] batch;
            synchronized(this.parentQueue.lock) {
                while(!this.parentQueue.pending) {
                    DelimitedInputStream activeStream = this.parentQueue.stream;
                    if(false) {
                        break;
                    }

                    // An interrupt is ignored; the loop checks pending again and goes back to
                    // waiting.
                    try {
                        this.parentQueue.lock.wait();
                    } catch (InterruptedException e) {
                        ;
                    }
                }

                DelimitedInputStream activeStream = this.parentQueue.stream;
                if(false) {
                    return;
                }

                if(!this.parentQueue.pending) {
                    continue;
                }

                // Clearing pending and items together under the lock means an item dispatched
                // after this point waits for the next flush and is not dropped.
                this.parentQueue.pending = false;
                batch = new Object[this.parentQueue.items.size()];
                this.parentQueue.items.copyInto(batch);
                this.parentQueue.items.removeAllElements();
            }

            try {
                this.parentQueue.diagnostics.handleBatch(batch);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void flushNow()
    {
        // Cancels any scheduled timer flush so it cannot fire again later, then marks the batch
        // ready and wakes the worker. Callers from dispatch already hold the lock, which Java
        // monitors allow them to take again.
        synchronized(this.lock) {
            if(this.flushTask != null) {
                this.flushTask.cancel();
                this.flushTask = null;
            }

            this.pending = true;
            this.lock.notifyAll();
        }
    }

    public void onError(NetworkRequest request, Exception error) {
        // A failed request only clears the in-progress flag; unlike onResponse it leaves the
        // cookie as it was and notifies no waiters.
        synchronized(MediaPlayerWrapper.getLock()) {
            MediaPlayerWrapper.setRequestInProgress(this.listener, false);
        }
    }

    public final int stringWidth(String text) {
        // Measures without drawing by passing a null painter, then reads the width from
        // results[0].
        synchronized(results) {
            TextWrapper.drawText(null, this.font, text, 0, 0, results, this.fontFactory);
            return results[0];
        }
    }

    public final int getSubstringWidth(String text, int start, int len) {
        synchronized(results) {
            TextWrapper.drawLine(null, this.font, text, start, len, 0, 0, results, this.fontFactory);
            return results[0];
        }
    }

    public DirQueue(DataInputStream in) throws IOException {
        this.input = in;
        // Protocol reader: the stream must begin with an unsigned 16-bit version equal to 2, or
        // construction fails.
        if(this.input.readUnsignedShort() != 2) {
            throw new IOException("Unrecognised protocol version");
        }
    }

    /**
     * Character code 1 measures as zero width; every other character goes to the wrapped font.
     */
    public final int charWidth(char ch) {
        return ch != 1?this.font.charWidth(ch):0;
    }

    // Integer square root: Newton steps, then adjusted to the floor value.
    public static int isqrt(int n) {
        if(n > 0) {
            // The first guess, n/32768 + 2, is always positive, so the division below never
            // divides by zero; for n = 100 it starts at 2.
            int estimate = n >> 15;
            estimate += 2;

            for(int iteration = 0; iteration < 32; ++iteration) {
                // Shift binds looser than +, so this is (estimate + n/estimate) / 2; for n = 100
                // the guesses run 2, 26, 14, 10, 10, and 10 is returned.
                int refined = estimate + n / estimate >> 1;
                if(estimate == refined) {
                    return estimate;
                }

                estimate = refined;
            }

            // Reached when the guesses oscillate, as for n = 3 (2, 1, 2, ...). It steps down while
            // estimate exceeds n/estimate and steps up while (estimate+1)^2 <= n, and the division
            // test keeps estimate*estimate within int range.
            while(true) {
                if(estimate <= n / estimate) {
                    if(estimate * estimate <= n - 2 * estimate - 1) {
                        ++estimate;
                    } else {
                        return estimate;
                    }
                } else {
                    --estimate;
                }
            }
        } else {
            // Zero and negative inputs both return 0.
            return 0;
        }
    }

    public DirQueue()
    {
        this.message = new BinaryMessage(UpgradeSchemas.tagSetC);
        // Message-backed instance: the type field reads 0 until readFrom fills the message from a
        // stream.
        this.message.setInt(1, 0);
    }

    public int getType()
    {
        return this.message.getInt(1);
    }

    public int getId()
    {
        return this.message.getInt(5);
    }

    public String getUrl()
    {
        return this.message.getString(3);
    }

    public void readFrom(InputStream in) throws IOException {
        this.message.readFrom(in);
    }

    public DirQueue(DirQueue parentQueue) {
        this.parentQueue = parentQueue;
    }

    public DirQueue(ResultCallback callback) {
        this.callback = callback;
    }

    public DirQueue(MediaPlayerWrapper listener) {
        this.listener = listener;
    }

    public final void drawString(ScreenPainter painter, String text, int x, int y) {
        TextWrapper.drawText(painter, this.font, text, x, y, null, this.fontFactory);
    }

    public void retry(Object item, long delay, int mode)
    {
        // Relies on the timer set by the batch-queue constructor; the DelayedCallback carries the
        // item and mode.
        this.timer.schedule(new DelayedCallback(this, item, mode), delay);
    }

    public final int getBaseline() {
        return this.font.getBaseline();
    }

    public final int getHeight() {
        return this.font.getHeight();
    }

    public DirQueue(WidgetFont font, FontFactory fontFactory) {

        this.font = font;
        this.fontFactory = fontFactory;
    }

    // Turns raw pointer input into drag, release and double-click events.
    public PointerEvent mapPointer(int type, int x, int y) {
        long now = System.currentTimeMillis();
        PointerEvent curPointer = new PointerEvent(type, x, y, now);
        // Types 1 and 2 are read against an earlier pointer only when one is stored; type 0, or
        // any input with no earlier pointer, is recorded as a new type-0 event.
        if(0 != type && this.lastPointer != null) {
            if(2 == type) {
                // The offset is previous minus current, so a drag from x 50 to x 40 gives dx = 10.
                int dx = this.lastPointer.getX() - curPointer.getX();
                int dy = this.lastPointer.getY() - curPointer.getY();
                Point offset = new Point(dx, dy);
                Diagnostics.checkNotNull(offset);
                PointerEvent dragEvent = new PointerEvent(2, x, y, now, offset);
                // Setting pending makes the next type-1 event discard the stored point, so a drag
                // never counts toward a double click.
                this.pending = true;
                return dragEvent;
            }
            if(1 == type) {
                if(this.pending) {
                    this.lastPointer = null;
                } else if(this.lastPointer != null) {
                    // Without a drag, the stored point is rebuilt with the three-argument
                    // constructor, which keeps its position and time for the next double-click
                    // test.
                    this.lastPointer = new PointerEvent(this.lastPointer.getX(), this.lastPointer.getY(), this.lastPointer.timestamp);
                }

                this.pending = false;
                return curPointer;
            }
        } else {
            curPointer = new PointerEvent(0, x, y, now);
            if(this.lastPointer != null && this.lastPointer.synthetic) {
                boolean isDoubleClick;
                if(this.lastPointer != null) {
                    long elapsed = curPointer.timestamp - this.lastPointer.timestamp;
                    // Example: a second type-0 event 300 ms after the first and 10 px away is a
                    // double click; one 50 ms later, or 30 px away, is not.
                    if(elapsed <= 650L && elapsed >= 100L && curPointer.xDistance(this.lastPointer) <= 25 && curPointer.yDistance(this.lastPointer) <= 25) {
                        isDoubleClick = true;
                    } else {
                        isDoubleClick = false;
                    }
                } else {
                    isDoubleClick = false;
                }

                if(isDoubleClick) {
                    // The double click is reported at the first point's position and clears the
                    // stored point, so a third event starts a new sequence.
                    curPointer = new PointerEvent(3, this.lastPointer.getX(), this.lastPointer.getY(), now);
                    this.lastPointer = null;
                } else {
                    this.lastPointer = curPointer;
                }
            } else {
                this.lastPointer = curPointer;
            }
        }

        return curPointer;
    }

    public void dispatch(Object item, int mode) {
        boolean validMode;
        // Only modes 0 to 2 pass the check. Mode 0 just stores the item until some later flush,
        // mode 1 delays the flush by delayMillis, and mode 2 flushes at once.
        switch(mode) {
            case 0:
            case 1:
            case 2:
                validMode = true;
                break;
            default:
                validMode = false;
        }

        Diagnostics.check(validMode);
        synchronized(this.lock) {
            this.items.addElement(item);
            long now = System.currentTimeMillis();
            switch(mode) {
                case 1:
                    this.deadline = now + this.delayMillis;
                    if(this.flushTask == null) {
                        // The cap is set only when no timer task exists. With delays of 10 and 100
                        // ms, items arriving every 5 ms keep moving the deadline forward, but
                        // scheduleFlush still flushes by first arrival plus 100 ms.
                        this.maxDeadline = now + this.maxDelay;
                        this.flushTask = new FlushTask(this);
                        this.timer.schedule(this.flushTask, this.delayMillis);
                    }
                    break;
                case 2:
                    this.flushNow();
            }

        }
    }

    public Object pop() throws InterruptedException {
        synchronized (this.lock) {
            // Blocks until a node exists, then unlinks the head and returns the item kept in its
            // lock field. Emptying the queue also clears the tail, and an interrupt during wait is
            // thrown to the caller.
            while (this.head == null) {
                this.lock.wait();
            }
            Diagnostics.check(this.head != null);
            Object first;
            synchronized (this.lock) {
                Diagnostics.check(this.head != null);
                first = this.head.lock;
                this.head = this.head.next;
                if (this.head == null) {
                    this.next = null;
                }
            }
            return first;
        }
    }

    public void push(Object item) {
        synchronized(this.lock) {
            if(item == null) {
                throw new NullPointerException("Parameter may not be null");
            } else {
                DirQueue tail;
                // A non-empty queue appends after the tail, which the check requires to be last;
                // an empty one gets a single node that is both head and tail.
                if(this.next != null) {
                    tail = this.next;
                    boolean tailIsLast;
                    if(tail.next == null) {
                        tailIsLast = true;
                    } else {
                        tailIsLast = false;
                    }

                    Diagnostics.check(tailIsLast);
                    this.next.next = new DirQueue(item, null);
                    this.next = this.next.next;
                } else {
                    tail = new DirQueue(item, null);
                    this.head = tail;
                    this.next = tail;
                }

                // A single notify is enough because each push adds one item for one waiting pop.
                this.lock.notify();
            }
        }
    }
    public int size() {
        synchronized (this.lock) {
            DirQueue head = this.head;
            // Counts by walking from head, so the cost grows with the queue's length.
            int count = 0;
            while (head != null) {
                ++count;
                head = head.next;
            }
            return count;
        }
    }
    /**
     * Node constructor: lock holds the item and next the following node, a layout that push and
     * pop rely on.
     */
    public DirQueue(Object item, DirQueue next) {
        this.lock = item;
        this.next = next;
    }
    public synchronized void deliver(Object obj) {
        // One-shot holder: the check requires that no result is stored yet, so a second delivery
        // fails it. The callback runs while this monitor is held and before waiters wake.
        Diagnostics.checkNull("AsyncResult.setResult(): variable 'result' must not be null", this.lock);
        this.lock = obj;
        if(this.callback != null) {
            this.callback.onResult(this.lock);
        }

        this.notifyAll();
    }

    public void closeInput() throws IOException {
        Diagnostics.checkNotNull("ProtocolReader.close(): dataInputStream must not be null", this.input);
        // As in readResponse, any open response stream has fillBuffer called and is dropped before
        // the underlying input is closed; afterwards readResponse fails its non-null check.
        if(this.stream != null) {
            this.stream.fillBuffer();
            this.stream = null;
        }

        this.input.close();
        this.input = null;
    }

    public EncodedResponse readResponse() throws IOException {
        Diagnostics.checkNotNull("ProtocolReader,readResponse(): dataInputStream must not be null", this.input);
        if(this.stream != null) {
            this.stream.fillBuffer();
            this.stream = null;
        }

        // Frame layout: a 4-byte length, a 2-byte marker, then length bytes of body.
        int length = this.input.readInt();
        int marker = this.input.readUnsignedShort();
        // Only marker 33024 yields a response, whose body is wrapped with its length in a
        // DelimitedInputStream; other frames are skipped and null is returned, so callers must
        // handle null.
        if(marker == 33024) {
            this.stream = new DelimitedInputStream(this.input, length);
            return new EncodedResponse(this.stream);
        }

        this.input.skipBytes(length);
        return null;
    }

    public static void scheduleFlush(DirQueue queue) {
        DelimitedInputStream activeStream = queue.stream;
        long now = System.currentTimeMillis();
        long nextDeadline;
        // Waits for the earlier of the two deadlines. If that time has passed it flushes now;
        // otherwise it schedules a new FlushTask for the remaining milliseconds.
        if(queue.deadline < queue.maxDeadline) {
            nextDeadline = queue.deadline;
        } else {
            nextDeadline = queue.maxDeadline;
        }

        long remaining = nextDeadline - now;
        if(remaining <= 0L) {
            queue.flushTask = null;
            queue.flushNow();
        } else {
            queue.flushTask = new FlushTask(queue);
            queue.timer.schedule(queue.flushTask, remaining);
        }
    }
}
