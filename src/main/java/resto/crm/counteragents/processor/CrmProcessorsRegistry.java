/*
 * Keeps the registered factories and, for a given wrapper, produces one processor per factory,
 * each given the shared mapping DAO and entity manager. Factories sit in a copy-on-write list, so
 * registering or unregistering can run while other threads read processors.
 */
package resto.crm.counteragents.processor;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;

import resto.crm.counteragents.dao.CrmMappingsDao;
import resto.db.EntityManager;

@ThreadSafe
abstract class CrmProcessorsRegistry<P, W> {

    protected CrmProcessorsRegistry(@NotNull List<ProcessorFactory<P, W>> factories, @NotNull EntityManager em, @NotNull CrmMappingsDao mappingsDao) {
        // Each iteration of a CopyOnWriteArrayList sees a snapshot, so concurrent registration
        // never breaks a traversal already in progress.
        processorFactories = new CopyOnWriteArrayList<ProcessorFactory<P, W>>();
        this.em = em;
        this.mappingsDao = mappingsDao;
        // Duplicates are kept; a factory listed twice yields two processors per wrapper.
        processorFactories.addAll(factories);
    }

    /**
     * Возвращает процессоры, созданные для обёртки каждой зарегистрированной фабрикой
     *
     * @return созданные процессоры
     */
    public Collection<P> getRegisteredProcessors(@NotNull W wrapper) {
        // Lists.transform returns a lazy view: a processor is created on every access, iterating
        // twice creates new instances, and factories registered later appear in the view.
        return Lists.transform(processorFactories,
                new Function<ProcessorFactory<P, W>, P>() {
                    @Override
                    public P apply(ProcessorFactory<P, W> processorFactory) {
                        return processorFactory.createProcessor(wrapper, mappingsDao, em);
                    }
                });
    }

    /**
     * Регистрация фабрики {@link ProcessorFactory}
     *
     * @param factory фабрика процессоров
     */
    public final void registerFactory(@NotNull ProcessorFactory<P, W> factory) {
        processorFactories.add(factory);
    }

    /**
     * Удаляет ранее зарегистрированную фабрику {@link ProcessorFactory}
     *
     * @param factory фабрика процессоров
     */
    public void unregisterFactory(@NotNull ProcessorFactory<P, W> factory) {
        // List.remove drops only the first equal entry, so a factory registered twice stays once.
        processorFactories.remove(factory);
    }

    @NotNull
    private final EntityManager em;

    @NotNull
    private final CrmMappingsDao mappingsDao;

    /**
     * Список зарегистрированных фабрик {@link ProcessorFactory}.
     */
    private final List<ProcessorFactory<P, W>> processorFactories;
}
