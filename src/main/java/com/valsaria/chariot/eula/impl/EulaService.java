/*
 * Keeps a single stored end-user agreement record and serves it as a request handler at its alias.
 * On activation it loads the record, or creates and saves an unaccepted one when storage has none.
 * The eula field is shared by isEulaAccepted, acceptEula, create and read, so activate must run
 * before any of them. A create request whose data sets isAccepted to true leads to acceptEula,
 * which replaces the record and writes it through the bound persistence service. Update, delete
 * and action requests are rejected.
 */
package com.valsaria.chariot.eula.impl;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IEulaService;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for exposing an API allowing the user to accept the EULA.
 * Requests to the '/eula' path are allowed before the EULA has been accepted.
 */
@Component(
		service = { IEulaService.class, IChariotRequestHandler.class }, 
		name = EulaService.PID, 
		configurationPolicy = ConfigurationPolicy.OPTIONAL, 
		configurationPid = EulaService.PID, 
		immediate = true)
public class EulaService implements IEulaService, IChariotRequestHandler {
    // Serves as both the component name and its configuration PID.
    static final String PID = "com.valsaria.chariot.eula";
    static final Logger logger = LoggerFactory.getLogger(EulaService.class);

    private static final String ALIAS = "/eula";

    private static final String KEY_NAME = "name";
    private static final String KEY_ACCEPTED = "isAccepted";
    private static final String KEY_ACCEPTED_ON = "acceptedOn";

    // Current record; it stays null until activate runs, and isEulaAccepted dereferences it
    // without a check.
    private Eula eula = null;

    // Assigned by bindIPersistenceService and used by activate, readStoredEula and acceptEula.
    public IPersistenceService persistenceService;

    // The target filter binds only a persistence service whose name property is "default".
    @Reference(target="(name=default)")
    public void bindIPersistenceService(IPersistenceService persistenceService) {
        logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
        this.persistenceService = persistenceService;
    }

    @Override
    public boolean isEulaAccepted() {
        return eula.isAccepted();
    }

    @Override
    public void acceptEula() throws CirrusException {
        // Returns without change once accepted, so repeat calls keep the first acceptance date and
        // do no second write.
        if (!isEulaAccepted()) {
            // Builds a whole new record rather than changing the old one; the builder also stores
            // the name and turns the date into epoch milliseconds.
            eula = new Eula.EulaBuilder()
                .isAccepted(true)
                .acceptedOn(new Date())
                .build();
            // Uses update rather than create because activate has already read or created the
            // stored record.
            persistenceService.update(eula);
        }
    }

    @Activate
    void activate(Map<String,Object> serviceConfig) throws Exception {
    	logger.debug("EulaService Service ACTIVATED");

        // A stored record always wins; a default is created and saved only when the lookup returns
        // null.
        eula = readStoredEula();

        if (eula == null) {
            // A bare builder gives isAccepted false and acceptedOn null.
            eula = new Eula.EulaBuilder().build();
            persistenceService.create(eula);
        }
    }

    @Modified
    void modified(Map<String,Object> serviceConfig) throws Exception {
        logger.debug("EulaService Service MODIFIED");
    }

    @Deactivate
    void deactivate() {
		logger.debug("EulaService Service DEACTIVATED");
    }

    @Override
    public boolean isCollection() {
        // A single resource at the alias rather than a collection.
        return false;
    }

    @Override
    public boolean isAllowedBeforeEula() {
        // Marks this handler as reachable before acceptance, which is what lets a client get to
        // create and accept.
        return true;
    }

    @Override
    public String getAlias() {
        return ALIAS;
    }

    @Override
    public List<String> getPatterns() {
        return Arrays.asList(new String[] {ALIAS});
    }

    @Override
    public Map<String, Set<String>> getPropertyFilters() {
        // Supplies no property filters.
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ChariotResponse create(ChariotRequest request) throws CirrusException {
        // After acceptance the request body is ignored and the current record is returned
        // unchanged.
        if (!isEulaAccepted()) {
            Map<String, Object> resourceMap = request.getDataObject();
            // Only a Boolean true accepts; false or a missing key change nothing, and a
            // non-Boolean value such as the string "true" throws ClassCastException at the cast.
            if (Boolean.TRUE.equals((Boolean)resourceMap.get(KEY_ACCEPTED))) {
                acceptEula();
            }
        }

        // Returns the record's properties whether or not anything changed, e.g. isAccepted true,
        // acceptedOn as milliseconds, name "ChariotEula".
        return new ChariotResponse(true, null, eula.getProperties());
    }

    @Override
    public ChariotResponse read(ChariotRequest request) throws CirrusException {
        // Only the bare alias can be read; a request with any extra path token, such as /eula/x,
        // fails as an invalid argument.
        if (request.getPathTokens() == null || request.getPathTokens().length == 0) {
            return new ChariotResponse(true, null, eula.getProperties());
        } else {
            throw new InvalidArgumentCirrusException("Invalid request path");
        }
    }

    @Override
    public ChariotResponse update(ChariotRequest request) throws CirrusException {
        // Acceptance happens only through create, so update, delete and action all fail as not
        // supported.
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public ChariotResponse delete(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public ChariotResponse action(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @SuppressWarnings("unchecked")
    private Eula readStoredEula() {
        // Fixed type and ID mean there is at most one stored record to find.
        PersistedResource<String> resource = persistenceService.read(Eula.RESOURCE_TYPE, Eula.ID);

        if (resource != null) {
            // Wraps the stored properties as they are, without checking that isAccepted is
            // present.
            return new Eula(resource.getProperties());
        } else {
            return null;
        }
    }

    @SuppressWarnings("serial")
    public static class Eula extends PersistedResource<String> {
        /**
         * This fixed ID names the single record and is also written as its name property.
         */
        private static final String ID = "ChariotEula";
        private static final String RESOURCE_TYPE = "eula";

        protected Eula(Map<String, Object> eulaProps) {
            super(ID, RESOURCE_TYPE, eulaProps);
        }

        protected boolean isAccepted() {
            // The cast and unboxing throw if the property is missing, null or not a Boolean.
            return (Boolean) getProperties().get(KEY_ACCEPTED);
        }

        public static class EulaBuilder {
            /**
             * Starts as false, so build() without a call to isAccepted gives an unaccepted record.
             */
            public boolean isAccepted = false;
            public Date acceptedOn;

            public EulaBuilder isAccepted(boolean isAccepted) {
                this.isAccepted = isAccepted;
                return this;
            }

            public EulaBuilder acceptedOn(Date acceptedOn) {
                this.acceptedOn = acceptedOn;
                return this;
            }

            public Eula build() {
                Map<String, Object> eulaProps = new HashMap<>();
                eulaProps.put(KEY_ACCEPTED, this.isAccepted);
                // Stores the date as epoch milliseconds, or null when none was set.
                eulaProps.put(KEY_ACCEPTED_ON, this.acceptedOn == null ? null : this.acceptedOn.getTime());
                eulaProps.put(KEY_NAME, ID);

                return new Eula(eulaProps);
            }
        }
    }

	@Override
	public List<String> getVersions() {
		// Accepts every version that ChariotRequestVersion reports as supported.
		return ChariotRequestVersion.getSupportedVersions();
	}

}
