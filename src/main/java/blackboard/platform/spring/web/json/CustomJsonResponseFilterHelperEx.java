package blackboard.platform.spring.web.json;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.spring.web.json.impl.CustomJsonResponseFilterHelperImpl;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/**
 * Extends <code>CustomJsonResponseFilterHelper</code> with additional functionality
 * that will only be used by internal components.
 */
public interface CustomJsonResponseFilterHelperEx extends CustomJsonResponseFilterHelper
{
  /**
   * Property that provides access to underlying singleton implementation made
   * available to the internal components.
   */
  IFactory<? extends CustomJsonResponseFilterHelperEx> Factory =
    SingletonFactory.getFactory(CustomJsonResponseFilterHelperImpl.class);

  /**
   * Adds the list of requested fields as determined by the filter query param.  First
   * the filter is processed into a list of tokens by splitting around commas.  Then
   * each of the tokens is inspected to determine how it should be processed.
   *
   * To minimize the number of unique properties to be filtered, all wildcard filters
   * will be evaluated as part of the <code>mergeFields</code>. This prevents
   * a root level field from being processed in an invalid manner. For example, expand.*,Title
   * could be treated as expand the property Title.  Instead we choose to add Title
   * to the requested fields which means that ONLY Title will be returned.
   *
   * Consider the following filters
   * Title,halo;expand.details,-subscriptions ->
   * properties [ Title, halo] expand [ details ] override [ "-subscriptions" ]
   *
   * expand=default,halo -> expand under default
   * expand=default,-halo -> expand under default
   * expand=+halo -> should be a property of root to expand
   * expand=-halo -> should be a property of root to ignore
   *
   * filter=Title,details;expand.details -> return only Title and details which will be expanded
   * filter=Title,details,-subscriptions -> return only Title and details with subscriptions excluded
   *
   * @param request The request associated with this request
   * @param classToProcess The class to process
   */
  void setRequestedFields(HttpServletRequest request, Class<?> classToProcess);

  /**
   * Adds the collection of fields to the helper
   * @param classToProcess The class we are overriding the fields for
   * @param fields The fields to include in the filtering
   */
  void setRequestedFields(final Class<?> classToProcess, final Collection<String> fields);

  /**
   * Gets the properties the user requested to filter on
   * @return Collection<ResponseFilterField> The properties the user requested to filter on
   */
  Collection<ResponseFilterField> getRequestedFields();

  /**
   * Overrides the default fields by removing properties from the existing list or
   * adding new properties based upon the prefix.
   * + -> include property
   * - -> exclude property
   * @return Collection<ResponseFilterField> The properties that need to be overriden
   */
  Collection<ResponseFilterField> getOverrideFields();

  /**
   * Determines whether this helper requires filtering as a result of
   * the callers request
   * @return True if the caller requested filtering otherwise false
   */
  boolean isFilteringRequired();

  /**
   * Returns a collection of <code>ResponseFilterField</code> objects containing
   * all the fields to be filtered.
   * @return Collection<ResponseFilterField> A list of unique fields to be filtered
   */
  Collection<ResponseFilterField> mergeFields();

  /**
   * Clears all the fields currently registered
   */
  void clearFields();
}
