/*
 * When run, performs one media operation on a MediaPlayerWrapper, chosen by id. 1 opens and
 * starts, 2 pauses, 3 closes, 4 applies the display and 5 seeks to arg. 6 and 7 call release with
 * false and true, and any other id does nothing.
 */
package unnamed;

public class Task2
    implements Runnable
{
    private MediaPlayerWrapper target;
    private long arg;
    public int id;

    public Task2()
    {
    }

    public void run()
    {
        switch (id) {
        case 1:
            MediaPlayerWrapper.openAndStart(this.target);
            break;
        case 2:
            MediaPlayerWrapper.pauseStream(this.target);
            break;
        case 3:
            MediaPlayerWrapper.closeStream(this.target);
            break;
        case 4:
            MediaPlayerWrapper.applyDisplay(this.target);
            break;
        case 5:
            MediaPlayerWrapper.seek(this.target, this.arg);
            break;
        case 6:
            this.target.release(false);
            return;
        case 7:
            this.target.release(true);
        }
    }

    public final synchronized void setId(int id)
    {
        // setId accepts only 0 to 65535; the constructors store id without this check.
        Diagnostics.assertTrue("Block.setId(): id >= 0", id >= 0);
        Diagnostics.assertTrue("BLock.setId(): id <= 0xffff", id <= 65535);
        this.id = id;
    }

    public Task2(MediaPlayerWrapper target, int id)
    {
        this.target = target;
        this.id = id;
    }

    public Task2(MediaPlayerWrapper target, int id, long arg)
    {
        this.target = target;
        this.id = id;
        this.arg = arg;
    }
}
