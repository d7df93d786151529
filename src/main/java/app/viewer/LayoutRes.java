/*
 * Constant-only holder of three fixed int layout identifiers; no behavior.
 */
package app.viewer;

public final class LayoutRes {
    public static final int docuzen_image_layout = 0x7f0c0030;
    public static final int docuzen_lib_image_layout = 0x7f0c0031;
    public static final int main = 0x7f0c0033;

}
