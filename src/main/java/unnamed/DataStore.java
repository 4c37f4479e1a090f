/*
 * Declares a named store that can be opened and closed, takes key-value entries, reports its size
 * and open state, and supplies data streams plus readers for integers, indexed strings and
 * records.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract interface DataStore
{
  public abstract void storeEntry(String key, String value);
  
  public abstract void close();
  
  public abstract int readInt()
    throws IOException;
  
  public abstract DataInputStream openInput()
    throws IOException;
  
  public abstract boolean isOpen();
  
  public abstract String getName();
  
  public abstract String readStringAt(int index)
    throws IOException;
  
  public abstract DataOutputStream openOutput();
  
  public abstract long getSize();
  
  public abstract String readRecord(int index)
    throws IOException;
}
