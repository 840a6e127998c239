/*
 * Keeps named string preferences in a map, together with the jsVarName given at construction.
 * setPreference replaces any existing value with the same name, removePreference drops it, and
 * getPreference returns null for a name that was never set.
 */
package resto.front;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class PreferencesStorage {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<String, String> preferences = new HashMap<>();

    private String jsVarName;

    /**
     * This constructor leaves jsVarName null and the map empty.
     */
    protected PreferencesStorage() {
    }

    public PreferencesStorage(String jsVarName) {
        this.jsVarName = jsVarName;
    }

    @org.jetbrains.annotations.NotNull
    protected Map<String, String> getPreferences() {
        return preferences;
    }

    public void setPreference(String name, String value) {
        preferences.put(name, value);
    }

    public void removePreference(String name) {
        preferences.remove(name);
    }

    public String getPreference(String name) {
        return preferences.get(name);
    }
}
