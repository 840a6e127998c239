/*
 * Maps Plastek bonus-card processing operations onto device-agent tasks, and provides shared
 * helpers that the report result classes use to print host data. Each public card operation builds
 * a task from the device id, the settings for the terminal's group and the card, then passes it
 * with the caller's callback to the private putTask. That putTask always throws
 * UnsupportedOperationException, so only the device test actually reaches AgentQueue. Host
 * operation codes become printable labels and are checked for whether they carry an amount; host
 * timestamps are read as GMT and reprinted in local time.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.devices.Terminal;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.front.card_processing.CardProcessingDevice;
import resto.front.card_processing.CardProcessingDriver;
import resto.front.card_processing.Cheque;
import resto.utils.log4j.RestoLogger;

@DataClass
public class PlastekDriver extends CardProcessingDriver {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Host timestamps are read and written in GMT. FastDateFormat instances are immutable and can
     * be shared across threads, so one static instance serves every call.
     */
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance(DATE_PATTERN, TimeZone.getTimeZone(
            "GMT"));

    /**
     * Same pattern in the JVM default time zone, used to show host times to the user after they
     * are parsed through DATE_FORMAT.
     */
    public static final FastDateFormat DATE_FORMAT_LOCAL = FastDateFormat.getInstance(DATE_PATTERN);

    /**
     * Printable label for each host operation code, filled once in the static block and only read
     * afterwards. For codes missing here, getOperationName builds a label from the number instead.
     */
    private static final Map<Integer, String> OPERATION_NAME = new HashMap<>();

    /**
     * Operation codes whose report entries carry an amount. Report printers print a sum line only
     * for these codes, so codes such as 4, 5, 23 or 25 get none.
     */
    private static final Set<Integer> OPERATION_SUM = new HashSet<>();

    static {
        OPERATION_NAME.put(1, "АКТИВАЦИЯ");
        OPERATION_NAME.put(2, "ОПЛАТА");
        OPERATION_NAME.put(3, "ПОПОЛНЕНИЕ");
        OPERATION_NAME.put(4, "УДАЛЕНИЕ КАРТЫ");
        OPERATION_NAME.put(5, "ЗАПРОС ИНФОРМАЦИИ");
        OPERATION_NAME.put(23, "БЛОКИРОВКА");
        OPERATION_NAME.put(24, "ВОЗВРАТ");
        OPERATION_NAME.put(25, "РАЗБЛОКИРОВКА");
        OPERATION_NAME.put(26, "КОРРЕКТИРОВКА");
        OPERATION_NAME.put(44, "ОТЧЕТ ПО КАРТЕ");
        OPERATION_NAME.put(45, "НАЧИСЛЕНИЕ БОНУСА");
        OPERATION_NAME.put(46, "АВАРИЙНАЯ ОТМЕНА");
        OPERATION_NAME.put(48, "ЗАМЕНА КАРТЫ");
        OPERATION_NAME.put(49, "ЗАМЕНА ПИН-КОДА");
        OPERATION_NAME.put(51, "ВОЗВРАТ БОНУСА");
        OPERATION_NAME.put(52, "АКТИВАЦИЯ ЗАМЕНЫ");
        OPERATION_NAME.put(53, "КОРРЕКЦИЯ+");
        OPERATION_NAME.put(54, "КОРРЕКЦИЯ-");
        OPERATION_NAME.put(55, "БОНУС АКТИВАЦИЯ");
        OPERATION_NAME.put(56, "БОНУС ПОПОЛНЕНИЕ");

        OPERATION_SUM.add(1);
        OPERATION_SUM.add(2);
        OPERATION_SUM.add(3);
        OPERATION_SUM.add(24);
        OPERATION_SUM.add(45);
        OPERATION_SUM.add(51);
        OPERATION_SUM.add(53);
        OPERATION_SUM.add(54);
        OPERATION_SUM.add(55);
        OPERATION_SUM.add(56);
    }

    /**
     * Never returns null: an unknown code such as 99 yields the label КОД 99, so report lines are
     * still printed for it.
     */
    public static String getOperationName(int operationType) {
        String name = OPERATION_NAME.get(operationType);
        if (name == null) name = "КОД " + operationType;
        return name;
    }

    public static boolean isOperationSum(int operationType) {
        return OPERATION_SUM.contains(operationType);
    }

    /**
     * Reads a host timestamp as GMT. If the text does not match the pattern, it logs the text and
     * returns null, so callers must handle null.
     */
    public static Date parseDate(String plastekTime) {
        try {
            return DATE_FORMAT.parse(plastekTime);
        } catch (ParseException e) {
            LOG.error.format("Parsing of Plastek time failed: %s", plastekTime);
        }
        return null;
    }

    /**
     * Reformats a GMT host timestamp in the local zone with the same pattern; with a UTC+3 default
     * zone, a host time of 09:00:00 prints as 12:00:00.
     */
    public static String convertHostDate(String plastekTime) {
        Date date = parseDate(plastekTime);
        // Text that cannot be parsed is printed as received rather than dropped, so the report
        // line still shows something.
        if (date == null) return plastekTime;
        return DATE_FORMAT_LOCAL.format(date);
    }

    @Override
    public String getFriendlyModel() {
        return "Процессинг бонусных карт ПЛАС-ТЕК";
    }

    @Override
    public String getAgentModel() {
        return "PlastekDriver";
    }

    @Override
    public String getDriverName() {
        return "PlastekDriver";
    }

    @ConstructorWithoutArgs(publicInSharp = true)
    public PlastekDriver() {
    }

    @Override
    public void detach() {
        // Lets PlastekMapping drop its link to this driver instance when the driver is detached.
        PlastekMapping.getInstance().detachDriver(this);
    }

    /**
     * Активация карты
     */
    public Cheque activateCard(Terminal terminal, PlastekCard card, BigDecimal sum, Callback<? super PlastekActivateCardResult> callback) {
        return putTask(terminal,
                "АКТИВАЦИЯ КАРТЫ",
                card.getNumber(),
                new PlastekActivateCardTask(getDevice().getId(), getTerminalSettings(terminal), card, sum),
                callback);
    }

    /**
     * Оплата
     */
    public Cheque payOut(Terminal terminal, PlastekCard card, BigDecimal sum, Callback<? super PlastekPayOutResult> callback) {
        return putTask(terminal, "ОПЛАТА", card.getNumber(),
                new PlastekPayOutTask(getDevice().getId(), getTerminalSettings(terminal), card, sum),
                callback);
    }

    /**
     * Пополнение
     */
    public Cheque payIn(Terminal terminal, PlastekCard card, BigDecimal sum, Callback<? super PlastekPayInResult> callback) {
        return putTask(terminal, "ПОПОЛНЕНИЕ", card.getNumber(),
                new PlastekPayInTask(getDevice().getId(), getTerminalSettings(terminal), card, sum),
                callback);
    }

    /**
     * Запрос информации о карте
     */
    public Cheque getCardInfo(Terminal terminal, PlastekCard card, Callback<? super PlastekCardInfoResult> callback) {
        return putTask(terminal, "ЗАПРОС ИНФОРМАЦИИ", card.getNumber(),
                new PlastekCardInfoTask(getDevice().getId(), getTerminalSettings(terminal), card),
                callback);
    }

    /**
     * Аварийная отмена
     */
    public Cheque abortTransaction(Terminal terminal, PlastekCard card, int voidedTransactionId, Callback<? super PlastekVoidTransactionResult> callback) {
        // Uses the same task type as voidTransaction and differs only in the cheque label and the
        // flag cleared below.
        PlastekCheque<PlastekVoidTransactionResult> cheque = putTask(terminal, "АВАРИЙНАЯ ОТМЕНА",
                card.getNumber(),
                new PlastekVoidTransactionTask(getDevice().getId(), getTerminalSettings(terminal), card, voidedTransactionId),
                callback);
        // Clears the double-cheque override flag on the returned cheque; voidTransaction leaves
        // that flag as putTask set it.
        cheque.setOverrideDoubleCheque(false);
        return cheque;
    }

    /**
     * Отмена
     */
    public Cheque voidTransaction(Terminal terminal, PlastekCard card, int voidedTransactionId, Callback<? super PlastekVoidTransactionResult> callback) {
        return putTask(terminal, "ОТМЕНА", 
                card.getNumber(),
                new PlastekVoidTransactionTask(getDevice().getId(), getTerminalSettings(terminal), card, voidedTransactionId),
                callback);
    }

    /**
     * Блокировка карты
     */
    public Cheque lockCard(Terminal terminal, PlastekCard card, Callback<? super PlastekLockCardResult> callback) {
        return putTask(terminal, "БЛОКИРОВКА КАРТЫ", card.getNumber(),
                new PlastekLockCardTask(getDevice().getId(), getTerminalSettings(terminal), card),
                callback);
    }

    /**
     * Тест устройства
     */
    @Override
    public void executeDeviceTest(Callback<AgentOkResult> callback) {

        CardProcessingDevice device = getDevice();

        final PlastekTerminalSettings settings;
        // Settings are looked up by the device itself rather than by a terminal group. Any failure
        // is reported as an unconfigured point of sale, and the test ends without queueing a task.
        try {
            settings = PlastekMapping.getInstance().getSettingsByDevice(device);
        } catch (Exception ex) {
            LOG.error.format(ex, "Ошибка выполнения теста устройства Plastek");
            callback.failed(new AgentErrorResult("Ошибка выполнения теста устройства Plastek, " +
                    "не настроена точка продаж"));
            return;
        }

        // The current GMT moment is both the start and the end of the report range, so the test
        // only checks that the host answers; the report content is not inspected.
        final String nowDate = DATE_FORMAT.format(new Date());

        PlastekOperationsReportTask task = new PlastekOperationsReportTask(device.getId(), settings, nowDate, nowDate);

        // The task goes to the agent that owns the device. On success the wrapper replaces the
        // result message before passing the same result on; failures are passed through unchanged.
        AgentQueue.getInstance().putTask(device.getAgentId(), task, new Callback<AgentOkResult>() {
            @Override
            public void completed(AgentOkResult result) {
                if (callback != null) {
                    result.setMessage("Тест успешно выполнен");
                    callback.completed(result);
                }
            }

            @Override
            public void failed(AgentErrorResult result) {
                if (callback != null) {
                    callback.failed(result);
                }
            }
        });
    }

    /**
     * Overload for operations without a card number; it forwards null as the number.
     */
    private <T extends PlastekTaskResult> Cheque putTask(
            Terminal terminal,
            String operationName,
            PlastekTask<T> task,
            Callback<? super T> callback)
    {
        return putTask(terminal, operationName, null, task, callback);
    }

    /**
     * Every card operation in this class ends here. It always throws UnsupportedOperationException
     * before building a cheque, so none of those methods returns normally.
     */
    private <T extends PlastekTaskResult> PlastekCheque<T> putTask(
            Terminal terminal,
            String operationName,
            String cardNumber,
            PlastekTask<T> task,
            Callback<? super T> callback)
    {
        throw new UnsupportedOperationException("js front nor longer supported, .net front use " +
                "own Plastek processing");
    }

    /**
     * Settings depend only on the terminal's actual group, not on the terminal itself.
     */
    private static PlastekTerminalSettings getTerminalSettings(Terminal terminal) {
        return PlastekMapping.getInstance().getSettings(terminal.getActualGroup());
    }
}
