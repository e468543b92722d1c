/*
 * Registers nine HTTP method names with one shared BufferCache at class load, each under its own
 * ordinal from 1 to 9, and keeps the cached buffer returned for HEAD.
 */
package unnamed;

import org.mortbay.io.BufferCache;

public class HttpMethods {
    public static final BufferCache REGISTRY;
    public static final BufferCache.CachedBuffer HEAD;

    static {
        BufferCache registry = new BufferCache();
        REGISTRY = registry;
        registry.add("GET", 1);
        registry.add("POST", 2);
        HEAD = registry.add("HEAD", 3);
        registry.add("PUT", 4);
        registry.add("OPTIONS", 5);
        registry.add("DELETE", 6);
        registry.add("TRACE", 7);
        registry.add("CONNECT", 8);
        registry.add("MOVE", 9);
    }
}
