/*
 * Turns handler services into whiteboard registrations. Each IChariotRequestHandler becomes one
 * ChariotServlet service per pattern, grouped under its alias. Each alias of an
 * IChariotWebSocketHandler gets two things: a ServletContextAttributeListener and a polling task.
 * Either of them adds a WebSocket endpoint once the container's ServerContainer shows up. Handlers
 * bound before activation are queued and registered inside activate. handlerLock serializes binds,
 * unbinds, the lifecycle methods and endpoint additions, so pool and listener threads never record
 * an endpoint twice. Deactivate stops polling and withdraws listeners and servlets, while
 * endpoints already added remain.
 */
package com.valsaria.chariot.http.servlet;

import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IChariotWebSocketHandler;
import com.valsaria.chariot.api.service.IEulaService;
import com.valsaria.chariot.api.service.ISecurityService;
import com.valsaria.chariot.api.service.ISystemService;
import com.valsaria.chariot.http.IChariotServletContext;
import com.valsaria.chariot.http.servlet.util.ServletUtils;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextAttributeEvent;
import jakarta.servlet.ServletContextAttributeListener;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jetty.ee10.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The component offers no service. It is immediate so that it activates, and starts registering,
 * as soon as its mandatory references are present.
 */
@Component(
        name = ChariotServletManager.PID,
        immediate = true)
public class ChariotServletManager {

    static final Logger logger = LoggerFactory.getLogger(ChariotServletManager.class);
    static final String PID = "com.valsaria.chariot.servlet.manager";

    /**
     * Handlers that arrive while inactive wait in these two queues. activate registers and empties
     * them, and they are only touched under handlerLock.
     */
    private List<IChariotRequestHandler> boundRequestHandlers = new ArrayList<>();
    private List<IChariotWebSocketHandler> boundWebSocketHandlers = new ArrayList<>();
    /**
     * Decides whether a bind method queues the handler or registers it at once. activate sets it
     * to true and deactivate sets it to false.
     */
    private boolean active = false;
    // Guards boundRequestHandlers, boundWebSocketHandlers, active and the
    // HTTP-whiteboard register/unregister activity they control.
    private final Object handlerLock = new Object();

    // Captured from the chariot ServletContext via a Whiteboard
    // ServletContextListener or ServletContextAttributeListener.
    private volatile ServletContext servletContext;
    // Tracks the container each endpoint path has been registered against.
    private final Map<String, ServerContainer> registeredEndpoints = new ConcurrentHashMap<>();
    /**
     * Poll every 250 ms for at most 60 s, which is roughly 240 checks per alias before giving up.
     */
    private static final long ENDPOINT_POLL_INTERVAL_MS = 250L;
    private static final long ENDPOINT_POLL_TIMEOUT_MS = 60_000L;
    /**
     * Created in activate and dropped in deactivate. While it is null,
     * scheduleEndpointRegistration does nothing.
     */
    private ExecutorService endpointPollExecutor;
    /**
     * The listener that captures the chariot ServletContext on initialization, kept so deactivate
     * can withdraw it.
     */
    private ServiceRegistration<ServletContextListener> contextListenerRegistration;

    private BundleContext bundleContext = null;
    /**
     * Keyed by handler alias, each tracker holds one servlet registration per pattern of that
     * handler.
     */
    private Map<String, ServletRegistrationTracker> servletRegistrationTrackers = new HashMap<>();
    /**
     * Keyed by WebSocket alias, each tracker holds the attribute listener registered for that
     * alias.
     */
    private Map<String, ListenerRegistrationTracker> listenerRegistrationTrackers = new HashMap<>();

    @Reference
    private IChariotServletContext context;

    @Reference
    private ISecurityService securityService;

    @Reference
    private IEulaService eulaService;

    @Reference
    public ISystemService systemService;

    public ChariotServletManager() {}

    /**
     * This is a dynamic multiple reference, so it can fire before activate. While inactive, the
     * handler is queued instead of registered, because bundleContext is not set yet.
     */
    @Reference(
            cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC)
    public void bindIChariotRequestHandler(IChariotRequestHandler requestHandler) {
        synchronized (this.handlerLock) {
            logger.debug("Binding Chariot Request Handler with aliases {}", Arrays.toString(requestHandler.getPatterns().toArray()));
            if (this.active) {
                registerServlet(requestHandler);
            } else {
                this.boundRequestHandlers.add(requestHandler);
            }
        }
    }

    /**
     * Looks up the alias's tracker and withdraws all its servlets. It does nothing when no tracker
     * exists for the alias.
     */
    public void unbindIChariotRequestHandler(IChariotRequestHandler requestHandler) {
        synchronized (this.handlerLock) {
            logger.debug("Unbinding Chariot Request Handler with aliases {}", Arrays.toString(requestHandler.getPatterns().toArray()));
            unregisterServlet(requestHandler);
        }
    }

    /**
     * WebSocket handlers follow the same rule of queueing or registering at once, applied to each
     * of their aliases in turn.
     */
    @Reference(
            cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC)
    public void bindIChariotWebSocketHandler(IChariotWebSocketHandler webSocketHandler) {
        synchronized (this.handlerLock) {
            logger.debug("Binding Chariot Web Socket Handler with aliases {}", Arrays.toString(webSocketHandler.getWebSocketAliases().toArray()));
            if (this.active) {
                registerWebSocketServlet(webSocketHandler);
            } else {
                this.boundWebSocketHandlers.add(webSocketHandler);
            }
        }
    }

    /**
     * Only listeners and bookkeeping are removed; unregisterWebSocketServlet explains the limit.
     */
    public void unbindIChariotWebSocketHandler(IChariotWebSocketHandler webSocketHandler) {
        synchronized (this.handlerLock) {
            logger.debug("Unbinding Chariot Web Socket Handler with aliases {}", Arrays.toString(webSocketHandler.getWebSocketAliases().toArray()));
            unregisterWebSocketServlet(webSocketHandler);
        }
    }

    // Component life-cycle method, invoked on activation
    @Activate
    void activate(ComponentContext componentContext) throws Exception {
        synchronized (this.handlerLock) {
            logger.debug("Chariot Servlet Manager ACTIVATED");
            // This must be set before any registerService call, both below and in the register
            // helpers.
            this.bundleContext = componentContext.getBundleContext();
            // The flag is set inside the lock that also drains the queues. A bind racing with
            // activation is therefore either queued and drained here or registered directly, never
            // lost.
            this.active = true;

            // Poll for the ServerContainer on a worker thread so we don't block
            // DS activation if the servlet context isn't ready yet. A
            // ServletContextListener captures the ServletContext once initialized.
            this.endpointPollExecutor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "chariot-ws-endpoint-poll");
                // A daemon thread, so a thread still polling does not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            });
            // The listener properties tie it to the chariot context. contextInitialized then
            // delivers that context's ServletContext, which the polling tasks read.
            this.contextListenerRegistration = this.bundleContext.registerService(
                    ServletContextListener.class,
                    new ServletContextListener() {
                        @Override
                        public void contextInitialized(ServletContextEvent sce) {
                            servletContext = sce.getServletContext();
                            logger.debug("Captured ServletContext for WebSocket endpoint registration");
                        }

                        @Override
                        public void contextDestroyed(ServletContextEvent sce) {
                            // Cleared on destroy so polls stop finding a container that belongs to
                            // a torn-down context.
                            servletContext = null;
                        }
                    },
                    ServletUtils.getContextListenerProps(this.context.getName()));

            // Register request / web-socket handlers that were bound before activation.
            this.boundRequestHandlers.stream().forEach(requestHandler ->
                    registerServlet(requestHandler));
            // The queues are emptied once drained. Later binds register directly because active is
            // now true.
            this.boundRequestHandlers.clear();
            this.boundWebSocketHandlers.stream().forEach(webSocketHandler ->
                    registerWebSocketServlet(webSocketHandler));
            this.boundWebSocketHandlers.clear();
        }
    }

    // Component life-cycle method, invoked when the configuration is modified
    @Modified
    void modified(Map<String,Object> props) throws Exception {
        // There is nothing to reconfigure, so this only logs.
        logger.debug("Chariot Servlet Manager MODIFIED");
    }

    // Component life-cycle method, invoked on deactivation
    @Deactivate
    void deactivate() {
        synchronized (this.handlerLock) {
            // Cleared first so that binds arriving later are queued rather than registered against
            // a context being torn down.
            this.active = false;
            if (this.endpointPollExecutor != null) {
                // shutdownNow interrupts sleeping poll tasks, which catch the interrupt and exit.
                this.endpointPollExecutor.shutdownNow();
                this.endpointPollExecutor = null;
            }
            if (this.contextListenerRegistration != null) {
                try {
                    this.contextListenerRegistration.unregister();
                } catch (Exception e) {
                    // May already be unregistered; ignore.
                }
                this.contextListenerRegistration = null;
            }
            // Only the bookkeeping is cleared, and endpoints already added to a container stay
            // there.
            this.registeredEndpoints.clear();
            this.servletContext = null;
            // Listener trackers are withdrawn before servlet trackers. Each failure is swallowed
            // so one broken registration does not stop the rest.
            this.listenerRegistrationTrackers.values().forEach(tracker -> {
                try {
                    tracker.unregister();
                } catch (Exception e) {
                    // Swallow: service may already be unregistered.
                }
            });
            this.listenerRegistrationTrackers.clear();
            this.servletRegistrationTrackers.values().forEach(tracker -> {
                try {
                    tracker.unregister();
                } catch (Exception e) {
                    // Swallow: service may already be unregistered.
                }
            });
            this.servletRegistrationTrackers.clear();

            logger.debug("Chariot Servlet Manager DEACTIVATED");
        }
    }

    /*
     * Helper method for registering an OSGi service to move any HTTP
     * handler over to a plugin, following the Whiteboard pattern
     */
    private void registerServlet(IChariotRequestHandler requestHandler) {
        // The alias becomes the tracker key, and getPatterns supplies the URL patterns to serve.
        String alias = requestHandler.getAlias();

        // we create one servlet registration tracker for each alias.
        ServletRegistrationTracker tracker = new ServletRegistrationTracker();
        this.servletRegistrationTrackers.put(alias, tracker);

        // add handler patterns to unsecured paths if allowed before accepting EULA
        if (requestHandler.isAllowedBeforeEula()) {
            // These patterns become exact open paths in the context helper, so handleSecurity
            // admits them without a token. The handler's other patterns still need one.
            requestHandler.getPatterns().forEach(pattern -> this.context.addUnsecurePath(pattern));
        }

        // register servlet for each pattern
        requestHandler.getPatterns().forEach(pattern -> {
            logger.debug("Registering Chariot Servlet with alias {} and pattern {}", alias, pattern);
            // Each pattern gets its own servlet instance, which is told the pattern it serves.
            ChariotServlet servlet = new ChariotServlet(
                    pattern,
                    requestHandler,
                    this.eulaService,
                    this.securityService);
            try {
                tracker.addRegistration(this.bundleContext.registerService(
                        Servlet.class,
                        servlet,
                        ServletUtils.getHttpServletProps(alias, this.context.getName(), pattern)));
            } catch (Exception e) {
                // A failed pattern is logged and skipped, and the remaining patterns still
                // register.
                logger.error("Error registering Chariot Servlet with alias {}", alias, e);
            }
        });
    }

    private void unregisterServlet(IChariotRequestHandler requestHandler) {
        String alias = requestHandler.getAlias();
        logger.debug("Unregistering Chariot Servlet with alias {}", alias);

        try {
            // The tracker is removed from the map before unregistering, so the alias is gone even
            // if unregister throws.
            ServletRegistrationTracker tracker = this.servletRegistrationTrackers.remove(alias);
            if (tracker != null) {
                tracker.unregister();
            }
        } catch (Exception ex) {
            // Fail-soft: service may already be unregistered by container teardown.
            logger.warn("Failed to unregister Chariot Servlet with alias {}: {}", alias, ex.getMessage());
        }
    }

    /*
     * For each of the handler's aliases, register a ServletContextAttributeListener
     * that adds a JSR-356 WebSocket server endpoint once the ServerContainer is
     * available in the ChariotServletContextHelper's context.
     */
    private void registerWebSocketServlet(IChariotWebSocketHandler webSocketHandler) {
        webSocketHandler.getWebSocketAliases().forEach(alias -> {
            logger.debug("Registering Chariot WebSocket Servlet with alias {}", alias);
            // web socket connections do not require authentication in the servlet context
            this.context.addUnsecurePath(alias);

            // One tracker per alias lets unregisterWebSocketServlet withdraw listeners alias by
            // alias.
            ListenerRegistrationTracker tracker = new ListenerRegistrationTracker();
            this.listenerRegistrationTrackers.put(alias, tracker);

            tracker.addRegistration(this.bundleContext.registerService(
                    ServletContextAttributeListener.class,
                    new ServletContextAttributeListener() {
                        @Override
                        public void attributeAdded(ServletContextAttributeEvent event) {
                            logger.debug("ServletContext attribute added: {}", event.getName());
                            // Every attribute event records the context, which gives the polling
                            // task a context to read even if the ServletContextListener has not
                            // fired.
                            servletContext = event.getServletContext();
                            // The WebSocket container publishes itself as a context attribute
                            // named after the ServerContainer class,
                            // jakarta.websocket.server.ServerContainer.
                            if (ServerContainer.class.getName().equals(event.getName())) {
                                logger.debug("ServerContainer available, registering WebSocket endpoint at {}", alias);
                                registerEndpoint((ServerContainer) event.getValue(), alias, webSocketHandler);
                            }
                        }

                        @Override
                        public void attributeRemoved(ServletContextAttributeEvent event) {
                            // Not removing existing endpoints here - this bundle does not own
                            // the lifecycle of the container.
                        }

                        @Override
                        public void attributeReplaced(ServletContextAttributeEvent event) {
                            // A new container instance fails the equals check in registerEndpoint,
                            // so the endpoint is added to it again.
                            if (ServerContainer.class.getName().equals(event.getName())) {
                                logger.debug("ServerContainer replaced, re-registering WebSocket endpoint at {}", alias);
                                registerEndpoint((ServerContainer) event.getValue(), alias, webSocketHandler);
                            }
                        }
                    },
                    ServletUtils.getContextListenerProps(this.context.getName())));

            // Also poll in case the ServerContainer is already available.
            scheduleEndpointRegistration(alias, webSocketHandler);
        });
    }

    /**
     * Covers a container attribute that was set before the listener existed, in which case no
     * attributeAdded event ever arrives.
     */
    private void scheduleEndpointRegistration(String alias, IChariotWebSocketHandler webSocketHandler) {
        ExecutorService executor = this.endpointPollExecutor;
        // The executor is null before activate and after deactivate, so no polling is scheduled
        // then.
        if (executor == null) {
            return;
        }
        executor.submit(() -> {
            // Each task has its own 60 s deadline, measured from when it starts running.
            long deadline = System.currentTimeMillis() + ENDPOINT_POLL_TIMEOUT_MS;
            while (System.currentTimeMillis() < deadline) {
                ServletContext ctx = this.servletContext;
                // The context stays null until a listener captures it, so the task keeps waiting.
                if (ctx != null) {
                    Object container = ctx.getAttribute(ServerContainer.class.getName());
                    if (container instanceof ServerContainer) {
                        registerEndpoint((ServerContainer) container, alias, webSocketHandler);
                        // The task finishes once the endpoint is handed over. If the listener also
                        // calls registerEndpoint with this container, the equals check turns that
                        // call into a no-op.
                        return;
                    }
                }
                try {
                    Thread.sleep(ENDPOINT_POLL_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored and the task exits, which is how shutdownNow
                    // in deactivate stops polling.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            logger.warn("Timed out waiting for ServerContainer; WebSocket endpoint at {} not registered", alias);
        });
    }

    /**
     * Runs on poll threads and on container listener callbacks. handlerLock makes the check
     * against registeredEndpoints and the later record one atomic step.
     */
    private void registerEndpoint(ServerContainer container, String alias, IChariotWebSocketHandler webSocketHandler) {
        synchronized (this.handlerLock) {
            // Skips when this exact container already holds the alias. For a new alias the map
            // returns null, which never equals a container.
            if (container.equals(this.registeredEndpoints.get(alias))) {
                return;
            }
            try {
                // Use the Jetty Jakarta WebSocket bundle's classloader as the context
                // classloader while adding the endpoint, then restore the original.
                ClassLoader originalCCL = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(
                            JakartaWebSocketServletContainerInitializer.class.getClassLoader());
                    // The endpoint class is ChariotWebSocketEndpoint at path alias. Each
                    // connection is configured by a ChariotWebSocketConfigurator built from the
                    // handler, the security service and the alias.
                    ServerEndpointConfig config = ServerEndpointConfig.Builder
                            .create(ChariotWebSocketEndpoint.class, alias)
                            .configurator(new ChariotWebSocketConfigurator(webSocketHandler, this.securityService, alias))
                            .build();
                    container.addEndpoint(config);
                    // The alias is recorded only after addEndpoint succeeds, so a failure leaves
                    // it free for a later replaced-container event to retry.
                    this.registeredEndpoints.put(alias, container);
                    logger.debug("Successfully registered WebSocket endpoint at {}", alias);
                } finally {
                    Thread.currentThread().setContextClassLoader(originalCCL);
                }
            } catch (Exception e) {
                // Errors are logged rather than thrown, because the callers are pool and listener
                // threads with no one to report to.
                logger.error("Failed to register WebSocket endpoint at {}", alias, e);
            }
        }
    }

    private void unregisterWebSocketServlet(IChariotWebSocketHandler webSocketHandler) {
        webSocketHandler.getWebSocketAliases().forEach(alias -> {
            logger.debug("Unregistering Chariot WebSocket Servlet with alias {}", alias);
            // We can't remove an endpoint from the ServerContainer once
            // registered. Clearing our bookkeeping is the best we can do.
            this.registeredEndpoints.remove(alias);

            try {
                // Withdrawing the listener stops later container events from adding this alias
                // again.
                ListenerRegistrationTracker tracker = this.listenerRegistrationTrackers.remove(alias);
                if (tracker != null) {
                    tracker.unregister();
                }
            } catch (Exception ex) {
                logger.warn("Failed to unregister Chariot WebSocket listener with alias {}: {}", alias, ex.getMessage());
            }
        });
    }

    /**
     * Groups every servlet registration of one alias so they are withdrawn together.
     */
    protected class ServletRegistrationTracker {

        private List<ServiceRegistration<Servlet>> servletRegistrations = new ArrayList<ServiceRegistration<Servlet>>();

        public void addRegistration(ServiceRegistration<Servlet> registration) {
            servletRegistrations.add(registration);
        }

        public void unregister() {
            servletRegistrations.forEach(servletRegistration -> {
                try {
                    // Each registration is withdrawn on its own, so one that is already gone does
                    // not stop the others.
                    servletRegistration.unregister();
                } catch (IllegalStateException ex) {
                    // Fail-soft: the service may already be unregistered by container
                    // teardown. In that case there is nothing left to unregister.
                }
            });
            servletRegistrations.clear();
        }
    }

    /**
     * Plays the same role for an alias's attribute listener. Unlike the servlet tracker, it lets
     * unregister exceptions propagate, and its callers catch them.
     */
    protected class ListenerRegistrationTracker {

        private List<ServiceRegistration<ServletContextAttributeListener>> servletRegistrations = new ArrayList<>();

        public void addRegistration(ServiceRegistration<ServletContextAttributeListener> registration) {
            servletRegistrations.add(registration);
        }

        public void unregister() {
            servletRegistrations.stream().forEach(servletRegistration -> servletRegistration.unregister());
            servletRegistrations.clear();
        }
    }
}
