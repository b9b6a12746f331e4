package com.google.android.libraries.places.widget;

import android.widget.ImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kotlin lambda adapter that receives an ImageView and hands it to the fragment for binding,
 * returning Unit as Function1 requires.
 */
final class PlaceDetailsImageBinder implements Function1 {
    private final PlaceDetailsFragment fragment;

    PlaceDetailsImageBinder(PlaceDetailsFragment placeDetailsFragment) {
        this.fragment = placeDetailsFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        PlaceDetailsFragment fragment = this.fragment;
        ImageView view = (ImageView) obj;
        // The read value is never used.
        int i = zzak.zze;
        PlaceDetailsFragment.bindImageView(fragment, view);
        return Unit.INSTANCE;
    }
}
