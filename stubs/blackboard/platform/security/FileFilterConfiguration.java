// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.security;

import java.util.Arrays;
import java.util.List;

/**
 * Upload rules: forbidden and XSS-filtered MIME types and file extensions, each a comma separated
 * setting with a plain default.
 */
public class FileFilterConfiguration
{
  private final List<String> _forbiddenMimeTypes = setting("bbconfig.upload.forbidden.mimetypes", "application/x-msdownload");
  private final List<String> _forbiddenFileTypes = setting("bbconfig.upload.forbidden.filetypes", "exe,bat,cmd,com,jsp");
  private final List<String> _filteredMimeTypes = setting("bbconfig.upload.filtered.mimetypes", "text/html,image/svg+xml");
  private final List<String> _filteredFileTypes = setting("bbconfig.upload.filtered.filetypes", "html,htm,svg");

  private static List<String> setting(String key, String defaultValue)
  {
    return Arrays.asList(System.getProperty(key, defaultValue).toLowerCase().split("\\s*,\\s*"));
  }

  private static boolean listed(List<String> list, String value)
  {
    return value != null && list.contains(value.toLowerCase());
  }

  public boolean isUploadPermittedMimeType(String mimeType)
  {
    return !listed(_forbiddenMimeTypes, mimeType);
  }

  public boolean isUploadPermittedFileType(String fileType)
  {
    return !listed(_forbiddenFileTypes, fileType);
  }

  public boolean isFilteredMimeType(String mimeType)
  {
    return listed(_filteredMimeTypes, mimeType);
  }

  public boolean isFilteredFileType(String fileType)
  {
    return listed(_filteredFileTypes, fileType);
  }
}
