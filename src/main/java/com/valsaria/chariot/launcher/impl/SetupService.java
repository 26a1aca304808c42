/*
 * Handles the one-time setup request at /setup. It is allowed before the EULA is accepted and
 * refused once it has been. A create call validates the body, creates or updates the admin login,
 * marks the EULA accepted, and defers any server name or port change to a post-commit action on
 * the response. Read, update, delete and action all throw NOT_SUPPORTED.
 */
package com.valsaria.chariot.launcher.impl;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.ResourceValue;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IEulaService;
import com.valsaria.chariot.api.service.ISystemService;
import com.valsaria.chariot.api.service.IUserService;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a request handler service, so the request layer can route /setup calls to this
 * component.
 */
@Component(service = IChariotRequestHandler.class,
        name = SetupService.PID,
        immediate = true)
public class SetupService implements IChariotRequestHandler {

    final static Logger logger = LoggerFactory.getLogger(SetupService.class);

    final static String PID = "com.valsaria.chariot.setup";

    private static final String ALIAS = "/setup";

    /**
     * These are the keys read from the JSON-style body of the create request.
     */
    private static final String KEY_EULA_ACCEPTED = "eulaAccepted";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SERVER_NAME = "chariotServerName";
    private static final String KEY_HTTP_PORT = "httpPort";
    private static final String KEY_HTTPS_PORT = "httpsPort";
    private static final String ROLE_ADMIN = "admin";

    @Reference
    public IEulaService eulaService;

    @Reference
    public IUserService userService;

    @Reference
    public ISystemService systemService;

    @Override
    public String getAlias() {
        return ALIAS;
    }

    @Override
    public List<String> getPatterns() {
        return Arrays.asList(ALIAS);
    }

    @Override
    public boolean isCollection() {
        return false;
    }

    /**
     * Must return true, because create succeeds only while the EULA is still unaccepted.
     */
    @Override
    public boolean isAllowedBeforeEula() {
        return true;
    }

    @Override
    public Map<String, Set<String>> getPropertyFilters() {
        return null;
    }

    @Override
    public List<String> getVersions() {
        return ChariotRequestVersion.getSupportedVersions();
    }

    @Override
    @SuppressWarnings("unchecked")
    public ChariotResponse create(ChariotRequest request) throws CirrusException {
        // Once the EULA has been accepted, setup cannot be run a second time.
        if (this.eulaService.isEulaAccepted()) {
            throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED, "Setup has already been completed");
        }

        Map<String, Object> body = request.getDataObject();
        if (body == null) {
            throw new InvalidArgumentCirrusException("Missing setup request body");
        }

        Object accepted = body.get(KEY_EULA_ACCEPTED);
        // Only a real Boolean true passes. The string "true", false or a missing key all fail.
        if (!Boolean.TRUE.equals(accepted)) {
            throw new InvalidArgumentCirrusException("The EULA must be accepted to complete setup");
        }

        // Each value is cast to String, then trimmed, and blank values become null. For example, "
        // ops  " becomes "ops" and "   " becomes null.
        String username = trimToNull((String) body.get(KEY_USERNAME));
        String password = trimToNull((String) body.get(KEY_PASSWORD));
        String serverName = trimToNull((String) body.get(KEY_SERVER_NAME));
        Integer httpPort = toPort(body.get(KEY_HTTP_PORT), KEY_HTTP_PORT);
        Integer httpsPort = toPort(body.get(KEY_HTTPS_PORT), KEY_HTTPS_PORT);

        // This check runs before any write, so a username sent without a password changes nothing.
        if (username != null && password == null) {
            throw new InvalidArgumentCirrusException("A password is required when setting a username");
        }

        // A custom name such as "ops" creates a new admin and deletes the default one. The name
        // "admin" or no name falls to the password-update branch.
        if (username != null && !ROLE_ADMIN.equals(username)) {
            logger.info("Setup: creating custom admin user '{}' and removing default admin", username);
            createAdmin(username, password);
            // Removal comes after creation, so if trustedCreate throws, the default admin is still
            // in place.
            removeDefaultAdmin();
        } else if (password != null) {
            logger.info("Setup: updating default admin password");
            this.userService.trustedUpdate("ChariotSystem", ROLE_ADMIN,
                    new ResourceValue().addField(KEY_PASSWORD, password));
        }

        // The EULA is accepted only after the user changes succeed. Any earlier exception leaves
        // setup open to be retried.
        this.eulaService.acceptEula();

        ChariotResponse response = new ChariotResponse(true);
        // The action is attached only when at least one setting is supplied. Settings that were
        // not supplied are passed on as null.
        if (serverName != null || httpPort != null || httpsPort != null) {
            final String serverNameFinal = serverName;
            final Integer httpPortFinal = httpPort;
            final Integer httpsPortFinal = httpsPort;
            // The system update runs only after the request commits. Its errors are logged rather
            // than thrown, so the setup response has already succeeded by then.
            response.setPostCommitAction(() -> {
                try {
                    this.systemService.updateSystemConfiguration(serverNameFinal, httpPortFinal, httpsPortFinal);
                } catch (Exception e) {
                    logger.error("Setup: failed to apply system configuration changes", e);
                }
            });
        }

        return response;
    }

    /**
     * The new user's id is its username, and the user is placed in the Chariot account with the
     * admin role.
     */
    private void createAdmin(String username, String password) throws CirrusException {
        this.userService.trustedCreate("ChariotSystem", username,
                new ResourceValue()
                        .addField("accountId", "Chariot")
                        .addField(KEY_USERNAME, username)
                        .addField(KEY_PASSWORD, password)
                        .addField("roles", Arrays.asList(ROLE_ADMIN)));
    }

    /**
     * A failed delete is only logged as a warning. The new admin already exists, so setup still
     * completes.
     */
    private void removeDefaultAdmin() {
        try {
            this.userService.trustedDelete("ChariotSystem", ROLE_ADMIN);
        } catch (Exception e) {
            logger.warn("Setup: failed to remove default admin user", e);
        }
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Number values are truncated by intValue (8080.7 becomes 8080). Other values are trimmed and
     * parsed (" 8443 " becomes 8443). Unparsable input such as "http" gives an error naming the
     * field.
     */
    private static Integer toPort(Object value, String field) throws CirrusException {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new InvalidArgumentCirrusException("Invalid '" + field + "' value");
        }
    }

    /**
     * Setup supports only create, so this and the remaining operations always throw NOT_SUPPORTED.
     */
    @Override
    public ChariotResponse read(ChariotRequest request) throws CirrusException {
        throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
    }

    @Override
    public ChariotResponse update(ChariotRequest request) throws CirrusException {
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
}
