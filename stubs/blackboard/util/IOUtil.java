// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil
{
  public static void writeInputStreamToOutputStream(InputStream in, OutputStream out, int bufferSize) throws IOException
  {
    byte[] buffer = new byte[bufferSize];
    for (int n = in.read(buffer); n != -1; n = in.read(buffer))
    {
      out.write(buffer, 0, n);
    }
  }

  public static void silentClose(Closeable closeable)
  {
    try
    {
      if (closeable != null)
      {
        closeable.close();
      }
    }
    catch (IOException e)
    {
      // silent by design
    }
  }
}
