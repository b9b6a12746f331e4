package com.google.android.libraries.places.widget;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Forwards every photo page change in the pager to the owning fragment, which holds the state the
 * callback acts on.
 */
public final class PlaceDetailsPageChangeCallback extends ViewPager2.OnPageChangeCallback {
    final PlaceDetailsFragment fragment;

    PlaceDetailsPageChangeCallback(PlaceDetailsFragment placeDetailsFragment) {
        super();
        this.fragment = placeDetailsFragment;
    }

    @Override // androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
    public final void onPageSelected(int i) {
        super.onPageSelected(i);
        PlaceDetailsFragment.onPhotoPageSelected(this.fragment);
    }
}
