/*
 * Holds a mutable pair of integer coordinates that compare by value.
 */
package unnamed;

public final class Point
{
	public int y;
	public int x;

	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public final String toString()
	{
		return new StringBuffer().append(getClass().getName()).append("[").append(this.x).append(",")
		.append(this.y).append("]").toString();
	}

	public final boolean equals(Object other)
	{
		if (other != null)
		{
			if (other.getClass().equals(getClass()))
			{
				final Point otherPoint = (Point) other;
				if (this.x == otherPoint.x 
						&& this.y == otherPoint.y)
				{
					return true;
				}
			}
		}
		return false;
	}

	public final int hashCode()
	{
		// Equal points share a hash, but so do unequal ones such as (1,2) and (2,1), which both
		// give 3.
		return this.x + this.y;
	}
}
