package app.context;

/**
 * Marks a holder built from a Context.
 */
public interface ContextHolder {
}
