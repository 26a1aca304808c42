package com.valsaria.chariot.testutil;

import static com.valsaria.chariot.testutil.UserStack.call;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.config.ConfigService;
import com.valsaria.chariot.system.impl.SystemService;
import com.valsaria.chariot.upload.UploadServiceConfiguration;
import com.valsaria.chariot.upload.impl.UploadService;

import jakarta.servlet.http.Part;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UserStack (logged in as admin) plus the settings components as SCR wires them: a TestConfigAdmin,
 * UploadService (shipped settings, its folder moved into dir), SystemService (activated with its
 * ConfigAdmin configuration, @Modified on each update of it) and ConfigService with SystemService
 * bound as its IConfigHandler.
 */
public final class SystemStack implements AutoCloseable {

    /**
     * The PID of SystemService's configuration; tests read and write settings under it.
     */
    public static final String SYSTEM_PID = "com.valsaria.chariot.system";

    public final UserStack app;
    public final TestConfigAdmin configAdmin = new TestConfigAdmin();
    public final UploadService uploads = new UploadService();
    public final SystemService system = new SystemService();
    public final ConfigService config = new ConfigService();

    /** systemSettings, if not empty, is stored in ConfigAdmin under SYSTEM_PID before activation. */
    public SystemStack(Path dir, Map<String, Object> systemSettings) throws Exception {
        // Built first, since the upload and system services bind its store and permission service.
        app = UserStack.asAdmin(dir);
        // An empty map stores nothing, so activate gets an empty map below.
        if (!systemSettings.isEmpty()) {
            configAdmin.update(SYSTEM_PID, systemSettings);
        }
        Map<String, Object> uploadSettings = UserStack.cfg("com.valsaria.chariot.upload");
        uploadSettings.put("uploadFolderName", dir.resolve("file-upload").toString());
        uploads.bindIPersistenceService(app.store);
        // Activated with a proxy of its configuration annotation over the shipped settings.
        call(uploads, "activate", configType(UploadServiceConfiguration.class, uploadSettings));

        // References are bound before activate, in the order SCR would bind them. The
        // ManagedService does nothing.
        system.bindConfigurationAdmin(configAdmin.admin);
        system.bindIPermissionService(app.permissions);
        system.bindIUploadService(uploads);
        system.bindIPersistenceService(app.store);
        system.bindManagedService(properties -> { });
        Map<String, Object> props = configAdmin.properties(SYSTEM_PID);
        // Passes a copy, so anything activate changes stays out of what ConfigAdmin holds.
        call(system, "activate", props == null ? new HashMap<>() : new HashMap<>(props));
        // Registered after activate, so each later update reaches modified the way a @Modified
        // component sees it.
        configAdmin.modified.put(SYSTEM_PID, p -> call(system, "modified", p));

        config.bindConfigurationAdmin(configAdmin.admin);
        config.bindIConfigHandler(system);
        call(config, "activate", new HashMap<>());
    }

    /** A component property type (annotation) instance over props, as SCR builds it: absent keys take the defaults, enum names become constants. */
    @SuppressWarnings("unchecked")
    public static <A> A configType(Class<A> type, Map<String, Object> props) {
        // Every annotation method is answered by looking up its own name in props.
        return (A) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            Object value = props.get(m.getName());
            // A missing key gives the annotation's default value.
            if (value == null) {
                return m.getDefaultValue();
            }
            // Values go through their string form, so the String "8080" and the Integer 8080 both
            // give int 8080. Any other return type gets the string itself.
            String s = value.toString();
            Class<?> t = m.getReturnType();
            return t == int.class ? Integer.valueOf(s) : t == boolean.class ? Boolean.valueOf(s)
                    : t.isEnum() ? Enum.valueOf(t.asSubclass(Enum.class), s) : s;
        });
    }

    /** A file part of a multipart request as the servlet container hands it over. */
    public static Part part(String name, String filename, byte[] content) {
        // The header carries the name and filename in the form the upload service parses.
        String disposition = "form-data; name=\"" + name + "\"; filename=\"" + filename + "\"";
        return (Part) Proxy.newProxyInstance(Part.class.getClassLoader(), new Class<?>[] { Part.class }, (p, m, a) -> switch (m.getName()) {
            case "getHeader" -> "content-disposition".equalsIgnoreCase((String) a[0]) ? disposition : null;
            // Each call returns a new stream, so every read starts at the first byte.
            case "getInputStream" -> new ByteArrayInputStream(content);
            case "getName" -> name;
            case "getSubmittedFileName" -> filename;
            case "getSize" -> (long) content.length;
            case "getContentType" -> "application/octet-stream";
            // Any other Part method throws, so a call the stub does not cover fails loudly.
            default -> throw new UnsupportedOperationException(m.getName());
        });
    }

    /** A multipart request as ChariotServlet builds it for servletPath, with ?action=action if not null. */
    public static ChariotRequest multipart(String servletPath, String action, Part... parts) {
        Map<String, String> params = new HashMap<>();
        if (action != null) {
            params.put(ChariotRequest.PARAM_ACTION, action);
        }
        return new ChariotRequest(servletPath, null, params, null, List.of(parts), null, null, "127.0.0.1");
    }

    @Override
    public void close() throws Exception {
        // Components are deactivated in the reverse of their activation order, then the user stack
        // is closed.
        call(config, "deactivate");
        call(system, "deactivate");
        call(uploads, "deactivate");
        app.close();
    }
}
