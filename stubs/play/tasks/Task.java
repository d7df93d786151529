/*
 * Stand-in for the Play services task API: the result of a call to the push service. The
 * stand-in's calls finish at once, so a task is created complete, with a result or a failure.
 */
package play.tasks;

public final class Task<T> {
    private final T result;
    private final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forFailure(Exception failure) {
        return new Task<>(null, failure);
    }

    public boolean isSuccessful() {
        return failure == null;
    }

    public T getResult() {
        if (failure != null) throw new IllegalStateException(failure);
        return result;
    }

    public Task<T> addOnCompleteListener(OnTaskCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
