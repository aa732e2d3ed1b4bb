package blackboard.platform.spring.web.json;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.spring.web.json.impl.CustomJsonResponseFilterHelperImpl;

import java.util.Collection;
import java.util.Set;

/**
 * Contains the methods needed by the custom jackson provider to perform
 * its duty
 */
public interface CustomJsonResponseFilterHelper
{
  /**
   * Property that provides access to underlying singleton implementation
   */
  IFactory<? extends CustomJsonResponseFilterHelper> Factory =
    SingletonFactory.getFactory(CustomJsonResponseFilterHelperImpl.class);

  /**
   * Gets the properties the user requested to filter on
   * @param classToProcess The class to filter
   * @return Collection<String> The properties the user requested to filter on
   */
  Collection<String> getRequestedFieldsByFilter(Class<?> classToProcess);

  /**
   * Adds the list of <code>ResponseFilterField</code> to the helper
   * @param classToProcess The class we are overriding the fields for
   * @param includedFields The set of fields to include in the filtering
   * @param excludedFields The set of fields to exclude from the filtering
   */
  void setOverrideFields(Class<?> classToProcess, final Set<String> includedFields,
    final Set<String> excludedFields);

  /**
   * Describes the various strategies at a given level
   *
   * Sample
   * filter=filterA,filterB,-includeA,+includeB,expandA,-expandB
   *
   * This string could be broken out into several keyword sets
   * requestedFields {filterA, filterB, -includeA, +includeB, expandA, -expandB}
   * overrideFields {-includeA, +includeB}
   * expandFields {expandA, -expandB}
   */
  enum FieldType
  {
    /**
     * This a user requested field
     */
    REQUESTED(true, true, true, true),

    /**
     * Indicates a user requested field to expand
     */
    EXPAND(true, true, false, false),

    /**
     * Indicates a user requested field to include
     */
    OVERRIDE_INCLUSION(true, true, true, false),
    
    /**
     * Indicates a user requested field for the property to be completely filtered
     * from the output
     */
    OVERRIDE_EXCLUSION(true, false, false, false);

    /**
     * Creates a field type with the given capabilities
     * @param nestedInclusion True to indicate this fieldtype supports nested inclusion otherwise false
     * @param implicitInclusion True to indicate this fieldtype supports implicit inclusion otherwise false
     * @param wildcardFiltering True to indicate this fieldtype supports wildcard inclusion otherwise false
     * @param negativeInclusion True to indicate this fieldtype supports negative inclusion otherwise false
     */
    FieldType(final boolean nestedInclusion, final boolean implicitInclusion,
      final boolean wildcardFiltering, final boolean negativeInclusion)
    {
      // Flags follow the parameter order. REQUESTED has all four, EXPAND only nested and implicit,
      // OVERRIDE_INCLUSION all but negative, and OVERRIDE_EXCLUSION only nested inclusion.
      _nestedInclusion = nestedInclusion;
      _implicitInclusion = implicitInclusion;
      _wildcardFiltering = wildcardFiltering;
      _negativeInclusion = negativeInclusion;
    }

    /**
     * Indicates that the field to filter supports nested inclusion
     * @return True if the field type supports nested inclusion otherwise false
     */
    public boolean supportsNestedInclusion()
    {
      return _nestedInclusion;
    }

    /**
     * Indicates that the field to filter supports inclusion that was not
     * explicitly requested
     * @return True if fields not explicitly requested are included based upon root level filter otherwise false
     */
    public boolean supportsImplicitInclusion()
    {
      return _implicitInclusion;
    }

    /**
     * Indicates that the field to filter is allowed to support wildcard filtering
     * @return True if wildcard filtering is supported otherwise false
     */
    public boolean supportsWildcardFiltering()
    {
      return _wildcardFiltering;
    }

    /**
     * Indicates that the field type supports negative inclusion
     * @return True if the field type supports negative inclusion otherwise false
     */
    public boolean supportsNegativeInclusion()
    {
      return _negativeInclusion;
    }

    /**
     * Each flag is final and set once per constant, so a type's capabilities cannot change at
     * runtime and are the same on every thread.
     */
    private final boolean _nestedInclusion;
    private final boolean _implicitInclusion;
    private final boolean _wildcardFiltering;
    private final boolean _negativeInclusion;
  }
}
