// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

public class FileUtil
{
  /** The text after the last dot, or an empty string. */
  public static String getFileExtension(String fileName)
  {
    int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
    return dot < 0 ? "" : fileName.substring(dot + 1);
  }

  /** Rewrites the file with its unsafe markup removed; true when that changed it. */
  public static boolean xssFilterFile(File file) throws IOException
  {
    String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    String clean = Jsoup.clean(content, "", Safelist.relaxed(),
                               new Document.OutputSettings().prettyPrint(false));
    if (clean.equals(content))
    {
      return false;
    }
    Files.write(file.toPath(), clean.getBytes(StandardCharsets.UTF_8));
    return true;
  }
}
