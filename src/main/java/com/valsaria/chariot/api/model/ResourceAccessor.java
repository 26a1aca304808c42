/*
 * Declares create, read, list, update and delete for one resource type keyed by T; changes arrive
 * as field maps and failures as CirrusException.
 */
package com.valsaria.chariot.api.model;

import com.valsaria.common.util.exception.CirrusException;

import java.util.List;
import java.util.Map;

public interface ResourceAccessor<R extends Resource<T>, T> {

	R read(T id) throws CirrusException;
	R delete(T id) throws CirrusException;
	List<R> read() throws CirrusException;
	R create(T id, Map<String, Object> metaData) throws CirrusException;
	R update(T id, Map<String, Object> metaData) throws CirrusException;

}
