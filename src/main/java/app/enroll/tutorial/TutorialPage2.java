/*
 * Second tutorial page: it uses install_tutorial_2 on background color 2 and has no phone
 * animation, so its arrows start at 100 ms with TTO, TTO, then BTO.
 */
package app.enroll.tutorial;

import com.garvivel.remote.parental.R;

public class TutorialPage2 extends TutorialPageFragment {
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

    @Override
    boolean shouldAnimatePhone() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.install_tutorial_2;
    }

    @Override
    protected int getBackgroundColorResId() {
        return R.color.install_tutorial_bg_color_2;
    }
}
