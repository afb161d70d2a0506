/**
 * A menu item with label, option list, and selection state.
 */
public class MenuItem {

    public String label;
    public String[] options;
    public boolean enabled;
    public int value;
    public MenuItem parent;
    public int selected;
    public MenuItem child;



    /** Create a menu item with label, option strings, and initial value. */
    public MenuItem(String label, String[] options, int value) {
        this.label = label;
        this.options = options;
        this.value = value;
    }

    /** Get number of selectable options. */
    public int optionCount() {
        // Throws if options is null.
        return options.length;
    }

    /** Replace the selected option string. */
    public void setSelectedOption(String option) {
        // Overwrites the array entry in place, so every holder of the same array sees the new
        // string.
        options[selected] = option;
    }

}
