/*
 * Receives events as a source object, numeric type and argument array.
 */
package unnamed;

public interface EventHandler {

    void handleEvent(Object binding, int eventType, Object[] eventData);

}
