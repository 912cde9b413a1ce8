package piv;

/**
 * Application entry point. Instantiate a Scenarios object which will create the
 * GUI.
 *
 */
public class Main {
    /**
     * All work happens in the Scenarios constructor and in the window's later callbacks.
     */
    public static void main(String args[]) {
	new Scenarios();
    }
}
