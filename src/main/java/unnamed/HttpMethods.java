package unnamed;

public class HttpMethods {
    public static final HttpMethodRegistry REGISTRY;
    public static final HttpMethod HEAD;

    static {
        HttpMethodRegistry registry = new HttpMethodRegistry();
        REGISTRY = registry;
        registry.register("GET", 1);
        registry.register("POST", 2);
        HEAD = registry.register("HEAD", 3);
        registry.register("PUT", 4);
        registry.register("OPTIONS", 5);
        registry.register("DELETE", 6);
        registry.register("TRACE", 7);
        registry.register("CONNECT", 8);
        registry.register("MOVE", 9);
    }
}
