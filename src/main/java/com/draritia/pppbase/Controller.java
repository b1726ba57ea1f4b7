package com.draritia.pppbase;

/**
 * The part every tab's root fragment plays for TabsFragmentActivity: it is told its tab's tag,
 * asked whether it can be shown, and reset when the activity pauses.
 */
public interface Controller {
	/** False keeps the current tab selected, because this one has nothing to show yet. */
	boolean isReady();

	/** Gives the fragment the tag of the tab whose back stack it belongs to. */
	void setTabTag(String tag);

	void reset();
}
