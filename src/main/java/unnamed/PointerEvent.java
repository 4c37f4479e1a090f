/*
 * Holds one pointer event: a type code from 0 to 3, a new Point built from x and y, a timestamp,
 * and a synthetic flag. Only the three-argument constructor sets that flag.
 */
package unnamed;

public final class PointerEvent
{
	final static int POINTER_PRESSED = 0;
	final static int POINTER_RELEASED = 1;
	final static int POINTER_DRAGGED = 2;
	final static int POINTER_DOUBLE_CLICK = 3;
	
	private final int type;
	private final Point position;
	public final long timestamp;
	public final boolean synthetic;
	
	public final int getX() { return this.position.x; }
	public final int getY() { return this.position.y; }
	/**
	 * The distances are absolute, so argument order does not matter: (10,5) and (4,9) are 6 apart
	 * in x and 4 apart in y.
	 */
	public final int xDistance(PointerEvent other) { return Math.abs(getX() - other.getX()); }
	public final int yDistance(PointerEvent other) { return Math.abs(getY() - other.getY()); }

	private PointerEvent(int type, int x, int y, long msec, boolean synth, Point position)
	{
		this.type = type;
		this.position = new Point(x, y);
		this.timestamp = msec;
		this.synthetic = synth;
	}
	
	public PointerEvent(int eventType, int x, int y, long msec, Point position)
	{
		this(eventType, x, y, msec, false, position);
	}
	
	/**
	 * This constructor always builds a press, with synthetic set to true.
	 */
	public PointerEvent(int x, int y, long msec)
	{
		this(POINTER_PRESSED, x, y, msec, true, null);
	}

	public PointerEvent(int eventType, int x, int y, long msec)
	{
		this(eventType, x, y, msec, false, null);
	}
	
	public final String toString()
	{
		String name;
		// Any type outside 0 to 3 makes toString throw, so printing an event built with another
		// code fails.
		switch (this.type) 
		{
			case POINTER_PRESSED:
			{
				name = "PointerPressed";
				break;
			}
				
			case POINTER_DRAGGED:
			{
				name = "PointerDragged";
				break;
			}
			
			case POINTER_RELEASED:
			{
				name = "PointerReleased";
				break;
			}
			
			case POINTER_DOUBLE_CLICK:
			{
				name = "PointerDoubleClick";
				break;
			}
			
			default:
				throw new RuntimeException("Unknown event type: "+this.type);
		}
		
		return new StringBuffer().append(name).append(" at ").
		append(getX()).append(",").append(getY()).
		append(" happened at system time ").append(this.timestamp).
		toString();
	}
}
