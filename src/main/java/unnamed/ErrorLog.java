/*
 * Keeps one error text for the whole process, at most 300 characters long. logError prints the
 * stack trace and appends a line while holding a shared lock. getLogText reads the text back and
 * gives an empty string before any error has been logged.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ErrorLog
{
  private static final Object logLock;
  private static String logBuffer;
  
  public static synchronized String getLogText()
  {
    return readLogText();
  }
  
  private static synchronized String readLogText()
  {
    return logBuffer != null ? logBuffer : "";
  }
  
  public static void printError(String message, Throwable error)
  {
    error.printStackTrace();
  }
  
  public static void logError(String message, Throwable error)
  {
    error.printStackTrace();
    // The entry has the form "message: error", with the throwable's toString as the second part.
    String entry = new StringBuffer().append(message).append(": ").append(error.toString()).toString();
    if (entry != null) {
      synchronized (logLock)
      {
        if (logBuffer != null) {
          // Entries are joined with newlines. Truncation keeps the start of the text, so once it
          // is full every later entry is cut off completely.
          logBuffer = new StringBuffer().append(logBuffer).append("\n").append(entry).toString();
        } else {
          logBuffer = entry;
        }
        // keep only the first 300 characters
        if (logBuffer.length() > 300) {
          logBuffer = logBuffer.substring(0, 300);
        }
        return;
      }
    }
  }
  
  static
  {
    System.currentTimeMillis();
    new Vector(150);
    new Hashtable();
    new Vector();
    logLock = new Object();
    logBuffer = null;
    new StringBuffer(256);
  }
}
