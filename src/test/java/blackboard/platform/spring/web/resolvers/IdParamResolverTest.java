/*
 * Drives the resolver for @IdParam against the parameters of a dummy handler method, picked by
 * index, with request values sent under the name id. An annotated domain-object parameter is
 * loaded through its Id, which works for an object put in with Id.store and fails for an unknown
 * one, while Id, Id[] and Set<Id> parameters get the parsed ids themselves. Blank values, required
 * flags, a wrongly typed parameter and an unannotated one are checked for their results or their
 * IllegalStateException messages.
 */
package blackboard.platform.spring.web.resolvers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.spring.web.annotations.IdParam;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.support.WebArgumentResolver;
import org.springframework.web.context.request.ServletWebRequest;

public class IdParamResolverTest
{
  /**
   * Its DATA_TYPE is built from Course, so a dataType of Grade yields ids equal to Course ids only
   * if the resolver reads this field.
   */
  public static class Grade
  {
    public static final DataType DATA_TYPE = new DataType(Course.class);
  }

  /**
   * Parameter indices used by resolve: 0 Course, 1 required Course, 2 Id, 3 Id[], 4 required
   * Set<Id>, 5 Id typed by Grade, 6 annotated String, 7 plain String.
   */
  @SuppressWarnings("unused")
  public void handler(@IdParam("id") Course course, @IdParam(value = "id", required = true) Course requiredCourse,
                      @IdParam(value = "id", dataType = Course.class) Id id,
                      @IdParam(value = "id", dataType = Course.class) Id[] ids,
                      @IdParam(value = "id", dataType = Course.class, required = true) Set<Id> idSet,
                      @IdParam(value = "id", dataType = Grade.class) Id gradeId,
                      @IdParam(value = "id", dataType = Course.class) String wrongType,
                      String plain)
  {
  }

  private static Object resolve(int index, String... ids) throws Exception
  {
    // getMethod needs the exact erased parameter list, so any change to handler's signature has to
    // be mirrored here.
    Method method = IdParamResolverTest.class.getMethod("handler", Course.class, Course.class, Id.class, Id[].class,
                                                        Set.class, Id.class, String.class, String.class);
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.addParameter("id", ids);
    // A new resolver is made for each call, so no state carries between cases.
    return new IdParamResolver().resolveArgument(new MethodParameter(method, index), new ServletWebRequest(request));
  }

  private static Id id(String value)
  {
    // Every expected id uses Course's data type, matching the dataType given on the handler's
    // parameters.
    return Id.generateId(new DataType(Course.class), value);
  }

  @Test
  public void idTypesAndLoadedObjects() throws Exception
  {
    Course course = new Course();
    // Stores the object under this id so that resolving a Course parameter can load it.
    Id.store(id("_3_1"), course);
    assertSame(course, resolve(0, "_3_1"));
    assertEquals(id("_3_1"), resolve(2, "_3_1"));
    assertArrayEquals(new Id[] { id("_3_1"), id("_4_1") }, (Id[]) resolve(3, "_3_1", "_4_1"));
    // The value _3_1 is sent twice but appears once in the set.
    assertEquals(new HashSet<Id>(Arrays.asList(id("_3_1"), id("_4_1"))), resolve(4, "_3_1", "_4_1", "_3_1"));
    assertEquals("DATA_TYPE of the class is used", id("_5_1"), resolve(5, "_5_1"));
    // A parameter without @IdParam is left to other resolvers by returning UNRESOLVED.
    assertSame(WebArgumentResolver.UNRESOLVED, resolve(7, "_3_1"));
  }

  @Test
  public void blankOptionalGivesNullAndBlankRequiredFails() throws Exception
  {
    // An empty value for an optional parameter resolves to null rather than failing.
    assertNull(resolve(0, ""));
    // A whitespace-only value counts as blank too.
    assertNull(resolve(2, " "));
    // No values for an array parameter give an empty array, not null.
    assertEquals(0, ((Id[]) resolve(3)).length);
    assertFails(1, "Request parameter for id is required but not provided.", "");
    // One blank among several values is enough to fail a required set.
    assertFails(4, "Request parameter for id is required but not provided.", "_3_1", "");
  }

  @Test
  public void wrongSetupOrMissingObjectFails() throws Exception
  {
    // A String parameter carrying @IdParam is a setup error reported with IllegalStateException.
    assertFails(6, "Invalid type in RequestMapping: non-Id annotated with @IdParam", "_3_1");
    try
    {
      // _9_9 was never stored, so loading it raises PersistenceException.
      resolve(0, "_9_9");
      fail("loaded a missing object");
    }
    catch (PersistenceException expected)
    {
      // no such object
    }
  }

  private static void assertFails(int index, String message, String... ids) throws Exception
  {
    try
    {
      resolve(index, ids);
      fail(message);
    }
    catch (IllegalStateException e)
    {
      // Only the end of the message is compared, so any prefix the resolver puts before the fixed
      // text is allowed.
      assertEquals(message, e.getMessage().substring(e.getMessage().length() - message.length()));
    }
  }
}
