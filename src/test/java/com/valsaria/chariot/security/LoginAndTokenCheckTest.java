/*
 * Builds a user stack with one user in a temporary directory and points a
 * ChariotServletContextHelper at its security service. Requests and responses are dynamic proxies,
 * and check() reports either "passed" or the status code the helper set. Tests log in for a bearer
 * token, use it, log out, and tamper with, re-sign or expire it. They also confirm that only the
 * registered unsecure paths and POST /login pass without a token. Between passes, calls go
 * straight to app.security with UserStack.request.
 */
package com.valsaria.chariot.security;

import static com.valsaria.chariot.testutil.UserStack.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsaria.chariot.api.model.User;
import com.valsaria.chariot.api.util.JwtUtils;
import com.valsaria.chariot.http.servlet.ChariotServletContextHelper;
import com.valsaria.chariot.testutil.UserStack;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logging in through SecurityService (/login, /userinfo, /logout) and the token check that
 * ChariotServletContextHelper makes on every request.
 */
class LoginAndTokenCheckTest {

    @TempDir
    Path dir;
    UserStack app;
    ChariotServletContextHelper context = new ChariotServletContextHelper();
    /**
     * Records what the helper sets on the response: the status under "status", headers under their
     * names.
     */
    Map<String, Object> sent = new HashMap<>();

    @BeforeEach
    void setUp() throws Exception {
        app = new UserStack(dir, Map.of());
        // The user is created with an empty role list, so only the token check, not permissions,
        // decides the outcomes below.
        app.users.trustedCreate("ChariotSystem", "alice",
                new HashMap<>(Map.of("username", "alice", "password", "Al1ce!", "roles", List.of())));
        Field reference = ChariotServletContextHelper.class.getDeclaredField("securityService");
        reference.setAccessible(true);
        // Injects the stack's security service into the helper's securityService field by
        // reflection, so handleSecurity checks tokens against this test's users and sessions.
        reference.set(context, app.security);
        // As ChariotServletManager and ChariotUi mark a pre-EULA handler and a UI folder
        context.addUnsecurePath("/eula");
        context.addUnsecurePathPrefix("/assets");
    }

    @AfterEach
    void close() throws Exception {
        app.close();
    }

    /**
     * A request's fate at the servlet context: "passed" (its subject then bound to this thread for
     * the handler, as for a request), or the status sent back.
     */
    private Object check(String method, String path, String token) throws Exception {
        // Cleanup and a cleared map before each check keep one check's state from showing in the
        // next.
        app.security.cleanup();
        sent.clear();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> switch (m.getName()) {
                case "getMethod" -> method;
                case "getServletPath" -> path;
                // Only the Authorization header is present, as "Bearer " plus the token; a null
                // token means no header at all.
                case "getHeader" -> "Authorization".equals(a[0]) && token != null ? "Bearer " + token : null;
                default -> null;
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
                    // A one-argument call such as setStatus is stored under "status"; a
                    // two-argument call such as setHeader is stored under its first argument, with
                    // the last argument as value.
                    sent.put(a.length == 1 ? "status" : (String) a[0], a[a.length - 1]);
                    return null;
                });
        return context.handleSecurity(request, response) ? "passed" : sent.get("status");
    }

    @Test
    void loginGivesABearerTokenThatOpensTheApiUntilLogout() throws Exception {
        Map<?, ?> login = app.login("alice", "Al1ce!");
        assertEquals("bearer", login.get("token_type"));
        // The expiry reported with the token is 1800000.
        assertEquals(1800000L, login.get("expires_in"));
        String token = (String) login.get("access_token");

        assertEquals("passed", check("GET", "/userinfo", token));
        // After the pass the subject is bound to this thread, so reading /userinfo without a token
        // returns the logged-in user.
        User me = (User) app.security.read(request("/userinfo", null, null)).getDataObject();
        assertEquals("alice", me.getUsername());
        assertFalse(me.isExternalAuth());
        assertNotNull(me.getSettings());

        assertEquals("passed", check("POST", "/logout", token));
        // Logout runs with the subject bound by the pass above; after it the same token gets 401.
        app.security.create(request("/logout", null, null));
        assertEquals(401, check("GET", "/users", token));
        // A refused request also carries a WWW-Authenticate bearer challenge.
        assertEquals("Bearer realm=\"Chariot\"", sent.get("WWW-Authenticate"));
    }

    @Test
    void wrongPasswordOrUnknownUserIsNotAuthorized() {
        // A password differing only in letter case and an unknown user both fail with the same
        // error code.
        for (String[] credentials : new String[][] { { "alice", "al1ce!" }, { "bob", "Al1ce!" } }) {
            CirrusException e = assertThrows(CirrusException.class, () -> app.login(credentials[0], credentials[1]));
            assertEquals(CirrusErrorCode.NOT_AUTHORIZED, e.getCirrusErrorCode());
        }
    }

    @Test
    void tamperedOrForgedTokenIsRefused() throws Exception {
        String token = (String) app.login("alice", "Al1ce!").get("access_token");
        assertEquals("passed", check("GET", "/users", token));
        String[] parts = token.split("\\.");
        // The middle part of a JWT is base64url JSON; the regex pulls out the sessionid claim from
        // it.
        String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        String sessionId = claims.replaceAll(".*\"sessionid\":\"([^\"]+)\".*", "$1");
        // Same claims, signed with another key
        String forged = JwtUtils.createChariotJwts("alice", sessionId, SignatureAlgorithm.HS512,
                Keys.secretKeyFor(SignatureAlgorithm.HS512));
        assertEquals(401, check("GET", "/users", forged));
        // The claims are edited to another user name while the original header and signature are
        // kept, so the signature no longer matches.
        parts[1] = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.replace("alice", "admin").getBytes(StandardCharsets.UTF_8));
        assertEquals(401, check("GET", "/users", String.join(".", parts)));
    }

    @Test
    void tokenOfAnExpiredSessionIsRefused() throws Exception {
        // A 1500 token timeout, and the 1700 sleep below outlasts it by 200.
        UserStack.call(app.security, "modified", Map.of("tokenTimeout", "1500"));
        String token = (String) app.login("alice", "Al1ce!").get("access_token");
        assertEquals("passed", check("GET", "/users", token));
        Thread.sleep(1700);
        // The session manager's validation run (hourly by default) drops the expired session
        ((DefaultSessionManager) ((DefaultSecurityManager) SecurityUtils.getSecurityManager()).getSessionManager())
                .validateSessions();
        assertEquals(401, check("GET", "/users", token));
    }

    @Test
    void onlyUnsecurePathsAndLoginPassWithoutAToken() throws Exception {
        // /eula is registered as an exact unsecure path, so it passes without a token.
        assertEquals("passed", check("GET", "/eula", null));
        // /assets is a prefix, so any path under it passes.
        assertEquals("passed", check("GET", "/assets/app.js", null));
        assertEquals("passed", check("POST", "/login", null));
        assertEquals(401, check("GET", "/users", null));
        // An exact unsecure path does not cover paths below it, so /eula/x still needs a token.
        assertEquals(401, check("GET", "/eula/x", null));
        // TRACE is refused with 405 even on an unsecure path.
        assertEquals(405, check("TRACE", "/eula", null));
    }
}
