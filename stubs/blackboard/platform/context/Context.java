// Stand-in for the host platform's class, so the library builds and runs outside the host.
package blackboard.platform.context;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.platform.session.BbSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The request's context: its user, course and so on, attributes, and temporary files that are
 * deleted when the host releases the context.
 */
public class Context
{
  private final Map<String, Object> _attributes = new HashMap<String, Object>();
  private final List<File> _temporaryFiles = new ArrayList<File>();
  private User _user;
  private BbSession _session;
  private Content _content;
  private Group _group;
  private Course _course;
  private CourseMembership _courseMembership;

  public Object getAttribute(String name)
  {
    return _attributes.get(name);
  }

  public void setAttribute(String name, Object value)
  {
    _attributes.put(name, value);
  }

  public void removeAttribute(String name)
  {
    _attributes.remove(name);
  }

  public void registerTemporaryFile(File file)
  {
    _temporaryFiles.add(file);
  }

  /** Host part: deletes the registered temporary files. */
  void release()
  {
    for (File file : _temporaryFiles)
    {
      file.delete();
    }
    _temporaryFiles.clear();
  }

  public User getUser()
  {
    return _user;
  }

  public void setUser(User user)
  {
    _user = user;
  }

  public BbSession getSession()
  {
    return _session;
  }

  public void setSession(BbSession session)
  {
    _session = session;
  }

  public Content getContent()
  {
    return _content;
  }

  public void setContent(Content content)
  {
    _content = content;
  }

  public Group getGroup()
  {
    return _group;
  }

  public void setGroup(Group group)
  {
    _group = group;
  }

  public Course getCourse()
  {
    return _course;
  }

  public void setCourse(Course course)
  {
    _course = course;
  }

  public CourseMembership getCourseMembership()
  {
    return _courseMembership;
  }

  public void setCourseMembership(CourseMembership courseMembership)
  {
    _courseMembership = courseMembership;
  }
}
