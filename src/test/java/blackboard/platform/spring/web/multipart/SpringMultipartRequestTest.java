/*
 * Exercises the multipart wrapper built over a Spring mock request: it copies the uploaded file to
 * a temporary file, carries the form parameters across and registers itself, so
 * MultipartRequest.getRequestInstance returns it for the same request. An HTML upload has its
 * script removed and is reported through two added parameters unless filtering is switched off,
 * and executable uploads throw and leave nothing registered. Temporary copies last until the
 * context is released, which the @After step also does.
 */
package blackboard.platform.spring.web.multipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.util.upload.FileUploadTypeNotPermittedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

public class SpringMultipartRequestTest
{
  /**
   * Filtering is expected to drop the script element and keep the leading paragraph.
   */
  private static final String PAGE = "<p>hi</p><script>alert(1)</script>";

  @After
  public void release()
  {
    // Releasing the context after each test keeps one test's temporary copies and state out of the
    // next.
    ContextManagerFactory.getInstance().releaseContext();
  }

  /**
   * Each request holds one file under the field name file and a note parameter with two values, a
   * then b.
   */
  private static MockMultipartHttpServletRequest request(String name, String type, String content)
  {
    MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
    request.addFile(new MockMultipartFile("file", name, type, content.getBytes(StandardCharsets.UTF_8)));
    request.addParameter("note", "a", "b");
    return request;
  }

  private static String read(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void flaggedTypesAreFilteredAndReported() throws Exception
  {
    MockMultipartHttpServletRequest request = request("page.html", "text/html", PAGE);
    MultipartRequest upload = SpringMultipartRequest.getInstance(request);
    // getInstance registers the wrapper, so a later lookup by the same request yields the same
    // object.
    assertSame(upload, MultipartRequest.getRequestInstance(request));
    assertEquals("<p>hi</p>", read(upload.getFile("file")));
    assertArrayEquals(new String[] { "a", "b" }, upload.getParameterValues("note"));
    // The added parameters flag that a file changed and name it by its original file name.
    assertEquals("true", upload.getParameter(SpringMultipartRequest.HAS_MODIFIED_FILES_PARAM));
    assertEquals("page.html", upload.getParameter(SpringMultipartRequest.MODIFIED_FILE_NAMES_PARAM));

    File copy = upload.getFile("file");
    // Releasing the context deletes the copy, so the file has to be read before this point.
    ContextManagerFactory.getInstance().releaseContext();
    assertFalse("temporary file registered with the context", copy.exists());
  }

  @Test
  public void unflaggedUnchangedOrUnfilteredFilesAreKept() throws Exception
  {
    // With no content type given, the script survives untouched.
    MultipartRequest text = SpringMultipartRequest.getInstance(request("notes.txt", null, PAGE));
    assertEquals(PAGE, read(text.getFile("file")));
    // An htm upload whose content has nothing to strip gets no modified flag.
    MultipartRequest clean = SpringMultipartRequest.getInstance(request("clean.htm", "text/plain", "<p>hi</p>"));
    assertNull(clean.getParameter(SpringMultipartRequest.HAS_MODIFIED_FILES_PARAM));
    // The false argument turns filtering off, so the script stays and no modified names are added.
    MultipartRequest raw = SpringMultipartRequest.getInstance(request("page.html", "text/html", PAGE), false);
    assertEquals(PAGE, read(raw.getFile("file")));
    assertNull(raw.getParameter(SpringMultipartRequest.MODIFIED_FILE_NAMES_PARAM));
  }

  @Test
  public void forbiddenTypeIsRefused() throws Exception
  {
    // One case is an exe name under a generic binary type, the other a bin name under a download
    // type; both must throw.
    for (MockMultipartHttpServletRequest request : new MockMultipartHttpServletRequest[] {
      request("tool.exe", "application/octet-stream", "MZ"), request("tool.bin", "application/x-msdownload", "MZ") })
    {
      try
      {
        SpringMultipartRequest.getInstance(request);
        fail("forbidden upload accepted");
      }
      catch (FileUploadTypeNotPermittedException expected)
      {
        // A refused upload leaves no wrapper registered for the request.
        assertNull(MultipartRequest.getRequestInstance(request));
      }
    }
  }
}
