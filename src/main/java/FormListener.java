/**
 * Listens to the items a FormScreen queues (FormScreen.listener).
 */
public interface FormListener {
}
