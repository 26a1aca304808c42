package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.common.util.exception.CirrusException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface to be implemented by services which handle API requests using the chariot.api.model
 */
public interface IChariotRequestHandler {

    /**
     * The url aliases which this service supports responding to
     * @return The url aliases
     */
    public List<String> getPatterns();

    /**
     * The alias which will be used as the implementation to route requests to
     * @return The implementation alias
     */
    public String getAlias();

    /**
     * Whether the api endpoint returns a resource collection or not, used in api doc generation
     * @return True if resource collection, else false
     */
    public boolean isCollection();

    /**
     * This method is used to notify the implementing service of the alias used in the request.
     * @param alias The alias used to make the current request
     * @return True if resource collection, else false
     */
    default public boolean isCollection(String alias) {
        // By default the alias is ignored, so an implementation serving several aliases must
        // override this when collection status differs per alias.
        return isCollection();
    }

    /**
     * Returns the filtering parameters the end point supports
     * @return
     */
    public Map<String, Set<String>> getPropertyFilters();

    /**
     * Returns jackson modules needed to serialize and deserialize the models used by the implemented endpoint
     * @return
     */
    default public List<com.fasterxml.jackson.databind.Module> getModules() { return null;}

    /**
     * If true, the implementation should support wildcards in the url such that /users/* and /roles/* would map to the same endpoint
     * @return True if wildcards supported, else false
     */
    default public boolean allowWildcards() {
        return false;
    }

    /**
     * Defaults to false, which means an implementation is not reachable before the eula is
     * accepted unless it overrides this.
     */
    default public boolean isAllowedBeforeEula() {
        return false;
    }

    /**
     * Return a list of the api model versions this implementation supports
     * @return The supported API versions
     */
    public List<String> getVersions();

    /**
     * Called by the api service to process a POST request
     * @param request The parsed CHARIOT request model
     * @return The standard response model
     * @throws CirrusException
     */
    public ChariotResponse create(ChariotRequest request) throws CirrusException;

    /**
     * Called by the api service to process a PUT request
     * @param request The parsed CHARIOT request model
     * @return The standard response model
     * @throws CirrusException
     */
    public ChariotResponse update(ChariotRequest request) throws CirrusException;

    /**
     * Called by the api service to process a GET request
     * @param request The parsed CHARIOT request model
     * @return The standard response model
     * @throws CirrusException
     */
    public ChariotResponse read(ChariotRequest request) throws CirrusException;

    /**
     * Called by the api service to process a DELETE request
     * @param request The parsed CHARIOT request model
     * @return The standard response model
     * @throws CirrusException
     */
    public ChariotResponse delete(ChariotRequest request) throws CirrusException;

    /**
     * Called by the api service to process a POST request that is not in the API model
     * @param request The parsed CHARIOT request model
     * @return The standard response model
     * @throws CirrusException
     */
    public ChariotResponse action(ChariotRequest request) throws CirrusException;

}
