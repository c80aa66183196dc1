/*
 * Discards the bytes written to it and only counts them, giving an output's size without storing
 * it.
 */
package app.encoding;

import java.io.OutputStream;

final class ByteCounter extends OutputStream {
  private long count = 0;

  long getCount() {
    return count;
  }

  @Override
  public void write(int b) {
    count += 1;
  }

  @Override
  public void write(byte[] bytes) {
    count += bytes.length;
  }

  @Override
  public void write(byte[] bytes, int off, int len) {
    // The last test catches off + len overflowing int.
    if (off < 0 || off > bytes.length || len < 0 || (off + len) > bytes.length || (off + len) < 0) {
      throw new IndexOutOfBoundsException();
    }
    count += len;
  }
}
