/*
 * Builds the one supported role filter, "name", which matches roles whose name contains the given
 * text, both in memory through apply and as a CONTAINS condition for persistence; any other field
 * name is rejected.
 */
package com.valsaria.chariot.role.impl;

import com.valsaria.chariot.api.model.Role;
import com.valsaria.chariot.api.model.filter.ResourceFilter;
import com.valsaria.chariot.api.model.persistence.Condition;
import com.valsaria.chariot.api.model.persistence.Operator;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

public abstract class RoleFilter {

	public abstract boolean apply(Role role);

	public static ResourceFilter<Role> getFilter(String name, String match)
			throws InvalidArgumentCirrusException{
		if ("name".equals(name)) {
			return new ResourceFilter<Role>()
			{

				@Override
				public boolean apply(Role inst) {
					// A case-sensitive substring test on the captured match, so "adm" accepts
					// "admin"; toCondition instead uses the value it is given.
					return inst.getName().contains(match);
				}

				@Override
				public Condition toCondition(Object value) {
					return new Condition("name", Operator.CONTAINS, value.toString());
				}
			};
		} else {
			throw new InvalidArgumentCirrusException(name, match, "Invalid field name");
		}
	}
}
