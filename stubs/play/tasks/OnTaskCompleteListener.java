/* Stand-in for the Play services task API: the listener a finished task calls. */
package play.tasks;

public interface OnTaskCompleteListener<T> {
    void onComplete(Task<T> task);
}
