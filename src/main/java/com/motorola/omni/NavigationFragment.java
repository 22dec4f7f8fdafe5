/*
 * Base fragment for a screen built from a list whose header holds a swipeable main pager with a
 * row of page dots, plus a separate tab pager. Subclasses fill these through the protected getters
 * and setters and override the empty change and click hooks. onViewCreated builds the header and
 * footer and attaches listeners, and onDestroyView detaches them. The pager listeners hold only
 * weak references and skip callbacks once the fragment is no longer added to an activity. List
 * clicks, adjusted for the header, reach onListItemClick; tab changes reach onTabPanelChanged with
 * the previous index; main-page changes update the dots and then reach onMainViewChanged.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.motorola.omni.analytics.CheckinManager;

import java.lang.ref.WeakReference;

public class NavigationFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Created together with the fragment; it handles MESSAGE_HIDE_PAGE_INDICATOR by calling
     * hidePageIndicator, but only while the fragment is still alive.
     */
    private final PageIndicatorHandler mPageIndicatorHandler = new PageIndicatorHandler(this);
    /**
     * This is the inflated list header that contains both the main pager and the page indicator,
     * not a ViewPager itself. It stays null until onViewCreated, so setMainViewAdapter and the
     * indicator methods must run after that.
     */
    private View mMainViewPager = null;

    /**
     * Gate for the weak-reference callbacks. It is true only when the fragment still exists, is
     * added and has an activity, so late pager or handler events do not touch a detached fragment.
     */
    private static boolean isFragmentAlive(final Fragment fragment) {
        return null != fragment && fragment.isAdded() && null != fragment.getActivity();
    }

    public NavigationFragment() {
        super();
    }

    protected void onTabPanelChanged(final int currSelection, final int prevSelection) {
        // do nothing
    }

    /**
     * Logs a statistics event only when the page at index 1 becomes current; selecting any other
     * page logs nothing by default.
     */
    protected void onMainViewChanged(final int currSelection) {
        if (1 == currSelection) {
            CheckinManager.getInstance(this.getActivity()).logViewTrendsStats("dw_pc", currSelection);
        }
    }

    /**
     * Each tab-panel helper looks the pager up again on every call and does nothing before the
     * view exists or after it is gone; this one returns null in that case.
     */
    protected PagerAdapter getTabPanelAdapter() {
        if (null == this.getView()) {
            return null;
        }
        final ViewPager tabPanel = (ViewPager) this.getView().findViewById(R.id.tab_panel);
        return tabPanel.getAdapter();
    }

    protected void setTabPanelAdapter(final PagerAdapter adapter) {
        if (null == this.getView()) {
            return;
        }
        final ViewPager tabPanel = (ViewPager) this.getView().findViewById(R.id.tab_panel);
        tabPanel.setAdapter(adapter);
    }
    
    /**
     * Returns -1 when there is no view, which callers can tell apart from a real page, since pager
     * indices start at 0.
     */
    protected int getTabPanelPosition() {
        if (null == this.getView()) {
            return -1;
        }
        final ViewPager tabPanel = (ViewPager) this.getView().findViewById(R.id.tab_panel);
        return tabPanel.getCurrentItem();
    }

    protected void scrollTabPanel(final int selection, final boolean animated) {
        if (null == this.getView()) {
            return;
        }
        final ViewPager tabPanel = (ViewPager) this.getView().findViewById(R.id.tab_panel);
        tabPanel.setCurrentItem(selection, animated);
    }

    /**
     * Setting the adapter also rebuilds the dots to match its page count. A null adapter passes 0
     * to setupPageIndicator, which clears the dots.
     */
    protected void setMainViewAdapter(final PagerAdapter adapter) {
        final ViewPager mainViewPager = (ViewPager) this.mMainViewPager.findViewById(R.id.main_view_pager);
        mainViewPager.setAdapter(adapter);
        this.setupPageIndicator(null == adapter ? 0 : adapter.getCount());
    }

    protected View getMainView() {
        return null == this.getView() ? null : this.getView().findViewById(R.id.main_view);
    }

    /**
     * addHeaderView makes the ListView wrap its adapter in a HeaderViewListAdapter, so this
     * unwraps it and returns the adapter the subclass supplied through setListAdapter.
     */
    protected ListAdapter getListAdapter() {
        if (null == this.getView()) {
            return null;
        }

        final ListView mainList = (ListView) this.getView().findViewById(R.id.main_view);
        final ListAdapter mainAdapter = mainList.getAdapter();

        if (mainAdapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) mainAdapter).getWrappedAdapter();
        }
        return mainAdapter;
    }

    protected void setListAdapter(final ListAdapter adapter) {
        if (null == this.getView()) {
            return;
        }

        final ListView mainList = (ListView) this.getView().findViewById(R.id.main_view);
        mainList.setAdapter(adapter);
    }

    /**
     * Removes any existing dots first, so a new adapter replaces them rather than adding to them.
     * For 3 pages it adds three ImageViews: the first selected and the other two unselected.
     */
    private void setupPageIndicator(final int pageCount) {
        final LinearLayout pageIndicator = (LinearLayout) this.mMainViewPager.findViewById(R.id.page_indicator);

        // add all the indicator pages. The first one is intialised as active
        final Context ctx = this.getActivity();
        pageIndicator.removeAllViews();

        for (int i = 0; i < pageCount; ++i) {
            final ImageView pageView = new ImageView(ctx);
            pageView.setImageResource(0 == i ? R.drawable.page_selected : R.drawable.page_unselected);
            pageIndicator.addView(pageView, i);
        }

        // if there's at least 1 page, show it
        if (pageCount > 0) {
            // With zero pages nothing is added and the indicator's visibility is left as it was.
            this.showPageIndicator();
        }
    }

    /**
     * Marks as selected only the dot whose index equals position. With 4 dots and position 2, dots
     * 0, 1 and 3 become unselected; a position outside 0 to count-1 leaves every dot unselected.
     */
    private void showPageIndicator(final int position) {
        final LinearLayout pageIndicator = (LinearLayout) this.mMainViewPager.findViewById(R.id.page_indicator);
        final int count = pageIndicator.getChildCount();
        for (int i = 0 ; i < count ; ++i) {
            final ImageView pageView = (ImageView) pageIndicator.getChildAt(i);
            pageView.setImageResource(i == position ? R.drawable.page_selected : R.drawable.page_unselected);
        }
        this.showPageIndicator();
    }

    private void showPageIndicator() {
        final LinearLayout pageIndicator = (LinearLayout) this.mMainViewPager.findViewById(R.id.page_indicator);
        pageIndicator.setVisibility(View.VISIBLE);
    }

    private void hidePageIndicator() {
        // the indicator stays visible
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.navigation_fragment, container, false); // Don't attach to root
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        if (null == this.getView()) { return; }

        final ListView mainList = (ListView) this.getView().findViewById(R.id.main_view);
        final LayoutInflater inflater = this.getActivity().getLayoutInflater();
        // Inflated with the list as parent so its layout params fit a list item, then added as a
        // header. This puts it at list position 0 and shifts the adapter items down by one.
        this.mMainViewPager = inflater.inflate(R.layout.navigation_fragment_main_view, mainList, false); // Don't attach to root
        mainList.addHeaderView(this.mMainViewPager);

        // The footer comes after the adapter items, so it does not change the header offset used
        // in onItemClick.
        View footer = inflater.inflate(R.layout.db_list_footer, mainList, false);
        mainList.addFooterView(footer);

        // main view
        mainList.setOnItemClickListener(this);

        // navigation area
        final ViewPager navigationTabs = (ViewPager) this.getView().findViewById(R.id.tab_panel);
        // A fresh listener is created for each view creation, so previous-selection tracking
        // restarts at -1.
        navigationTabs.setOnPageChangeListener(new TabPanelListener(this));

        // main view area
        final ViewPager mainViewPager = (ViewPager) this.mMainViewPager.findViewById(R.id.main_view_pager);
        mainViewPager.setOnPageChangeListener(new MainViewListener(this));
    }

    @Override
    public void onDestroyView() {
        if (null == this.getView()) {
            return;
        }

        // navigation area
        final ViewPager navigationTabs = (ViewPager) this.getView().findViewById(R.id.tab_panel);
        // Listeners are cleared before the base class tears the view down, so no pager or list
        // callback reaches the fragment during teardown.
        navigationTabs.setOnPageChangeListener(null);

        // main view area
        final ViewPager mainViewPager = (ViewPager) this.mMainViewPager.findViewById(R.id.main_view_pager);
        mainViewPager.setOnPageChangeListener(null);

        // main view
        final ListView mainList = (ListView) this.getView().findViewById(R.id.main_view);
        mainList.setOnItemClickListener(null);

        // base class processing
        super.onDestroyView();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (null == this.getView()) { return; }

        final ListView mainList = (ListView) this.getView().findViewById(R.id.main_view);
        // List positions count the header views. With the single pager header, a tap at list
        // position 3 reports adapter position 2, and a tap on the footer reports the adapter's
        // count, one past the last item.
        this.onListItemClick(view, position - mainList.getHeaderViewsCount(), id);
    }

    protected void onListItemClick(View view, int position, long id) {
        // do nothing by default
    }

    private static class TabPanelListener implements ViewPager.OnPageChangeListener {
        /**
         * Weak, so the pager holding this listener does not keep the fragment alive.
         */
        private WeakReference<NavigationFragment> mFragmentRef = null;
        /**
         * Starts at -1, so the first selection reports no previous tab. Selecting 2 and then 0
         * yields the calls (2, -1) and then (0, 2).
         */
        private int mPrevSelection = -1;

        public TabPanelListener(final NavigationFragment fragment) {
            this.mFragmentRef = new WeakReference<NavigationFragment>(fragment);
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            // not interested
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // not interested
        }

        @Override
        public void onPageSelected(final int position) {
            final NavigationFragment fragment = this.mFragmentRef.get();
            if (!NavigationFragment.isFragmentAlive(fragment)) {
                return;
            }
            // change event
            fragment.onTabPanelChanged(position, this.mPrevSelection);
            // Updated only after an event has been delivered, so selections made while the
            // fragment is not alive do not advance it.
            this.mPrevSelection = position;
        }
    }

    private static class MainViewListener implements ViewPager.OnPageChangeListener {
        private WeakReference<NavigationFragment> mFragmentRef = null;

        public MainViewListener(final NavigationFragment fragment) {
            this.mFragmentRef = new WeakReference<NavigationFragment>(fragment);
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            final NavigationFragment fragment = this.mFragmentRef.get();
            if (!NavigationFragment.isFragmentAlive(fragment)) {
                return;
            }
            // Runs on every scroll step, so the dots are made visible whenever the user drags the
            // main pager.
            fragment.showPageIndicator();
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // not interested
        }

        @Override
        public void onPageSelected(final int position) {
            final NavigationFragment fragment = this.mFragmentRef.get();
            if (!NavigationFragment.isFragmentAlive(fragment)) {
                return;
            }
            // The dots are updated before the subclass hook runs, so the hook sees the indicator
            // already matching the new page.
            fragment.showPageIndicator(position);
            // change event
            fragment.onMainViewChanged(position);
        }
    }

    private static class PageIndicatorHandler extends Handler {
        public static final int MESSAGE_HIDE_PAGE_INDICATOR = 1001;

        private WeakReference<NavigationFragment> mFragmentRef = null;

        public PageIndicatorHandler(final NavigationFragment fragment) {
            this.mFragmentRef = new WeakReference<NavigationFragment>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            final NavigationFragment fragment = this.mFragmentRef.get();
            if (!NavigationFragment.isFragmentAlive(fragment)) {
                return;
            }

            // Message codes other than MESSAGE_HIDE_PAGE_INDICATOR are ignored.
            switch (msg.what) {
            case MESSAGE_HIDE_PAGE_INDICATOR:
                fragment.hidePageIndicator();
                break;
            default:
                break;
            }
        }
    }
}
