/*
 * Registers a cash pay-out of one type, split as sums across one or more departments. addPayOut
 * rejects missing request fields and turns department ids into entities. validateAndAddPayOut then
 * checks the type, the departments, both accounts of the type and the counteragent, and gathers
 * soft failures into one PayOutResultDto. Only when none were found does
 * validateBusinessLogicAndAddPayOut check the payroll, the conception and the sums, and then post
 * the pay-out in a transaction. Missing fields, a wrong or deleted type, or a bad department set
 * on a single server throw; every other failure comes back as ERROR with its ErrorDto entries.
 */
package resto.api.v2.payInOut;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.ErrorCodesDto;
import resto.api.DisplayableApiException;
import resto.api.RestoPermissions;
import resto.api.util.media.DateProvider;
import resto.api.v1.helper.EntityResolverHelper;
import resto.api.v2.closedSessions.dto.ErrorDto;
import resto.api.v2.entities.dto.ResultStatus;
import resto.api.v2.payInOut.dto.PayOutResultDto;
import resto.api.v2.payInOut.dto.PayOutSettingsDto;
import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.accounting.AccountingService;
import resto.back.accounting.CounteragentType;
import resto.back.accounting.PayInOutType;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentStatus;
import resto.back.employees.payroll.Payroll;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.User;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;

/**
 * Every endpoint of this class takes and returns JSON and needs the CAN_AUTH_PAY_IN_OUT
 * permission.
 */
@Path("v2/payInOuts")
@Consumes("application/json; charset=UTF-8")
@Produces("application/json; charset=UTF-8")
@RestoPermissions(Permission.CAN_AUTH_PAY_IN_OUT)
public class PayInOutApiService {


    /**
     * The fields required here throw at once, before any lookup. Every later check reports its
     * failure inside the returned DTO instead.
     */
    @POST
    @Path("addPayOut")
    public static PayOutResultDto addPayOut(@NotNull PayOutSettingsDto settings) {
        if (settings.getPayOutTypeId() == null) {
            throw DisplayableException.error(RestoServerErrors.Error_empty_parameter, "payOutTypeId");
        }
        if (settings.getPayOutDate() == null) {
            throw DisplayableException.error(RestoServerErrors.Error_empty_parameter, "payOutDate");
        }
        if (settings.getDepartmentSumMap() == null || settings.getDepartmentSumMap().isEmpty()) {
            throw DisplayableException.error(RestoServerErrors.Error_empty_parameter, "departmentSumMap");
        }

        // Map keys are department ids from the request and values are their sums. Each id becomes
        // a cached Department entity so the later checks can compare entities.
        Map<DepartmentEntity, BigDecimal> departments = settings.getDepartmentSumMap().entrySet().stream().collect(
                Collectors.toMap(
                        entry -> EntityResolverHelper.resolveCachedEntity(Department.class, entry.getKey()),
                        Map.Entry::getValue
                ));

        return validateAndAddPayOut(settings, departments);
    }

    private static PayOutResultDto validateAndAddPayOut(PayOutSettingsDto settings, Map<DepartmentEntity, BigDecimal> departments) {
        // The type must be a PAYOUT type that is not deleted; otherwise an exception is thrown
        // before any result is built.
        PayInOutType type = EntityResolverHelper.resolveCachedEntity(PayInOutType.class, settings.getPayOutTypeId());
        if (type.getTransactionType() != TransactionType.PAYOUT) {
            throw new DisplayableApiException(
                    String.format("Expected PAYOUT transaction type, but was: %s",
                            type.getTransactionType().name())
            );
        }
        if(type.isDeleted()) {
            throw new DisplayableApiException(
                    String.format("PayOut type with id: %s, is deleted",
                            settings.getPayOutTypeId())
            );
        }

        // The result starts as SUCCESS, and addErrors flips it to ERROR the first time any check
        // returns errors.
        PayOutResultDto result = new PayOutResultDto(settings);
        result.setResult(ResultStatus.SUCCESS);

        // On a chain server any departments may be named, and deleted ones become errors. On a
        // single server, for example, a map with two entries, or with one entry that is not this
        // server's RMS department, throws; one entry for the current department passes.
        if (ServerInstance.isChain()) {
            addErrors(result, validateDeletedDepartments(departments.keySet()));
        } else {
            DepartmentEntity currentDepartment = ServerInstance.getCurrent().getRmsDepartment();
            if (departments.size() != 1 || !departments.keySet().contains(currentDepartment)) {
                throw new DisplayableApiException("departmentSumMap should contains only one current department id");
            }
        }

        final Account corrAccount = type.getAccount();
        final Account chiefAccount = type.getChiefAccount();
        // Both accounts are checked before anything uses them, so the null case becomes an
        // ACCOUNT_NOT_SPECIFIED error rather than a failure later on.
        addErrors(result, validateAccountNullable(corrAccount, "account"));
        addErrors(result, validateAccountNullable(chiefAccount, "chiefAccount"));
        User counteragent = null;
        // A type with counteragent NONE must not receive one. Any other type requires one, which
        // is resolved and then checked for deletion and for the matching role.
        if (type.getCounteragentType() == CounteragentType.NONE && settings.getCounteragent() != null) {
            addErrors(result, Collections.singleton(
                    new ErrorDto("Counteragent", ErrorCodesDto.COUNTERAGENT_NOT_ALLOWED))
            );
        }
        if (type.getCounteragentType() != CounteragentType.NONE) {
            if (settings.getCounteragent() == null) {
                addErrors(result, Collections.singleton(
                        new ErrorDto("Counteragent", ErrorCodesDto.COUNTERAGENT_NOT_SPECIFIED))
                );
            } else {
                counteragent = EntityResolverHelper.resolveCachedEntity(User.class, settings.getCounteragent());
                addErrors(result, validateCounteragentNullable(counteragent, type.getCounteragentType()));
            }
        }

        LocalDateTime ldt = DateUtils.toLocalDateTime(DateProvider.parseXsDate(settings.getPayOutDate()));
        // Only the calendar date is taken from payOutDate; the time of day is the server's clock
        // at the moment of the call.
        Date date = DateUtils.toDate(ldt.with(LocalTime.now())); // Сохраняем дату со временем

        // Если были ошибки в атрибутах, выплату не добавлять
        if (result.getResult() == ResultStatus.ERROR) {
            return result;
        }

        Collection<ErrorDto> errors = validateBusinessLogicAndAddPayOut(
                Objects.requireNonNull(chiefAccount, "chiefAccount is null in PayInOutType"),
                type,
                date,
                counteragent,
                Objects.requireNonNull(corrAccount, "account is null in PayInOutType"),
                departments,
                settings.getPayrollId() == null ? null : Guid.fromUUID(settings.getPayrollId()),
                settings.getComment()
        );

        if (errors.isEmpty()) {
            return result;
        }

        result.setResult(ResultStatus.ERROR);
        result.getErrors().addAll(errors);
        return result;
    }

    /**
     * Collects business-rule errors and posts the pay-out only if the list is still empty, so
     * nothing is written when any rule fails. An empty collection means the posting ran.
     */
    private static Collection<ErrorDto> validateBusinessLogicAndAddPayOut(
            @NotNull Account chiefAccount,
            @NotNull PayInOutType payInOutType,
            @NotNull Date date,
            @Nullable User counterAgent,
            @NotNull Account corrAccount,
            @NotNull Map<DepartmentEntity, BigDecimal> departmentSumMap,
            @Nullable Guid payrollId,
            @Nullable String comment
    ) {
        Collection<ErrorDto> result = new ArrayList<>();
        // A pay-out to an employees-liability account must name a payroll, and that payroll must
        // not be deleted. For other account types payrollId is not checked.
        if (corrAccount.getType() == AccountType.EMPLOYEES_LIABILITY) {
            if (payrollId == null) {
                result.add(new ErrorDto(corrAccount.getId().format(), ErrorCodesDto.PAYROLL_MISSED_FOR_ACCOUNT));
            } else {
                Payroll payroll = EntityResolverHelper.resolveCachedEntity(Payroll.class, payrollId);
                if (payroll.getStatus() == DocumentStatus.DELETED) {
                    result.add(new ErrorDto(payrollId.format(), ErrorCodesDto.PAYROLL_DELETED));
                }
            }
        }
        if (payInOutType.getConception() != null && payInOutType.getConception().isDeleted()) {
            result.add(new ErrorDto(Guid.formatUUID(payInOutType.getConception().getId()), ErrorCodesDto.CONCEPTION_DELETED));
        }
        // signum() != 1 catches zero as well as negative sums. For example, {A: 100, B: 0} keeps
        // B's 0, and the whole map gets one ONLY_POSITIVE_VALUES_ALLOWED error no matter how many
        // sums fail.
        List<BigDecimal> negativeSums = departmentSumMap.values().stream().filter(sum -> sum.signum() != 1).collect(Collectors.toList());
        if (!negativeSums.isEmpty()) {
            result.add(new ErrorDto("departmentSumMap", ErrorCodesDto.ONLY_POSITIVE_VALUES_ALLOWED));
        }
        if (result.isEmpty()) {
            // The posting runs inside runTransacted. The type supplies the cash-flow category and
            // conception, and the accounts, date, counteragent, payroll and comment come from the
            // checks above.
            RestoServiceLocator.get(EntityManager.class).runTransacted(
                    () -> AccountingService.addPayInOrOutByDepartments(
                            chiefAccount,
                            null,
                            payInOutType,
                            date,
                            counterAgent,
                            corrAccount,
                            departmentSumMap,
                            payInOutType.getCashFlowCategory(),
                            payInOutType.getConception(),
                            payrollId,
                            null,
                            comment
                    )
            );
        }
        return result;
    }

    /**
     * Merges one check's errors into the result. An empty collection leaves the status as it is,
     * so an earlier ERROR is never reset.
     */
    @NotNull
    private static PayOutResultDto addErrors(@NotNull PayOutResultDto result, @NotNull Collection<ErrorDto> errors) {
        if (errors.isEmpty()) {
            return result;
        }
        result.setResult(ResultStatus.ERROR);
        result.getErrors().addAll(errors);
        return result;
    }

    /**
     * Gives one DEPARTMENT_DELETED error per deleted department, keyed by its formatted id. When
     * no department is deleted, the list is empty.
     */
    private static @NotNull Collection<ErrorDto> validateDeletedDepartments(@NotNull Collection<DepartmentEntity> departments) {
        Collection<String> deletedDepartments = new HashSet<>();
        deletedDepartments.addAll(
                departments.stream()
                        .filter(PersistedEntity::isDeleted)
                        .map(department -> Guid.formatUUID(department.getId()))
                        .collect(Collectors.toSet())
        );
        return deletedDepartments.isEmpty() ? Collections.emptyList() : deletedDepartments.stream()
                .map(department -> new ErrorDto(department, ErrorCodesDto.DEPARTMENT_DELETED))
                .collect(Collectors.toList());
    }

    /**
     * A null account is reported by its field name, since it has no id, while a deleted account is
     * reported by its own formatted id.
     */
    private static @NotNull Collection<ErrorDto> validateAccountNullable(@Nullable Account account, String accountName) {
        if (account == null) {
            return Collections.singleton(new ErrorDto(accountName, ErrorCodesDto.ACCOUNT_NOT_SPECIFIED));
        }
        if (account.isDeleted()) {
            return Collections.singleton(new ErrorDto(Guid.formatUUID(account.getId()), ErrorCodesDto.ACCOUNT_DELETED));
        }
        return Collections.emptyList();
    }

    /**
     * Returns at most one error: deletion is checked first, then whether the user holds the role
     * the type requires. For example, a SUPPLIER type with a user who is not a supplier gives
     * COUNTERAGENT_TYPE_WRONG. Types other than CLIENT, SUPPLIER and EMPLOYEE pass every role
     * check.
     */
    private static @NotNull Collection<ErrorDto> validateCounteragentNullable(@NotNull User counteragent, CounteragentType type) {
        if (counteragent.isDeleted()) {
            return Collections.singleton(new ErrorDto(Guid.formatUUID(counteragent.getId()), ErrorCodesDto.COUNTERAGENT_DELETED));
        }

        if (type == CounteragentType.CLIENT && !counteragent.isClient()) {
            return Collections.singleton(new ErrorDto(Guid.formatUUID(counteragent.getId()), ErrorCodesDto.COUNTERAGENT_TYPE_WRONG));
        }

        if (type == CounteragentType.SUPPLIER && !counteragent.isSupplier()) {
            return Collections.singleton(new ErrorDto(Guid.formatUUID(counteragent.getId()), ErrorCodesDto.COUNTERAGENT_TYPE_WRONG));
        }

        if (type == CounteragentType.EMPLOYEE && !counteragent.isEmployee()) {
            return Collections.singleton(new ErrorDto(Guid.formatUUID(counteragent.getId()), ErrorCodesDto.COUNTERAGENT_TYPE_WRONG));
        }

        return Collections.emptyList();
    }
}
