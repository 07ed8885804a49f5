package registration.ui;

/**
 * Set of four registration action hooks, named only by number.
 */
public interface RegistrationActions {

    void onAction1();

    void onAction2();

    void onAction3();

    void onAction4();
}
