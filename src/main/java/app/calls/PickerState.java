package app.calls;

import java.util.ArrayList;

public final class PickerState {
    /**
     * Strings start empty, not null. items is final, so callers clear or refill the same list.
     */
    public String query = "";
    public boolean loading;
    public String errorMessage = "";
    public final ArrayList<String> items = new ArrayList<>();
    public int selectedIndex;
    public boolean multiSelect;
}
