/*
 * Prints log lines to standard error: the first message of a call gets a timestamp, the level and
 * a fixed tag, and any further messages follow as indented lines. info prints only while enabled
 * is true, while write always prints; enabled is volatile so another thread can toggle it.
 */
package nz.co.dalralix.david.sampling;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class ConsoleLog {
  public volatile boolean enabled;
  
  private final DateTimeFormatter timestampFormat;
  
  
  public ConsoleLog(boolean enabled) {
    this.timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");
    
    this.enabled = enabled;
  }
  
  public final void info(String... messages) {
    if (this.enabled) {
        write("INFO", messages);
    }
  }
  
  public void write(String level, String... messages) {
    boolean first = true;
    for (String message : messages) {
      if (first) {
        first = false;
        System.err.println(this.timestampFormat.format(LocalDateTime.now()) + " " + level + " gin " + message);
      } else {
        System.err.println("    " + message);
      }
    } 
  }
}
