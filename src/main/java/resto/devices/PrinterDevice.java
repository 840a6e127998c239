/*
 * Printer served by an agent. Printing goes through its driver to the agent; when a printer is
 * deleted, processPrinterDeleted clears it from the groups, restaurant sections and terminals that
 * print on it.
 */
package resto.devices;

import java.util.Objects;

import resto.config.Group;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.front.print.PrinterDriver;

/**
 * Printer attached to an agent whose print call and three font widths all come from its driver,
 * print also handing over the agent id and this device's id. On deletion, detachAndMarkDeleted
 * first strips the printer from every place that holds it and only then marks it deleted.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PrinterDevice extends AgentDevice<PrinterDriver> implements IPrinterDevice {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PrinterDevice() {
    }

    public PrinterDevice(Guid agentId, Guid deviceId, PrinterDriver driver, String friendlyName) {
        super(agentId, deviceId, driver, friendlyName);
    }

    @Override
    public void print(String text, Callback<AgentOkResult> callback) {
        getDriver().print(text, callback, getAgentId(), getId());
    }

    @Override
    public int getFont0Width() {
        return getDriver().getFont0Width();
    }

    @Override
    public int getFont1Width() {
        return getDriver().getFont1Width();
    }

    @Override
    public int getFont2Width() {
        return getDriver().getFont2Width();
    }

    @Override
    public String getDeviceName() {
        return "PrinterDevice";
    }

    @Override
    public void detachAndMarkDeleted() {
        // References are cleared first so that no group, section or terminal still points to the
        // printer once it is marked deleted.
        processPrinterDeleted(this);
        markDeleted();
    }

    /** Clears every reference to the deleted printer. */
    public static void processPrinterDeleted(IPrinterDevice printer) {
        // Loads every group, restaurant section and terminal through the entity manager and
        // compares each printer slot with Objects.equals, so a null slot never matches a non-null
        // printer, and a matching slot is set to null in place.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (Group group : em.getAll(Group.class)) {
            if (Objects.equals(printer, group.getDefaultPrinter())) {
                group.setDefaultPrinter(null);
            }
        }
        // A section has five printer slots, each checked on its own, so one printer used for both
        // bills and dishes is cleared from both.
        for (RestaurantSection section : em.getAll(RestaurantSection.class)) {
            if (Objects.equals(printer, section.getBillPrinter())) {
                section.setBillPrinter(null);
            }
            if (Objects.equals(printer, section.getDishPrinter())) {
                section.setDishPrinter(null);
            }
            if (Objects.equals(printer, section.getSecondDishPrinter())) {
                section.setSecondDishPrinter(null);
            }
            if (Objects.equals(printer, section.getBarcodePrinter())) {
                section.setBarcodePrinter(null);
            }
            if (Objects.equals(printer, section.getReservePrinter())) {
                section.setReservePrinter(null);
            }
        }
        // Only the bill printer of a terminal is cleared here.
        for (Terminal terminal : em.getAll(Terminal.class)) {
            if (Objects.equals(printer, terminal.getBillPrinter())) {
                terminal.setBillPrinter(null);
            }
        }
    }
}
