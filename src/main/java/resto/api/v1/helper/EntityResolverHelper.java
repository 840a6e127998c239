/*
 * Turns ids, codes and other keys from API requests into loaded entities or documents, and turns a
 * missing, ambiguous or invalid reference into an exception meant to be shown to the client. Every
 * lookup goes through services taken from RestoServiceLocator: mostly EntityManager, plus a few
 * DAOs for searching by code, article or number. Most resolvers take an optional UUID and an
 * optional code. Some give the id priority and some give the code priority, so each method states
 * its own rule. The class keeps no state of its own, so the methods can be called in any order.
 */
package resto.api.v1.helper;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.api.DisplayableApiException;
import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.employees.AttendanceType;
import resto.back.employees.ScheduleType;
import resto.back.employees.dao.UsersDao;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.dao.LoadedAccountsStoresDao;
import resto.back.store.dao.LoadedProductsDao;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.edi.systems.EdiSystem;
import resto.edi.systems.EdiSystemType;
import resto.front.User;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;

public class EntityResolverHelper {
    /**
     * Parses the id text first. Text that is not a valid id is rejected with HTTP 400 as plain
     * text naming the class, before any cache lookup. A valid id that matches no entity is
     * reported by the Guid overload as a DisplayableApiException instead.
     */
    @NotNull
    public static <T extends CachedEntity> T resolveCachedEntity(@NotNull final Class<T> cls,
                                                                 @NotNull final String idStr) throws WebApplicationException {
        final Guid id = Guid.parseUUID(idStr);
        if (id == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).type("text/plain; charset=UTF-8").entity(String.format("Malformed %s id: '%s'", cls.getSimpleName(), idStr)).build());
        }
        return resolveCachedEntity(cls, id);
    }

    /**
     * Разрешение сущности в конкретном объекте класса, поддерживающего кеширование
     *
     * @param cls Класс определённой сущности
     * @return resto.CachedEntity объект указанной сущности
     * @throws WebApplicationException
     */
    @NotNull
    public static <T extends CachedEntity> T resolveCachedEntity(@NotNull final Class<T> cls,
                                                                 @NotNull final UUID uuid) throws WebApplicationException {
        // Converts the UUID to a Guid and delegates, so a missing entity gives the same
        // DisplayableApiException as the other overloads.
        return resolveCachedEntity(cls, Guid.parseUUID(uuid));
    }

    @NotNull
    public static <T extends CachedEntity> T resolveCachedEntity(@NotNull final Class<T> cls,
                                                                 @NotNull final Guid id) throws WebApplicationException {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final T entity = em.get(cls, id);
        if (entity == null) {
            throw new DisplayableApiException(String.format("%s entity with id '%s' not found", cls.getSimpleName(), id));
        }

        return entity;
    }

    /**
     * Unlike resolveCachedEntity, a missing entity here is not an error: the caller gets null and
     * must check for it.
     */
    @Nullable
    public static <T extends CachedEntity> T getEntityById(@NotNull final Class<T> cls, @NotNull final UUID id) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.get(cls, Guid.fromUUID(id));
    }

    /**
     * Each id is resolved strictly, so one malformed or unknown id ends the whole stream with an
     * exception. An empty input collection gives null, not an empty list.
     */
    @Nullable
    public static <T extends CachedEntity> List<T> resolveCachedEntitiesToNull(@NotNull final Class<T> cls,
                                                                               @NotNull final Collection<String> collectionIdStr) {
        final List<T> result =
                collectionIdStr.stream()
                        .map(idStr -> resolveCachedEntity(cls, idStr))
                        .collect(Collectors.toList());
        return result.isEmpty() ? null : result;
    }

    /**
     * A null collection gives null, but an empty collection gives an empty list. This differs from
     * resolveCachedEntitiesToNull, which turns an empty result into null.
     */
    @Nullable
    public static <T extends CachedEntity> List<T> resolveCachedEntities(@NotNull final Class<T> cls,
                                                                         @Nullable final Collection<String> collectionIdStr) {
        return collectionIdStr == null ?
                null :
                collectionIdStr.stream()
                        .map(idStr -> resolveCachedEntity(cls, idStr))
                        .collect(Collectors.toList());


    }

    /*
     * Resolve Account. If code and id are not null then id has stronger priority else code is used
     */
    @NotNull
    public static Account resolveAccount(@Nullable final UUID accountId,
                                         @Nullable final String accountCode,
                                         @Nullable Account defaultValue) throws RestoException {
        // Lookup order is id, then code, then defaultValue. Every branch either returns an account
        // or throws, so the @NotNull contract holds even when defaultValue is null.
        final LoadedAccountsStoresDao storesDao = RestoServiceLocator.get(LoadedAccountsStoresDao.class);
        final Account result;
        if (accountId != null) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            final Account account = em.get(Account.class, Guid.fromUUID(accountId));
            if (account != null) {
                // When both id and code are given, they must refer to the same account. A blank
                // code is ignored here, so the account found by id alone is accepted.
                if (StringUtils.hasText(accountCode) && !accountCode.equals(account.getCode())) {
                    throw new DisplayableApiException(
                            String.format(
                                    "Account with provided ID %s has code %s, but provided code is %s",
                                    accountId,
                                    account.getCode(),
                                    accountCode
                            )
                    );
                }
                return account;
            } else {
                throw new DisplayableApiException(
                        String.format(
                                "No account with ID %s found",
                                accountId
                        )
                );
            }
        } else if (StringUtils.hasText(accountCode)) {
            // The code must match exactly one account. Zero matches and several matches are both
            // rejected, so a code shared by several accounts can never be picked arbitrarily.
            final Set<Account> accountsByCode = storesDao.getAccountsByCode(accountCode);
            if (accountsByCode.size() > 1) {
                throw new DisplayableApiException(
                        String.format(
                                "Multiple accounts with code %s found",
                                accountCode
                        )
                );
            } else if (accountsByCode.isEmpty()) {
                throw new DisplayableApiException(String.format(
                        "No account with code %s found",
                        accountCode
                ));
            } else {
                result = accountsByCode.iterator().next();
            }
        } else if (defaultValue == null) {
            throw new DisplayableApiException("Account not specified and no default account applicable");
        } else result = defaultValue;
        return result;
    }


    @Nullable
    public static Conception resolveConception(@Nullable final UUID conceptionId,
                                               @Nullable final String conceptionCode) throws RestoException {
        // Unlike resolveAccount, an id with no matching conception is not an error: em.get returns
        // null and that null is returned. Giving neither an id nor a non-blank code also yields
        // null.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Conception result;
        if (conceptionId != null) {
            result = em.get(Conception.class, Guid.fromUUID(conceptionId));
        } else if (StringUtils.hasText(conceptionCode)) {
            // Scans every conception from em.getAll and compares codes exactly. Empty and
            // duplicate codes are then handled the same way as for accounts.
            final Collection<Conception> conceptionsByCode = em.getAll(Conception.class).stream().filter(conception -> {
                return conceptionCode.equals(conception.getCode());
            }).collect(Collectors.toList());
            if (conceptionsByCode.size() > 1) {
                throw new DisplayableApiException(
                        String.format(
                                "Multiple conceptions with code %s found",
                                conceptionCode
                        )
                );
            } else if (conceptionsByCode.isEmpty()) {
                throw new DisplayableApiException(String.format(
                        "No conception with code %s found",
                        conceptionCode
                ));
            } else {
                result = conceptionsByCode.iterator().next();
            }
        } else result = null;
        return result;
    }

    @Nullable
    public static AttendanceType resolveAttendanceType(@Nullable final UUID attendanceTypeId,
                                                       @Nullable final String attendanceTypeCode) {
        // Only when both arguments are null is the result null. An empty code string is not
        // treated as absent and goes on to the code search below.
        if (attendanceTypeId == null && attendanceTypeCode == null)
            return null;
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (attendanceTypeId != null) {
            AttendanceType attendanceType = em.get(AttendanceType.class, Guid.fromUUID(attendanceTypeId));
            if (attendanceType == null)
                throw new DisplayableApiException(String.format("Cannot find attendance type by id %s", attendanceTypeId));
            else
                return attendanceType;
        } else {
            // Matches the code against getNotationLocal of non-deleted attendance types. The
            // switch makes a unique match the only success: zero matches and several matches both
            // throw, and the duplicates are listed in the message.
            final Collection<AttendanceType> attendanceTypes = em.getAllNotDeletedCopy(AttendanceType.class).stream()
                    .filter(type -> type.getNotationLocal().equals(attendanceTypeCode)).collect(Collectors.toList());
            switch (attendanceTypes.size()) {
                case 0:
                    throw new DisplayableApiException(String.format("Attendance type with code %s not found", attendanceTypeCode));
                case 1:
                    return attendanceTypes.iterator().next();
                default:
                    throw new DisplayableApiException(String.format("Too many attendance types with code %s found: %s", attendanceTypeCode, attendanceTypes));
            }
        }
    }

    @NotNull
    public static ScheduleType resolveScheduleType(@Nullable final UUID scheduleTypeId,
                                                   @Nullable final String scheduleTypeCode) {
        // Works like resolveAttendanceType, but has no early return for empty input. With neither
        // argument given, control falls into the code search with a null code.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (scheduleTypeId != null) {
            final ScheduleType scheduleType = em.get(ScheduleType.class, Guid.fromUUID(scheduleTypeId));
            if (scheduleType == null)
                throw new DisplayableApiException(String.format("Cannot find schedule type by id %s", scheduleTypeId));
            else
                return scheduleType;
        } else {
            final Collection<ScheduleType> scheduleTypes = em.getAllNotDeletedCopy(ScheduleType.class)
                    .stream()
                    .filter(type -> type.getNotationLocal().equals(scheduleTypeCode)).collect(Collectors.toList());
            switch (scheduleTypes.size()) {
                case 0:
                    throw new DisplayableApiException(String.format("Schedule type with code %s not found", scheduleTypeCode));
                case 1:
                    return scheduleTypes.iterator().next();
                default:
                    throw new DisplayableApiException(String.format("Too many Schedule types with code %s found: %s", scheduleTypeCode, scheduleTypes));
            }
        }
    }

    @NotNull
    public static EdiSystem resolveEdiSystem(@NotNull final Guid ediSystemId) {
        // The sender must exist and must be of type EXTERNAL_EDI_SYSTEM. A system of any other
        // type is rejected even though its id is valid.
        final EdiSystem ediSystem = RestoServiceLocator.get(EntityManager.class).get(EdiSystem.class, ediSystemId);
        if (ediSystem == null) {
            throw new DisplayableApiException(String.format("Failed to find sender by id: %s", ediSystemId));
        }
        if (ediSystem.getSystemType() != EdiSystemType.EXTERNAL_EDI_SYSTEM) {
            throw new DisplayableApiException(String.format("Sender is not external: %s", ediSystemId));
        }
        return ediSystem;
    }

    @NotNull
    public static Product resolveProduct(
            @Nullable final UUID productId,
            @Nullable final String productArticle,
            boolean supplier) {
        // Tries the id first and falls back to the article whenever the id is absent or matches
        // nothing. A stale id combined with a valid article still resolves by article.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final LoadedProductsDao productsDao = RestoServiceLocator.get(LoadedProductsDao.class);

        Product product = null;
        if (productId != null) {
            product = em.get(Product.class, Guid.parseUUID(productId));
        }
        if (product == null && StringUtils.hasText(productArticle)) {
            try {
                // The supplier flag is passed through to the DAO unchanged. A checked
                // RestoException from the article search is rethrown as an unchecked
                // DisplayableException that keeps the original message and cause.
                product = productsDao.getProductByArticleNum(productArticle, supplier);
            } catch (RestoException e) {
                throw new DisplayableException(e.getMessage(), e);
            }
        }
        // Reached when neither key produced a product. This includes the case of no id together
        // with a null or blank article.
        if (product == null)
            throw exceptionProductNotFound(productArticle, productId);
        return product;
    }

    /**
     * Reports a missing product as HTTP 409 with a plain-text body that names both keys, which may
     * print as null.
     */
    private static WebApplicationException exceptionProductNotFound(@Nullable String productArticle, @Nullable UUID productId) {
        return new WebApplicationException(Response.status(Response.Status.CONFLICT)
                .type("text/plain; charset=UTF-8")
                .entity(String.format("Product is not found neither by id=%s nor by article=%s", productId, productArticle))
                .build()
        );
    }

    @Nullable
    public static Container resolveProductContainer(
            @NotNull final Product product,
            @Nullable final UUID containerId,
            @Nullable final String containerCode) throws WebApplicationException {
        // Null is returned only when both keys are absent. An empty code string is non-null and is
        // therefore still looked up with getContainerByNum.
        if (containerId == null && containerCode == null)
            return null;

        Container container = null;
        // The id is tried first and the code second, and both search only the given product's
        // containers. A container of another product is not found even if its id is valid.
        if (containerId != null)
            container = product.getContainerById(Guid.fromUUID(containerId));
        if (container == null && containerCode != null)
            container = product.getContainerByNum(containerCode);
        // The message lists the product's valid containers so the caller can correct the request.
        if (container == null)
            throw new DisplayableApiException(
                    String.format("Product container is not found neither by id=%s nor by code=%s. Valid containers of '%s' are: %s",
                            containerId, containerCode, product.getName(), product.getContainers()));
        return container;
    }

    /**
     * Get store by its id or code
     *
     * @param storeId department specific store id
     * @param storeCode department specific store code
     * @return resolved store or null if input data is null
     */
    @Nullable
    public static Store resolveStoreNullable(@Nullable final UUID storeId,
                                             @Nullable final String storeCode) {
        // An id or a non-blank code is enough to delegate. From that point the strict rules of
        // resolveStore apply, so a reference that is given but bad still throws rather than
        // returning null.
        if ((storeId != null) || StringUtils.hasText(storeCode)) {
            return resolveStore(storeId, storeCode);
        } else {
            return null;
        }
    }

    /**
     * Get store by its id or code
     *
     * @param storeId department specific store id
     * @param storeCode department specific store code
     * @return resolved store
     */
    @NotNull
    public static Store resolveStore(@Nullable final UUID storeId,@Nullable final String storeCode) throws DisplayableApiException {
        // The code takes priority over the id, which is the reverse of resolveAccount. When a
        // non-blank code is present, the id is ignored completely.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        LoadedAccountsStoresDao storesDao = RestoServiceLocator.get(LoadedAccountsStoresDao.class);
        Store store;
        if (StringUtils.hasText(storeCode)) {
            // The code must match exactly one store. On this path the department check further
            // down is not run.
            final Set<Store> storesByCode = storesDao.getStoresByCode(storeCode);
            if (storesByCode.size() > 1) {
                throw new DisplayableApiException(
                        String.format(
                                "Multiple stores with code %s found",
                                storeCode
                        )
                );
            } else if (storesByCode.isEmpty()) {
                throw new DisplayableApiException(String.format("No store with code %s found", storeCode));
            } else {
                store = storesByCode.iterator().next();
            }
        } else {
            if (storeId != null) {
                // Here the id is turned into a Guid with Guid.parseUUID.
                store = em.get(Store.class, Guid.parseUUID(storeId));
                if (store == null) {
                    throw new DisplayableApiException(String.format("No store with id %s found", storeId));
                }
            } else {
                throw new DisplayableApiException("No store id or code listed or store id is malformed");
            }
            // Outside a chain server, a store found by id must belong to the current server's RMS
            // department. For example, a store of department B requested on a server for
            // department A is rejected, and the message names both departments.
            if (!ServerInstance.isChain()) {
                Guid currentRMSDepartmentId = ServerInstance.getCurrent().getRmsDepartment().getId();
                Guid storeDepartmentId = store.getDepartment().getId();
                if (!Objects.equals(currentRMSDepartmentId, storeDepartmentId)) {
                    throw new DisplayableApiException(
                            String.format(
                                    "Store %s(%s) belongs to department %s(%s). Current RMS server department is %s",
                                    store.getName(),
                                    store.getId(),
                                    store.getDepartment().getName(),
                                    store.getDepartment().getId(),
                                    ServerInstance.getCurrent().getRmsDepartment()
                            )
                    );
                }
            }
        }
        return store;
    }

    @Nullable
    public static User resolveCounteragentUser(@Nullable UUID counteragentId, @Nullable String counteragentCode, @Nullable Store defaultStore) {
        // The id is tried first and the code second, with no fallback between them. A missing user
        // is not an error: null is returned and no store checks run.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final User counteragent;
        if (counteragentId != null) {
            counteragent = em.get(User.class, Guid.fromUUID(counteragentId));
        } else if (StringUtils.hasText(counteragentCode)) {
            final UsersDao usersDao = RestoServiceLocator.get(UsersDao.class);
            counteragent = usersDao.getUserByCode(counteragentCode);
        } else counteragent = null;
        // A user that represents a store needs extra checks. Exactly one non-deleted store must
        // name this user as its representative supplier. Zero or several such stores throw a plain
        // RestoException.
        if (counteragent != null && counteragent.isRepresentsStore()) {
            final Collection<Store> storesByRepresentativeUser = em.getAllNotDeletedCopy(Store.class)
                    .stream()
                    .filter(s -> counteragent.equals(s.getRepresentativeSupplier()))
                    .collect(Collectors.toList());
            if (storesByRepresentativeUser.size() > 1) {
                throw RestoException.format(
                        "User represents multiple stores: %s, %s",
                        counteragent,
                        storesByRepresentativeUser
                );
            } else if (storesByRepresentativeUser.isEmpty()) {
                throw RestoException.format("User represents store, but no linked store found: %s", counteragent);
            } else {
                // For an internal transfer to a store-representing user, the document's source
                // store must be given and must be flagged for internal transfers.
                if (defaultStore == null) {
                    throw new DisplayableApiException(
                            String.format(
                                    "Document must define defaultStore for internal transfer to %s",
                                    counteragent
                            )
                    );
                }
                if (!defaultStore.isUsedForInternalTransfers()) {
                    throw new DisplayableApiException(
                            String.format(
                                    "defaultStore is not used for internal transfer to %s",
                                    counteragent
                            )
                    );
                }
                // The target store must be in a different department from the source store. A
                // transfer within one department is refused. Note that the method returns the
                // user, not the target store.
                final Store targetStore = storesByRepresentativeUser.iterator().next();
                final DepartmentEntity targetDepartment = targetStore.getDepartment();
                final DepartmentEntity sourceDepartment = defaultStore.getDepartment();
                if (sourceDepartment.equals(targetDepartment)) {
                    throw new DisplayableApiException(
                            String.format(
                                    "Target store %s represented by %s must not relate to source department %s",
                                    targetStore,
                                    counteragent,
                                    sourceDepartment
                            )
                    );
                }
            }
        }
        return counteragent;
    }

    @Nullable
    public static Set<DepartmentEntity> resolveDepartmentSetByCodes(@Nullable final Set<String> codes) {
        // Compares each non-deleted department's getDepartmentId with the given codes. Codes that
        // match nothing are silently skipped, so {"A","X"} with only A known gives a one-element
        // set. A null input gives null, and an empty set gives an empty set.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (codes != null) {
            final Set<DepartmentEntity> departments = Sets.newHashSet();
            for (DepartmentEntity department : em.getAllNotDeletedCopy(DepartmentEntity.class)) {
                if (codes.contains(department.getDepartmentId())) {
                    departments.add(department);
                }
            }
            return departments;
        }
        return null;
    }
    @Nullable
    public static DepartmentEntity resolveDepartmentByCode(@Nullable final String code) {
        // A null code gives null. Otherwise exactly one non-deleted department must carry the
        // code. Zero matches and several matches throw the same message, which lists the matches
        // found.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (code != null) {
            final Set<DepartmentEntity> departments = Sets.newHashSet();
            for (DepartmentEntity department : em.getAllNotDeletedCopy(DepartmentEntity.class)) {
                if (Objects.equals(code, department.getDepartmentId())) {
                    departments.add(department);
                }
            }
            if (departments.size() == 1) {
                return departments.iterator().next();
            } else {
                throw new DisplayableApiException(String.format("No unique department with code %s found: %s", code, departments));
            }
        }
        return null;
    }

    @NotNull
    public static Set<DepartmentEntity> resolveDepartmentSetByIds(@NotNull final Collection<UUID> departmentIds) {
        // Each id goes through resolveCachedEntity, so one unknown id aborts the whole call.
        // Repeated ids collapse into one element because the result is collected into a Set.
        return departmentIds.stream()
                .map(id -> resolveCachedEntity(DepartmentEntity.class, id))
                .collect(Collectors.toSet());
    }

    @Nullable
    public static <TDoc extends AbstractDocument<?>>
    TDoc resolveSingleDocumentByNumber(@NotNull final DocumentType documentType,
                                       @Nullable final String documentNumber,
                                       @Nullable final Date dateIncoming,
                                       @NotNull DepartmentEntity department) {
        // Both the number and the date are required. Without them the method throws instead of
        // returning null, even though the return value is nullable.
        if ((!StringUtils.hasText(documentNumber)) || (dateIncoming == null)) {
            throw new DisplayableApiException(String.format("Cannot find document of type %s by number '%s' and date '%tF'", documentType, documentNumber, dateIncoming));
        }
        DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        // Candidates found by number are narrowed to those whose single department equals the
        // given department and whose incoming date falls on the same calendar day. For example,
        // 09:00 and 23:30 on the same day count as a match.
        Collection<AbstractDocument> documentsByNumber = documentsDao.getDocumentByNumber(documentType, documentNumber);
        Collection<AbstractDocument> existingDocuments = documentsByNumber.stream().filter(d ->
                Objects.equals(department, d.getSingleDepartment()) &&
                        compareDatesWithoutTime(dateIncoming, d.getDateIncoming())).collect(Collectors.toList());
        // More than one match is an error. The message takes the type from the first match and
        // includes the number of matches.
        if (existingDocuments.size() > 1) {
            throw new DisplayableApiException(
                    String.format(
                            "Multiple documents found with given type %s, number %s and date %s: %d",
                            existingDocuments.iterator().next().getType(),
                            documentNumber,
                            DateUtils.DATE_FORMAT.format(dateIncoming),
                            existingDocuments.size()
                    )
            );
        }
        // One match returns that document and no match returns null. The cast to TDoc is
        // unchecked, so the caller must choose a type that fits documentType.
        return (TDoc) (existingDocuments.size() == 1 ? existingDocuments.iterator().next() : null);
    }

    @NotNull
    public static <TDoc extends AbstractDocument<?>>
    TDoc resolveDocumentById(Class<TDoc> clazz, @NotNull UUID id) {
        // The class is passed to DocumentsDao along with the id. A null result is reported with
        // the class's simple name.
        final TDoc doc = RestoServiceLocator.get(DocumentsDao.class).getDocument(clazz, Guid.fromUUID(id));
        if (doc == null)
            throw new DisplayableApiException(String.format("Cannot find %s document by id %s.", clazz.getSimpleName(), id));
        else return doc;
    }

    /**
     * Compares only the calendar day, using DateUtils.toLocalDate on each side, so the time of day
     * never affects matching.
     */
    private static boolean compareDatesWithoutTime(Date date1, Date date2) {
        return DateUtils.toLocalDate(date1).equals(DateUtils.toLocalDate(date2));
    }

}
