/*
 * Stores single typed values in the shared store, one key per value, each encoded on its own with
 * DataOutputStream and decoded with DataInputStream. Only long and boolean have public accessors;
 * the private reader and writer also handle Integer and String. A getter returns the caller's
 * default when the key is missing or the stored bytes cannot be read as the requested type.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Settings
{
	
	static final int CLASS_BOOLEAN = 0;
	static final int CLASS_INTEGER = 1;
	static final int CLASS_LONG = 2;
	static final int CLASS_STRING = 3;
	
	static
	{
		new Vector();
	}

	public static void putLong(final String key, long value)
	{
		writeValue(key, new Long(value));
	}

	public static void putBoolean(final String key, boolean value)
	{
		writeValue(key, new Boolean(value));
	}
	
	public static long getLong(final String key, long defaultVal)
	{
		final Object readVal = readValue(key, CLASS_LONG);
		return readVal != null ? ((Long) readVal).longValue() : defaultVal;
	}
	
	public static boolean getBoolean(final String key, boolean defaultVal)
	{
		final Object readVal = readValue(key, CLASS_BOOLEAN);
		return readVal != null ? ((Boolean) readVal).booleanValue() : defaultVal;
	}
	
	private static Object readValue(final String key, final int type)
	{
		// A missing key gives null, and so does a read that runs past the stored bytes, because
		// its IOException is caught below. Example: a boolean saved under a key holds one byte,
		// while getLong on that key needs eight, so the getter returns its default.
		final byte[] raw = ContentPart.getInstance().getStore().load(key);
		
		final DataInput stream = raw != null ? new DataInputStream(new ByteArrayInputStream(raw)) : null;
				
		if (stream != null)
		{
			try
			{
				switch (type)
				{										
					case CLASS_BOOLEAN:
					{
						return new Boolean(stream.readBoolean());
					}
					
					case CLASS_STRING:
					{
						return stream.readUTF();
					}

					case CLASS_INTEGER:
					{
						return new Integer(stream.readInt());
					}

					case CLASS_LONG:
					{
						return new Long(stream.readLong());
					}
					
					default:
						// Reached only for a type code outside 0 to 3, which the public getters
						// never pass.
						throw new RuntimeException(new StringBuffer().append("Bad class: ").append(type)
							.append(" for ").append(key).toString());
				}
			}
			catch (final IOException ex)
			{			
			}
		}
		
		return null;
	}
	
	private static void writeValue(final String key, final Object value)
	{
		final Diagnostics store = ContentPart.getInstance().getStore();
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		final DataOutput data = new DataOutputStream(stream);		
		try
		{
			{
				// The encoded size is one byte for a boolean, four for an int and eight for a
				// long. A String takes a two-byte length followed by modified UTF-8.
				if (!(value instanceof Boolean))
				{					
					if (!(value instanceof String))
					{						
						if (!(value instanceof Integer))
						{							
							if (!(value instanceof Long))
							{								
								throw new IllegalArgumentException(new StringBuffer().append("Bad type: ")
									.append((value.getClass())).append(" for ").append(key).toString());							
							}
							else
							{
								data.writeLong(((Long) value).longValue());	
							}						
						}
						else
						{						
							data.writeInt(((Integer) value).intValue());	
						}					
					}
					else
					{					
						data.writeUTF((String) value);	
					}				
				}
				else
				{				
					data.writeBoolean(((Boolean) value).booleanValue());	
				}							
			}
			
			// The value is saved only when encoding succeeds. On an IOException the error is
			// logged and the earlier stored value is left in place.
			store.save(key, stream.toByteArray());
		}
		catch (final IOException ex)
		{
			ErrorLog.printError("Writing: "+key, ex);
		}
	}
}
