package c;

/**
 * Adapter for a shrunk library name: bolts.Continuation, a step run after a task of type T
 * completes.
 */
public interface g<T, R> {
    R then(i<T> task) throws Exception;
}
