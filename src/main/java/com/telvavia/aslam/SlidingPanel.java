/*
 * A LinearLayout that appears at once and disappears with a fade. The fade's length comes from a
 * styled attribute and defaults to 300 ms. setVisible either makes the panel VISIBLE directly or
 * starts the fade, and the animation listener sets GONE when the fade ends. The visibility is
 * written into a parcelable holder and reapplied on restore, so a hidden panel comes back hidden.
 */
package com.telvavia.aslam;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int      duration                 = 300;
    private boolean  visible                  = false;
    private Animation fadeAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
      @Override
      public final void onAnimationEnd(Animation animation) {
        // Gone, not invisible, so the panel stops taking layout space once the animation finishes.
        setVisibility(GONE);
      }

      @Override
      public final void onAnimationRepeat(Animation animation) { }

      @Override
      public final void onAnimationStart(Animation animation) { }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // If the layout does not set the duration attribute, getInt falls back to 300.
        TypedArray a = context.obtainStyledAttributes(attrs, LibraryResources.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray must be recycled once its values have been read.
        a.recycle();

        // A single animation instance is loaded once and reused for every hide, so duration and
        // listener are set here only once.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Shows the panel at once, or fades it out; it is GONE when the fade ends.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            setVisibility(VISIBLE);
        } else {
            // The panel stays VISIBLE while the fade runs; GONE is only applied by the listener
            // when the animation ends.
            startAnimation(fadeAnimation);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        // If state is saved in the middle of a fade, VISIBLE is stored, because GONE has not been
        // set yet.
        ss.visibility = getVisibility();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        // The superclass state has to be unwrapped and handed back before this view applies its
        // own field.
        super.onRestoreInstanceState(ss.getSuperState());
        setVisibility(ss.visibility);
    }

    /**
     * Parcel layout is the superclass state followed by one int holding the visibility.
     */
    static class SavedState extends BaseSavedState {
        int   visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Values must be read in the same order that writeToParcel writes them.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires a static CREATOR to rebuild this state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
