package unnamed;

import io.grpc.Context;
import io.opencensus.trace.Span;

import java.util.logging.Logger;

/**
 * {@link TraceContext} is used to pass trace context inside gRPC {@link io.grpc.Context}.
 */
public final class TraceContext {
  public static final Context.Key<Span> SPAN_KEY;

  static {
    // Reading the logger makes sure Context is initialized before the key is created
    Logger contextLogger = Logger.getLogger(Context.class.getName());
    // gRPC compares context keys by identity, so this one instance must be shared for lookups to
    // match.
    SPAN_KEY = Context.key("opencensus-trace-span-key");
  }
}
