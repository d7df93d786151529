package app.viewer;

/**
 * Selects how a page change is shown: instantly or with a curl.
 */
public enum PageNavigationEffect {
	
	/**
	 * No effect when changing pages.
	 * 
	 */
	PAGE_NAVIGATION_EFFECT_NONE,
	/**
	 * Page-curl effect when changing pages.
	 * 
	 */
	PAGE_NAVIGATION_EFFECT_CURL;
}
