/*
 * Serves one request handler over HTTP. Each verb method funnels into handle, which applies the
 * EULA gate and builds a ChariotRequest from the path, query, body, file parts and headers. It
 * then checks the api-version, calls the handler method the verb selects, and writes the result as
 * JSON or as a file. CirrusExceptions become JSON errors with a mapped status, and other
 * exceptions become a 500. The constructor sets up a mapper with the handler's Jackson modules and
 * a writer with its property filters. After each call the security state is cleaned up, and any
 * post-commit action then runs on its own thread.
 */
package com.valsaria.chariot.http.servlet;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IEulaService;
import com.valsaria.chariot.api.service.ISecurityService;
import com.valsaria.chariot.http.servlet.util.ServletUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one whiteboard pattern of one request handler: turns the HTTP call into a ChariotRequest,
 * dispatches it by method (GET read, POST create or action, PUT update, DELETE delete) and writes
 * the handler's ChariotResponse, or the CirrusException's error, back as JSON.
 */
public class ChariotServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    static final Logger logger = LoggerFactory.getLogger(ChariotServlet.class);

    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_ERROR = "error";

    /**
     * Only appears in log messages here.
     */
    private final String pattern;
    private final IChariotRequestHandler requestHandler;
    private final IEulaService eulaService;
    private final ISecurityService securityService;
    /**
     * Reads request bodies and writes error bodies; it carries the handler's modules but no
     * filters.
     */
    private final ObjectMapper mapper;
    /**
     * Derived from mapper, so it shares the modules, and adds the filter provider; used only for
     * success bodies.
     */
    private final ObjectWriter writer;

    public ChariotServlet(String pattern, IChariotRequestHandler requestHandler, IEulaService eulaService,
            ISecurityService securityService) {
        this.pattern = pattern;
        this.requestHandler = requestHandler;
        this.eulaService = eulaService;
        this.securityService = securityService;

        this.mapper = new ObjectMapper();
        // Modules are registered before the writer is derived at the end of the constructor, so
        // the writer uses them too.
        List<com.fasterxml.jackson.databind.Module> modules = requestHandler.getModules();
        if (modules != null) {
            modules.forEach(module -> this.mapper.registerModule(module));
        }

        // The handler names the properties each of its JSON filters hides; filter ids it does not
        // name serialize every property.
        SimpleFilterProvider filterProvider = new SimpleFilterProvider();
        // False makes Jackson skip a filter id that has no registered filter instead of throwing,
        // e.g. Account's "accountFilter" when the handler names none.
        filterProvider.setFailOnUnknownId(false);
        Map<String, Set<String>> propertyFilters = requestHandler.getPropertyFilters();
        if (propertyFilters != null) {
            // A null property set counts as empty, so that filter hides nothing.
            propertyFilters.forEach((filterId, properties) -> filterProvider.addFilter(filterId,
                    SimpleBeanPropertyFilter.serializeAllExcept(properties != null ? properties : Collections.emptySet())));
        }
        this.writer = this.mapper.writer(filterProvider);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        handle(request, response, "GET");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        handle(request, response, "POST");
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        handle(request, response, "PUT");
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        handle(request, response, "DELETE");
    }

    private void handle(HttpServletRequest request, HttpServletResponse response, String method) throws IOException {
        logger.debug("Handling {} on {} (pattern {}, handler {})", method, request.getRequestURI(), this.pattern,
                this.requestHandler.getAlias());
        // Declared outside the try so the post-commit step after finally can reach it; it stays
        // null when the handler call itself fails.
        ChariotResponse chariotResponse = null;
        try {
            // Until the EULA is accepted only handlers that allow it may be called
            if (!this.requestHandler.isAllowedBeforeEula() && !this.eulaService.isEulaAccepted()) {
                throw new CirrusException(CirrusErrorCode.FORBIDDEN, "The EULA has not been accepted");
            }

            ChariotRequest chariotRequest = toChariotRequest(request);

            String apiVersion = chariotRequest.getApiVersion();
            List<String> versions = this.requestHandler.getVersions();
            // A request with no api-version, or a handler that lists none, skips the check; with
            // versions ["1.0"] a request for "2.0" gets INVALID_ARGUMENT.
            if (apiVersion != null && versions != null && !versions.contains(apiVersion)) {
                throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT,
                        "Unsupported api-version " + apiVersion + ", supported: " + versions);
            }

            switch (method) {
            case "GET":
                chariotResponse = this.requestHandler.read(chariotRequest);
                break;
            case "POST":
                // A POST that carries an action goes to action and otherwise to create, so one
                // path serves both.
                chariotResponse = chariotRequest.getAction() != null
                        ? this.requestHandler.action(chariotRequest)
                        : this.requestHandler.create(chariotRequest);
                break;
            case "PUT":
                chariotResponse = this.requestHandler.update(chariotRequest);
                break;
            case "DELETE":
                chariotResponse = this.requestHandler.delete(chariotRequest);
                break;
            default:
                // Only the four do methods call handle, each with one of the verbs above, so they
                // never reach this case.
                throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
            }

            // Inside the try, so a failure while writing is also turned into an error reply,
            // provided the response is not yet committed.
            writeResponse(response, chariotResponse);
        } catch (CirrusException e) {
            logger.debug("Request {} {} failed: {} {}", method, request.getRequestURI(), e.getCirrusErrorCode(),
                    e.getMessage());
            // The body names the error code, e.g. FORBIDDEN from the EULA check above, and
            // ServletUtils chooses the HTTP status.
            writeError(response, ServletUtils.getErrorStatusCode(e), e.getCirrusErrorCode().name(), e.getMessage());
        } catch (Exception e) {
            logger.error("Unexpected error handling {} {}", method, request.getRequestURI(), e);
            // The exception's message may be null, in which case the JSON carries a null message.
            writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, CirrusErrorCode.INTERNAL_ERROR.name(),
                    e.getMessage());
        } finally {
            // Unbind the subject the context helper bound to this (pooled) thread
            try {
                this.securityService.cleanup();
            } catch (Exception e) {
                // Swallowed so a cleanup failure can neither replace the reply already written nor
                // skip the post-commit step.
                logger.debug("Security cleanup failed", e);
            }
        }

        // The action still runs when the handler succeeded but writing the reply then failed,
        // because chariotResponse was already set by then.
        Runnable postCommitAction = chariotResponse != null ? chariotResponse.getPostCommitAction() : null;
        if (postCommitAction != null) {
            // Runs once the response has been sent, away from the request thread, since the
            // action may restart the HTTP service that is serving this request.
            Thread thread = new Thread(() -> {
                try {
                    postCommitAction.run();
                } catch (Exception e) {
                    logger.error("Error running post-commit action for {}", this.pattern, e);
                }
            }, "chariot-post-commit");
            // A daemon thread does not keep the JVM alive if the action is still running at
            // shutdown.
            thread.setDaemon(true);
            thread.start();
        }
    }

    private ChariotRequest toChariotRequest(HttpServletRequest request) throws CirrusException {
        String servletPath = request.getServletPath();
        String[] pathTokens = getPathTokens(request.getPathInfo());
        Map<String, String> parameters = ServletUtils.getQueryStringParameters(request);
        List<Part> parts = ServletUtils.getFileParts(request);
        // Multipart requests carry their data in parts, so their body is not read as JSON.
        List<Map<String, Object>> dataObjects = ServletUtils.isMultipart(request) ? null : readDataObjects(request);
        String authzHeader = ServletUtils.getAuthzHeader(request);
        String apiVersion = ServletUtils.getChariotApiVersion(request);

        return new ChariotRequest(servletPath, pathTokens, parameters, dataObjects, parts, authzHeader, apiVersion,
                request.getRemoteAddr());
    }

    /**
     * The path below the servlet path, split on '/', without empty tokens; null when there is
     * none.
     */
    private String[] getPathTokens(String pathInfo) {
        if (pathInfo == null) {
            return null;
        }
        List<String> tokens = new ArrayList<>();
        // With a "/" delimiter, "/devices/42/" splits into "", "devices", "42", and the empty
        // leading token is dropped.
        for (String token : pathInfo.split(ServletUtils.URI_PATH_DELIMITER)) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        // A path with no tokens, such as "/", gives null rather than an empty array, the same
        // value as no path at all.
        return tokens.isEmpty() ? null : tokens.toArray(new String[tokens.size()]);
    }

    /**
     * Reads a JSON body holding one object or an array of objects; an empty body gives null.
     */
    private List<Map<String, Object>> readDataObjects(HttpServletRequest request) throws CirrusException {
        String body;
        try (InputStream in = request.getInputStream()) {
            // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
            // request declares.
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Unable to read request body");
        }
        // Blank rather than empty, so a body of only whitespace also counts as no data.
        if (body.isBlank()) {
            return null;
        }

        try {
            JsonNode node = this.mapper.readTree(body);
            if (node.isArray()) {
                // Every element must be an object; any other element makes convertValue fail,
                // which falls through to the malformed-data error below.
                return this.mapper.convertValue(node, new TypeReference<List<Map<String, Object>>>() {});
            } else if (node.isObject()) {
                Map<String, Object> dataObject = this.mapper.convertValue(node, new TypeReference<Map<String, Object>>() {});
                // Wrapped in a mutable list so callers always receive a list, holding one element
                // for a single object.
                return new ArrayList<>(Arrays.asList(dataObject));
            }
        } catch (Exception e) {
            logger.debug("Malformed request body", e);
        }
        // Reached both when parsing throws and when the JSON is a scalar such as 42, which is
        // neither an array nor an object.
        throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Malformed request data");
    }

    private void writeResponse(HttpServletResponse response, ChariotResponse chariotResponse) throws IOException {
        // Set first, so a null handler response still answers 200 with an empty body.
        response.setStatus(HttpServletResponse.SC_OK);

        if (chariotResponse == null) {
            return;
        }

        File file = chariotResponse.getFile();
        if (file != null) {
            response.setContentType(chariotResponse.getContentType() != null ? chariotResponse.getContentType()
                    : "application/octet-stream");
            // The file's own name is sent as the download name, and its length becomes
            // Content-Length before the copy starts.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            response.setContentLengthLong(file.length());
            try (OutputStream out = response.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
            return;
        }

        Object body = chariotResponse.getDataObject();
        // With no data object the body is {"success":...}, plus "message" when one is set, kept in
        // that order by LinkedHashMap.
        if (body == null) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(KEY_SUCCESS, chariotResponse.isSuccess());
            if (chariotResponse.getMessage() != null) {
                result.put(KEY_MESSAGE, chariotResponse.getMessage());
            }
            body = result;
        }

        // Serialized to bytes before any header is set, so a serialization failure leaves the
        // response uncommitted and writeError can still reset it.
        byte[] json = this.writer.writeValueAsBytes(body);
        response.setContentType(chariotResponse.getContentType() != null ? chariotResponse.getContentType()
                : CONTENT_TYPE_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // Uses the byte count rather than the string length, so multi-byte UTF-8 characters are
        // counted correctly.
        response.setContentLength(json.length);
        try (OutputStream out = response.getOutputStream()) {
            out.write(json);
        }
    }

    private void writeError(HttpServletResponse response, int status, String error, String message) throws IOException {
        // Once headers are sent, e.g. partway through a file download, the status and body can no
        // longer change, so the error is only logged.
        if (response.isCommitted()) {
            logger.warn("Response already committed, cannot send error {} {}", status, message);
            return;
        }
        // Clears the headers, status and any buffered output of a partial success reply before the
        // error is written.
        response.reset();
        if (status == HttpServletResponse.SC_UNAUTHORIZED) {
            // A 401 is set through ServletUtils.setAuthzHeader instead of setStatus, so whatever
            // header that helper writes goes out with the status.
            ServletUtils.setAuthzHeader(response, status);
        } else {
            response.setStatus(status);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put(KEY_SUCCESS, false);
        result.put(KEY_ERROR, error);
        result.put(KEY_MESSAGE, message);

        // The unfiltered mapper is enough here because the body is a plain map.
        byte[] json = this.mapper.writeValueAsBytes(result);
        response.setContentType(CONTENT_TYPE_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentLength(json.length);
        try (OutputStream out = response.getOutputStream()) {
            out.write(json);
        }
    }
}
