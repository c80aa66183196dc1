package app.enroll.tutorial;

/**
 * Receives the tutorial's button presses. TutorialsFragment implements it.
 */
public interface TutorialNavigator {

    /**
     * Triggered when Connect Now button is pressed.
     **/
    void onConnectNow();

    /**
     * Triggered when Sign Up button is pressed.
     **/
    void onSignUp();
}
