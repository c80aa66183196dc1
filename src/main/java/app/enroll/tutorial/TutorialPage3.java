/*
 * Third tutorial page: it uses install_tutorial_3 on background color 3, the first arrow enters
 * with TTO and the second and third with BTO, and there is no phone animation. The host gives this
 * page the navigator for its buttons.
 */
package app.enroll.tutorial;

import com.garvivel.remote.parental.R;

public class TutorialPage3 extends TutorialPageFragment {
    @Override
    Transition getArrow1Transition() {
        return Transition.TTO;
    }

    @Override
    Transition getArrow2Transition() {
        return Transition.BTO;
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
        return R.layout.install_tutorial_3;
    }

    @Override
    protected int getBackgroundColorResId() {
        return R.color.install_tutorial_bg_color_3;
    }
}
