// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The files and form fields of a multipart request, kept with the request.
 */
public class MultipartRequest
{
  private static final String REQUEST_ATTRIBUTE = MultipartRequest.class.getName();

  private final Map<String, File> _files = new LinkedHashMap<String, File>();
  private final Map<String, String> _fileNames = new LinkedHashMap<String, String>();
  private final Map<String, List<String>> _parameters = new LinkedHashMap<String, List<String>>();

  /**
   * This stub ignores the request and starts with no files or fields, which come only from addFile
   * and addParameter, whereas the host's class reads them from the multipart body.
   */
  public MultipartRequest(HttpServletRequest request)
  {
  }

  public static void setRequestInstance(HttpServletRequest request, MultipartRequest multipartRequest)
  {
    request.setAttribute(REQUEST_ATTRIBUTE, multipartRequest);
  }

  public static MultipartRequest getRequestInstance(HttpServletRequest request)
  {
    return (MultipartRequest) request.getAttribute(REQUEST_ATTRIBUTE);
  }

  public void addFile(String fieldName, String fileName, File file)
  {
    _files.put(fieldName, file);
    _fileNames.put(fieldName, fileName);
  }

  public void addParameter(String name, String value)
  {
    if (!_parameters.containsKey(name))
    {
      _parameters.put(name, new ArrayList<String>());
    }
    _parameters.get(name).add(value);
  }

  public File getFile(String fieldName)
  {
    return _files.get(fieldName);
  }

  public String getFileName(String fieldName)
  {
    return _fileNames.get(fieldName);
  }

  public String getParameter(String name)
  {
    List<String> values = _parameters.get(name);
    return values == null ? null : values.get(0);
  }

  public String[] getParameterValues(String name)
  {
    List<String> values = _parameters.get(name);
    return values == null ? null : values.toArray(new String[values.size()]);
  }
}
