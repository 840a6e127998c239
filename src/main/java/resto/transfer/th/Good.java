/*
 * Builds a type-1 record for one sold item from an item sale event and prints it as a fixed-width
 * line. The line holds the code, price, amount, a zero field, the pump number, the sum and a zero
 * flag. createBySaleEvent fills the record from sales data and sets the pump number only for
 * petrol products.
 */
package resto.transfer.th;

import com.google.common.collect.Iterables;

import java.math.BigDecimal;
import java.util.Formatter;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.ItemSaleEvent;
import resto.back.store.Product;
import resto.back.store.ProductType;

/**
 * Класс данных о товарах
 */
@SuppressWarnings({"UnusedDeclaration"})
class Good extends Record {

    /** Код товара (штрихкод или номер) */
    private String code;
    /** Цена за единицу */
    private BigDecimal price;
    /** Количество */
    private BigDecimal amount;
    /** Сумма */
    private BigDecimal sum;
    /** Номер колонки - для АЗС */
    private int towerNum;


    /**
     * Конструктор
     * @param code код
     * @param price цена
     * @param amount количество
     * @param sum сумма
     */
    Good(
            String code,
            BigDecimal price,
            BigDecimal amount,
            BigDecimal sum
    ) {
        this.code = code;
        this.price = price;
        this.amount = amount;
        this.sum = sum;
    }

    /**
     * Запись данных
     * @param formatter
     * @return отформатированное строковое представление
     */
    @Override
    @NotNull
    String formatRecordBody(Formatter formatter) {
        {
            // The code is right-aligned in 16 characters and the price in 13. The amount and the
            // zero field take 12 characters each with an explicit sign. The pump number is two
            // digits with a leading zero, the sum takes 14 characters, and a single digit ends the
            // line. For example, an amount of 2 prints as +2.00 and pump 3 prints as 03. Decimal
            // values are printed directly as BigDecimal.
            final String result = formatter
                    .format("%16s %13.2f %+12.2f %+12.2f %02d %14.2f %1d",
                            getCode(),
                            getPrice(),
                            getAmount(),
                            getF4(),
                            getTowerNum(),
                            getSum(),
                            getF7())
                    .toString();
            return result;
        }
    }

    /** Возвращает код типа записи - 1 (товар) */
    @Override
    byte getRecordTypeCode() {
        return 1;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public int getTowerNum() {
        return towerNum;
    }

    public void setTowerNum(int towerNum) {
        this.towerNum = towerNum;
    }

    /**
     * Четвертое поле записи
     * @return всегда возвращает ноль
     */
    public BigDecimal getF4() {
        return BigDecimal.ZERO;
    }

    /** Всегда возвращает 0 */
    public byte getF7() {
        return 0;
    }

    /**
     * Изготовление объекта по ItemSaleEvent
     */
    public static Good createBySaleEvent(ItemSaleEvent saleEvent) {

        // The code is the first key of the product's barcode map when it has any, otherwise the
        // product number.
        final Product product = saleEvent.getDishInfo();
        final Good good = new Good(
                product.getBarcodes() != null && !product.getBarcodes().isEmpty()
                        ? Iterables.get(product.getBarcodes().keySet(), 0)
                        : product.getNum(),
                saleEvent.getDishPrice(),
                saleEvent.getDishAmount(),
                saleEvent.getDishSum());

        // For petrol, the pump number comes from the sale's table number. A null table number
        // counts as 0, and a non-numeric one throws NumberFormatException. Numbers above 4 are
        // reduced by 4, so table 6 gives pump 2 while table 4 stays 4. Other products keep pump 0.
        if (product.getType() == ProductType.PETROL) {
            int number = saleEvent.getTableNum() == null ? 0 : Integer.parseInt(saleEvent.getTableNum());
            number = number > 4 ? number - 4 : number;
            good.setTowerNum(number);
        }

        return good;
    }
}
