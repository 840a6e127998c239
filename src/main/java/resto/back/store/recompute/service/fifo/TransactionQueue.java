/*
 * Keeps an ordered list of income transactions next to an IncomeAmountsQueue built from their
 * amounts, so that the cursor index of the amounts queue points at the same income in the list.
 * Cursor moves go through PositionCallbackAdapter, which turns each reported index into a
 * processIncome, processUnderflow or processOverflow call on the TransactionQueueCallback. A
 * silent move passes PositionCallback.EMPTY instead. After construction, the two structures grow
 * together only through addIncome.
 */
package resto.back.store.recompute.service.fifo;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionWrapper;

/**
 * Нетривиальная структура для хранения очереди incomes, доступ по курсору с отрицательной позицией и с позицией,
 * превышающей общую сумму incomes.
 * Позволяет добавить Income в конец; установить позицию в несколько шагов отступа от конца;
 * отходить от конца в одну сторону.
 * Поддерживает колбэки для обработки событий, когда позиция курсора выстрелила за пределы списка или осталась
 * в границах списка.
 */
class TransactionQueue {
    /**
     * Parallel to the amounts handed to incomeAmountsQueue: element i here is the transaction
     * whose amount is element i there.
     */
    private final List<TransactionWrapper> incomes = Lists.newArrayList();
    private final IncomeAmountsQueue incomeAmountsQueue;
    private final TransactionQueueCallback callback;
    private final PositionCallbackAdapter callbackAdapter;

    /**
     * The incomes iterable is walked twice, once by Iterables.size to presize the amounts list and
     * once to copy it, so it must yield the same elements on each pass.
     */
    public TransactionQueue(Iterable<? extends TransactionWrapper> incomes, TransactionQueueCallback callback) {
        this.callback = callback;
        this.callbackAdapter = new PositionCallbackAdapter();

        List<BigDecimal> incomeAmounts = Lists.newArrayListWithExpectedSize(
                Iterables.size(incomes)
        );
        for (TransactionWrapper income : incomes) {
            incomeAmounts.add(income.getAmount());
            this.incomes.add(income);
        }
        this.incomeAmountsQueue = new IncomeAmountsQueue(incomeAmounts);
    }

    /**
     * Example: with three incomes, the cursor first goes to index 3 (just past the last income) at
     * position 0, then moves back by the negated argument; passing 10 moves it by -10.
     */
    public void setPositionFromEnd(BigDecimal positionFromEnd) {
        // встаем за последний элемент так, чтобы колбэки не вызывались.
        incomeAmountsQueue.setCurrentIndexAndPosition(incomes.size(), BigDecimal.ZERO);

        // теперь разрешаем вызов колбэков с обработкой превышений с начала, но это будет только если позиция вообще
        // вышла за начало
        incomeAmountsQueue.movePositionBy(positionFromEnd.negate());
    }

    /**
     * Position changes from this move are reported through callbackAdapter and so reach the
     * TransactionQueueCallback.
     */
    public void movePositionBy(BigDecimal augment) {
        incomeAmountsQueue.movePositionBy(augment, callbackAdapter);
    }

    /**
     * Same move, but with PositionCallback.EMPTY, so no TransactionQueueCallback method is called
     * from this path.
     */
    public void movePositionSilentBy(BigDecimal augment) {
        incomeAmountsQueue.movePositionBy(augment, PositionCallback.EMPTY);
    }

    /**
     * Appends to both structures in the same order, so index i keeps meaning the same income in
     * each.
     */
    public void addIncome(TransactionWrapper transaction) {
        incomes.add(transaction);
        incomeAmountsQueue.appendValue(transaction.getAmount());
    }

    /**
     * Возвращает транзакцию под текущим индексом курсора или null, если курсор за пределами очереди.
     */
    @Nullable
    public TransactionWrapper getCurrentIncome() {
        int index = incomeAmountsQueue.getCurrentIndex();
        if (index >= 0 && index < incomes.size()) {
            return incomes.get(index);
        } else {
            return null;
        }
    }

    /**
     * Возвращает транзакцию, которая ближе всего к началу, если позиция положительная.
     * Если же позиция == 0 (т.е. ровно после окончания очереди), то это все равно последний элемент
     */
    @Nullable
    public TransactionWrapper getLastIncome() {
        int index = incomeAmountsQueue.getCurrentIndex();
        // Example: with three incomes, a cursor at index 3 and position 0 gives index 2, so the
        // last income is returned; at index 1 with a nonzero position, income 1 is returned.
        if (incomeAmountsQueue.getCurrentPosition().signum() == 0) {
            // если курсор стоит на границце (т.е. за последним элементом), считаем что курсор - это предыдущий
            // элемент
            index--;
        }

        if (incomes.isEmpty()) {
            return null;
        }

        // An index before the start is clamped to the first income, and one past the end is
        // clamped to the last, so a non-empty queue never yields null here.
        if (index < 0) {
            return incomes.get(0);
        }

        if (index >= incomes.size()) {
            return incomes.get(incomes.size() - 1);
        }

        return incomes.get(index);
    }

    /**
     * Maps the raw index from incomeAmountsQueue onto the incomes. Below zero is underflow and
     * gets the first income, and at or past the size is overflow and gets the last income, with
     * null in both cases when the list is empty. Any other index is processed with the income at
     * that index.
     */
    private class PositionCallbackAdapter implements PositionCallback {
        @Override
        public void onPositionChanged(int index, BigDecimal previousPosition, BigDecimal currentPosition) {
            if (index < 0) {
                callback.processUnderflow(
                        incomes.isEmpty() ? null : incomes.get(0),
                        previousPosition,
                        currentPosition
                );
            } else if (index >= incomes.size()) {
                callback.processOverflow(
                        incomes.isEmpty() ? null : incomes.get(incomes.size() - 1),
                        previousPosition,
                        currentPosition
                );
            } else {
                callback.processIncome(incomes.get(index), previousPosition, currentPosition);
            }
        }
    }
}
