/*
 * Builds time-sheet export documents by collecting schedule items, attendance entries and
 * accounting time-sheet rows into per-department item lists, then splitting each list into one
 * document per department and accounting date. getByFilter drives this: it runs loadSchedules,
 * loadAttedances and loadAccountingTimeSheet in that order against one shared map, and each of
 * them appends through getDepartmentItems, which creates a department's list on first use.
 * exportAttendancesForCom reuses the same two filter queries but hands their results to
 * AttendanceInfoForCOM, which pairs them, and then wraps the pairs as attendance documents.
 */
package resto.transfer.documents.time;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.reports.AttendanceInfoForDay;
import resto.back.employees.reports.EmployeeAttendancesInfoBuilder;
import resto.back.employees.reports.daysNightsAndDinners.AttendanceInfoForCOM;
import resto.back.employees.reports.daysNightsAndDinners.VirtualAttendance;
import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.replication.dao.ReplicationDao;
import resto.transfer.documents.DocumentExportFilter;
import resto.transfer.documents.ExternalDocument;
import resto.transfer.documents.ExternalDocumentType;
import resto.utils.DateInfo;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

/**
 * Time-sheet document for one department; the department and legal-person fields are filled once
 * in the public constructor and stay null when no department or legal person is available.
 */
@DataClass
public class ExternalEmployeeTimeSheetDocument extends ExternalDocument {

    private String jurPersonINN;
    private String jurPersonName;
    private String departmentId;
    private String departmentName;

    /**
     * Leaves all four department and legal-person fields null.
     */
    protected ExternalEmployeeTimeSheetDocument() {
        super();
    }

    public ExternalEmployeeTimeSheetDocument(DepartmentEntity departmentEntity, Date documentDate, String docNumber, Conception conception, Guid rmsDocumentId) {
        // The document type is always EMPLOYEE_TIME_ACCOUNTING, and the conception comes straight
        // from the caller (getByFilter passes null).
        super(ExternalDocumentType.EMPLOYEE_TIME_ACCOUNTING, new ExternalDocument.Header(
                documentDate, docNumber, false, true, rmsDocumentId, conception));
        // The department may be null because getDepartmentItems accepts a null map key, for
        // example an entry whose getDepartment returns null, so the whole block is skipped instead
        // of failing.
        if (departmentEntity != null) {
            this.departmentId = departmentEntity.getDepartmentId();
            this.departmentName = departmentEntity.getName();
            // The legal person is found through the corporate hierarchy of the department; when
            // there is none, the name and INN stay null while the department fields are still set.
            JurPerson jurPerson = CorporatedHierarchy.newInstanceFor(departmentEntity).getJurPerson();
            if (jurPerson != null) {
                this.jurPersonName = jurPerson.getName();
                this.jurPersonINN = jurPerson.getInn();
            }
        }
    }

    /**
     * Получение явок сотрудников, сопоставленных с расписанием и дневными/ночными периодами
     * @param filter - данные для фильтрации
     * @return явки в виде внешних документов
     */
    public static Collection<VirtualAttendanceExternalDocument> exportAttendancesForCom(DocumentExportFilter filter) {
        // Both loads use the same filter, so attendances and schedules cover the same departments
        // and the same date criterion on DATE_FROM.
        Collection<EmployeeAttendanceEntry> employeeAttendanceEntries = loadAttendancesByFilter(filter);
        Collection<EmployeeScheduleItem> employeeScheduleItems = loadScheduleByFilter(filter);
        return convertCollectionVirtualAttendancesToExternalDocuments(
                AttendanceInfoForCOM.getAttendancesAssociatedWithSchedulesAndDayNightPeriods(
                        employeeAttendanceEntries, employeeScheduleItems));
    }

    private static Collection<VirtualAttendanceExternalDocument> convertCollectionVirtualAttendancesToExternalDocuments(Collection<VirtualAttendance> attendances) {
        // Collections2.transform returns a live view, so the conversion function runs on every
        // access to an element rather than once, and changes to the source collection show
        // through.
        return Collections2.transform(attendances, VirtualAttendanceExternalDocument.FUNCTION_ARRAY_FROM_VITUAL_ATTENDANCES);
    }

    /**
     * Получение документов учета отработанного времени
     * @param filter - данные для фильтрации
     * @return документы учета рабочего времени по подразделениям и датам
     */
    @NotNull
    public static List<ExternalEmployeeTimeSheetDocument> getByFilter(@NotNull DocumentExportFilter filter) {
        // Shared accumulator keyed by department; because the loaders run in this order, each
        // department's list holds schedule items first, then attendance items, then accounting
        // rows.
        Map<DepartmentEntity, List<ExternalEmployeeTimeSheetItem>> lst = Maps.newHashMap();
        loadSchedules(lst, filter);
        loadAttedances(lst, filter);
        loadAccountingTimeSheet(lst, filter);
        List<ExternalEmployeeTimeSheetDocument> docs = Lists.newArrayList();
        // Один документ на каждую пару подразделение + учетная дата
        Map<DepartmentEntity, Map<DateInfo, ExternalEmployeeTimeSheetDocument>> dateDocs = Maps.newHashMap();
        for (Map.Entry<DepartmentEntity, List<ExternalEmployeeTimeSheetItem>> e : lst.entrySet()) {
            Map<DateInfo, ExternalEmployeeTimeSheetDocument> emap = dateDocs.get(e.getKey());
            if (emap == null) {
                emap = Maps.newHashMap();
                dateDocs.put(e.getKey(), emap);
            }
            // A new document is created on the first item seen for a date; later items with the
            // same date go into that document in list order, while the order of departments in the
            // result follows HashMap iteration and is not fixed.
            for (ExternalEmployeeTimeSheetItem item : e.getValue()) {
                DateInfo date = item.getAccountingDate();
                ExternalEmployeeTimeSheetDocument doc = emap.get(date);
                // The number is computed for every item but used only when a document is created;
                // its Guid is built from that same number.
                String docNumber = generateDocNumberDate(e.getKey(), date);
                if (doc == null) {
                    doc = new ExternalEmployeeTimeSheetDocument(
                            e.getKey(), date.toDate(), docNumber, null, Guid.named(docNumber));
                    emap.put(date, doc);
                    docs.add(doc);
                }
                // Items are appended directly to the inherited items collection of the document.
                doc.items.add(item);
            }
        }
        return docs;
    }

    private static void loadSchedules(@NotNull Map<DepartmentEntity, List<ExternalEmployeeTimeSheetItem>> lst, @NotNull DocumentExportFilter filter) {
        List<EmployeeScheduleItem> employeeSchedules = loadScheduleByFilter(filter);
        // Every schedule item becomes exactly one time-sheet item, with no check for completeness.
        for (EmployeeScheduleItem meal : employeeSchedules) {
            getDepartmentItems(lst, meal.getDepartment()).add(ExternalEmployeeTimeSheetItem.toExternalScheduleItem(meal));
        }
    }

    private static void loadAttedances(@NotNull Map<DepartmentEntity, List<ExternalEmployeeTimeSheetItem>> lst, @NotNull DocumentExportFilter filter) {
        List<EmployeeAttendanceEntry> employeeAttendances = loadAttendancesByFilter(filter);
        for (EmployeeAttendanceEntry meal: employeeAttendances) {
            // The department list is fetched before the checks, so a department can end up with an
            // empty list; getByFilter then creates no document for it.
            List<ExternalEmployeeTimeSheetItem> meals = getDepartmentItems(lst, meal.getDepartment());
            // One entry can yield up to two items, a confirmed one from dateFrom/dateTo and an
            // actual one from the personal session. Example: with unprocessed excluded, an entry
            // with dateFrom set, dateTo null and both session times set gives only the actual
            // item.
            if (meal.getDateFrom() != null && (filter.isIncludeUnprocessed() || meal.getDateTo() != null)) {
                meals.add(ExternalEmployeeTimeSheetItem.toExternalConfirmedAttedanceItem(meal));
            }
            if (meal.getPersonalSessionStart() != null && (filter.isIncludeUnprocessed() || meal.getPersonalSessionEnd() != null)) {
                meals.add(ExternalEmployeeTimeSheetItem.toExternalActualAttedanceItem(meal));
            }
        }
    }

    public static List<EmployeeAttendanceEntry> loadAttendancesByFilter(DocumentExportFilter filter) {
        Set<DepartmentEntity> departments = filter.getDepartmentsFilterIncludingStores();
        // The lambda runs the query for each part of the department set that PropertyUtil.split1
        // hands it, and the combined result is returned.
        List<EmployeeAttendanceEntry> employeeAttendances = PropertyUtil.split1(
                departments,
                departmentsPart -> {
                    TypedCriteria<EmployeeAttendanceEntry> attCrit =
                            TypedCriteria.forClass(EmployeeAttendanceEntry.class)
                                    .add(filter.getDateCriterion(
                                            EmployeeAttendanceEntry.DATE_FROM))
                                    .add(EmployeeAttendanceEntry.DEPARTMENT.isIn(departmentsPart));
                    // Without unprocessed entries, a row is kept when either end is set;
                    // loadAttedances then decides which of its two items that row produces.
                    if (!filter.isIncludeUnprocessed()) {
                        attCrit.add(
                                HibernateUtil.or(
                                        EmployeeAttendanceEntry.DATE_TO.isNotNull(),
                                        EmployeeAttendanceEntry.PERSONAL_SESSION_END.isNotNull()));
                    }
                    attCrit.addOrder(
                            EmployeeAttendanceEntry.DATE_FROM,
                            false);
                    return attCrit.list();
                });
        return employeeAttendances;
    }

    public static List<EmployeeScheduleItem> loadScheduleByFilter(DocumentExportFilter filter) {
        Set<DepartmentEntity> departments = filter.getDepartmentsFilterIncludingStores();
        List<EmployeeScheduleItem> eilist = PropertyUtil.split1(
                departments, departmentsPart -> {
                    // Same department and date conditions as the attendance query, but with no
                    // filter on unprocessed rows.
                    TypedCriteria<EmployeeScheduleItem> sisCrit =
                            TypedCriteria.forClass(EmployeeScheduleItem.class)
                                    .add(filter.getDateCriterion(EmployeeAttendanceEntry.DATE_FROM))
                                    .add(EmployeeAttendanceEntry.DEPARTMENT.isIn(departmentsPart));
                    sisCrit.addOrder(EmployeeAttendanceEntry.DATE_FROM, false);
                    return sisCrit.list();
                });
        return eilist;
    }

    private static void loadAccountingTimeSheet(
            @NotNull Map<DepartmentEntity, List<ExternalEmployeeTimeSheetItem>> lst,
            @NotNull DocumentExportFilter filter) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Если конец периода позже 22 часов, период продлевается на сутки
        Date dateTo = DateUtils.copyDate(filter.getDateTo());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTo);
        if (calendar.get(Calendar.HOUR_OF_DAY) > 22) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            dateTo = calendar.getTime();
        }
        final DateInterval dateFilter = new DateInterval(filter.getDateFrom(), dateTo);

        // Загружаются все имеющиеся сотрудники
        List<User> userList = new ArrayList<User>(em.getAll(User.class));
        EmployeeAttendancesInfoBuilder builder = new EmployeeAttendancesInfoBuilder(
                dateFilter, userList, null);
        // In a chain edition, rows are built per department, and only entries that are Department
        // instances get any; a null department filter means every department entity.
        if (EditionManager.INSTANCE.current().isChain()) {
            Set<DepartmentEntity> departments = filter.getDepartmentsFilterIncludingStores();
            if (departments == null) {
                departments = new HashSet<>(em.getAll(DepartmentEntity.class));
            }
            for (DepartmentEntity department : departments) {
                if (department instanceof Department) {
                    Map<User, List<AttendanceInfoForDay>> timeSheetItems =
                            builder.getEmployeeAttendanceInfosForDepartment(department);
                    addAccountingTimeSheetItems(lst, timeSheetItems, department);
                }
            }
        } else {
            // Otherwise the builder is asked with a null department and all rows are filed under
            // the RMS department from ReplicationDao.
            Map<User, List<AttendanceInfoForDay>> timeSheetItems =
                    builder.getEmployeeAttendanceInfosForDepartment(null);
            addAccountingTimeSheetItems(lst, timeSheetItems,
                    RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        }

    }

    private static void addAccountingTimeSheetItems(
            @NotNull Map<DepartmentEntity, List<ExternalEmployeeTimeSheetItem>> lst,
            Map<User, List<AttendanceInfoForDay>> timeSheetItems, DepartmentEntity department) {
        // Each per-day info of each user becomes one item, all filed under the single department
        // passed in.
        for (Map.Entry<User, List<AttendanceInfoForDay>> e : timeSheetItems.entrySet()) {
            for (AttendanceInfoForDay ainfo : e.getValue()) {
                getDepartmentItems(lst, department).add(
                        ExternalEmployeeTimeSheetItem.toExternalAccountingSheetItem(ainfo, e.getKey()));
            }
        }
    }

    @NotNull
    private static List<ExternalEmployeeTimeSheetItem> getDepartmentItems(
            @NotNull Map<DepartmentEntity, List<ExternalEmployeeTimeSheetItem>> lst,
            DepartmentEntity department) {
        // HashMap allows a null key, so a null department gets its own list like any other.
        List<ExternalEmployeeTimeSheetItem> meals = lst.get(department);
        if (meals == null) {
            meals = Lists.newArrayList();
            lst.put(department, meals);
        }
        return meals;
    }

}
