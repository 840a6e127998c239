/*
 * Reports replication health over JMX from stored ReplicationEvent records. One attribute lists
 * the newest successful replication within the last month for each source and target node pair.
 * Two others give the newest successful replication between this server's current node and its
 * chain node, one for each direction. Those two reject chain servers first, return null for
 * unregistered ones, and only then open a Hibernate session, which the query helper needs.
 */
package resto.monitoring;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.jetbrains.annotations.Nullable;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

import resto.db.EntityManager;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.replication.ReplicationEvent;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.replication.dao.ReplicationDao;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;

@ManagedResource
public class ReplicationMonitor {
    /**
     * Used only for the read-only transaction in isRegistered; replicationDao supplies the
     * ServerInstance for both the registration check and the node pair.
     */
    EntityManager em;
    ReplicationDao replicationDao;

    public ReplicationMonitor(EntityManager em, ReplicationDao replicationDao) {
        this.em = em;
        this.replicationDao = replicationDao;
    }

    @ManagedAttribute
    public Map<String, Date> getLastSuccessReplications() {
        final Map<String, Date> result = new HashMap<>();
        HibernateSession.execReadonly(() -> {
            // The query groups by source and target node and takes the maximum date in each group,
            // so each result row stands for one node pair.
            TypedProjection<Date> maxDateProjection = ReplicationEvent.DATE.typedMax();
            TypedProjection<ServerNode> sourceNodeProjection = ReplicationEvent.SOURCE_NODE.typedGroupValue();
            TypedProjection<ServerNode> targetNodeProjection = ReplicationEvent.TARGET_NODE.typedGroupValue();

            ProjectionBuilder projectionBuilder = new ProjectionBuilder()
                    .append(maxDateProjection)
                    .append(sourceNodeProjection)
                    .append(targetNodeProjection);

            Criteria criteria = HibernateSession.get().createCriteria(ReplicationEvent.class);
            criteria.add(ReplicationEvent.IS_SUCCESS.isEqualTo(Boolean.TRUE));
            // Only successful events newer than one month before now count, so a pair with no
            // success in that month is absent from the map.
            criteria.add(ReplicationEvent.DATE.greaterThan(DateUtils.toDate(LocalDateTime.now().minusMonths(1))));

            List<CriteriaResult> resultList = projectionBuilder.buildAndList(criteria);
            for (CriteriaResult criteriaResult : resultList) {
                // The key joins the two node values with an arrow, for example "A -> B" for source
                // A and target B. Pairs whose nodes print the same text share one key, and the
                // later row wins.
                String key = MessageFormat.format("{0} -> {1}",
                        criteriaResult.get(sourceNodeProjection),
                        criteriaResult.get(targetNodeProjection));
                result.put(key, criteriaResult.get(maxDateProjection));
            }
        });
        return result;
    }

    @Nullable
    @ManagedAttribute(description = "Last successful incoming replication time")
    public Date getLastOutgoingReplicationDate() {
        if (isChain()) {
            throw Exceptions.illegalState("Method is illegal for chain");
        }
        if (isRegistered()) {
            return HibernateSession.exec(() -> {
                Pair<ServerNode, ServerNode> nodes = getCurrentAndChainNodes();
                // The current node is the source and the chain node the target, so this is
                // replication from this server towards the chain.
                return getLastReplicationDate(nodes.getFirst(), nodes.getSecond());
            });
        }
        return null;
    }

    private Pair<ServerNode, ServerNode> getCurrentAndChainNodes() {
        ServerInstance serverInstance = replicationDao.getServerInstance();
        return Pair.create(serverInstance.getCurrentNode(), serverInstance.getChainNode());
    }

    @Nullable
    @ManagedAttribute(description = "Last successful outgoing replication time")
    public Date getLastIncomingReplicationDate() {
        if (isChain()) {
            throw Exceptions.illegalState("Method is illegal for chain");
        }
        if (isRegistered()) {
            return HibernateSession.exec(() -> {
                Pair<ServerNode, ServerNode> nodes = getCurrentAndChainNodes();
                // The arguments are swapped relative to the outgoing case: the chain node is the
                // source and the current node the target.
                return getLastReplicationDate(nodes.getSecond(), nodes.getFirst());
            });
        }
        return null;
    }

    @ManagedAttribute(description = "Is node of Chain kind?")
    public boolean isChain() {
        return ServerInstance.isChain();
    }

    @ManagedAttribute(description = "Was node registered in Chain?")
    public boolean isRegistered() {
        // Reads the registration flag in its own read-only transaction through the entity manager.
        return em.callTransactedReadonly(() -> replicationDao.getServerInstance().isRegistered());
    }

    /**
     * Must run inside an active Hibernate session because it takes the session from
     * HibernateSession.get. It returns the latest date among successful events for exactly this
     * source and target.
     */
    private static Date getLastReplicationDate(ServerNode sourceNode, ServerNode targetNode) {
        Criteria criteria = HibernateSession.get().createCriteria(ReplicationEvent.class);
        criteria.add(ReplicationEvent.IS_SUCCESS.isEqualTo(Boolean.TRUE));
        criteria.add(ReplicationEvent.SOURCE_NODE.isEqualTo(sourceNode));
        criteria.add(ReplicationEvent.TARGET_NODE.isEqualTo(targetNode));
        criteria.setProjection(ReplicationEvent.DATE.max());
        return HibernateUtil.getSingleResult(criteria, null);
    }
}
