/*
 * Builds the package that this server sends to UOC. A public build method gets a new DTO from the
 * subclass's create(), fills the fields every package shares in the private create(forceImport),
 * and sets the package revision. It then hands the DTO to the subclass's collectEntities, which
 * adds entities above a starting revision. The static helpers list and getBatch are the shared
 * ways subclasses pick entities by revision. The remaining getters read settings and revision
 * state from beans in RestoServiceLocator.
 */
package resto.evoservices.uoc;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.Version;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionDao;
import resto.evoservices.uoc.dto.BaseServerUocDto;
import resto.evoservices.uoc.handshake.SettingsResponse;
import resto.licensing.LicenseService;
import resto.replication.ServerChangeSetHolder;
import resto.replication.dao.ReplicationDao;
import resto.scripts.RestoUserDetailsService;
import resto.utils.LocalRevisionHelper;

public abstract class BuilderUoc<ServerUocDto extends BaseServerUocDto> {
    // Этот revision используется для получения всех сущностей при запросе синхронизации.
    static final long ROOT_REVISION = LocalRevisionHelper.getLocalRevision(-1, 0);

    /**
     * Собирает полностью весь объект для экспорта.
     */
    public ServerUocDto build() {
        ServerUocDto serverUocDto = create(true);
        // The revision is set before collectEntities runs, so a subclass that finds a batch can
        // overwrite it with that batch's last local revision.
        serverUocDto.setRevision(LocalRevisionHelper.getLocalRevision(getMaxExportableRevision(), 0));

        // Starting from ROOT_REVISION gives collectEntities no lower revision bound, so this full
        // export takes every entity.
        collectEntities(serverUocDto, ROOT_REVISION);
        return serverUocDto;
    }

    /**
     * Создаёт объект, самого разного наполнения. Это пакет для отправки на ЮЗ.
     */
    public ServerUocDto build(
            @NotNull SettingsResponse settings,
            long mainRevision,
            boolean forceImport) {

        // Only the parts the settings ask for are added, and forceImport is passed through as the
        // caller gave it.
        ServerUocDto serverUocDto = create(forceImport);
        if (settings.isNeedSendEntities()) {
            serverUocDto.setRevision(LocalRevisionHelper.getLocalRevision(getMaxExportableRevision(), 0));
            collectEntities(serverUocDto, mainRevision);
        } else {
            // When no entities are sent, the package reports the last revision already recorded in
            // the UOC replication state instead of the current maximum.
            serverUocDto.setRevision(getUocLastRevision());
        }

        if (settings.isNeedExecutedScripts()) {
            // The executed scripts and the server change set both come from the same
            // ServerChangeSetHolder bean, looked up once per setter.
            serverUocDto.setExecutedScripts(RestoServiceLocator.get(ServerChangeSetHolder.class).getExecutedScripts());
            serverUocDto.setServerChangeSet(RestoServiceLocator.get(ServerChangeSetHolder.class).getServerChangeSet());
        }

        if (settings.isNeedPasswordHashes()) {
            serverUocDto.setPasswordHashes(RestoUserDetailsService.getUocOverriddenPasswordsCopy());
        }

        return serverUocDto;
    }

    /**
     * Runs after the subclass has built the DTO. Creating the fingerprints runs the transport
     * check in ServerFingerPrintsDto.newKey first, so if that check fails, no package is built.
     */
    private ServerUocDto create(boolean forceImport) {
        ServerUocDto serverUocDto = create();
        serverUocDto.setServerFingerPrints(ServerFingerPrintsDto.newKey());
        serverUocDto.setVersion(Version.getCurrentVersion().getLongDescription());
        serverUocDto.setIikoUid(LicenseService.getLicenseIikoUid());
        serverUocDto.setForceImport(forceImport);

        return serverUocDto;
    }

    protected abstract ServerUocDto create();

    protected abstract void collectEntities(ServerUocDto dto, long mainRevision);

    private static int getMaxExportableRevision() {
        // The DAO lookup runs through HibernateSession.exec, while getUocLastRevision calls its
        // DAO directly.
        return HibernateSession.exec(() -> RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision());
    }

    private static long getUocLastRevision() {
        return RestoServiceLocator.get(ReplicationDao.class).getUocReplicationState().getLastRevision();
    }

    static boolean isSendUsers() {
        return RestoServiceLocator.get(RestoProperties.class).isUocSendUsers();
    }

    private static int getUocEntitiesBatchSize() {
        return RestoServiceLocator.get(RestoProperties.class).getUocEntitiesBatchSize();
    }

    @Nullable
    static <E extends PersistedEntity, Dto> List<Dto> list(
            EntityManager em,
            Class<E> clazz,
            Function<E, Dto> converter,
            int minRevision,
            @Nullable Integer maxRevision) {

        // Loads every entity of the class and filters in memory; minRevision is exclusive and
        // maxRevision inclusive. Example: minRevision 10 and maxRevision 15 over revisions 10, 12,
        // 15, 17 keep 12 and 15; with a null maxRevision they keep 12, 15 and 17.
        List<Dto> result = em.getAll(clazz).stream()
                .filter(entity -> entity.getRevision() > minRevision)
                .filter(entity -> maxRevision == null || entity.getRevision() <= maxRevision)
                .map(converter)
                .collect(Collectors.toList());
        // An empty result becomes null, and RmsBuilder.getTerminalRevision reads null as no
        // changes of that kind.
        return result.isEmpty() ? null : result;
    }

    @NotNull
    static <E extends PersistedEntity> List<E> getBatch(
            @NotNull Class<E> cls,
            long localRevision) {

        int batchSize = getUocEntitiesBatchSize();
        List<E> entities =
                RestoServiceLocator.get(EntityManager.class).getEntitiesByLocalRevision(cls, localRevision, batchSize + 1);
        return LocalRevisionHelper.cropBatchByRevisionPart(entities, batchSize);
    }
}
