/*
 * Result of saving price lists: the problems found in them (empty when they were saved cleanly).
 */
package resto.back.store.pricelist;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class PriceListSaveResult {

    @NotNull
    private List<String> messages = new ArrayList<>();

    @ConstructorWithoutArgs
    protected PriceListSaveResult() {
    }

    public PriceListSaveResult(@NotNull List<String> messages) {
        this.messages = new ArrayList<>(messages);
    }

    @NotNull
    public List<String> getMessages() {
        return messages;
    }
}
