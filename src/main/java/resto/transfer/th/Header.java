/*
 * Builds the header block that opens an export file, in a mail-like form with sender, timestamp,
 * recipient and a message id. The id is derived once in the constructor from the date and the
 * point of sale name, and write prints the block.
 */
package resto.transfer.th;

import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Класс заголовков для выгрузки
 */
public class Header {

    /** Форматтер времени - 1 */
    private static final DateTimeFormatter FORMATTER_1 = DateTimeFormatter.ofPattern("yyMMddHHmmss");
    /** Форматтер времени - 2 */
    private static final DateTimeFormatter FORMATTER_2 = DateTimeFormatter.ofPattern(" dd/MM/yy  HH:mm:ss");

    /** Дата */
    private final LocalDateTime date;
    /** Адресант */
    private final String fromAddress;
    /** Адресат */
    private final String toAddress;
    /** Идентификатор сообщения */
    private final String messageId;
    /** От Торгового объекта */
    private final String fromPOS;

    /**
     * Конструктор
     * @param date дата
     * @param fromAddress адресант
     * @param toAddress адресат
     * @param fromPOS торговый объект отправки
     */
    public Header(LocalDateTime date, String fromAddress, String toAddress, String fromPOS) {
        this.date = date;
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        this.fromPOS = fromPOS;
        // The message id joins three parts: the hexadecimal hash of the date, the date as year,
        // month, day, hour, minute and second digits, and the point of sale name after an at sign.
        this.messageId = Integer.toHexString(date.hashCode()) + "." + FORMATTER_1.format(date) + "@" + fromPOS;
    }

    /**
     * Запись данных
     * @param printWriter представление
     */
    public void write(PrintWriter printWriter) {
        // Prints four lines and then an empty line that separates the header from the records
        // written after it. The date line starts with a space and has two spaces between the date
        // and the time.
        printWriter.println("Received: from " + getFromAddress());
        printWriter.println(FORMATTER_2.format(date));
        printWriter.println("To: " + getToAddress());
        printWriter.println("Message-ID: <" + getMessageId() + ">");
        printWriter.println();
    }

    public LocalDateTime getDate() {
        return date;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getFromPOS() {
        return fromPOS;
    }
}
