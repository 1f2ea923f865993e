// Stand-in for the IAIK class of the same name: copies a stream to another, closing neither.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {

  private final InputStream in;
  private final OutputStream out;

  public StreamCopier(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  /** Copies to the end of the input, then flushes the output. */
  public void copyStream() throws IOException {
    in.transferTo(out);
    out.flush();
  }
}
