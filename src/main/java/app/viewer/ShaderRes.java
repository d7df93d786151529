/*
 * Constant-only class holding six fixed int identifiers, named for vertex and fragment shaders of
 * plain, shadow and fold-back passes.
 */
package app.viewer;

public final class ShaderRes {
    public static final int fold_back_fragment_shader = 0x7f0f0000;
    public static final int fold_back_vertex_shader = 0x7f0f0001;
    public static final int fragment_shader = 0x7f0f0002;
    public static final int shadow_fragment_shader = 0x7f0f0003;
    public static final int shadow_vertex_shader = 0x7f0f0004;
    public static final int vertex_shader = 0x7f0f0005;

}
