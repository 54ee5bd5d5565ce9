/**
 * Receives the program's events: id, a number that goes with it and an object that goes with it.
 * Returns true when the event was handled.
 */
public interface EventHandler {
	boolean handleEvent(int id, int param, Object data);
}
