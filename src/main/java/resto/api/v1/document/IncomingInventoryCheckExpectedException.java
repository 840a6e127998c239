/*
 * Carries per-product check results out of a transaction by being thrown, so the transaction is
 * rolled back while the results still reach the code that catches the exception.
 */
package resto.api.v1.document;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.Err;
import resto.RestoException;
import resto.api.v1.document.dto.IncomingInventoryValidationResultItemDto;

/**
 * Искусственный класс исключения, который нужен только для того, чтобы прервать выполнения и откатить транзакцию.
 * Такое исключение бросает метод checkIncomingInventory(), если он валидировал документ и готов вернуть результат
 */
public class IncomingInventoryCheckExpectedException extends RestoException {

    @NotNull
    private final List<IncomingInventoryValidationResultItemDto> itemDtos;

    /**
     * Package-private, so only code in this package throws it; the error code and message are
     * fixed, and the item list is kept as passed.
     */
    IncomingInventoryCheckExpectedException(@NotNull List<IncomingInventoryValidationResultItemDto> itemDtos) {
        super(Err.RMS_41715_1, null, "Rolling back inventory document");
        this.itemDtos = itemDtos;
    }

    @NotNull
    public List<IncomingInventoryValidationResultItemDto> getItemDtos() {
        return itemDtos;
    }
}
