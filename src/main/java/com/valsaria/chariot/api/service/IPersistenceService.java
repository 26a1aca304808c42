/*
 * Contract for a storage service addressed by a resource type string and a key. Resources are
 * created one at a time or as a list, updated, read one at a time or as a whole type, deleted by
 * type and key, queried through a QueryRequest, and the store is exported as a File.
 */
package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.persistence.QueryRequest;
import com.valsaria.chariot.api.model.persistence.QueryResult;

import java.io.File;
import java.util.List;

/**
 * Interface to be implemented by storage services
 */
public interface IPersistenceService {

    public String getName();

    public boolean create(PersistedResource<?> resource);

    public boolean create(List<PersistedResource<?>> resources);

    public boolean update(PersistedResource<?> resource);

    /**
     * Returns the raw PersistedResource type, while the read by type returns a list typed with a
     * wildcard.
     */
    public PersistedResource read(String type, Object key);

    public List<PersistedResource<?>> read(String type);

    public boolean delete(String type, Object key);

    public QueryResult<?> query(QueryRequest queryRequest);

    public File exportStore();

}
