/*
 * Static helpers for the server-started check on request threads, JVM argument lookup, a one-shot
 * forced exit, and a free-heap estimate. updateFreeMemoryCheckSources sets the static volatile
 * availableMemoryOldGenOnly flag, and getAvailableMemoryInMainPool reads it to choose between
 * Runtime figures and heap pool figures. Until the first update call, the pool-based path is used.
 */
package resto.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class RuntimeUtil {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * While the exit thread is alive, activeCount of this group is non-zero, and forceSystemExit
     * uses that count to tell that an exit has already been started.
     */
    private static final ThreadGroup SYSTEM_EXIT_GROUP = new ThreadGroup("System exit process group");

    //по-умолчанию считаем что старое поколение - более важно
    private static volatile boolean availableMemoryOldGenOnly = true;
    //ошибка определения основного пула логируется только один раз
    private static volatile boolean mainMemoryPoolErrorLogged = false;

    private RuntimeUtil() {
    }
    
    /**
     * True only when the RuntimeManager reports the server as not started and the current thread
     * carries a request context.
     */
    public static boolean isHttpThreadAndServerNotStarted() {
        return !RestoServiceLocator.get(RuntimeManager.class).isStarted() && MdcUtils.isRequest();
    }

    public static void assertNotHttpThreadOrServerStarted() {
        if (RuntimeUtil.isHttpThreadAndServerNotStarted()) {
            throw Exceptions.illegalState("Server is starting... not ready to process HTTP yet");
        }
    }

    @Nullable
    public static String getJvmArg(@NotNull String prefix) {
        List<String> args = getJvmArgs(prefix);
        // The last match wins: with input arguments -Xmx1g and -Xmx2g and prefix -Xmx, the result
        // is -Xmx2g, and it is null when nothing matches.
        return args.isEmpty() ? null : args.get(args.size() - 1);
    }

    @Nullable
    public static String getJvmArgValue(@NotNull String prefix) {
        List<String> argsValues = getJvmArgValues(prefix);
        // With the same input, prefix -Xmx yields 2g, the last match with the prefix removed.
        return argsValues.isEmpty() ? null : argsValues.get(argsValues.size() - 1);
    }

    @NotNull
    public static List<String> getJvmArgs(@NotNull String prefix) {
        return ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter((arg) -> arg.startsWith(prefix)).collect(Collectors.toList());
    }

    @NotNull
    public static List<String> getJvmArgValues(@NotNull String prefix) {
        // Matching is a case-sensitive startsWith on each raw input argument, and the result keeps
        // the arguments' order.
        return ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter((arg) -> arg.startsWith(prefix)).map(arg -> arg.substring(prefix.length())).collect(Collectors.toList());
    }

    /**
     * Принудительно закрывает JVM. Не следует использовать, когда требуется более "деликатное" закрытие
     * с соблюдением всех финализаций и закрытием потоков.
     *
     * @param status код выхода JVM
     */
    public static synchronized void forceSystemExit(int status) {
        // гарантируем что выход запускается только в одном фоновом потоке
        if (SYSTEM_EXIT_GROUP.activeCount() == 0) {
            // System.exit runs on a new thread, so the caller returns at once instead of blocking
            // inside the exit sequence.
            new Thread(SYSTEM_EXIT_GROUP, () -> {
                LOG.fatal.format("Forcing system exit with status %d", status);
                System.exit(status);
            }, "System exit").start();
        } else {
            LOG.fatal.format("System exit already fired. Ignoring another exit status %d", status);
        }
    }

    /**
     * Выбирает источник данных о свободной памяти по первому поддерживаемому значению из списка:<ul>
     *     <li> auto: данные GC-пулов, если максимум памяти JVM больше 1 ГБ, иначе данные Runtime</li>
     *     <li> oldgen: данные GC-пулов</li>
     *     <li> runtime: данные Runtime</li>
     * </ul>
     *
     * @param freeMemoryCheckSources список источников данных в порядке предпочтения
     */
    public static void updateFreeMemoryCheckSources(@NotNull List<String> freeMemoryCheckSources) {
        for (String freeMemoryCheckSource : freeMemoryCheckSources) {
            switch (freeMemoryCheckSource) {
                case "runtime":
                    availableMemoryOldGenOnly = false;
                    return;
                case "oldgen":
                    availableMemoryOldGenOnly = true;
                    return;
                case "auto":
                    // Long.MAX_VALUE means maxMemory has no limit, so the currently committed
                    // totalMemory is used as the size instead.
                    long maxMemory = Runtime.getRuntime().maxMemory();
                    if (maxMemory == Long.MAX_VALUE) maxMemory = Runtime.getRuntime().totalMemory();
                    // Example: -Xmx2g gives 2147483648, which exceeds 1073741824, so the pool data
                    // is used; a 512 MB heap switches to the Runtime data.
                    availableMemoryOldGenOnly = maxMemory > 1024 * 1024 * 1024;
                    return;
                default:
                    // неподдерживаемое значение игнорируем, проверяем следующие
                    break;
            }
        }
        // Reached for an empty list or one holding only unsupported values; the flag then keeps
        // its previous setting.
        throw RestoException.format("No supported value present (free-memory-check-source): %s", freeMemoryCheckSources);
    }

    /**
     * Определяет объем памяти, доступный в основном пуле heap ("старое поколение"),
     * либо по данным Runtime, в зависимости от выбранного источника.
     *
     * @return количество байт доступных под нагрузку ядра сервиса, без учета meta-space, и описание способа расчета
     */
    @NotNull
    public static Pair<Long, String> getAvailableMemoryInMainPool() {
        long runtimeMaxMemory = Runtime.getRuntime().maxMemory();
        long runtimeTotalMemory = Runtime.getRuntime().totalMemory();
        long runtimeFreeMemory = Runtime.getRuntime().freeMemory();
        // A non-positive max is treated as unlimited, and the method returns Long.MAX_VALUE.
        if (runtimeMaxMemory <= 0) {
            return Pair.create(Long.MAX_VALUE, "runtime.max is not limited");
        }
        if (!availableMemoryOldGenOnly) {
            // Доступно:= общий объем минус уже использованный (runtime.max - runtime.used = runtime.max - (runtime.total - runtime.free) = runtime.max - runtime.total + runtime.free)
            long usedMemory = runtimeTotalMemory - runtimeFreeMemory;
            // Example: max 1000, total 600 and free 100 give used 500 and available 500.
            long availableMemory = runtimeMaxMemory - usedMemory;
            return Pair.create(availableMemory, "runtime.max - runtime.used forced");
        }
        
        Map<String, MemoryUsage> oldGenPools = new TreeMap<>();
        Map<String, MemoryUsage> unlimitedPools = new TreeMap<>();
        List<String> allPoolNames = new ArrayList<>();
        // Only heap pools are scanned. A pool whose max exceeds half of the runtime max is an
        // old-gen candidate, and pools with max -1 are collected only for the warning. With a 4
        // GiB runtime max, a 3 GiB pool qualifies and a 1 GiB pool does not.
        for (MemoryPoolMXBean memoryMxBean : ManagementFactory.getMemoryPoolMXBeans()) {
            //only heap pools are considered
            if (memoryMxBean.getType() == MemoryType.HEAP) {
                allPoolNames.add(memoryMxBean.getName());
                MemoryUsage memoryUsage = memoryMxBean.getUsage();
                //main memory area has huge max value
                if (memoryUsage.getMax() > (runtimeMaxMemory / 2)) {
                    oldGenPools.put(memoryMxBean.getName(), memoryUsage);
                } else if (memoryUsage.getMax() == -1L) {
                    //have no max limit
                    unlimitedPools.put(memoryMxBean.getName(), memoryUsage);
                }
            }
        }
        
        // Exactly one candidate is required; zero or several candidates fall back to runtime.free.
        if (oldGenPools.size() == 1) {
            MemoryUsage oldGenPool = oldGenPools.values().iterator().next();
            long runtimeNotCommitted = runtimeMaxMemory - runtimeTotalMemory;
            // If the pool can grow to its max within the runtime memory not yet committed, the
            // result is max minus used. Example: pool max 3000, committed 2000, used 1500, runtime
            // max 4000, total 2500: 2000 + 1500 >= 3000, so the result is 1500.
            if (oldGenPool.getCommitted() + runtimeNotCommitted >= oldGenPool.getMax() && oldGenPool.getMax() != -1) {
                return Pair.create(oldGenPool.getMax() - oldGenPool.getUsed(), "oldGen.max - oldGen.used");
            }
            // Otherwise the pool's committed free space is added to the runtime room not yet
            // committed. Example: committed 1000, used 700, uncommitted 500, max 3000 gives 1000 -
            // 700 + 500 = 800.
            return Pair.create(oldGenPool.getCommitted() - oldGenPool.getUsed() + runtimeNotCommitted, "oldGen.total - oldGen.used + runtime.max - runtime.total");
        } else {
            // The static flag limits the warning to the first failed detection in the JVM, and
            // later calls fall back without logging.
            if (!mainMemoryPoolErrorLogged) {
                mainMemoryPoolErrorLogged = true;
                LOG.warn.format("Cannot determine main memory pool of this JVM and/or GC implementation. Available heap pools: %s, candidates: %s, unlimited pools: %s", allPoolNames, oldGenPools, unlimitedPools);
            }
            // не смогли определить основной пул, возвращаем хотя бы это
            return Pair.create(runtimeFreeMemory, "runtime.free fallback");
        }
    }
}
