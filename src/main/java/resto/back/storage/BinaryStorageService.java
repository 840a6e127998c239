/*
 * Exposes a remote "storage" service that keeps binary blobs as DataItem rows, each reachable by a
 * generated Guid or by an optional external uri. Data arrives and leaves as base64 text: writes
 * decode it to bytes, and reads encode the bytes back into a DataItemDTO. On save, a uri is first
 * resolved to an existing id, and the blob is then updated in place or inserted as a new row. On
 * update, the original created info is kept and the modified info is stamped from the current
 * terminal session. Info-only loads project just the id, uri and audit columns, so the stored
 * bytes are never read.
 */
package resto.back.storage;

import java.util.Date;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.Base64Encoder;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "storage")
public class BinaryStorageService {

    public static final RestoLogger LOG = RestoLogger.getLogger(BinaryStorageService.class);

    /**
     * Projects only the id of the first row whose uri matches, and returns null when no row
     * matches. The uri column is indexed but not unique, so setMaxResults(1) picks a single row.
     */
    @Nullable
    private static Guid getDataItemId(String uri) {
        List<?> results = HibernateSession.get().createCriteria(DataItem.class)
                .add(DataItem.URI.isEqualTo(uri))
                .setProjection(Entity.ID.value())
                .setMaxResults(1)
                .list();
        if (results == null || results.isEmpty()) {
            return null;
        } else {
            return (Guid) results.get(0);
        }
    }

    /**
     * The stored bytes are left out of the projection, and columns are read back by position. The
     * order of the projection list must therefore match the cols indices used below. The result is
     * a detached partial copy, not a managed entity.
     */
    @Nullable
    private static DataItem getDataInfo(Criterion cond) {
        List<?> results = HibernateSession.get().createCriteria(DataItem.class)
                .add(cond)
                .setProjection(Projections.projectionList()
                        .add(Entity.ID.value())
                        .add(DataItem.URI.value())
                        .add(DataItem.DATE_CREATED.value())
                        .add(DataItem.USER_CREATED.value())
                        .add(DataItem.DATE_MODIFIED.value())
                        .add(DataItem.USER_MODIFIED.value()))
                .setMaxResults(1)
                .list();
        if (results == null || results.isEmpty()) {
            return null;
        } else {
            Object[] cols = (Object[]) results.get(0);
            // Passing null data makes the DataItem constructor store an empty array, so the DTO
            // built from this object is not derived from the stored bytes.
            DataItem dataItem = new DataItem((Guid) cols[0], (String) cols[1], null);
            dataItem.setCreatedInfo(new OperationInfo((Date) cols[2], (User) cols[3]));
            dataItem.setModifiedInfo(new OperationInfo((Date) cols[4], (User) cols[5]));
            return dataItem;
        }
    }

    @Nullable
    private static DataItem getDataInfo(String uri) {
        return getDataInfo(DataItem.URI.isEqualTo(uri));
    }

    @Nullable
    private static DataItem getDataInfo(Guid id) {
        return getDataInfo(Entity.ID.isEqualTo(id));
    }

    /**
     * Copies id, uri and both audit infos unchanged and turns the bytes into base64 text. The null
     * check leaves data null only if getData ever returns null.
     */
    private static DataItemDTO convertToStorageDataItem(DataItem dataItem) {
        String data = null;
        if (dataItem.getData() != null) {
            data = Base64Encoder.bytesToBase64String(dataItem.getData());
        }
        DataItemDTO result = new DataItemDTO(dataItem.getId(), dataItem.getUri(), data);
        result.setCreatedInfo(dataItem.getCreatedInfo());
        result.setModifiedInfo(dataItem.getModifiedInfo());
        return result;
    }

    /**
     * For a new item, created info and modified info both come from the same current terminal
     * session.
     */
    private static void insert(Guid id, String uri, String data) {
        insertOrUpdate(id, uri, TerminalSessionImpl.getOperationInfo(), data);
    }

    /**
     * Serves both the insert and the update path. merge copies this detached object's state onto
     * the row with the same id, or creates the row if none exists. flush sends the write to the
     * database right away, inside the current transaction.
     */
    private static void insertOrUpdate(Guid id, String uri, OperationInfo created, String data) {
        DataItem dataItem = new DataItem(id, uri, Base64Encoder.base64StringToBytes(data));
        dataItem.setCreatedInfo(created);
        dataItem.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        HibernateSession.get().merge(dataItem);
        HibernateSession.get().flush();
    }

    /**
     * Загрузает данные из файлового хранилища по идентификатору
     *
     * @param uri внешний идентификатор в хранилище
     * @return данные или null, если с таким идентификатором данных не найдено
     */
    @Op
    @UsesDB
    public static @Nullable DataItemDTO load(@Arg("uri") String uri) {
        // Unlike loadInfo, this reads the whole entity, including the bytes.
        Guid id = getDataItemId(uri);
        if (id == null) {
            return null;
        }
        DataItem dbDataItem = HibernateUtil.getById(DataItem.class, id);
        if (dbDataItem == null) {
            return null;
        }
        return convertToStorageDataItem(dbDataItem);
    }

    /**
     * Загрузает данные из файлового хранилища по идентификатору
     *
     * @param id идентификатор в хранилище
     * @return данные, если данных с таким идентификатором нет, будет исключение
     */
    @UsesDB
    public static DataItemDTO loadById(Guid id) {
        // Unlike load, a missing item raises RestoException instead of returning null.
        DataItem dbDataItem = HibernateUtil.getById(DataItem.class, id);
        if (dbDataItem == null) {
            throw RestoException.format("Cannot find data item with id %s", id);
        }
        return convertToStorageDataItem(dbDataItem);
    }

    /**
     * Загрузает информацию о данных из файлового хранилища по внешнему идентификатору
     *
     * @param uri внешний идентификатор в хранилище
     * @return информация о данных или null, если данных с таким идентификатором нет
     */
    @Op
    @UsesDB
    public static @Nullable DataItemDTO loadInfo(@Arg("uri") String uri) {
        DataItem dbDataItem = getDataInfo(uri);
        if (dbDataItem == null) {
            return null;
        }
        return convertToStorageDataItem(dbDataItem);
    }

    /**
     * Загрузает информацию о данных из файлового хранилища по идентификатору
     *
     * @param id идентификатор в хранилище
     * @return информация о данных, если данных с таким идентификатором нет, будет исключение
     */
    @UsesDB
    public static DataItemDTO loadInfoById(@Arg("id") Guid id) {
        // Reads metadata only; the DTO's data does not contain the stored bytes.
        DataItem dbDataItem = getDataInfo(id);
        if (dbDataItem == null) {
            throw RestoException.format("Cannot find data item with id %s", id);
        }
        return convertToStorageDataItem(dbDataItem);
    }

    /**
     * Сохраняет данные в файловое хранилище.
     *
     * @param uri  внешний идентификатор в хранилище.
     *             <ul>
     *             <li> Если uri не задан, то будут созданы новые данные. </li>
     *             <li> Если uri задан и в хранилище есть данные с таким uri, то они будут перезаписаны. </li>
     *             <li> Если uri задан и в хранилище нет данных с таким uri, то они будут созданы. </li>
     *             </ul>
     * @param data данные
     * @return идентификатор сохранённых данных
     */
    @Op
    @UsesDB(write = true)
    public static Guid save(@Arg("uri") String uri, @Arg("data") String data) {
        // Example: save("a", d) with an existing row X returns X and keeps uri "a". With no such
        // row it creates a new Guid under uri "a". save("  ", d) fails hasText, and always creates
        // a new row with a null uri.
        if (StringUtils.hasText(uri)) {
            Guid itemId = getDataItemId(uri);
            if (itemId != null) {
                update(itemId, data);
                return itemId;
            }
        } else {
            // A blank or whitespace-only uri is stored as null, so that item can afterwards be
            // reached only by its id.
            uri = null;
        }

        Guid id = Guid.next();
        insert(id, uri, data);
        return id;
    }

    /**
     * Обновляет данные в файловом хранилище
     *
     * @param id   идентификатор в хранилище
     * @param data данные
     */
    @UsesDB(write = true)
    public static void update(Guid id, String data) {
        // The metadata is read first so the uri and the original created info survive the rewrite;
        // only the bytes and the modified info change. An unknown id throws before anything is
        // written.
        DataItem info = getDataInfo(id);
        if (info == null) {
            throw RestoException.format("Cannot find data item with id %s", id);
        }
        insertOrUpdate(id, info.getUri(), info.getCreatedInfo(), data);
    }

    /**
     * Удаляет данные из файлового хранилища.
     * <p> Если с таким uri нет данных, ничего не произойдет. </p>
     *
     * @param uri внешний идентификатор в хранилище
     */
    @Op
    @UsesDB(write = true)
    public static void delete(@Arg("uri") String uri) {
        // An unknown uri is a silent no-op. If several rows share the uri, only the one found
        // first is removed.
        Guid id = getDataItemId(uri);
        if (id != null) {
            deleteById(id);
        }
    }

    /**
     * Удаляет данные из файлового хранилища.
     *
     * @param id идентификатор в хранилище
     */
    @UsesDB(write = true)
    public static void deleteById(Guid id) {
        HibernateUtil.deleteById(DataItem.class, id, false);
    }
}
