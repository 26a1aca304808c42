package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.event.ChariotResourceEvent;
import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.RequiredField;
import com.valsaria.chariot.api.model.Resource;
import com.valsaria.chariot.api.model.ResourceFilterParams;
import com.valsaria.chariot.api.model.ResourceMeta;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.chariot.api.model.filter.ResourceFilter;
import com.valsaria.chariot.api.model.persistence.QueryRequest;
import com.valsaria.chariot.api.model.persistence.QueryResult;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InternalErrorCirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.valsaria.common.util.exception.NotFoundCirrusException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.shiro.SecurityUtils;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class can be extended to build a Chariot Resource Service.
 */
public abstract class AbstractChariotResourceService<R extends Resource<String>> implements IChariotRequestHandler {
    static final Logger logger = LoggerFactory.getLogger(AbstractChariotResourceService.class);

    private final String createPermission;
    private final String updatePermission;
    private final String deletePermission;
    private final String readPermission;

    private final String updateTopic;
    private final String deleteTopic;
    private final String createTopic;

    /**
     * Letters, digits, dot, underscore and hyphen only, at least one character; whitespace,
     * slashes and the empty string are rejected.
     */
    private static final Pattern DEFAULT_RESOURCE_ID_PATTERN = Pattern.compile("[a-zA-Z0-9._\\-]+");

    /**
     * This constructor should be called by extensions of this abstract class.
     * @param resourceType The resource type name
     */
    public AbstractChariotResourceService(String resourceType) {
        // Permission strings come from the constructor argument, while the topics below come from
        // getResourceType(); the two names should agree.
        this.createPermission = AuthUtils.getPermissionString(resourceType, PermissionAction.CREATE);
        this.readPermission = AuthUtils.getPermissionString(resourceType, PermissionAction.READ);
        this.updatePermission = AuthUtils.getPermissionString(resourceType, PermissionAction.UPDATE);
        this.deletePermission = AuthUtils.getPermissionString(resourceType, PermissionAction.DELETE);

        // Calls the abstract getResourceType() from the constructor, so a subclass override runs
        // before the subclass's own fields are initialised; it must not depend on them. A type
        // "device" gives topics "device/update", "device/delete" and "device/create".
        this.updateTopic = StringUtils.join(new String[]{getResourceType(), "/update"});
        this.deleteTopic = StringUtils.join(new String[]{getResourceType(), "/delete"});
        this.createTopic = StringUtils.join(new String[]{getResourceType(), "/create"});
    }

    /**
     * Get the persistence service used to persist the resources
     * @return The Resource persistence service
     */
    protected abstract IPersistenceService getPersistenceService();

    /**
     * Get the resource type name.
     * @return The name of the resource type
     */
    protected abstract String getResourceType();

    /**
     * Get the field name of the resource ID
     * @return The ID field name
     */
    protected abstract String getResourceIdField();

    /**
     * Convert a persisted resource into a resource
     * @param resource The persisted resource object
     * @return The Chariot resource object
     */
    protected abstract R fromPersistedResource(PersistedResource<String> resource);

    /**
     * Get an event admin service
     * @return Thre event admin service
     */
    protected abstract EventAdmin getEventAdmin();

    /**
     *
     * @return The set of required fields for the resource
     */
    protected abstract Set<RequiredField> getRequiredFields();

    /**
     * This method should convert a non validated sets of properties from a request
     * into a validated resource. It is expected a ClassCastException will be
     * thrown if any of the property types are incorrect.
     * @param fields The fields to validate and convert into a resource
     * @return The new validated resource
     * @throws ClassCastException
     */
    protected abstract R newInstance(Map<String, Object> fields) throws ClassCastException;

    /**
     * This method should be called when a resource is created or updated to convert the resource
     * properties to any internal representations.
     * @param resource The resource data as returned by the client
     */
    protected abstract void onResource(Map<String, Object> resource);

    /**
     * This method will be called when a resources is deleted
     * @param id The id of the resource to delete
     * @throws CirrusException
     */
    protected abstract void onDelete(String id) throws CirrusException;

    /**
     * This method will be called when a resource is updated
     * @param id
     * @param resource
     * @throws CirrusException
     */
    protected abstract void onUpdate(String id, Map<String, Object> resource) throws CirrusException;

    /**
     * Validate the properties for a resource. Throw CirrusExceptin if validation fails.
     * @param resource The resource to validate
     * @param create Inidates this is a create event as opposed to an update event.
     * @throws CirrusException
     */
    protected abstract void validateResource(Map<String, Object> resource, boolean create) throws CirrusException;

    /**
     * Create a resource filter based on the filter parameters.
     * @param filterParams The filter parameters to use
     * @return A resource filter based on the filter parameters
     */
    protected abstract ResourceFilter<R> getFilter(ResourceFilterParams filterParams) throws CirrusException;

    public String getCreatePermission() {
        return createPermission;
    }

    public String getUpdatePermission() {
        return updatePermission;
    }

    public String getDeletePermission() {
        return deletePermission;
    }

    public String getReadPermission() {
        return readPermission;
    }

    @Override
    public boolean isCollection() {
        return true;
    }

    protected List<String> getPermissionList() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(createPermission);
        permissionList.add(readPermission);
        permissionList.add(updatePermission);
        permissionList.add(deletePermission);
        return permissionList;
    }

    /**
     * Get resource ID pattern to validate resource ID token. This can be overridden if the default
     * resource ID pattern is not valid.
     * @return
     */
    protected Pattern getResourceIdPattern() {
        return DEFAULT_RESOURCE_ID_PATTERN;
    }

    /**
     * Validate the resource ID token using getResourceIdPattern()
     * @param token The resource ID token to validate
     * @throws CirrusException
     */
    protected void validateResourceId(String token) throws CirrusException {
        // The whole token must match, not just a prefix, because matches() is used rather than
        // find().
        if (token == null || !getResourceIdPattern().matcher(token).matches()) {
            throw new InvalidArgumentCirrusException("Invalid characters in resource ID: " + token);
        }
    }

    /**
     * Authorize a create request by throwing an Authorization Exception if it fails.
     * @param request
     * @throws CirrusException
     */
    protected void authorizeCreate(ChariotRequest request) throws CirrusException {
        AuthUtils.authorize(createPermission);
    }

    /**
     * Handle a create request. This class can handle create requests with multple resources in a single request.
     * If the request path is a resource ID token, only the first dataObject will be considered.
     */
    @Override
    public ChariotResponse create(ChariotRequest chariotRequest) throws CirrusException {
        authorizeCreate(chariotRequest);
        String[] path = chariotRequest.getPathTokens();
        List<Map<String, Object>> resources = chariotRequest.getDataObjects();
        if (resources == null || resources.isEmpty()) {
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, StringUtils.join(new String[]{getResourceType(), " data malformed"}));
        }
        // Fails with a NullPointerException if no subject is logged in; authorization has already
        // run by this point.
        String subject = SecurityUtils.getSubject().getPrincipal().toString();

        if (path == null || path.length == 0) {
            //create multiple resources
            List<R> resQueue = new ArrayList<>();
            // First pass checks every resource before any is created, so an existing ID, a missing
            // required field, an invalid ID or a repeated ID in the batch fails the whole request
            // with nothing persisted.
            Set<String> resIdQueue = new HashSet<>();
            for (Map<String, Object> resource : resources) {
                // Also rejects a null ID or one already stored, so the duplicate check below only
                // sees non-null IDs.
                validateNewResource(resource);
                final String resourceId = (String)resource.get(getResourceIdField());
                validateResourceId(resourceId);
                if (!resIdQueue.add(resourceId)) {
                    throw new CirrusException(CirrusErrorCode.ALREADY_EXISTS, StringUtils.join(new String[]{getResourceIdField(), " '", resourceId, "' is duplicated in the request"}));
                }
            }

            // Second pass creates one by one; a persistence failure here leaves earlier resources
            // in this batch already created.
            for (Map<String, Object> resource : resources) {
                final String resourceId = (String)resource.get(getResourceIdField());
                R newResource = trustedCreate(subject, resourceId, resource);
                resQueue.add(newResource);
                logger.debug("{} {} created", getResourceType(), resource.get(getResourceIdField()));
            }
            return new ChariotResponse(true, null, resQueue);
        } else if (path.length <= 1) {
            //path is resource id
            String resourceId = path[0];
            Map<String, Object> resource = resources.get(0);
            validateResourceId(resourceId);
            // The path token overwrites any ID in the body, and validateNewResource then sees the
            // path ID.
            resource.put(getResourceIdField(), resourceId);
            validateNewResource(resource);
            R newResource = trustedCreate(subject, (String)resource.get(getResourceIdField()), resource);
            logger.debug("{} {} created", getResourceType(), resource.get(getResourceIdField()));
            return new ChariotResponse(true, null, newResource);
        } else {
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid request path");
        }
    }

    /**
     * Authorize a read request by throwing an Authorization Exception if it fails.
     * @param request
     * @throws CirrusException
     */
    protected void authorizeRead(ChariotRequest request) throws CirrusException {
        AuthUtils.authorize(readPermission);

    }

    /**
     * Handle a read request. If the request path is a resource ID token,
     * the resource with that ID will be returned. If the request path is empty,
     * a list of resources will be read, filtered by the filter parameters.
     */
    @Override
    public ChariotResponse read(ChariotRequest chariotRequest) throws CirrusException {
        authorizeRead(chariotRequest);

        String[] path = chariotRequest.getPathTokens();

        if (path != null && path.length != 0) {
            // Only a single query parameter is tolerated when reading by ID.
            if (chariotRequest.getParameters() != null && chariotRequest.getParameters().size() > 1) {
                throw new NotImplementedException("Filtering not supported at this time");
            }

            String resourceId = chariotRequest.getPathTokens()[0];
            R resource = trustedRead(resourceId);
            if (resource == null) {
                throw new NotFoundCirrusException(StringUtils.join(new String[]{getResourceType(), " with ID ", resourceId, " not found"}));
            }
            logger.trace("{} found with ID {}", getResourceType(), resourceId);
            return new ChariotResponse(true, null, resource);
        } else {
            Map<String,String> params = chariotRequest.getParameters();

            // A non-numeric limit or offset throws NumberFormatException instead of a
            // CirrusException.
            Integer limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : null;
            Integer offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : null;
            ResourceFilterParams filter = ResourceFilterParams.getFilterParams(params);

            // With neither limit nor offset, every resource that passes the filter is returned.
            Response<R> resources = (limit == null && offset == null) ? trustedReadWithFilter(filter) : trustedQuery(limit, offset, filter);
            logger.trace("{} {} resources found", resources.getResults() == null ? 0 : resources.getResults().size(), getResourceType());
            return new ChariotResponse(true, null, resources);
        }
    }

    /**
     * Authorize an update request by throwing an Authorization Exception if it fails.
     * @param request
     * @throws CirrusException
     */
    protected void authorizeUpdate(ChariotRequest request) throws CirrusException {
        AuthUtils.authorize(updatePermission);
    }

    /**
     * Handle an update request.
     */
    @Override
    public ChariotResponse update(ChariotRequest chariotRequest) throws CirrusException {
        authorizeUpdate(chariotRequest);

        String[] path = chariotRequest.getPathTokens();
        if (path == null || path.length == 0) {
            throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, StringUtils.join(new String[]{"Missing ", getResourceType(), " ID"}));
        }

        List<Map<String, Object>> resources = chariotRequest.getDataObjects();
        String subject = SecurityUtils.getSubject().getPrincipal().toString();

        // An update carries exactly one data object; zero or several are rejected.
        if (resources == null || resources.isEmpty() || resources.size() > 1) {
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, StringUtils.join(new String[]{getResourceType(), " data invalid"}));
        }

        String resourceId = chariotRequest.getPathTokens()[0];
        Map<String, Object> fields = chariotRequest.getDataObjects().get(0);
        // onUpdate runs before the ID-mismatch and field validation, so its side effects happen
        // even when validation then fails.
        onUpdate(resourceId, fields);
        // A body ID is allowed only if it equals the path ID, which stops an update from renaming
        // a resource.
        validateResourceUpdate(resourceId, fields);
        R resource = trustedUpdate(subject, resourceId, fields);
        logger.debug("{} with ID {} updated", getResourceType(), resourceId);
        return new ChariotResponse(true, null, resource);
    }

    /**
     * Authorize a delete request by throwing an Authorization Exception if it fails.
     * @param request
     * @throws CirrusException
     */
    protected void authorizeDelete(ChariotRequest request) throws CirrusException {
        AuthUtils.authorize(deletePermission);
    }

    /**
     * Handle a delete request
     */
    @Override
    public ChariotResponse delete(ChariotRequest chariotRequest) throws CirrusException {
        authorizeDelete(chariotRequest);

        String[] path = chariotRequest.getPathTokens();
        if (path == null || path.length == 0) {
            throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, StringUtils.join(new String[]{"Missing ", getResourceType(), " ID"}));
        }

        String resourceId = path[0];
        String subject = SecurityUtils.getSubject().getPrincipal().toString();

        // onDelete runs before the existence check, so it is called even for an ID that turns out
        // not to exist.
        onDelete(resourceId);
        R resource = trustedDelete(subject, resourceId);
        logger.debug("{} with ID {} deleted", getResourceType(), resourceId);
        return new ChariotResponse(true, null, resource);
    }

    @Override
    public ChariotResponse action(ChariotRequest chariotRequest) throws CirrusException {
        // Actions are not handled here; callers get a null response unless a subclass overrides
        // this.
        return null;
    }

    /**
     * Create a resource without performing any authorization or basic validation.
     * This should only be used for internal services that need
     * to validate/automate resource creation.
     * @param subject The subject which has requested the create action
     * @param resourceId The ID of the resource to create
     * @param fields The non validated resource properties
     * @return The newly create resource
     * @throws CirrusException
     */
    public R trustedCreate(String subject, String resourceId, Map<String, Object> fields) throws CirrusException {
        // Transforms the map in place before the meta entry is added, so the caller's map is
        // changed.
        onResource(fields);
        // Overwrites any "meta" sent by the client, so created-by and created-on always come from
        // the server.
        fields.put("meta", new ResourceMeta.ResourceMetaBuilder().createdBy(subject).createdOn(new Date()).build());
        logger.debug("Creating {} with ID {} and props {}", getResourceType(), resourceId, fields);
        R resource = newResource(fields);
        getPersistenceService().create(resource.toPersistedResource());
        // The event is posted only after persistence, so listeners can read the new resource.
        getEventAdmin().postEvent(new ChariotResourceEvent<>(subject, createTopic, resourceId));
        return resource;
    }

    /**
     * Update a resource without performing any authorization or basic validation.
     * This should only be used for internal services that need
     * to validate/automate resource updates.
     * @param subject
     * @param resourceId
     * @param fields
     * @return
     * @throws CirrusException
     */
    public R trustedUpdate(String subject, String resourceId, Map<String, Object> fields) throws CirrusException {
        logger.debug("Updating {} with ID {}", getResourceType(), resourceId);
        // Transforms the fields before the existence check, so a missing ID still has its map
        // changed.
        onResource(fields);
        R resource = trustedRead(resourceId);
        if (resource == null) {
            throw new NotFoundCirrusException(StringUtils.join(new String[]{"Update of ", resourceId, " failed - NOT FOUND"}));
        }

        ResourceMeta meta = resource.getMeta();
        // Merges field by field into the stored resource; keys absent from the request keep their
        // stored values.
        fields.entrySet().stream().forEach(e -> {
            logger.debug("Updating {} {} with field {} = {}", getResourceType(), resourceId, e.getKey(), e.getValue());
            resource.setField(e.getKey(), e.getValue());
        });
        meta.setModifiedBy(subject);
        meta.setModifiedOn(new Date());
        // Meta is set after the field merge, so modification data from the server overrides any
        // "meta" field in the request.
        resource.setMeta(meta);

        if (getPersistenceService().update(resource.toPersistedResource())) {
            getEventAdmin().postEvent(new ChariotResourceEvent<>(subject, updateTopic, resourceId));
            return resource;
        } else {
            throw new InternalErrorCirrusException(StringUtils.join(new String[]{"Update of ", resourceId, " failed"}));
        }
    }


    /**
     * Import a resource without performing any authorization or basic validation.
     * If the resource with the given resource ID exists,
     * the resource will be replaced without any validation of the properties.
     * This should only be used for internal services that need to import resources.
     * @param subject
     * @param resourceId
     * @param fields
     * @return
     * @throws CirrusException
     */
    public R trustedImport(String subject, String resourceId, Map<String, Object> fields) throws CirrusException {
        logger.debug("Importing {} with ID {}", getResourceType(), resourceId);
        // Decides between update and create by existence; no onResource, meta stamping or
        // validation is applied to the fields.
        boolean exists = trustedRead(resourceId) != null;

        R resource = newResource(fields);
        if (exists) {
            if (getPersistenceService().update(resource.toPersistedResource())) {
                getEventAdmin().postEvent(new ChariotResourceEvent<>(subject, updateTopic, resourceId));
                return resource;
            }
        } else {
            if (getPersistenceService().create(resource.toPersistedResource())) {
                getEventAdmin().postEvent(new ChariotResourceEvent<>(subject, createTopic, resourceId));
                return resource;
            }
        }
        // Import reports failure by returning null rather than throwing, unlike update and delete.
        logger.warn("Error importing resource with type {} and ID {}", getResourceType(), resourceId);
        return null;
    }

    /**
     * Delete a resource without performing any authorization or basic validation.
     * This should only be used for internal services that need
     * to delete resources.
     * @param subject
     * @param resourceId
     * @return
     * @throws CirrusException
     */
    public R trustedDelete(String subject, String resourceId) throws CirrusException {
        logger.debug("Deleting {} with ID {}", getResourceType(), resourceId);
        R resource = trustedRead(resourceId);
        if (resource == null) {
            throw new NotFoundCirrusException(StringUtils.join(new String[]{"Delete of ", resourceId, " failed - NOT FOUND"}));
        }
        if (getPersistenceService().delete(getResourceType(), resourceId)) {
            getEventAdmin().postEvent(new ChariotResourceEvent<>(subject, deleteTopic, resourceId));
            return resource;
        } else {
            throw new InternalErrorCirrusException(StringUtils.join(new String[]{"Delete of ", resourceId, " failed"}));
        }
    }

    /**
     * Read a resource without performing any authorization. This should only be used for
     * internal services that need to view resources without authorization.
     * @param resourceId Theresource ID
     * @return The resource with the given resource ID
     * @throws CirrusException
     */
    public R trustedRead(String resourceId) throws CirrusException {
        logger.trace("Reading {} with ID {}", getResourceType(), resourceId);
        PersistedResource<String> pr = (PersistedResource<String>) getPersistenceService().read(getResourceType(), resourceId);
        return pr != null ? fromPersistedResource(pr) : null;
    }

    /**
     * Read all resource without performing any authorization. This should only be used for
     * internal services that need to view resources without authorization.
     * @return The response with all resources
     * @throws CirrusException
     */
    public Response<R> trustedRead() throws CirrusException {
        return trustedReadWithFilter(null);
    }

    /**
     * Read all resources, filtered by the filter parameters, without performing any authorization.
     * This should only be used for internal services that need to view resources without authorization.
     * @param filterParams
     * @return The response with all resources
     * @throws CirrusException
     */
    public Response<R> trustedReadWithFilter(ResourceFilterParams filterParams) throws CirrusException {
        logger.trace("Reading {} {}", filterParams == null ? "all" : "filtered", getResourceType());
        List<PersistedResource<?>> resourceList = getPersistenceService().read(getResourceType());
        List<R> resources = new ArrayList<>();
        ResourceFilter<R> resourceFilter = filterParams == null ? null : getFilter(filterParams);
        for (PersistedResource<?> persistedResource : resourceList) {
            // Each resource is converted twice; the filter sees one instance and a second is added
            // to the list.
            R resource = fromPersistedResource((PersistedResource<String>) persistedResource);
            if (resourceFilter == null || resourceFilter.apply(resource)) {
                resources.add(fromPersistedResource((PersistedResource<String>) persistedResource));
            }
        }
        // The counts are the size before filtering, so with a filter they can exceed the number of
        // results returned.
        return new Response<>(resources, 0, resourceList.size(), resourceList.size());
    }

    /**
     * Query all resources using the given limit, offset and filter parameters, without performing any authorization.
     * This should only be used for internal services that need to view resources without authorization.
     * @param limit The page limit
     * @param offset The page offset
     * @param filterParams The filter parameters to use
     * @return A paged response of resources
     * @throws CirrusException
     */
    public Response<R> trustedQuery(Integer limit, Integer offset, ResourceFilterParams filterParams) throws CirrusException {
        logger.trace("Querying {} {}", filterParams == null ? "all" : "filtered", getResourceType());
        ResourceFilter<R> resourceFilter = filterParams == null ? null : getFilter(filterParams);
        QueryRequest.QueryRequestBuilder builder = new QueryRequest.QueryRequestBuilder(getResourceType())
                .limit(limit)
                .offset(offset);
        if (resourceFilter != null) {
            // Here the filter is pushed into the persistence query as a condition instead of being
            // applied in memory.
            builder.condition(resourceFilter.toCondition(filterParams.getMatch()));
        }
        QueryResult<?> result = getPersistenceService().query(builder.build());

        List<PersistedResource<?>> resources  = (List<PersistedResource<?>>) (List) result.getResults();

        List<R> filteredResources = new ArrayList<>();
        for (PersistedResource<?> resource : resources) {
            filteredResources.add(fromPersistedResource((PersistedResource<String>) resource));
        }

        // Offset and limit are echoed back as given and may be null; the total comes from the
        // query result.
        return new Response<>(filteredResources, offset, limit, result.getTotal());
    }

    @Override
    public List<String> getVersions() {
        return ChariotRequestVersion.getSupportedVersions();
    }

    private void validateResourceUpdate(String resourceId, Map<String, Object> fields) throws CirrusException {
        String resourceIdField = getResourceIdField();
        if (
                fields.containsKey(resourceIdField) &&
                !resourceId.equals(fields.get(resourceIdField))) {
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Mismatching resource ID '" + fields.get(resourceIdField) + "' for resource '" + resourceId + "'");
        }
        validateResource(fields, false);
    }

    /**
     * Turns a ClassCastException from newInstance into an INVALID_ARGUMENT error, so a wrongly
     * typed field gives a client error.
     */
    private R newResource(Map<String, Object> fields) throws CirrusException {
        R resource = null;
        try {
            resource = newInstance(fields);
        } catch (ClassCastException e) {
            logger.warn("Failed to create new {}", getResourceType(), e);
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid request data type");
        }
        return resource;
    }

    private void validateNewResource(Map<String, Object> fields) throws CirrusException {
        Object resourceId = fields.get(getResourceIdField());
        logger.trace("Validating new resource {} with ID: ", resourceId);
        // A null ID and an ID already stored both report ALREADY_EXISTS.
        if (resourceId == null || trustedRead(resourceId.toString()) != null) {
            throw new CirrusException(CirrusErrorCode.ALREADY_EXISTS, StringUtils.join(new String[]{getResourceIdField(), " already exists"}));
        }

        for (RequiredField requiredField : getRequiredFields()) {
            if (!fields.containsKey(requiredField.getName())) {
                logger.warn("Failed to create {} with missing field '{}'", getResourceType(), requiredField.getName());
                throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, StringUtils.join(new String[]{"Missing required field '", requiredField.getName(), "'"}));
            } else if (!requiredField.getAllowEmpty()) {
                Object value = fields.get(requiredField.getName());
                if (value == null) {
                    logger.warn("Failed to create {} with null field '{}'", getResourceType(), requiredField.getName());
                    throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, StringUtils.join(new String[]{"Null required field '", requiredField.getName(), "'"}));
                }

                if (value instanceof String) {
                    String s = (String) value;
                    if (s.isEmpty()) {
                        logger.warn("Failed to create {} with empty field '{}'", getResourceType(), requiredField.getName());
                        throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, StringUtils.join(new String[]{"Empty required field '", requiredField.getName(), "'"}));
                    }
                    // if the field is the resourceId, ensure that the field also doesn't consist only of whitespace.
                    if (s.trim().isEmpty() && requiredField.getName().equals(getResourceIdField())) {
                        logger.warn("Failed to create {} with field '{}' containing only spaces", getResourceType(), requiredField.getName());
                        throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, StringUtils.join(new String[]{"Invalid required field '", requiredField.getName(), "'"}));
                    }
                } else if (value instanceof Collection) {
                    Collection<?> c = (Collection<?>) value;
                    if (c.isEmpty()) {
                        logger.warn("Failed to create {} with empty list '{}'", getResourceType(), requiredField.getName());
                        throw new CirrusException(CirrusErrorCode.MISSING_FIELDS, StringUtils.join(new String[]{"Empty required field '", requiredField.getName(), "'"}));
                    }
                }
            }
        }
        // Subclass validation runs last, after the existence and required-field checks have
        // passed.
        validateResource(fields, true);
    }
}
