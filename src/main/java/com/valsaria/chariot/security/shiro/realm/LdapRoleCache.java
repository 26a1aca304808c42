package com.valsaria.chariot.security.shiro.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the role names looked up in a directory per username for the auth source's cache
 * timeout (milliseconds), when the auth source enables caching.
 */
class LdapRoleCache {

	private final boolean enabled;
	private final long timeout;
	private final Map<String, Entry> entries = new ConcurrentHashMap<>();

	LdapRoleCache(Boolean enabled, Integer timeout) {
		// Caching needs an explicit TRUE and a positive timeout; a null or zero timeout turns it
		// off.
		this.enabled = Boolean.TRUE.equals(enabled) && timeout != null && timeout > 0;
		this.timeout = timeout != null ? timeout : 0;
	}

	/**
	 * The cached role names, or null when caching is off, nothing is cached or it has expired.
	 */
	Collection<String> get(String username) {
		if (!this.enabled) {
			return null;
		}
		Entry entry = this.entries.get(username);
		if (entry == null) {
			return null;
		}
		// With a timeout of 60000, an entry stored at t is served through t + 60000 and expires
		// after that.
		if (System.currentTimeMillis() - entry.timestamp > this.timeout) {
			// Removes only this stale entry, never a newer one that another thread put meanwhile.
			this.entries.remove(username, entry);
			return null;
		}
		return entry.roleNames;
	}

	void put(String username, Collection<String> roleNames) {
		if (this.enabled) {
			this.entries.put(username, new Entry(new ArrayList<>(roleNames), System.currentTimeMillis()));
		}
	}

	private static class Entry {
		private final Collection<String> roleNames;
		private final long timestamp;

		private Entry(Collection<String> roleNames, long timestamp) {
			this.roleNames = roleNames;
			this.timestamp = timestamp;
		}
	}
}
