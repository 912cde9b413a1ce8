package ui;

/**
 * scenarioID is the combo box index and may be -1.
 */
public interface ScenarioInterface {
    /**Run the scenario from the menu */
    void runScenario(int scenarioID);
}
