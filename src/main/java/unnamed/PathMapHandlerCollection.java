/*
 * Routes each request to child handlers chosen by context path. mapContexts turns the handlers
 * into a PathMap from normalised context patterns to lists of the top-level handlers that hold
 * those contexts. handle looks up the target in that map and calls the matching handlers, by
 * virtual host where one is mapped, and stops once the request is marked handled. The map is built
 * at start and rebuilt whenever handlers are replaced after start. While the map is null, handle
 * calls every handler in order instead.
 */
package unnamed;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.HandlerContainer;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.jetty.servlet.PathMap;
import org.mortbay.util.LazyList;

/**
 * A handler collection that maps its context handlers by context path and
 * passes each request to the handlers whose paths match the target.
 */
public class PathMapHandlerCollection
extends	HandlerCollection {

    /**
     * Cached result of loading ContextHandler, shared by every instance so the lookup runs once.
     */
    public static Class contextClass;
    /**
     * The ContextHandler class resolved in the constructor, taken from the shared cache when it is
     * present.
     */
    public Class contextType;
    /**
     * Null until mapContexts runs, and again after setHandlers clears it; while null, handle falls
     * back to calling every handler.
     */
    public PathMap pathMap;

    public PathMapHandlerCollection()
    throws Throwable {
        // Only the first construction pays for Class.forName, and later ones reuse the static
        // cache. A missing class is rethrown as whatever PathBuilder.wrap returns.
        Class clazz = contextClass;
        if (clazz == null) {
            try {
                clazz = Class.forName("org.mortbay.jetty.handler.ContextHandler");
            } catch (ClassNotFoundException e) {
                throw PathBuilder.wrap(e);
            }

            contextClass = clazz;
        }
        this.contextType = clazz;
    }

    /* ------------------------------------------------------------ */
    @Override
    public void doStart() throws Exception {
        // The map is built before the children start, so routing by path is available as soon as
        // the collection is started.
        mapContexts();
        super.doStart();
    }

    /* ------------------------------------------------------------ */
    @Override
    public void handle(String target, HttpServletRequest baseRequest, HttpServletResponse response,
                       int dispatch) throws IOException, ServletException {
        Handler[] handlers = getHandlers();

        if (handlers == null || handlers.length == 0) {
            return;
        }

        // Every handler below is followed by a check of this state; once it is handled, no later
        // handler runs.
        Request state = HttpConnection.getCurrentConnection().getRequest();
        // Read once into a local, so this whole request uses one map even if the field is replaced
        // meanwhile.
        PathMap currentPathMap = this.pathMap;

        // A missing map, or a target that does not begin with a slash, takes the linear path at
        // the end.
        if (currentPathMap != null && target != null && target.startsWith("/")) {
            Object contexts = currentPathMap.getLazyMatches(target);
            // Each match's value is either a virtual-host map from host name to handler list, or a
            // handler list itself; both kinds of list are LazyList values.
            for (int i = 0; i < LazyList.size(contexts); i++) {
                Object entry = ((Map.Entry) LazyList.get(contexts, i)).getValue();
                if (entry instanceof Map) {
                    Map virtualhosts = (Map) entry;
                    // Hosts are tried from most to least specific: the exact name, then the
                    // wildcard domain, then the catch-all key *.
                    String hostheader = baseRequest.getServerName();
                    if (hostheader != null && hostheader.endsWith(".")) {
                        hostheader = PathBuilder.stripSuffix(hostheader, -1, 0);
                    }

                    Object hostHandlers = virtualhosts.get(hostheader);
                    for (int j = 0; j < LazyList.size(hostHandlers); j++) {
                        ((Handler) LazyList.get(hostHandlers, j)).handle(target, baseRequest, response, dispatch);
                        if (state.isHandled()) {
                            return;
                        }
                    }

                    Object wildcardHostset = virtualhosts.get(PathBuilder.newBuilder("*.").append(hostheader.substring(hostheader.indexOf(".") + 1)).toString());
                    for (int j = 0; j < LazyList.size(wildcardHostset); j++) {
                        ((Handler) LazyList.get(wildcardHostset, j)).handle(target, baseRequest, response, dispatch);
                        if (state.isHandled()) {
                            return;
                        }
                    }

                    Object anyHostHandlers = virtualhosts.get("*");
                    for (int j = 0; j < LazyList.size(anyHostHandlers); j++) {
                        ((Handler) LazyList.get(anyHostHandlers, j)).handle(target, baseRequest, response, dispatch);
                        if (state.isHandled()) {
                            return;
                        }
                    }
                } else {
                    for (int j = 0; j < LazyList.size(entry); j++) {
                        ((Handler) LazyList.get(entry, j)).handle(target, baseRequest, response, dispatch);
                        if (state.isHandled()) {
                            return;
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < handlers.length; i++) {
                handlers[i].handle(target, baseRequest, response, dispatch);
                if (state.isHandled()) {
                    return;
                }
            }
        }
    }

    /* ------------------------------------------------------------ */
    /** Set the handlers for this collection.
     * This set of handlers are used to seed the mapping.
     * @param handlers Array of handlers
     */
    @Override
    public void setHandlers(Handler[] handlers) {
        // Cleared first so that requests arriving during the swap use the linear path rather than
        // a map of the old handlers.
        pathMap = null;
        super.setHandlers(handlers);
        // Before start, doStart builds the map instead.
        if (isStarted()) {
            mapContexts();
        }
    }

    /* ------------------------------------------------------------ */
    /** Map contexts.
     * Extract the context PATH from the contexts (handlers) and map them so
     * that they can match URI prefixes.
     */
    public void mapContexts() {
        PathMap newPathSet;
        Handler[] handlers = getHandlers();
        // Built in a local and published in one assignment at the end, so handle never sees a
        // half-filled map.
        newPathSet = new PathMap();

        // Handlers that are neither ContextHandler nor HandlerContainer are left out of the map.
        for (int j = 0; handlers != null && j < handlers.length; j++) {
            Handler[] contextHandlers;

            if (handlers[j] instanceof ContextHandler) {
                contextHandlers = new Handler[]{handlers[j]};
            } else {
                if (!(handlers[j] instanceof HandlerContainer)) {
                    continue;
                }
                // Same cached lookup as the constructor; sneakyThrow lets the checked failure
                // escape a method that declares no checked exceptions.
                Class clazz = contextClass;
                if (clazz == null) {
                    try {
                        clazz = Class.forName("org.mortbay.jetty.handler.ContextHandler");
                    } catch (ClassNotFoundException e) {
                        throw sneakyThrow(PathBuilder.wrap(e));
                    }
                    contextClass = clazz;
                }
                contextHandlers = ((HandlerContainer) handlers[j]).getChildHandlersByClass(clazz);
            }

            for (int i = 0; i < contextHandlers.length; i++) {
                String contextPath = ((ContextHandler) contextHandlers[i]).getContextPath();

                // A null path, a comma-separated list or a leading * is rejected with
                // IllegalArgumentException, which aborts the whole mapping.
                if (contextPath == null || contextPath.indexOf(',') >= 0 || contextPath.startsWith("*")) {
                    throw new IllegalArgumentException(PathBuilder.concat("Illegal context spec:", contextPath));
                }

                if (!contextPath.startsWith("/")) {
                    contextPath = '/' + contextPath;
                }

                if (contextPath.length() > 1) {
                    if (contextPath.endsWith("/")) {
                        contextPath = PathBuilder.concat(contextPath, "*");
                    } else if (!contextPath.endsWith("/*")) {
                        contextPath = PathBuilder.concat(contextPath, "/*");
                    }
                }

                // The stored value is handlers[j], the top-level handler, so a container is called
                // once for each of its contexts that matches the target; a repeated path appends
                // to the same list.
                Object contexts = newPathSet.get(contextPath);

                // An existing virtual-host map receives the handler under its catch-all * key.
                if (contexts instanceof Map) {
                    Object wildcardContexts = ((Map) contexts).get("*");
                    ((Map) contexts).put("*", LazyList.add(wildcardContexts, handlers[j]));
                } else {
                    newPathSet.put(contextPath, LazyList.add(contexts, handlers[j]));
                }
            }
        }

        this.pathMap = newPathSet;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable propagates unchanged despite the
        // declared RuntimeException return type.
        throw (T) thrown;
    }
}
