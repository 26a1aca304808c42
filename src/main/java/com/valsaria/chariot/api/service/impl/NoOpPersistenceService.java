/*
 * Meets the persistence contract without storing anything. Every create, update and delete reports
 * false. Every lookup, query, export and the name return null, so callers must handle null
 * results.
 */
package com.valsaria.chariot.api.service.impl;

import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.persistence.QueryRequest;
import com.valsaria.chariot.api.model.persistence.QueryResult;
import com.valsaria.chariot.api.service.IPersistenceService;

import java.io.File;
import java.util.List;

public class NoOpPersistenceService implements IPersistenceService {

	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean create(PersistedResource<?> resource) {
		return false;
	}

	@Override
	public boolean create(List<PersistedResource<?>> resources) {
		return false;
	}

	@Override
	public boolean update(PersistedResource<?> resource) {
		return false;
	}

	@Override
	public PersistedResource<?> read(String contextId, Object id) {
		return null;
	}

	@Override
	public List<PersistedResource<?>> read(String contextId) {
		// Returns null rather than an empty list, so a caller that iterates the result has to
		// check for null first.
		return null;
	}

	@Override
	public boolean delete(String contextId, Object id) {
		return false;
	}

	@Override
	public QueryResult<?> query(QueryRequest request) {
		return null;
	}

	@Override
	public File exportStore() {
		return null;
	}

}
