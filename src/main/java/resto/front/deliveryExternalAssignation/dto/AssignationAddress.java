/*
 * Delivery address of an assignation request from the front: the raw address line, or city,
 * street, house and building.
 */
package resto.front.deliveryExternalAssignation.dto;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class AssignationAddress {

    @Nullable
    private String raw;
    @Nullable
    private String city;
    @Nullable
    private String street;
    @Nullable
    private String house;
    @Nullable
    private String building;

    @ConstructorWithoutArgs(publicInSharp = true)
    public AssignationAddress() {
    }

    @Nullable
    public String getRaw() {
        return raw;
    }

    @Nullable
    public String getCity() {
        return city;
    }

    @Nullable
    public String getStreet() {
        return street;
    }

    @Nullable
    public String getHouse() {
        return house;
    }

    @Nullable
    public String getBuilding() {
        return building;
    }
}
