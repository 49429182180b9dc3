/*
 * Variable-length signed encoding for ints and longs over DataOutput and DataInput, so small
 * values take one byte. A long that fits in an int uses the int encoding. Any other long writes
 * its high word in a 1111-prefixed form, followed by its low 32 bits. countBytes uses the same
 * thresholds as writeInt.
 */
package com.almworks.jira.structure.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class CompactInt {
  /* Variable-length signed encoding: the number of leading one-bits in the
     first byte tells how many more bytes follow. */

  public static final void writeInt(DataOutput out, int n) throws IOException {
    if (n >= 0) {
      if (n < 64) {
        out.writeByte(n);
      } else if (n < 1 << 13) {
        // Prefix 10 leaves 14 signed bits. For example, 300 is written as 0x812C.
        out.writeShort(1 << 15 | n);
      } else if (n < 1 << 20) {
        out.writeByte(0xC0 | (n >> 16));
        out.writeShort(n);
      } else if (n < 1 << 27) {
        out.writeInt(0xE0000000 | n);
      } else {
        // The 0xF0 and 0xF7 markers read back in readLong as a high word of 0 or -1, so readLong
        // also decodes these ints.
        out.writeByte(0xF0);
        out.writeInt(n);
      }
    } else {
      if (n >= -64) {
        // -1 is written as 0x7F, and bit 6 carries the sign.
        out.writeByte(0x7F & n);
      } else if (n >= -(1 << 13)) {
        // -100 becomes 0xFFFFFF9C, masked to 0xBF9C; readInt sign-extends its low 14 bits back to
        // -100.
        out.writeShort(0xBFFF & n);
      } else if (n >= -(1 << 20)) {
        out.writeByte(0xDF & (n >> 16));
        out.writeShort(n);
      } else if (n >= -(1 << 27)) {
        out.writeInt(0xEFFFFFFF & n);
      } else {
        out.writeByte(0xF7);
        out.writeInt(n);
      }
    }
  }

  public static final int readInt(DataInput in) throws IOException {
    int n = in.readUnsignedByte();
    if (n < 1<<7) {
      // Shifting left and then arithmetically right sign-extends the payload bits that follow the
      // prefix.
      return n << 25 >> 25;
    } else if (n < 0xC0) {
      return ((n << 8) + in.readUnsignedByte()) << 18 >> 18;
    } else if (n < 0xE0) {
      return ((n << 16) + in.readUnsignedShort()) << 11 >> 11;
    } else if (n < 0xF0) {
      return (((n << 24) + (in.readUnsignedByte() << 16)) + in.readUnsignedShort()) << 4 >> 4;
    } else {
      while (((n <<= 1) & 0x10) != 0) in.readUnsignedByte(); // skip one byte per one-bit after the 1111 prefix
      // For a long encoding, the skipped bytes hold the high word, so readInt returns only the low
      // 32 bits.
      return in.readInt();
    }
  }

  public static final void writeLong(DataOutput out, long l) throws IOException {
    // True when l is in int range, for example -5 or 2^31-1, but not 2^31.
    if (l == (int)l) {
      writeInt(out, (int)l);
    } else {
      int n = (int)(l >>> 32);
      if (n >= 0) {
        if (n < (1<<2)) {
          // For example, 2^32 has a high word of 1, so it is written as 0xF1 followed by the int
          // 0.
          out.writeByte(0xF0 | n);
        } else if (n < (1<<9)) {
          out.writeShort(0xF800 | n);
        } else if (n < (1<<16)) {
          out.writeByte(0xFC);
          out.writeShort(n);
        } else if (n < (1<<23)) {
          out.writeInt(0xFE000000 | n);
        } else {
          out.writeByte(0xFF);
          out.writeInt(n);
        }
      } else {
        if (n >= -(1<<2)) {
          out.writeByte(0xF7 & n);
        } else if (n >= -(1<<9)) {
          out.writeShort(0xFBFF & n);
        } else if (n >= -(1<<16)) {
          out.writeByte(0xFD);
          out.writeShort(n);
        } else if (n >= -(1<<23)) {
          out.writeInt(0xFEFFFFFF & n);
        } else {
          out.writeByte(0xFF);
          out.writeInt(n);
        }
      }
      // The low 32 bits always take four more bytes after the high word.
      out.writeInt((int)l);
    }
  }

  public static final long readLong(DataInput in) throws IOException {
    int n = in.readUnsignedByte();
    if (n < 1<<7) {
      return n << 25 >> 25;
    } else if (n < 0xC0) {
      return ((n << 8) + in.readUnsignedByte()) << 18 >> 18;
    } else if (n < 0xE0) {
      return ((n << 16) + in.readUnsignedShort()) << 11 >> 11;
    } else if (n < 0xF0) {
      // 4 byte for whole thing
      return (((n << 24) + (in.readUnsignedByte() << 16)) + in.readUnsignedShort()) << 4 >> 4;
    } else if (n < 0xF8) {
      // The low 3 bits of the marker are the signed high word; 0xF7 gives -1.
      n = n << 29 >> 29;
    } else if (n < 0xFC) {
      n = ((n << 8) + in.readUnsignedByte()) << 22 >> 22;
    } else if (n < 0xFE) {
      n = ((n << 16) + in.readUnsignedShort()) << 15 >> 15;
    } else if (n < 0xFF) {
      // readByte sign-extends the top byte, which gives a 24-bit signed high word.
      n = (in.readByte() << 16) + in.readUnsignedShort();
    } else {
      n = in.readInt();
    }
    // Masking keeps the low word from borrowing from the high word when its top bit is set.
    return ((long)n << 32) + (in.readInt() & 0xFFFFFFFFL);
  }

  private CompactInt() {
  }

  /**
   * Returns the size writeInt would produce; it does not cover long encodings.
   */
  public static int countBytes(int n) {
    if (n >= 0) {
      if (n < 64) {
        return 1;
      } else if (n < 1 << 13) {
        return 2;
      } else if (n < 1 << 20) {
        return 3;
      } else if (n < 1 << 27) {
        return 4;
      } else {
        return 5;
      }
    } else {
      if (n >= -64) {
        return 1;
      } else if (n >= -(1 << 13)) {
        return 2;
      } else if (n >= -(1 << 20)) {
        return 3;
      } else if (n >= -(1 << 27)) {
        return 4;
      } else {
        return 5;
      }
    }
  }
}
