/*
 * A mutable integer rectangle given by x, y, width and height, whose right and bottom edges are x
 * + width and y + height. expandTo grows it to the smallest rectangle covering both itself and
 * another area; Widget merges its repaint requests this way.
 */
package unnamed;

public final class Rect
{
    public int y;
    public int x;
    public int width;
    public int height;

    public Rect()
    {
        this(0, 0, 0, 0);
    }

    public final int getX()
    {
        return this.x;
    }

    public final int getWidth()
    {
        return this.width;
    }

    public final int getY()
    {
        return this.y;
    }

    public final int getHeight()
    {
        return this.height;
    }

    public final int getBottom()
    {
        return this.y + this.height;
    }

    public final int getRight()
    {
        return this.x + this.width;
    }

    public final int hashCode()
    {
        // Sums the four fields. Equal rectangles always hash alike, but different ones can
        // collide, such as (1,0,0,0) and (0,1,0,0).
        return this.x + this.y + this.width + this.height;
    }

    public final boolean equals(Object other)
    {
        if ((other == null) || (!other.getClass().equals(getClass()))) {
            return false;
        }

        Rect rect = (Rect)other;

        return (this.x == rect.x) && (this.y == rect.y) && (this.width == rect.width) && (this.height == rect.height);
    }

    public final String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append(getClass().getName());
        buffer.append("[");
        buffer.append(this.x);
        buffer.append(",");
        buffer.append(this.y);
        buffer.append(",");
        buffer.append(this.width);
        buffer.append(",");
        buffer.append(this.height);
        buffer.append("]");

        return buffer.toString();
    }

    public final void expandTo(int x, int y, int width, int height)
    {
        // Keeps the old right and bottom edges before moving x and y, because width and height are
        // then measured from the new corner. For example, (10,10,5,5) expanded by (0,12,4,4)
        // becomes (0,10,15,6).
        int oldRight = this.x + this.width;
        int oldBottom = this.y + this.height;

        this.x = Math.min(this.x, x);
        this.y = Math.min(this.y, y);

        this.width = (Math.max(oldRight, x + width) - this.x);
        this.height = (Math.max(oldBottom, y + height) - this.y);
    }

    public final void copyFrom(Rect other)
    {
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
    }

    public final void set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
