/*
 * First tutorial page: it uses the install_tutorial_1 layout and background color 1, and it
 * animates the phone image before the arrows.
 */
package app.enroll.tutorial;

import com.garvivel.remote.parental.R;

public class TutorialPage1 extends TutorialPageFragment {
    @Override
    Transition getArrow1Transition() {
        return Transition.TTO;
    }

    @Override
    Transition getArrow2Transition() {
        return Transition.TTO;
    }

    @Override
    Transition getArrow3Transition() {
        return Transition.BTO;
    }

    /**
     * This is the one page of the three that asks for the phone animation, and the host still
     * skips it unless this is the first page selected.
     */
    @Override
    boolean shouldAnimatePhone() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.install_tutorial_1;
    }

    @Override
    protected int getBackgroundColorResId() {
        return R.color.install_tutorial_bg_color_1;
    }
}
