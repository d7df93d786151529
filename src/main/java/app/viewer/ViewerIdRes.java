/*
 * Constant-only class holding seventeen fixed int identifiers, named for the viewer's bars,
 * navigation buttons, text fields, page-flip view and web view.
 */
package app.viewer;

public final class ViewerIdRes {
    public static final int evsaren_dz_FrameLayout = 0x7f0900d1;
    public static final int evsaren_dz_btn_back = 0x7f0900d2;
    public static final int evsaren_dz_btn_end = 0x7f0900d3;
    public static final int evsaren_dz_btn_hide = 0x7f0900d4;
    public static final int evsaren_dz_btn_next = 0x7f0900d5;
    public static final int evsaren_dz_btn_pre = 0x7f0900d6;
    public static final int evsaren_dz_btn_start = 0x7f0900d7;
    public static final int evsaren_dz_default_ratio = 0x7f0900d8;
    public static final int evsaren_dz_hisimage = 0x7f0900d9;
    public static final int evsaren_dz_page_text = 0x7f0900da;
    public static final int evsaren_dz_pageflipview = 0x7f0900db;
    public static final int evsaren_dz_title_text = 0x7f0900dc;
    public static final int evsaren_dz_titlebar = 0x7f0900dd;
    public static final int evsaren_dz_titlebar_sub = 0x7f0900de;
    public static final int evsaren_dz_toolBar = 0x7f0900df;
    public static final int evsaren_dz_toolBar_sub = 0x7f0900e0;
    /**
     * The sixteen values above run consecutively; this one stands outside that sequence.
     */
    public static final int webview = 0x7f0901e8;

}
