/*
 * CoordinatorLayout whose saved state passes through unchanged unless it is a SavedStateWrapper. A
 * wrapper is wrapped once more on save and unwrapped one level on restore. SavedStateWrapper
 * parcels only its inner state, which it reads back with the given class loader or, when none is
 * given, with CoordinatorLayout's.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;

public class SafeCoordinatorMusicLayout extends CoordinatorLayout {
    public SafeCoordinatorMusicLayout(Context context) {
        super(context);
    }

    public SafeCoordinatorMusicLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeCoordinatorMusicLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Wraps only when the parent's state is already a wrapper; any other state, including
        // null, is returned as it is.
        if (superState instanceof SavedStateWrapper) {
            return new SavedStateWrapper((SavedStateWrapper) superState);
        } else {
            return superState;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable savedState) {
        // A non-wrapper state goes straight to CoordinatorLayout; a wrapper is stripped of one
        // level first.
        if (!(savedState instanceof SavedStateWrapper)) {
            super.onRestoreInstanceState(savedState);
        } else {
            SavedStateWrapper wrapper = (SavedStateWrapper) savedState;
            super.onRestoreInstanceState(wrapper.wrappedState);
        }
    }

    protected static class SavedStateWrapper implements Parcelable {

        final SavedStateWrapper wrappedState;

        public SavedStateWrapper(Parcel source, ClassLoader classLoader) {
            // A null loader falls back to CoordinatorLayout's class loader, so the inner state's
            // class can still be found.
            final ClassLoader finalLoader = classLoader == null ? CoordinatorLayout.class.getClassLoader() : classLoader;
            wrappedState = source.readParcelable(finalLoader);
        }

        public SavedStateWrapper(SavedStateWrapper wrappedState) {
            this.wrappedState = wrappedState;
        }

        /**
         * ParcelableCompat passes the reading class loader through to the two-argument
         * constructor.
         */
        public static final Creator<SavedStateWrapper> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedStateWrapper>() {
            @Override
            public SavedStateWrapper createFromParcel(Parcel source, ClassLoader loader) {
                return new SavedStateWrapper(source, loader);
            }

            @Override
            public SavedStateWrapper[] newArray(int size) {
                return new SavedStateWrapper[size];
            }
        });

        /**
         * Contents flags come from the wrapped state, which is written as a parcelable, so the
         * CREATOR reads it back with its class.
         */
        @Override
        public int describeContents() {
            return this.wrappedState.describeContents();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes only the inner state, which the Parcel constructor mirrors with a single
            // readParcelable.
            dest.writeParcelable(wrappedState, flags);
        }
    }

}
