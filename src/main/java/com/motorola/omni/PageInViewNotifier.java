package com.motorola.omni;

/**
 * A pager page that wants to know when it has been swiped into view.
 */
public interface PageInViewNotifier {
    void pageNowInView();
}
