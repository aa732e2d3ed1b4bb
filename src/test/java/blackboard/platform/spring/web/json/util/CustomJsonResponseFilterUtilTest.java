/*
 * Checks how the filter utility turns field lists into a map from each class's filter id to the
 * set of property names kept for that class. The nested Course, Person and Tag classes have only
 * getters, so their property names and types are all the parser can use, and a path such as
 * owner.name puts owner in Course's set and name in Person's. Requested fields, expand lists and
 * override include/exclude sets are covered in turn, with wildcards, leading-minus exclusions and
 * blank or null input.
 */
package blackboard.platform.spring.web.json.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import blackboard.platform.spring.web.json.ResponseFilterField;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CustomJsonResponseFilterUtilTest
{
  /**
   * Every getter returns null, so only the getter names and return types matter to the parser.
   */
  public static class Tag
  {
    public String getLabel() { return null; }
    public String getColor() { return null; }
  }

  public static class Person
  {
    public String getName() { return null; }
    public String getSecret() { return null; }
    /**
     * An array property: owner.badges.color puts color in Tag's set, so the array's component type
     * is followed.
     */
    public Tag[] getBadges() { return null; }
  }

  public static class Course
  {
    public String getId() { return null; }
    public String getTitle() { return null; }
    public Person getOwner() { return null; }
    /**
     * A List<Tag> property: tags.label puts label in Tag's set, so the generic element type is
     * followed, not List.
     */
    public List<Tag> getTags() { return null; }
  }

  private final CustomJsonResponseFilterUtil _util = CustomJsonResponseFilterUtil.Factory.getInstance();

  private static Set<String> set(String... names)
  {
    return new HashSet<String>(Arrays.asList(names));
  }

  /**
   * Returns null, not an empty set, when the map has no entry for the class, which lets a test
   * assert that a class was left out entirely.
   */
  private static Set<String> fields(Map<String, ResponseFilterField> map, Class<?> type)
  {
    ResponseFilterField field = map.get(ResponseFilterField.getFilterId(type));
    return field == null ? null : field.getFields();
  }

  @Test
  public void tokensAreSplitTrimmedAndEmptyOnesSkipped()
  {
    // Tokens are trimmed and the empty ones between or after commas are dropped, leaving a single
    // Course entry holding id and title.
    Map<String, ResponseFilterField> map = _util.parseRequestedFields(Course.class, " id , ,title,");
    assertEquals(1, map.size());
    assertEquals(set("id", "title"), fields(map, Course.class));
    // A null list and a list of only blanks both give an empty map, not null.
    assertTrue(_util.parseRequestedFields(Course.class, null).isEmpty());
    assertTrue(_util.parseRequestedFields(Course.class, " , ").isEmpty());
  }

  @Test
  public void nestedPathsFollowPropertyAndElementTypesWithImplicitInclusion()
  {
    // owner.unknown.x still adds unknown to Person although Person has no such getter; the
    // trailing x appears in none of the asserted sets.
    Map<String, ResponseFilterField> map =
      _util.parseRequestedFields(Course.class, "id,owner.name,tags.label,owner.badges.color,owner.unknown.x");
    assertEquals(set("id", "owner", "tags"), fields(map, Course.class));
    assertEquals(set("name", "badges", "unknown"), fields(map, Person.class));
    assertEquals(set("label", "color"), fields(map, Tag.class));
  }

  @Test
  public void wildcardAndNegativeInclusion()
  {
    // Title stays excluded although * comes after it, and owner.* fills Person before owner.secret
    // is taken out.
    Map<String, ResponseFilterField> map = _util.parseRequestedFields(Course.class, "-title,*,owner.*,-owner.secret");
    assertEquals(set("id", "owner", "tags"), fields(map, Course.class));
    assertEquals(set("name", "badges"), fields(map, Person.class));
    // exclusions alone start from all the properties of their class
    assertEquals(set("id", "title", "tags"), fields(_util.parseRequestedFields(Course.class, "-owner"), Course.class));
  }

  @Test
  public void expandHasNoWildcardNorNegativeInclusion()
  {
    // Expand paths still add each parent property, but * and -tags add nothing, so Course holds
    // only owner and the map has no Tag entry.
    Map<String, ResponseFilterField> map = _util.parseExpandFields(Course.class, "owner.badges,*,-tags");
    assertEquals(set("owner"), fields(map, Course.class));
    assertEquals(set("badges"), fields(map, Person.class));
    assertEquals(2, map.size());
  }

  @Test
  public void overrideIncludesGivenOrAllLessExcluded()
  {
    // Each class keeps its includes less its excludes: title leaves Course and owner.secret never
    // enters Person.
    Map<String, ResponseFilterField> map =
      _util.parseOverrideFields(Course.class, set("id", "title", "owner.name"), set("title", "owner.secret"));
    assertEquals(set("id", "owner"), fields(map, Course.class));
    assertEquals(set("name"), fields(map, Person.class));

    // An exclude set alone gives Person all its properties but secret, and leaves Course with no
    // entry at all.
    map = _util.parseOverrideFields(Course.class, null, set("owner.secret", "*"));
    assertNull("exclusion is not implicit", fields(map, Course.class));
    assertEquals(set("name", "badges"), fields(map, Person.class));

    // A * include with no exclusions expands to all four Course properties.
    map = _util.parseOverrideFields(Course.class, set("*"), Collections.<String> emptySet());
    assertEquals(set("id", "title", "owner", "tags"), fields(map, Course.class));
    // Both sets null gives a null map, not an empty one.
    assertNull(_util.parseOverrideFields(Course.class, null, null));
  }
}
