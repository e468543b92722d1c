package unnamed;

/**
 * A request's successful result, value, as SuccessCallback receives it.
 */
public class TaskResult {

    /**
     * Untyped: the receiver casts it to whatever the request produces.
     */
    public Object value;
}
