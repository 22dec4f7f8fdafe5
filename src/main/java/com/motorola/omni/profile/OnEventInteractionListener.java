package com.motorola.omni.profile;

/**
 * Host of the profile setup pages: told the page key of each finished page.
 */
public interface OnEventInteractionListener {
    void onEventSelected(int id);
}
