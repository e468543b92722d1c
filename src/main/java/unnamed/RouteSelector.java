/*
 * Holds okhttp route-selection state for one Address: the proxies to try in order with an index
 * into them, plus socket-address and failed-route lists. The constructor fixes the proxy list
 * once. routeFailed reports a failed route to the ProxySelector for non-direct proxies and records
 * it in the shared RouteDatabase. hasMoreRoutes reports whether an untried proxy or a failed route
 * remains.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Address;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Route;
import okhttp3.internal.Util;
import okhttp3.internal.connection.RouteDatabase;

public final class RouteSelector {
    public final Address address;
    public List<InetSocketAddress> inetSocketAddresses;
    public final Call call;
    public final Sentinel eventListener;
    public final List<Route> failedRoutes = new ArrayList();
    public int nextProxyIndex;
    public List<Proxy> proxies;
    public final RouteDatabase routeDatabase;

    /**
     * hasNext is true while index is below the size of the route list it was given.
     */
    public static final class Selection {
        public int index = 0;
        public final List<Route> routes;

        public Selection(List<Route> list) {
            this.routes = list;
        }

        public boolean hasNext() {
            return this.index < this.routes.size();
        }
    }

    public RouteSelector(Address address, RouteDatabase routeDatabase, Call call, Sentinel eventListener) {
        this.proxies = Collections.emptyList();
        this.inetSocketAddresses = Collections.emptyList();
        this.address = address;
        this.routeDatabase = routeDatabase;
        this.call = call;
        this.eventListener = eventListener;
        HttpUrl requestLine = address.url();
        Proxy proxy2 = address.proxy();
        // An explicit proxy on the address wins. Otherwise the ProxySelector is asked about the
        // URL, and a null or empty answer falls back to Proxy.NO_PROXY; e.g. an answer of [] gives
        // [NO_PROXY], so hasNextProxy is still true once.
        if (proxy2 != null) {
            this.proxies = Collections.singletonList(proxy2);
        } else {
            List<Proxy> select = address.proxySelector().select(requestLine.uri());
            this.proxies = select != null && !select.isEmpty()
                    ? Util.toImmutableList(select)
                    : Util.immutableListOf(new Proxy[]{Proxy.NO_PROXY});
        }
        this.nextProxyIndex = 0;
    }

    public void routeFailed(Route route, IOException failure) {
        ProxySelector proxySelector;
        // Direct routes have no proxy to report, and a null selector is skipped.
        if (!(route.proxy().type() == Proxy.Type.DIRECT || (proxySelector = this.address.proxySelector()) == null)) {
            proxySelector.connectFailed(this.address.url().uri(), route.proxy().address(), failure);
        }
        RouteDatabase routeDatabase = this.routeDatabase;
        synchronized (routeDatabase) {
            routeDatabase.failed(route);
        }
    }

    public boolean hasMoreRoutes() {
        return hasNextProxy() || !this.failedRoutes.isEmpty();
    }

    public final boolean hasNextProxy() {
        return this.nextProxyIndex < this.proxies.size();
    }
}
