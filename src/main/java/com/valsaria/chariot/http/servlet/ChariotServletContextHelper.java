/*
 * Acts as the whiteboard servlet context for every servlet and resource of this program, rooted at
 * "/" and named "chariot". It is also published as IChariotServletContext so other components can
 * add open paths and read the name. Resource names resolve to files on disk, and the MIME type is
 * picked by extension. handleSecurity gates each request in this order: it rejects TRACE and
 * TRACK, lets open exact paths and open prefixes through, admits "/login", and checks any
 * Authorization token with the security service. Everything else gets 401.
 */
package com.valsaria.chariot.http.servlet;

import static org.osgi.service.servlet.whiteboard.HttpWhiteboardConstants.HTTP_WHITEBOARD_CONTEXT_NAME;
import static org.osgi.service.servlet.whiteboard.HttpWhiteboardConstants.HTTP_WHITEBOARD_CONTEXT_PATH;

import com.valsaria.chariot.api.model.auth.TokenCredentials;
import com.valsaria.chariot.api.service.ISecurityService;
import com.valsaria.chariot.http.IChariotServletContext;
import com.valsaria.chariot.http.servlet.util.ServletUtils;
import com.valsaria.common.util.exception.CirrusException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.servlet.context.ServletContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Other components pass getName() into their whiteboard property builders, which is how their
 * servlets and resources join this context.
 */
@Component(
        service = {ServletContextHelper.class, IChariotServletContext.class},
        name = ChariotServletContextHelper.PID,
        property = {
        HTTP_WHITEBOARD_CONTEXT_NAME + "=" + ChariotServletContextHelper.CONTEXT_NAME,
        HTTP_WHITEBOARD_CONTEXT_PATH + "=/",
        Constants.SERVICE_RANKING + "=0"},
        immediate = true)
public class ChariotServletContextHelper extends ServletContextHelper implements IChariotServletContext {

    static final String CONTEXT_NAME = "chariot";
    static final String PID = "com.valsaria.chariot.http.context";
    static final Logger logger = LoggerFactory.getLogger(ChariotServletContextHelper.class);

    // Exact servlet paths that skip authentication, filled through addUnsecurePath by ChariotUi
    // and ChariotServletManager. The shown code only ever adds to it.
    private Set<String> unsecurePaths = new HashSet<>();
    // Path prefixes that skip authentication, compared with startsWith against the servlet path.
    private Set<String> unsecurePathPrefixes = new HashSet<>();

    @Reference
    private ISecurityService securityService;

    @Override
    public void addUnsecurePath(String path) {
        this.unsecurePaths.add(path);
    }

    @Override
    public void addUnsecurePathPrefix(String path) {
        this.unsecurePathPrefixes.add(path);
    }

    @Override
    public String getName() {
        return CONTEXT_NAME;
    }

    // The last matching branch wins. For example, "font.woff2" fails the ".woff" test and reaches
    // ".woff2", giving font/woff2.
    public String getMimeType(String name) {
        // Default mimetype
        String mimetype = "text/html";

        // Anything not matching one of the extensions below is served as text/html.
        if (name.endsWith(".js")) {
            mimetype =  "text/javascript";
        } else if (name.endsWith(".css")) {
            mimetype =  "text/css";
        } else if (name.endsWith(".json")) {
            mimetype =  "application/json";
        } else if (name.endsWith(".svg")) {
            mimetype =  "image/svg+xml";
        } else if (name.endsWith(".png")) {
            mimetype =  "image/png";
        } else if (name.endsWith(".ico")) {
            mimetype =  "image/x-icon";
        } else if (name.endsWith(".woff")) {
            mimetype =  "font/woff";
        } else if (name.endsWith(".woff2")) {
            mimetype =  "font/woff2";
        } else if (name.endsWith(".ttf")) {
            mimetype =  "font/ttf";
        }

        logger.trace("Getting mimetype {} for resource {}", mimetype, name);
        return mimetype;
    }

    // The name is treated as a filesystem path, so a relative name such as "webserver/index.html"
    // resolves against the process working directory rather than the bundle. It returns null only
    // when no URL can be formed.
    public URL getResource(String name) {
        try {
            URL resource = new File(name).toURI().toURL();
            logger.trace("Returning URL {} for resource {}", resource, name);
            return resource;
        } catch (MalformedURLException ex) {
            logger.warn("Unable to get Chariot UI resource", ex);
        }

        return null;
    }

    // Returning true lets the request continue, and returning false means a response has already
    // been written.
    public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.trace("Handling security on inbound http request");

        // Prohibit TRACE and TRACK requests to prevent XST (Cross-site Tracing) vulnerabilities
        if (request != null) {
            String method = request.getMethod();
            if ("TRACE".equalsIgnoreCase(method) || "TRACK".equalsIgnoreCase(method)) {
                logger.debug("Rejecting disallowed HTTP method {} on {}", method, request.getServletPath());
                // A 405 response carries Allow to list the methods still accepted.
                response.setHeader("Allow", "GET, HEAD, POST, PUT, DELETE, OPTIONS");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED); // 405
                return false;
            }
        }

        if (request != null && request.getServletPath() != null) {
            // Open paths are checked before any header is read, so static UI files and pre-EULA
            // handlers load without a token.
            if (this.unsecurePaths.contains(request.getServletPath())) {
                logger.debug("Auth not required for request on path {}", request.getServletPath());
                return true;
            }

            Iterator<String> iter = this.unsecurePathPrefixes.iterator();
            while (iter.hasNext()) {
                String prefix = iter.next();
                if (request.getServletPath().startsWith(prefix)) {
                    logger.debug("Auth not required for request on path {} matching prefix {}",
                            request.getServletPath(), prefix);
                    return true;
                }
            }
        } else {
            logger.error("Null request");
        }

        logger.trace("Request path: {}", request.getServletPath());

        // If user is in an unauthorized state they may only login
        try {
            String authHeader = ServletUtils.getAuthzHeader(request);
            // A request with no header that is not a login skips to the denial at the end of the
            // method.
            if (authHeader == null && !isLoginRequest(request)) {
                logger.debug("User is unauthorized: Authorization header not found and not a login request");
            } else {
                // A login goes through even when a header is present, with no token check.
                if (isLoginRequest(request)) {
                    logger.debug("Login request in progress");
                    return true;
                } else if (authHeader != null) {
                    logger.debug("Authorization header found");
                    try {
                        // Authentication passes when authenticate returns normally. A
                        // CirrusException means the token was rejected and produces a 401 without
                        // the cache headers set below.
                        this.securityService.authenticate(new TokenCredentials(ServletUtils.getAuthzTokenFromRequest(request)));
                        return true;
                    } catch (CirrusException e) {
                        logger.trace("Error during authentication", e);
                        ServletUtils.setAuthzHeader(response, HttpServletResponse.SC_UNAUTHORIZED);
                        return false;
                    }
                } else {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.debug("For failed authentication - Reqeust URL: {}", request.getRequestURL());
            logger.debug("For failed authentication - Reqeust remote address: {}", request.getRemoteAddr());
            logger.debug("For failed authentication - Reqeust local address: {}", request.getLocalAddr());
            logger.error("Authentication failed", ex);
        }

        // Only this fall-through denial sets these headers, which stop the response from being
        // framed by other origins or cached.
        response.setHeader("X-Frame-Options", "SAMEORIGIN");
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Expires", "0");

        ServletUtils.setAuthzHeader(response, HttpServletResponse.SC_UNAUTHORIZED);
        return false;
    }

    // The match is exact only, so "/login/" and "/login/x" are not treated as logins.
    private boolean isLoginRequest(HttpServletRequest request) {
        if (request.getServletPath().equals("/login")) {
            return true;
        }

        return false;
    }
}
