/*
 * Holds one user's session preferences (a username, a list of dashboards made of widgets, and a
 * dark-mode flag) and converts them to and from the flat property map of a PersistedResource. On
 * the way out, toPersistedResource turns the dashboard list into a JSON string with Jackson. On
 * the way back, fromPersistedResource parses that string into Dashboard and Widget objects and
 * then calls the map constructor. The nested Dashboard and Widget classes are plain beans, so
 * Jackson can build them through their no-argument constructors and setters.
 */
package com.valsaria.chariot.api.model;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names the Jackson property filter used when this class is serialized, so whoever serializes it
 * must supply a filter under FILTER_ID.
 */
@JsonFilter(SessionSettings.FILTER_ID)
public class SessionSettings extends Resource<String> {

    private static final Logger logger = LoggerFactory.getLogger(SessionSettings.class);


    public final static String FILTER_ID = "sessionSettingsFilter";
    public static final String RESOURCE_TYPE = "sessionsettings";

    /**
     * The username doubles as the identifying key, which is why both constructors pass it to the
     * Resource constructor.
     */
    public static final String RESOURCE_ID_KEY = "username";

    public static final String KEY_USERNAME = "username";
    public static final String KEY_DASHBOARDS = "dashboards";
    public static final String KEY_DARKMODE = "darkmode";

    private String username;

    /**
     * Holds Dashboard objects when built by fromPersistedResource, but in JSON form only once
     * toPersistedResource has encoded it.
     */
    private List<Dashboard> dashboards;

    private boolean darkmode;


    /**
     * darkmode is unboxed into a primitive field, so passing null throws a NullPointerException.
     */
    public SessionSettings(String accountId, String username, List<Dashboard> dashboards, Boolean darkmode, ResourceMeta resourceMeta) {
        super(accountId, username, RESOURCE_TYPE, resourceMeta);

        this.username = username;
        this.dashboards = dashboards;
        this.darkmode = darkmode;
    }

    /**
     * Expects the dashboards entry to be a List<Dashboard> already, and the darkmode entry to be a
     * non-null Boolean, because it is unboxed.
     */
    public SessionSettings(Map<String, Object> settingsMap) {
        super((String)settingsMap.get(KEY_USERNAME), RESOURCE_TYPE, settingsMap);

        this.username = (String)settingsMap.get(KEY_USERNAME);
        this.dashboards = (List<Dashboard>) settingsMap.get(KEY_DASHBOARDS);
        this.darkmode = (Boolean) settingsMap.get(KEY_DARKMODE);
    }

    public String getUsername() {
        return username;
    }

    public List<Dashboard> getDashboards() {
        return this.dashboards;
    }

    public boolean getDarkmode() {
        return darkmode;
    }

    /**
     * Unknown names are logged at trace level and ignored; a value of the wrong type fails its
     * cast with a ClassCastException.
     */
    @Override
    public void setField(String fieldName, Object value) {
        // Take action based on the field name
        if (KEY_USERNAME.equals(fieldName)) {
            username = (String) value;
        } else if (KEY_DASHBOARDS.equals(fieldName)) {
            dashboards = (List<Dashboard>) value;
        } else if (KEY_DARKMODE.equals(fieldName)) {
            darkmode = (Boolean) value;
        } else {
            logger.trace("Ignoring unknown SessionSettings field {}", fieldName);
        }
    }

    @Override
    public PersistedResource<String> toPersistedResource() {
        Map<String, Object> props = super.toPersistedProps();
        props.put(KEY_USERNAME, getUsername());

        // A null list is stored as an empty string, and fromPersistedResource reads that back as
        // an empty list, so null comes back as empty.
        if (getDashboards() == null) {
            props.put(KEY_DASHBOARDS, "");
        } else {
            try {
                // Dashboards and widgets are written through their getters, for example
                // [{"name":"dash1","widgets":[{"type":"test","config":{...}}]}].
                String dashboardsStr = new ObjectMapper().writeValueAsString(getDashboards());
                props.put(KEY_DASHBOARDS, dashboardsStr);
            } catch (JsonProcessingException e) {
                // If serialization fails, the dashboards key is simply left out of the stored
                // properties.
                e.printStackTrace();
            }
        }

        props.put(KEY_DARKMODE, getDarkmode());

        return new PersistedResource<String>(getId(), RESOURCE_TYPE, props);
    }

    /**
     * Builds one dashboard containing one widget out of plain maps and prints the JSON that the
     * dashboards list would be stored as.
     */
    public static void main(String args[]) {
        List<Map<String, Object>> dashboards = new ArrayList<Map<String, Object>>();
        Map<String, Object> dashboard = new HashMap<String, Object>();
        List<Map<String, Object>> widgets = new ArrayList<Map<String, Object>>();
        Map<String, Object> widget = new HashMap<String, Object>();
        Map<String, Object> config = new HashMap<String, Object>();

        config.put("prop1", 1);
        config.put("prop2", "two");
        config.put("prop3", 3.0d);
        config.put("prop4", true);

        widget.put("type", "test");
        widget.put("config", config);
        widgets.add(widget);

        dashboard.put("name", "dash1");
        dashboard.put("widgets", widgets);
        dashboards.add(dashboard);


        try {
            String dashboardsStr = new ObjectMapper().writeValueAsString(dashboards);
            System.out.println("jsonString = "+dashboardsStr);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }


    public static SessionSettings fromPersistedResource(PersistedResource<String> persistedResource) {
        if (persistedResource == null) {
            logger.error("Persisted resource is null");
            return null;
        }

        logger.trace("SessionSettings resourceProperties: {}", persistedResource.getProperties());

        // Starts from the base properties supplied by Resource, then adds this class's own three
        // keys on top.
        Map<String,Object> props = propertiesFromPersistedResource(persistedResource);

        props.put(KEY_USERNAME, persistedResource.getProperties().get(KEY_USERNAME));

        String dashboardsStr = (String) persistedResource.getProperties().get(KEY_DASHBOARDS);
        // A missing or empty string is treated as "no dashboards" and becomes an empty list, not
        // null.
        if (dashboardsStr != null && !dashboardsStr.isEmpty()) {
            try {
                // The TypeReference keeps the generic element type, so the JSON objects are built
                // as Dashboard instances rather than maps.
                List<Dashboard> dashboards = new ObjectMapper().readValue(dashboardsStr, new TypeReference<List<Dashboard>>(){});
                props.put(KEY_DASHBOARDS, dashboards);
            } catch (Exception e) {
                logger.error("Error converting persisted resource to SessionSettings", e);
                // Any parse failure drops the whole object rather than returning settings with no
                // dashboards.
                return null;
            }
        } else {
            props.put(KEY_DASHBOARDS, new ArrayList<Dashboard>());
        }

        // This value must be present and Boolean, since the map constructor unboxes it.
        props.put(KEY_DARKMODE, persistedResource.getProperties().get(KEY_DARKMODE));

        return new SessionSettings(props);
    }

    /*
    ######################
    #    Inner Classes   #
    ######################
    */

    public static class Dashboard {
        private String name;
        private List<Widget> widgets;

        /**
         * Jackson's readValue needs this no-argument constructor, together with the setters, to
         * build instances.
         */
        public Dashboard() {}

        public Dashboard(String name, List<Widget> widgets) {
            this.name = name;
            this.widgets = widgets;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Widget> getWidgets() {
            return widgets;
        }

        public void setWidgets(List<Widget> widgets) {
            this.widgets = widgets;
        }
    }

    public static class Widget {
        private String type;
        /**
         * Free-form widget options; when parsed back from JSON, numbers come back as Integer or
         * Double and flags as Boolean.
         */
        private Map<String, Object> config;

        public Widget() {}

        public Widget(String type, Map<String, Object> config) {
            this.type = type;
            this.config = config;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Map<String, Object> getConfig() {
            return config;
        }

        public void setConfig(Map<String, Object> config) {
            this.config = config;
        }
    }
}
