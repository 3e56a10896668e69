package jp.co.fenritia.insuite.system.event;

/**
 * Marks a receiver of {@link AbstractEvent}s; its methods are named after the event types.
 */
public interface EventListener {
}
