/*
 * Copies a config PointOfSale into a transfer object that holds its id, revision, name, main flag,
 * cash register reference and deleted flag. The cash register is flattened to its UUID. convert
 * fills the fields in one pass, and the getters and setters let other code read or set the same
 * values.
 */
package resto.evoservices.uoc.dto;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.PointOfSale;

public class PointOfSaleUocDto extends EntityUocDto {

    @Nullable
    private String name;
    private boolean main;
    @Nullable
    private UUID cashRegister;
    private boolean deleted;

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    @Nullable
    public UUID getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(@Nullable UUID cashRegister) {
        this.cashRegister = cashRegister;
    }

    public boolean isMain() {
        return main;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @NotNull
    public static PointOfSaleUocDto convert(@NotNull PointOfSale pointOfSale) {
        PointOfSaleUocDto result = new PointOfSaleUocDto();
        result.setId(pointOfSale.getId().toUUID());
        result.setRevision(pointOfSale.getRevision());
        result.setName(pointOfSale.getName());
        // The source property is isMainCash, which is exposed here as the main flag through
        // isMain.
        result.setMain(pointOfSale.isMainCash());
        // A point of sale with no cash register gets a null cashRegister rather than a failed
        // getId() call.
        result.setCashRegister(pointOfSale.getCashRegister() == null ? null : pointOfSale.getCashRegister().getId().toUUID());
        result.setDeleted(pointOfSale.isDeleted());
        return result;
    }
}
