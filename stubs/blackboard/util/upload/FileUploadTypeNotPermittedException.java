// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.util.upload;

import java.io.IOException;

public class FileUploadTypeNotPermittedException extends IOException
{
  private static final long serialVersionUID = 1L;

  private FileUploadTypeNotPermittedException(String message)
  {
    super(message);
  }

  public static FileUploadTypeNotPermittedException create(String fileName)
  {
    return new FileUploadTypeNotPermittedException("Upload of this file type is not permitted: " + fileName);
  }
}
