/*
 * The id of a customer in the loyalty cloud service, as delivery plugins exchange it.
 */
package resto.frontDelivery.dto.customer;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class CustomerIikoNetInfoDto {

    @NotNull
    private Guid iikoNetId;

    @ConstructorWithoutArgs(publicInSharp = true)
    public CustomerIikoNetInfoDto() {
    }

    public CustomerIikoNetInfoDto(@NotNull Guid iikoNetId) {
        this.iikoNetId = iikoNetId;
    }

    @NotNull
    public Guid getIikoNetId() {
        return iikoNetId;
    }
}
