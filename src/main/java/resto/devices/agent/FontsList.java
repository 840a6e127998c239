/*
 * Agent result carrying a list of font names, stored and returned by reference without copying.
 */
package resto.devices.agent;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class FontsList extends AgentOkResult{
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<String> fonts;

    @org.jetbrains.annotations.NotNull
    public List<String> getFontsList() {
        return fonts;
    }
    public void setFontsList(@org.jetbrains.annotations.NotNull List<String> fontsList){
        // Keeps the caller's list itself, not a copy.
        this.fonts = fontsList;
    }
}
