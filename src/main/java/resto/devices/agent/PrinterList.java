/*
 * Carries an agent's successful reply that lists printers as PrinterInfo entries, set through the
 * setter and read through the getter.
 */
package resto.devices.agent;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

/**
 * Результат запроса списка принтеров
 *
 */
@DataClass
public class PrinterList extends AgentOkResult {

    /**
     * Список принтеров
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<PrinterInfo> printers;

    public
    @org.jetbrains.annotations.NotNull
    List<PrinterInfo> getPrinters() {
        return printers;
    }

    public void setPrinters(@org.jetbrains.annotations.NotNull List<PrinterInfo> printers) {
        // Keeps the caller's list reference; nothing here copies it or rejects null.
        this.printers = printers;
    }
}
