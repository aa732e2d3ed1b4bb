/*
 * Wraps a Spring multipart request as a MultipartRequest: getInstance builds the wrapper, runs
 * handleFiles, then stores it on the servlet request. handleFiles copies each uploaded file to a
 * temporary file. It rejects the whole request at the first file whose MIME type or extension is
 * not permitted, and it can XSS-filter files of filtered types. Form parameters are copied after
 * the files, and then the names of files the filter changed are added.
 */
package blackboard.platform.spring.web.multipart;

import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.security.FileFilterConfiguration;
import blackboard.platform.security.FileFilterConfigurationService;
import blackboard.util.FileUtil;
import blackboard.util.IOUtil;
import blackboard.util.upload.FileUploadTypeNotPermittedException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * A MultipartRequest backed by a Spring multipart request.  It is used internally to read and process uploaded files.
 *
 */
public class SpringMultipartRequest extends MultipartRequest
{
  public static final String DEFAULT_PREFIX = ".tmp";
  public static final String DEFAULT_SUFFIX = "TempFile";
  /**
   * Set to "true" only when at least one uploaded file was altered by the XSS filter; the original
   * names of the altered files go under MODIFIED_FILE_NAMES_PARAM, one value each.
   */
  public static final String HAS_MODIFIED_FILES_PARAM = "hasModifiedFiles";
  public static final String MODIFIED_FILE_NAMES_PARAM = "filteredFileNames";

  /**
   * Created lazily by getMimetypesMap, and only when a part arrives without a content type.
   */
  MimetypesFileTypeMap _mtm = null;
  FileFilterConfiguration _fileFilterConfig = FileFilterConfigurationService.getInstance();

  private SpringMultipartRequest(HttpServletRequest request)
  {
    super(request);
  }

  public static MultipartRequest getInstance(MultipartHttpServletRequest request) throws IOException
  {
    return getInstance(request, true);
  }

  public static MultipartRequest getInstance(MultipartHttpServletRequest request, boolean applyXssFilters) throws IOException
  {
    SpringMultipartRequest multipartReq = new SpringMultipartRequest(request);
    multipartReq.handleFiles(request, applyXssFilters);
    // If handleFiles throws, the wrapper is never stored on the request. The value returned is
    // whatever getRequestInstance yields for this request, not the local reference.
    setRequestInstance(request, multipartReq);
    return getRequestInstance(request);
  }

  private void handleFiles(MultipartHttpServletRequest request, boolean applyXssFilters) throws IOException
  {
    Map<String, MultipartFile> fileElements = request.getFileMap();
    List<String> filteredFiles = new ArrayList<String>();
    // Copy each permitted uploaded file to a temporary file
    for(Map.Entry<String, MultipartFile> entry : fileElements.entrySet())
    {
      String fieldName = entry.getKey();
      MultipartFile mFile = entry.getValue();
      if(mFile != null)
      {
        String fileName = mFile.getOriginalFilename();
        String mimeType = mFile.getContentType();
        // When the client sends no content type, the MIME type is guessed from the file name; for
        // example, 'notes.txt' is looked up by its 'txt' extension in the default MIME map.
        if (null == mimeType)
        {
          mimeType = getMimetypesMap().getContentType(fileName);
        }
        String fileType = FileUtil.getFileExtension(fileName);
        // Both checks must pass, so a permitted MIME type with a forbidden extension still rejects
        // the upload. Files copied earlier in the loop remain as registered temporary files when
        // the exception leaves.
        if(_fileFilterConfig.isUploadPermittedMimeType(mimeType) && _fileFilterConfig.isUploadPermittedFileType(fileType))
        {
          File uploadedFile = makeFile(mFile);
          if((_fileFilterConfig.isFilteredMimeType(mimeType) || _fileFilterConfig.isFilteredFileType(fileType))
            && applyXssFilters)
          {
            // The filter runs on the temporary copy rather than the uploaded part, and only file
            // names it reports as changed are recorded.
            boolean modified = FileUtil.xssFilterFile(uploadedFile);
            if(modified)
            {
              filteredFiles.add(fileName);
            }
          }

          addFile(fieldName, fileName, uploadedFile);
        }
        else
        {
          // The upload type is not permitted, so the whole request is rejected.
          throw FileUploadTypeNotPermittedException.create(fileName);
        }
      }
    }

    // Copy the form parameters.
    Map<String, String[]> params =  request.getParameterMap();
    for(Map.Entry<String, String[]> entry : params.entrySet())
    {
      addParameters(entry.getKey(), entry.getValue());
    }

    if(!filteredFiles.isEmpty())
    {
      addParameter(HAS_MODIFIED_FILES_PARAM, String.valueOf(true));
      addParameters(MODIFIED_FILE_NAMES_PARAM, filteredFiles.toArray(new String[filteredFiles.size()]));
    }
  }

  private synchronized MimetypesFileTypeMap getMimetypesMap()
  {
    if (null == _mtm)
    {
      _mtm = new MimetypesFileTypeMap();
    }
    return _mtm;
  }

  /**
   * Adds each value as a parameter to the form data.
   *
   * @param name String
   * @param textElement String[]
   */
  private void addParameters(String name, String[] textElement)
  {
    if(textElement == null)
    {
      return;
    }

    for(int i = 0; i < textElement.length; i++)
    {
      addParameter(name, textElement[i]);
    }
  }

  /**
   * Creates a temporary File from a MultipartFile.
   */
  private File makeFile(MultipartFile multipartFile) throws IOException
  {
    File file = File.createTempFile(DEFAULT_PREFIX, DEFAULT_SUFFIX);
    // Registration happens before the copy, so the file is already known to the context if the
    // write fails.
    ContextManagerFactory.getInstance().getContext().registerTemporaryFile(file);
    FileOutputStream fos = null;
    InputStream fis = null;

    try
    {
      fos = new FileOutputStream(file);
      fis = new BufferedInputStream(multipartFile.getInputStream());
      IOUtil.writeInputStreamToOutputStream(fis, fos, 8192);
    }
    finally
    {
      IOUtil.silentClose(fos);
      IOUtil.silentClose(fis);
    }

    return file;
  }
}
