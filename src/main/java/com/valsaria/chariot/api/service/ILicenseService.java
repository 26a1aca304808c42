package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.license.ILicenseStateChangeListener;
import com.valsaria.chariot.api.model.license.LicenseState;
import com.valsaria.common.util.exception.CirrusException;

import java.util.Map;

public interface ILicenseService {

    /**
     * Feature module ids, which are expected to match keys in the map returned by getFeatures.
     */
    public static final String FEATURE_MODULE_ID_IBSNOW = "ibsnow";
    public static final String FEATURE_MODULE_ID_MQTT_SERVER = "mqtt-server";

    /**
     * Takes the license as a raw JSON string; the result reports whether it was added.
     */
    public boolean addChariotLicense(String jsonBody) throws CirrusException;

    public boolean activateChariotLicense() throws CirrusException;

    /**
     * The no-argument overload has no key parameter, so it activates with a key the service
     * already holds.
     */
    public boolean activateChariotLicense(String activationKey) throws CirrusException;

    public boolean deactivateChariotLicense() throws CirrusException;

    /**
     * Offline activation and deactivation return strings for the user to carry to another machine
     * instead of contacting a server.
     */
    public String getOfflineUsageRequestString(String activationKey) throws CirrusException;

    public String getOfflineDeactivationCodeString() throws CirrusException;

    /**
     * Trial activation declares no exception, so failure is reported only through the boolean.
     */
    public boolean activateTrialLicense();

    public boolean deactivateTrialLicense();

    /**
     * Registers the given listener which will be notified when the state of the license changes
     * @param stateChangeListener
     * @return LicenseState
     */
    public LicenseState registerListener(ILicenseStateChangeListener stateChangeListener) throws CirrusException;

    /**
     * Unregisters the given license listener such that it won't be notified of changes to the license
     * @param stateChangeListener
     */
    public void unregisterListener(ILicenseStateChangeListener stateChangeListener);

    /**
     * Retrieve the list of enabled licensed features for the current license
     * @return map of features
     * @throws CirrusException thrown if the license has not been activated yet
     */
    public Map<String, String> getFeatures() throws CirrusException;

}
