/*
 * Supplies an auto-incrementing number element. Each getValue call with a document type hands out
 * the counter's current value, advances it by one, and formats it zero-padded to the configured
 * width. The no-argument getValue reads the counter without advancing it.
 */
package resto.back.documents.numbering;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;

/**
 * Значение с автоинкрементом
 */

class AutoIncrementGenerator implements NumberElementValueProvider {


  /**
   * This is the minimum digit count, and both constructors overwrite it.
   */
  private int width = 1;

  /** Потокобезопасно выдает текущее значение счетчика и увеличивает его на единицу */
  private AtomicInteger value;

  AutoIncrementGenerator(int initialValue, int width) {
    this.width = width;
    this.value = new AtomicInteger(initialValue);
  }

  AutoIncrementGenerator(int width) {
    // When no initial value is given, the counter starts at 1.
    this(1, width);
  }

  @NotNull
  @Override
  public String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> abstractDocument) {
    // getAndIncrement returns the value before the increment, so the first call after construction
    // yields the initial value.
    int incValue = this.value.getAndIncrement();
    return formatValue(incValue);
  }

  /** Дополняет значение нулями слева до ширины width */
  @NotNull
  public String formatValue(int incValue) {
    // For width 4 the pattern becomes %04d, so 7 formats as 0007. Longer values are not cut, so
    // 12345 stays 12345.
    return String.format("%0" + width + "d", incValue);
  }

  @Override
  public boolean isValueChanged(AbstractDocument<?> prevDoc, @NotNull AbstractDocument<?> currentDoc) {
    // The counter never depends on document contents, so an edited document never calls for a new
    // value.
    return false;
  }

  /**
   * Возвращает текущее значение счетчика без его увеличения, в отличие от getValue(Type, doc)
   * @return текущее значение автоинкремента
   */
  public int getValue() {
    return this.value.get();
  }
}
