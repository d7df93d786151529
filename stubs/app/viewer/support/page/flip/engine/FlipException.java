/* Stand-in for the OpenGL page-curl engine: its error. */
package app.viewer.support.page.flip.engine;

public class FlipException extends Exception {
    public FlipException(String message) {
        super(message);
    }
}
