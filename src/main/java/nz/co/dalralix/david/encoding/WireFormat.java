/*
 * Writes non-negative int and long values to a DataOutputStream as base-128 varints, low 7 bits
 * first with the top bit of each byte marking that more bytes follow, and returns the byte count.
 * -1 gets a fixed byte pattern and other negatives are rejected. Dates are rendered as ISO-8601
 * offset date-times in the JVM's default zone.
 */
package nz.co.dalralix.david.encoding;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public final class WireFormat {

  public static int writeVarInt(DataOutputStream dataOutputStream, int value)
      throws IOException {
    // Special case for -1
    if (value == -1) {
      // -1 is written as four 0xFF bytes from writeInt and then 0x7F, five bytes in all.
      dataOutputStream.writeInt(-1);
      dataOutputStream.writeByte(127);
      return 5;
    }
    if (value < 0) {
      throw new IllegalArgumentException("Cannot handle negative integers");
    }

    // Max size is ceil(32bits / 7bits) bytes.
    int size = 0;
    while (true) {
      // Example: 300 leaves low bits 44 and remainder 2, so 0xAC (44 with the continuation bit) is
      // written, then 2 as the final byte, and 2 is returned.
      int nextMost = value & 0x7f;
      value >>>= 7;
      if (value == 0) {
        size += 1;
        dataOutputStream.writeByte(nextMost);
        return size;
      }
      size += 1;
      dataOutputStream.writeByte(nextMost | (1 << 7));
    }
  }

  public static int writeVarLong(DataOutputStream dataOutputStream, long value)
      throws IOException {
    // Special case for -1
    if (value == -1) {
      // Eight 0xFF bytes, then 0xFF and 0x7F, ten bytes in all.
      dataOutputStream.writeLong(-1);
      dataOutputStream.writeByte(255);
      dataOutputStream.writeByte(127);
      return 10;
    }
    if (value < 0) {
      throw new IllegalArgumentException("Cannot handle negative longs");
    }

    // Max size is ceil(64bits / 7bits) bytes.
    int size = 0;
    while (true) {
      int nextMost = (int) value & 0x7f;
      value >>>= 7;
      if (value == 0) {
        size += 1;
        dataOutputStream.writeByte(nextMost);
        return size;
      }
      size += 1;
      dataOutputStream.writeByte(nextMost | (1 << 7));
    }
  }

  private static final DateTimeFormatter isoFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

  public static String formatDate(Date date) {
    return isoFormatter.format(ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()));
  }
}
