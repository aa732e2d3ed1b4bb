package blackboard.platform.spring.web.json.impl;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.spring.web.json.CustomJsonResponseFilterHelperEx;
import blackboard.platform.spring.web.json.ResponseFilterField;
import blackboard.platform.spring.web.json.util.CustomJsonResponseFilterUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.juli.logging.LogFactory;
import org.springframework.util.CollectionUtils;

/**
 * Utility class to interact with custom json response filter
 *
 */
public class CustomJsonResponseFilterHelperImpl implements CustomJsonResponseFilterHelperEx
{

    public static final String                                    REQUESTED_FIELDS_PARAM       = "fields";

    public static final String                                    EXPAND_FIELDS_PARAM          = "expand";

    public static final String                                    OVERRIDE_FIELDS_PARAM        = "overrideFields";

    public static final String                                    MERGED_REQUESTED_EXPAND_FIELDS = "requestedExpandFields";

    /**
     * Parses the "fields" and "expand" query parameters in the request and sets them for the given class.
     *
     * @param servletRequest  the current request
     * @param clazz           the class to set the requested fields for
     *
     * @see blackboard.platform.spring.web.json.CustomJsonResponseFilterHelper#setRequestedFields(javax.servlet.http.HttpServletRequest,
     *      java.lang.Class)
     */
    @Override
    public void setRequestedFields(HttpServletRequest servletRequest, Class<?> clazz)
    {
        final Collection<ResponseFilterField> reqFields = setRequestedOrExpandFieldsOnly( servletRequest, clazz, REQUESTED_FIELDS_PARAM, false );
        final Collection<ResponseFilterField> expandFields = setRequestedOrExpandFieldsOnly( servletRequest, clazz, EXPAND_FIELDS_PARAM, true );
        // The merge uses the values just parsed rather than the context. If both are empty,
        // nothing is stored and an earlier merged value remains.
        setMergedRequestedExpandFields( reqFields, expandFields );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRequestedFields(final Class<?> type, Collection<String> fields)
    {
        // Get the existing requested fields whose filter is not
        // the type passed in:

        final Collection<ResponseFilterField> requestedFields = Collections2.filter(getRequestedFieldsOnly(), new Predicate<ResponseFilterField>()
        {

            // Class objects are compared by reference, so only entries for exactly this type are
            // replaced.
            @Override
            public boolean apply(ResponseFilterField input)
            {
                // Include anything that does not match the type passed in:
                return type != input.getFilter();
            }
        });

        final CustomJsonResponseFilterUtil util = CustomJsonResponseFilterUtil.Factory.getInstance();
        final String join = StringUtil.join(fields, ",");
        // Parse those fields and set them back in the context:
        final Map<String, ResponseFilterField> fieldsMap = util.parseRequestedFields( type, join);
        // If parsing yields null, the context is left unchanged, including the entries for other
        // types.
        if(null != fieldsMap)
        {
            // The filtered collection is a live view over the context collection, so it is copied
            // before new entries are added and the result is stored.
            final Collection<ResponseFilterField> reqFields = new ArrayList<ResponseFilterField>(requestedFields);
            reqFields.addAll(fieldsMap.values());
            putFieldsIntoContext(REQUESTED_FIELDS_PARAM, reqFields);

            // The expand fields already in context are reused, so expands parsed earlier still
            // apply to the new requested set.
            setMergedRequestedExpandFields(reqFields, getExpandFieldsOnly());
        }
    }

    /**
     * Parse a specific fields query parameter from the request
     */
    private Collection<ResponseFilterField> setRequestedOrExpandFieldsOnly(HttpServletRequest servletRequest, Class<?> clazz, String paramName, boolean isExpandField)
    {
        final String requestedFieldsString = servletRequest.getParameter(paramName);

        final CustomJsonResponseFilterUtil util = CustomJsonResponseFilterUtil.Factory.getInstance();
        final Map<String, ResponseFilterField> fieldMap = isExpandField ? util.parseExpandFields( clazz, requestedFieldsString) :
                                                                            util.parseRequestedFields( clazz, requestedFieldsString);
        // A null map from the parser is treated as no fields.
        final Collection<ResponseFilterField> fields = null == fieldMap ? Collections.<ResponseFilterField> emptyList() : fieldMap.values();
        // If the parameter is missing or parses to nothing, this leaves any earlier value in
        // context, but the empty collection is still returned for the merge.
        putFieldsIntoContext(paramName, fields);
        return fields;
    }

    /**
     * Merges a list of requested and expand fields for easy field retrieval at the end.
     *
     * @param requestFields  the requested fields
     * @param expandFields   the expand fields
     */
    void setMergedRequestedExpandFields(Collection<ResponseFilterField> requestFields, Collection<ResponseFilterField> expandFields)
    {
        final Collection<ResponseFilterField> fields = mergeRequestExpandFields(false, requestFields, expandFields);
        putFieldsIntoContext(MERGED_REQUESTED_EXPAND_FIELDS, fields);
    }


    @Override
    public Collection<ResponseFilterField> getRequestedFields()
    {
        return getFieldsFromContext(MERGED_REQUESTED_EXPAND_FIELDS);
    }

    /**
     * Merges the fields from the request with the fields from the expand parameter.
     *
     * @param skipExpandIfRequestedEmpty  if true, does not add expand fields if no requested fields exist.
     * @param requestFields  the requested fields
     * @param expandFields   the expand fields
     * @return the merged fields
     */
    private Collection<ResponseFilterField> mergeRequestExpandFields(boolean skipExpandIfRequestedEmpty, Collection<ResponseFilterField> requestFields, Collection<ResponseFilterField> expandFields)
    {
        final Map<String,ResponseFilterField> mergedFields = new HashMap<String,ResponseFilterField>();
        // copy the requestFields into the new map,
        if (!CollectionUtils.isEmpty(requestFields))
        {
            for (final ResponseFilterField f : requestFields)
            {
                // The copy constructor gives a new object, so addFields below acts on it rather
                // than on the instance held in context. A later entry with the same filter id
                // replaces an earlier one.
                mergedFields.put(f.getFilterId(), new ResponseFilterField(f));
            }
        }

        // When skipExpandIfRequestedEmpty is false, expand entries for filters that were not
        // requested become entries of their own. Entries are matched by filter id, not by filter
        // class.
        if (!CollectionUtils.isEmpty(expandFields) && (!skipExpandIfRequestedEmpty || !CollectionUtils.isEmpty(requestFields)))
        {
            for (final ResponseFilterField expandField : expandFields)
            {
                if (!mergedFields.containsKey(expandField.getFilterId()))
                {
                    if (!skipExpandIfRequestedEmpty)
                    {
                        mergedFields.put(expandField.getFilterId(), new ResponseFilterField(expandField));
                    }
                }
                else
                {
                    final ResponseFilterField requestField = mergedFields.get(expandField.getFilterId());
                    requestField.addFields(expandField.getFields());
                }
            }

        }

        return mergedFields.values();
    }

    /**
     * Returns the list of requested fields exactly as they were parsed
     */
    private Collection<ResponseFilterField> getRequestedFieldsOnly()
    {
        return getFieldsFromContext(REQUESTED_FIELDS_PARAM);
    }

    /**
     * Returns the list of expand fields exactly as they were parsed
     */
    private Collection<ResponseFilterField> getExpandFieldsOnly()
    {
        return getFieldsFromContext(EXPAND_FIELDS_PARAM);
    }

    /**
     * Retrieves the field collection from the context under the specified attribute name.
     */
    private Collection<ResponseFilterField> getFieldsFromContext(String attributeName)
    {
        final Context ctx = ContextManagerFactory.getInstance().getContext();
        final Collection<ResponseFilterField> fields = (Collection<ResponseFilterField>)ctx.getAttribute(attributeName);
        if(CollectionUtils.isEmpty(fields))
        {
            // A missing or empty attribute gives an empty set, never null.
            return Collections.emptySet();
        }
        return Collections.unmodifiableCollection(fields);
    }

    /**
     * Puts the fields into the context under the specified attribute name.
     */
    private void putFieldsIntoContext(String attributeName, Collection<ResponseFilterField> fields)
    {
        // An empty collection is never stored, so any value already under this attribute stays.
        // Only clearFields removes it.
        if (!CollectionUtils.isEmpty(fields))
        {
            final Context ctx = ContextManagerFactory.getInstance().getContext();
            ctx.setAttribute(attributeName, fields);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> getRequestedFieldsByFilter(Class<?> filter)
    {
        if ( null == filter )
        {
            return Collections.emptySet();
        }
        // Context attributes are cast without checks, so a value of another type under the
        // attribute fails while it is iterated here. The error is logged and an empty set is
        // returned.
        try
        {
            final Set<String> requestedFieldsByFilter = new HashSet<String>();
            final Collection<ResponseFilterField> requestedFields = getRequestedFields();
            if ( !CollectionUtils.isEmpty( requestedFields ) )
            {
                for ( final ResponseFilterField rff : requestedFields )
                {
                    // Only the first entry whose filter equals the class contributes, and later
                    // matches are ignored.
                    if ( rff.getFilter().equals( filter ) )
                    {
                        requestedFieldsByFilter.addAll( rff.getFields() );
                        break;
                    }
                }
            }
            return Collections.unmodifiableSet( requestedFieldsByFilter );
        }
        catch(final ClassCastException cce)
        {
            LogFactory.getLog( this.getClass() ).error( cce.getMessage(), cce );
            return Collections.emptySet();
        }
    }

    /**
     * Parses the fields to be overridden for a response filter.
     *
     * @param clazz  the type of response filter itself
     * @param fieldsToInclude the set of fields to include in the response
     * @param fieldsToExclude the set of fields to exclude in the response.  Fields excluded, will not be included in the response.
     */
    @Override
    public void setOverrideFields(Class<?> clazz, Set<String> fieldsToInclude, Set<String> fieldsToExclude)
    {
        final CustomJsonResponseFilterUtil util = CustomJsonResponseFilterUtil.Factory.getInstance();
        final Map<String, ResponseFilterField> fields = util.parseOverrideFields( clazz, fieldsToInclude, fieldsToExclude);
        // An empty parse result leaves any earlier override value in context.
        if(CollectionUtils.isEmpty(fields))
        {
            return;
        }
        // Put the parsed fields into context for later retrieval:
        final Context ctx = ContextManagerFactory.getInstance().getContext();
        ctx.setAttribute(OVERRIDE_FIELDS_PARAM, fields.values());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<ResponseFilterField> getOverrideFields()
    {
        final Context ctx = ContextManagerFactory.getInstance().getContext();
        final Collection<ResponseFilterField> fields = (Collection<ResponseFilterField>)ctx.getAttribute(OVERRIDE_FIELDS_PARAM);
        if(CollectionUtils.isEmpty(fields))
        {
            return Collections.emptySet();
        }
        return Collections.unmodifiableCollection(fields);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFilteringRequired()
    {
        // Both getRequestedFieldsOnly() and getOverrideFields() return
        // an unmodifiable collection, so the consuming code cannot
        // accidentally change them:
        return !CollectionUtils.isEmpty(getRequestedFieldsOnly()) ||
               !CollectionUtils.isEmpty(getOverrideFields());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<ResponseFilterField> mergeFields()
    {
        // This is a HashSet, so entries equal under ResponseFilterField.equals collapse into one,
        // and the result has no defined order.
        final Set<ResponseFilterField> mergedFields = new HashSet<ResponseFilterField>();
        // First add requested fields without the override if it overlaps:
        final Collection<ResponseFilterField> requestedFields = mergeRequestExpandFields(true, getRequestedFieldsOnly(), getExpandFieldsOnly());
        if(!CollectionUtils.isEmpty(requestedFields))
        {
            mergedFields.addAll(requestedFields);
        }
        // Now add all override fields if they exist:
        //Convert set to list
        final List<ResponseFilterField> overrideFields = new ArrayList<ResponseFilterField>(getOverrideFields());
        if(!CollectionUtils.isEmpty(overrideFields))
        {
            // With no requested fields, the override entries are used as they are.
            if(CollectionUtils.isEmpty(mergedFields))
            {
                mergedFields.addAll(overrideFields);
            }
            else
            {
                // Where a requested entry equals an override entry, the requested field set is
                // narrowed to what the override allows. For example, requested {id, name, title}
                // and override {id, title, score} leave {id, title}; score is not added for that
                // entry.
                for (final ResponseFilterField requestedFilterField : mergedFields) {
                    if (overrideFields.contains(requestedFilterField)) {
                        final int overrideFilterFieldIndex = overrideFields.indexOf(requestedFilterField);
                        final ResponseFilterField overrideFilterField = overrideFields.get(overrideFilterFieldIndex);
                        final Set<String> overrideFieldsSet = overrideFilterField.getFields();
                        final Set<String> requestedFieldsSet = requestedFilterField.getFields();

                        // Keep only the requested fields that are also in the override fields.
                        requestedFieldsSet.retainAll(overrideFieldsSet);
                    }
                }
            
            
                // An override entry that equals a requested entry is skipped, so the narrowed
                // requested entry stands in for it. Only overrides for other entries are added.
                for(final ResponseFilterField overrideFilterField : overrideFields)
                {
                    if(!mergedFields.contains(overrideFilterField))
                    {
                        mergedFields.add(overrideFilterField);
                    }
                }
            }
        }
        return mergedFields;
    }


    @Override
    public void clearFields()
    {
        // All four attributes are removed together, so later calls do not see values left from
        // earlier parsing.
        final Context ctx = ContextManagerFactory.getInstance().getContext();
        ctx.removeAttribute(REQUESTED_FIELDS_PARAM);
        ctx.removeAttribute(EXPAND_FIELDS_PARAM);
        ctx.removeAttribute(OVERRIDE_FIELDS_PARAM);
        ctx.removeAttribute(MERGED_REQUESTED_EXPAND_FIELDS);
    }

}
