/*
 * Builds the exception raised when store operations run against negative stock balances. It
 * carries the affected store-product items and two flags, one for income and one for write-off
 * operations. Callers go through newInstance, which composes the display text via buildMessage and
 * picks a header resource from the flags before calling the protected constructor. The constructor
 * keeps its own sorted copy of the items, which getItems exposes read-only. The message text lists
 * items in the order the caller passed them.
 */
package resto.back.store;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.Err;
import resto.ErrorGroup;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

public class NegativeStoreBalanceException extends DisplayableException {

    /**
     * Выводить не больше 100 записей.
     */
    private static final int MAX_ITEMS_SHOW = 100;

    /**
     * Список составных компонентов.
     */
    private final List<NegativeStoreBalanceItem> items;

    /**
     * Признак наличия доходных операций на складах с отрицательными остатками.
     */
    private final boolean hasIncomeOnNegativeBalance;

    /**
     * Признак наличия расходных операций на складах с отрицательными остатками.
     */
    private final boolean hasWriteoffToNegativeBalances;

    protected NegativeStoreBalanceException(
        boolean warning,
        boolean hasIncomeOnNegativeBalance,
        boolean hasWriteoffToNegativeBalances,
        @NotNull RestoServerErrors headerResId, @NotNull String header, @NotNull String message,
        @NotNull List<NegativeStoreBalanceItem> items
    ) {
        // The warning flag is passed twice: once to pick the ErrorGroup and once as the warning
        // argument itself.
        super(Err.class, null, ErrorGroup.of(warning), null, headerResId, warning, header, message);
        this.hasIncomeOnNegativeBalance = hasIncomeOnNegativeBalance;
        this.hasWriteoffToNegativeBalances = hasWriteoffToNegativeBalances;
        // Copies into a new list before sorting, so the caller's list is never reordered; the sort
        // uses NegativeStoreBalanceItem.compareTo, which orders by date first.
        this.items = new ArrayList<>(items);
        Collections.sort(this.items);
    }

    @SuppressWarnings("BooleanParameter")
    public static NegativeStoreBalanceException newInstance(
        boolean warning,
        boolean hasIncomeOnNegativeBalance,
        boolean hasWriteoffToNegativeBalances,
        List<String> messages,
        List<NegativeStoreBalanceItem> items
    ) {
        // Messages are joined with newlines; an empty messages list yields an empty string, and
        // buildMessage then skips the leading newline.
        String messageWithItems = buildMessage(
            hasIncomeOnNegativeBalance, hasWriteoffToNegativeBalances, Joiner.on("\n").join(messages), items
        );

        // Header choice: both flags set gives the combined caption and only income gives the
        // incoming caption. Every other case, including both flags false, falls back to the
        // outgoing caption.
        RestoServerErrors headerResId;
        if (hasIncomeOnNegativeBalance && hasWriteoffToNegativeBalances) {
            headerResId = RestoServerErrors.NegativeStoreBalance_incoming_outgoing_on_negative_balance_caption;
        }
        else if (hasIncomeOnNegativeBalance) {
            headerResId = RestoServerErrors.NegativeStoreBalance_incoming_on_negative_balance_caption;
        }
        else {
            headerResId = RestoServerErrors.NegativeStoreBalance_outcoming_on_negative_balance_caption;
        }

        return new NegativeStoreBalanceException(
            warning,
            hasIncomeOnNegativeBalance,
            hasWriteoffToNegativeBalances,
            headerResId,
            LocalizationUtil.getMessage(headerResId),
            messageWithItems,
            items
        );
    }

    private static String buildMessage(
        boolean hasIncomeOnNegativeBalance,
        boolean hasWriteoffToNegativeBalances,
        String message,
        List<NegativeStoreBalanceItem> items
    ) {
        StringBuilder builder = new StringBuilder(message);

        if (builder.length() > 0) {
            builder.append("\n");
        }

        // Appends operation_create, then the income phrase, then the "and" joiner only when both
        // flags are set, then the write-off phrase, then a colon and newline. With both flags
        // false, only operation_create and a space precede the colon.
        builder.append(LocalizationUtil.getMessage(RestoServerErrors.NegativeStoreBalance_operation_create)).append(" ");

        if (hasIncomeOnNegativeBalance) {
            builder.append(LocalizationUtil.getMessage(RestoServerErrors.NegativeStoreBalance_incoming_on_negative_balance));

            if (hasWriteoffToNegativeBalances) {
                builder.append(" ").append(LocalizationUtil.getMessage(RestoServerErrors.NegativeStoreBalance_and)).append(" ");
            }
        }

        if (hasWriteoffToNegativeBalances) {
            builder.append(LocalizationUtil.getMessage(RestoServerErrors.NegativeStoreBalance_outcoming_on_negative_balance));
        }

        builder.append(":\n");

        // At most MAX_ITEMS_SHOW lines are written, taken from the head of the list as passed in,
        // not the sorted copy. For example, 150 items give 100 lines, and the other 50 are
        // reachable only through getItems.
        for (NegativeStoreBalanceItem item : items.subList(0, Math.min(MAX_ITEMS_SHOW, items.size()))) {
            builder.append(item.toDisplayableString());
            builder.append("\n");
        }

        return builder.toString();
    }

    // <editor-fold defaultstate="collapsed" desc="Getters">
    public List<NegativeStoreBalanceItem> getItems() {
        // Read-only view over the sorted copy made in the constructor.
        return Collections.unmodifiableList(items);
    }

    public boolean hasIncomeOnNegativeBalance() {
        return hasIncomeOnNegativeBalance;
    }

    public boolean hasWriteoffToNegativeBalances() {
        return hasWriteoffToNegativeBalances;
    }
    // </editor-fold>
}
