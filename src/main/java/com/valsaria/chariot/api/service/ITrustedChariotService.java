package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.Resource;
import com.valsaria.chariot.api.model.Response;
import com.valsaria.common.util.exception.CirrusException;

import java.util.Map;

/**
 * Resources are keyed by String ids. The trusted methods skip the caller permission checks made by
 * the request handlers, so only internal services should call them.
 */
public interface ITrustedChariotService<R extends Resource<String>> extends IChariotRequestHandler {

    /**
     * Implements the same behavior as create, but can be called by internal services to create resources with specified permissions.
     * @param id
     * @param type
     * @param properties
     * @return
     * @throws CirrusException
     */
    public R trustedCreate(String id, String type, Map<String, Object> properties) throws CirrusException;

    /**
     * Implements the same function as delete, but can be called by internal services to delete resources regardless of permission.
     * @param id
     * @param type
     * @return
     * @throws CirrusException
     */
    public R trustedDelete(String id, String type) throws CirrusException;

    /**
     * Implements the same behavior as update but can be called by internal services to update resources with specified permissions.
     * @param id
     * @param type
     * @param properties
     * @return
     * @throws CirrusException
     */
    public R trustedUpdate(String id, String type, Map<String, Object> properties) throws CirrusException;

    /**
     * Implements the same function as read, but can be called by internal services to read resources without needing permissions.
     * @param id
     * @return
     * @throws CirrusException
     */
    public R trustedRead(String id) throws CirrusException;

    /**
     * Implements the same function as read, but can be called by internal services to read resources without needing permissions.
     * @return
     * @throws CirrusException
     */
    public Response<R> trustedRead() throws CirrusException;

    /**
     * Implements the same function as create, but can be called by internal services to create resources with specified permissions.
     * @param id
     * @return
     * @throws CirrusException
     */
    public R trustedImport(String id, String type, Map<String, Object> properties) throws CirrusException;
}
