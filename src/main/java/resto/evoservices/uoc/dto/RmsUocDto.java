/*
 * Snapshot of a restaurant server sent to the transport service: on top of the server data, the
 * chain's CRM id, the changed groups, points of sale, restaurant sections, cash registers and
 * terminals (each null when nothing of that kind changed), the delivery terminals and the
 * server's department (null when the node has no single department).
 */
package resto.evoservices.uoc.dto;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class RmsUocDto extends BaseServerUocDto {
    private final String chainCrmId;
    @Nullable
    private List<GroupUocDto> groups;
    @Nullable
    private List<PointOfSaleUocDto> pointsOfSale;
    @Nullable
    private List<RestaurantSectionUocDto> restaurantSections;
    @Nullable
    private List<CashRegisterUocDto> cashRegisters;
    @Nullable
    private List<TerminalUocDto> terminals;
    @Nullable
    private List<DeliveryTerminalUocDto> oldDeliveryTerminals;
    @Nullable
    private DepartmentUocDto department;

    public RmsUocDto(String chainCrmId) {
        this.chainCrmId = chainCrmId;
    }

    @Nullable
    public List<GroupUocDto> getGroups() {
        return groups;
    }

    public void setGroups(@Nullable List<GroupUocDto> groups) {
        this.groups = groups;
    }

    @Nullable
    public List<PointOfSaleUocDto> getPointsOfSale() {
        return pointsOfSale;
    }

    public void setPointsOfSale(@Nullable List<PointOfSaleUocDto> pointsOfSale) {
        this.pointsOfSale = pointsOfSale;
    }

    @Nullable
    public List<RestaurantSectionUocDto> getRestaurantSections() {
        return restaurantSections;
    }

    public void setRestaurantSections(@Nullable List<RestaurantSectionUocDto> restaurantSections) {
        this.restaurantSections = restaurantSections;
    }

    @Nullable
    public List<CashRegisterUocDto> getCashRegisters() {
        return cashRegisters;
    }

    public void setCashRegisters(@Nullable List<CashRegisterUocDto> cashRegisters) {
        this.cashRegisters = cashRegisters;
    }

    public void setTerminals(@Nullable List<TerminalUocDto> terminals) {
        this.terminals = terminals;
    }

    public void setOldDeliveryTerminals(@Nullable List<DeliveryTerminalUocDto> oldDeliveryTerminals) {
        this.oldDeliveryTerminals = oldDeliveryTerminals;
    }

    public void setDepartment(@Nullable DepartmentUocDto department) {
        this.department = department;
    }
}
