/*
 * A LinearLayout panel that appears at once on show() and on hide() fades out with an animation
 * loaded from resources, after which a listener sets it GONE. The fade length comes from the
 * panel's duration attribute. The hidden flag records the requested state, so state saved mid-fade
 * stores GONE instead of the still-visible value, and restore applies the saved visibility
 * directly.
 */
package id.galvoro.alkahfi0011010;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Adds only the visibility int to the superclass state; the Parcel constructor must read in
     * the same order writeToParcel writes, superclass data first.
     */
    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }
    }

    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    /**
     * Fires when the fade finishes, which is what takes the panel out of layout; hide() on its own
     * only starts the animation.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) { }

        @Override
        public final void onAnimationStart(Animation animation) { }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The duration is read from the SlidingPanel styleable's duration attribute and falls
        // back to 300 when it is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Clears any running fade before making the panel VISIBLE, so a hide in progress does not keep
     * animating.
     */
    public void show() {
        hidden = false;
        clearAnimation();
        setVisibility(View.VISIBLE);
    }

    /**
     * Fades the panel out; animationListener then makes it GONE.
     */
    public void hide() {
        hidden = true;
        // The one Animation instance is reused for every hide, so its duration and listener are
        // set again on each call.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // During a fade getVisibility still reports VISIBLE, so hidden takes priority; for
        // example, a save 100 ms into a 300 ms fade stores GONE and the panel comes back hidden.
        state.visibility = hidden ? View.GONE : getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by this class's onSaveInstanceState.
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        setVisibility(saved.visibility);
    }
}
