/* Stand-in for the OpenGL page-curl engine: where a flip gesture stands. */
package app.viewer.support.page.flip.engine;

public enum FlipState {
    BEGIN_FLIP,
    FORWARD_FLIP,
    BACKWARD_FLIP,
    OUTSIDE_PAGE,
    END_FLIP
}
