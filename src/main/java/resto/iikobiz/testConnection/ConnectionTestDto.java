/*
 * Data class that carries a list of connection tests and an optional CRM id; the list starts
 * empty, and callers fill it through the reference that getTests returns.
 */
package resto.iikobiz.testConnection;

import com.google.common.collect.Lists;

import java.util.ArrayList;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class ConnectionTestDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ArrayList<ConnectionTest> connectionTests = Lists.newArrayList();
    @Nullable
    private String crmId;

    public ConnectionTestDto() {
    }

    public ConnectionTestDto(@Nullable String crmId) {
        this.crmId = crmId;
    }

    @org.jetbrains.annotations.NotNull
    public ArrayList<ConnectionTest> getTests() {
        // Returns the field itself, so anything added to the returned list changes this object.
        return connectionTests;
    }

    @Nullable
    public String getCrmId() {
        return crmId;
    }
}
