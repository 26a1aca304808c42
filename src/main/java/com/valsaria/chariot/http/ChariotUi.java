/*
 * Serves the web UI's static files by registering whiteboard resource services in the shared
 * "chariot" servlet context, and marks those paths as open so they load without a token.
 * Activation stores the configuration and then registers. A configuration change withdraws every
 * registration, reads the new values and registers again. Deactivation only withdraws. The
 * registrations list is the shared state that lets the three lifecycle methods add and remove
 * services as one group.
 */
package com.valsaria.chariot.http;

import com.valsaria.chariot.api.service.ISystemService;
import com.valsaria.chariot.http.servlet.util.ServletUtils;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REQUIRE means the component activates only once a configuration under PID exists, so setConfig
 * always receives real values. Immediate starts it without any consumer asking for the service.
 */
@Component(
        service = ChariotUi.class,
        name = ChariotUi.PID,
        configurationPolicy = ConfigurationPolicy.REQUIRE,
        configurationPid = ChariotUi.PID,
        immediate = true)
public class ChariotUi {

    static final String PID = "com.valsaria.chariot.http.chariotui";
    static final Logger logger = LoggerFactory.getLogger(ChariotUi.class);

    private ChariotUiConfiguration config;

    // A path to the UI contents (e.g. "webserver" points to the folder)
    private String uiSourcePath;
    private boolean enableSwaggerUi;
    private boolean enableRedocUi;

    private static final String DELIMITER = "/";
    private static final String ENTRY_POINT = "index.html";

    /**
     * Every resource service registered by registerResource goes here so modified and deactivate
     * can withdraw them all. The list is emptied after each withdrawal.
     */
    private List<ServiceRegistration<Object>> registrations = new ArrayList<>();
    private BundleContext bundleContext;

    @Reference
    private ISystemService systemService;

    @Reference
    private IChariotServletContext context;

    @Activate
    void activate(BundleContext bundleContext, ChariotUiConfiguration config) throws Exception {
        this.bundleContext = bundleContext;
        logger.debug("Chariot UI ACTIVATED");
        // The config must be stored before registering, because registerResource reads
        // uiSourcePath and both enable flags.
        setConfig(config);
        registerResources();
    }

    @Modified
    void modified(ChariotUiConfiguration config) throws Exception {
        logger.debug("Chariot UI MODIFIED");
        // Old registrations are withdrawn first. Otherwise re-registering would leave two services
        // per pattern, one of them still pointing at the old path.
        unregisterResources();
        setConfig(config);
        registerResources();
    }

    @Deactivate
    void deactivate() {
        logger.debug("Chariot UI DEACTIVATED");
        unregisterResources();
    }

    private void setConfig(ChariotUiConfiguration config) {
        this.config = config;
        this.uiSourcePath = config.path();
        logger.debug("Chariot Web Application Path is {}", uiSourcePath);

        this.enableSwaggerUi = config.enableSwaggerUi();
        String message = "Embedding of SwaggerUI is ";
        message = this.enableSwaggerUi ? message + "enabled" : message + "disabled";
        logger.debug(message);

        this.enableRedocUi = config.enableRedocUi();
        message = "Embedding of RedocUI is ";
        message = this.enableRedocUi ? message + "enabled" : message + "disabled";
        logger.debug(message);
    }

    private void registerResources() {
        // Files and folders are registered one call each, and the Swagger and Redoc folders only
        // when their flag is set. With both flags off, four services result: two for the entry
        // point, one for the icon and one for assets.
        registerResource(ENTRY_POINT, false);

        // We need to register ICONs and the like
        registerResource("favicon.ico", false);

        // Serve assets in a directory
        registerResource("assets", true);

        // Serve Swagger if enabled
        if (enableSwaggerUi) {
            registerResource("swaggerui", true);
        }

        // Serve RedocUI if enabled
        if (enableRedocUi) {
            registerResource("redocui", true);
        }
    }

    private void unregisterResources() {
        registrations.stream().forEach(reg -> reg.unregister());
        registrations.clear();
    }

    private void registerResource(String resource, boolean isDirectory) {
        // For "assets" with the default path, pattern is "/assets" and prefix is
        // "webserver/assets". The context helper later resolves the prefix as a filesystem path.
        String pattern = String.join(DELIMITER, "", resource);
        String prefix = String.join(DELIMITER, this.uiSourcePath, resource);

        // The entry point is registered twice with the same prefix, at "/index.html" and at "/",
        // so a root request also serves index.html. Both "/index.html" and the empty servlet path
        // are then opened.
        if (resource.equals(ENTRY_POINT)) {
            logger.debug("Registering resource pattern: {}, prefix: {}", pattern, prefix);
            registrations.add(this.bundleContext.registerService(Object.class, new Object(),
                    ServletUtils.getHttpResourceProps(pattern, prefix, this.context.getName())));

            logger.debug("Registering resource pattern: {}, prefix: {}", DELIMITER, prefix);
            registrations.add(this.bundleContext.registerService(Object.class, new Object(),
                    ServletUtils.getHttpResourceProps(DELIMITER, prefix, this.context.getName())));

            this.context.addUnsecurePath("");
            this.context.addUnsecurePath(pattern);
        } else {
            if (isDirectory) {
                this.context.addUnsecurePathPrefix(pattern);
                pattern = String.join(DELIMITER, "", resource, "*");
            } else {
                this.context.addUnsecurePath(pattern);
            }

            Dictionary<String, Object> props =
                    ServletUtils.getHttpResourceProps(pattern, prefix, this.context.getName());
            logger.debug("Registering resource pattern: {}, prefix: {}", pattern, prefix);
            registrations.add(this.bundleContext.registerService(Object.class, new Object(), props));
        }
    }
}
