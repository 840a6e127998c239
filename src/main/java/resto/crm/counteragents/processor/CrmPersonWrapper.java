/*
 * Holds a CrmPerson together with one wrapper per card of that person, plus an optional user
 * wrapper, as a data class passed to processors. The card wrappers are built once in the
 * constructor. Afterwards getCards returns an immutable copy and getCardsByIds builds a new id
 * index on every call, so neither exposes the internal list. The person and card list are final;
 * the user wrapper is the only field that can be set after construction.
 */
package resto.crm.counteragents.processor;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.crm.counteragents.model.CrmCard;
import resto.crm.counteragents.model.CrmPerson;
import resto.crm.counteragents.processor.user.CrmUserWrapper;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Класс-обертка для работы с данными {@link CrmPerson}
 */
@DataClass
public class CrmPersonWrapper {
    /**
     * Конструктор без параметров, не задаёт {@code crmPerson}
     */
    @SuppressWarnings("UnusedDeclaration")
    protected CrmPersonWrapper() {
        // With this constructor crmPerson stays null and the card list is empty, so getCrmPerson
        // returns null and both card getters return empty results.
        crmPerson = null;
        cards = Lists.newArrayList();
    }

    /**
     * Инициализирует внутренние данные переданым {@link CrmPerson}
     *
     * @param crmPerson
     */
    public CrmPersonWrapper(@org.jetbrains.annotations.NotNull CrmPerson crmPerson) {
        this.crmPerson = crmPerson;
        cards = Lists.newLinkedList();
        // Wraps each card once, in the order the person returns them; the list is not rebuilt
        // later, so cards added to the person afterwards do not appear here.
        for (CrmCard card : crmPerson.getCards()) {
            cards.add(new CrmCardWrapper(card));
        }
    }

    /**
     * Возвращает собственно {@link CrmPerson}
     *
     * @return {@link CrmPerson}
     */
    @org.jetbrains.annotations.NotNull
    public CrmPerson getCrmPerson() {
        return crmPerson;
    }

    /**
     * Возвращает {@link CrmUserWrapper} связную по реализации к текущему {@link CrmPerson}
     *
     * @return user wrapper
     */
    @Nullable
    public CrmUserWrapper getUser() {
        return user;
    }

    /**
     * Вставляет {@link CrmUserWrapper} в контекст текущего экземпляра
     *
     * @param user {@link CrmUserWrapper}
     */
    public void setUser(@Nullable CrmUserWrapper user) {
        this.user = user;
    }

    /**
     * Возвращает все {@link CrmCardWrapper} ссылающиеся на {@link CrmCard} относительно текущего
     * {@code CrmPerson} заданый при инициализации
     *
     * @return карты относящиеся к текущему {@code CrmPerson}
     */
    @org.jetbrains.annotations.NotNull
    public ImmutableCollection<CrmCardWrapper> getCards() {
        // Copies on each call, so callers cannot change the internal list, and later calls do not
        // change a copy already returned.
        return ImmutableList.copyOf(cards);
    }

    /**
     * Возвращает все {@link CrmCardWrapper} как карту по ключу, который состоит
     * из {@link resto.db.Guid идентификатора} {@link CrmCard} которое лежит
     * внутри {@link CrmCardWrapper обертки}
     * <p>
     * Это не {@code Multimap} так как этого быть недолжно, ключ должен ссылаться на
     * уникальную карту (нарушение - нарушение)
     *
     * @return карты связанные с {@code CrmPerson} экземпляра обертки по их идентификаторам
     */
    public Map<Guid, CrmCardWrapper> getCardsByIds() {
        // Guava's uniqueIndex throws IllegalArgumentException if two wrappers hold cards with the
        // same id, for example two wrappers around card ids g1, g1. It returns an immutable map in
        // list order.
        return Maps.uniqueIndex(cards, new Function<CrmCardWrapper, Guid>() {
            @Override
            public Guid apply(CrmCardWrapper input) {
                return input.getCrmCard().getId();
            }
        });
    }

    /**
     * Неизменяемый {@link CrmPerson}.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final CrmPerson crmPerson;

    /**
     * Ссылка на обёртку пользователя.
     */
    @Nullable
    private CrmUserWrapper user;

    /**
     * Список оберток {@link CrmCard} с соответствующей инициализацией {@link CrmCard}.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<CrmCardWrapper> cards;
}
