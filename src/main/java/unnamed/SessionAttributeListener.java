/*
 * Declares three callbacks, each taking an HttpSessionBindingEvent, for an attribute being added,
 * removed or replaced, on top of the EventListener marker type.
 */
package unnamed;

import java.util.EventListener;

import javax.servlet.http.HttpSessionBindingEvent;

public interface SessionAttributeListener extends EventListener {
    void attributeAdded(HttpSessionBindingEvent httpSessionBindingEvent);

    void attributeRemoved(HttpSessionBindingEvent httpSessionBindingEvent);

    void attributeReplaced(HttpSessionBindingEvent httpSessionBindingEvent);
}
