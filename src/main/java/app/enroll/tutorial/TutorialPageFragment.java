/*
 * Base for the tutorial pages: each subclass supplies a layout, a background color and the
 * Transition for each arrow, and this class inflates the layout, looks up its optional views and
 * plays staggered entry animations. The host calls setShouldAnimate before startAnimations, and it
 * calls applyStatusBarColor when the page is selected. Button clicks go straight to the listener,
 * so setListener must be called for any page whose layout contains the sign-up or connect button.
 */
package app.enroll.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.fragments.enroll.tutorial.ArrowView;

public abstract class TutorialPageFragment extends Fragment {

    private ImageView phoneImage;
    private ArrowView arrow1;
    private ArrowView arrow2;
    private ArrowView arrow3;
    private TextView titleView;
    private TextView messageView;
    private Button signUpButton;
    private Button connectButton;
    private TutorialNavigator listener;
    /**
     * Gates only the phone animation, since arrows and buttons animate either way.
     */
    private boolean shouldAnimate = true;
    /**
     * Set to false whenever an entering animation is started here, and set to true when any
     * animation started here ends.
     */
    private boolean animationEnded;

    private void onSignUpClicked(View v) {
        this.listener.onSignUp();
    }

    private void onConnectClicked(View v) {
        this.listener.onConnectNow();
    }

    /**
     * Arrows chain 500 ms apart after an optional phone step, while buttons run on their own
     * clock. With the phone, it starts at 100 ms and the arrows at 600, 1100 and 1600 ms. Without
     * it, the arrows start at 100, 600 and 1100 ms. Buttons start at 250 ms and 500 ms, or at 250
     * ms for the connect button alone.
     */
    void startAnimations() {
        int baseTime = 100;

        if (shouldAnimatePhone() && shouldAnimate) {
            animateIn(phoneImage, baseTime, Transition.TTO);
            baseTime += 500;
        }

        animateIn(arrow1, baseTime, getArrow1Transition());
        baseTime += 500;
        animateIn(arrow2, baseTime, getArrow2Transition());
        baseTime += 500;
        // Only arrow3 and the buttons are null-checked, because they may be absent from a page's
        // layout.
        if (arrow3 != null) {
            animateIn(arrow3, baseTime, getArrow3Transition());
        }

        baseTime = 250;
        if (signUpButton != null) {
            animateIn(signUpButton, baseTime, Transition.BTO);
            baseTime += 250;
        }

        if (connectButton != null) {
            animateIn(connectButton, baseTime, Transition.BTO);
        }
    }

    abstract boolean shouldAnimatePhone();

    abstract Transition getArrow1Transition();

    abstract Transition getArrow2Transition();

    abstract Transition getArrow3Transition();

    void setShouldAnimate(boolean shouldAnimate) {
        this.shouldAnimate = shouldAnimate;
    }

    /**
     * Returns this so a page can be created and wired in one expression.
     */
    public TutorialPageFragment setListener(TutorialNavigator listener) {
        this.listener = listener;
        return this;
    }

    void applyStatusBarColor() {
        // Does nothing while the fragment is detached from an activity or has no window.
        if (getActivity() == null) return;
        Window window = getActivity().getWindow();
        if (window == null) return;
        window.setStatusBarColor(ContextCompat.getColor(getContext(), getBackgroundColorResId()));
    }

    protected abstract int getLayoutResId();

    protected abstract int getBackgroundColorResId();

    public void animateIn(View target, int startOffset, Transition transition) {
        // Skips the animation when the fragment has no context, such as before attach or after
        // detach.
        if (getContext() == null || getContext().getResources() == null) return;

        if (transition.entering) {
            animationEnded = false;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), transition.animationRes);
        animation.setStartOffset(startOffset);
        // Fill-after keeps the view at the animation's end state once it finishes, instead of
        // reverting to its untransformed layout position.
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationEnded = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        target.startAnimation(animation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are looked up by ids shared across the page layouts, and an id missing from a
        // subclass layout leaves that field null.
        View view = inflater.inflate(getLayoutResId(), container, false);
        phoneImage = view.findViewById(R.id.iv_phone);
        arrow1 = view.findViewById(R.id.iv_arrow_1);
        arrow2 = view.findViewById(R.id.iv_arrow_2);
        arrow3 = view.findViewById(R.id.iv_arrow_3);
        titleView = view.findViewById(R.id.tv_title);
        messageView = view.findViewById(R.id.tv_message);
        signUpButton = view.findViewById(R.id.btn_signup);
        connectButton = view.findViewById(R.id.btn_connect_now);
        if (signUpButton != null) {
            signUpButton.setOnClickListener(this::onSignUpClicked);
        }
        if(connectButton != null) {
            connectButton.setOnClickListener(this::onConnectClicked);
        }
        return view;
    }

    /**
     * Each constant pairs an animation resource with whether it enters, and only entering
     * constants reset animationEnded. TTO and BTO load the enter animations, OTT and OTB the exit
     * ones.
     */
    protected enum Transition {
        TTO(R.anim.anim_enter_from_top_to_bottom, true),
        BTO(R.anim.anim_enter_from_bottom_to_top, true),
        OTT(R.anim.anim_exit_from_bottom_to_top, false),
        OTB(R.anim.anim_exit_from_top_to_bottom, false);

        final int animationRes;
        final boolean entering;

        Transition(int animationRes, boolean entering) {
            this.animationRes = animationRes;
            this.entering = entering;
        }
    }

}
