/*
 * Remote operations that store, look up and delete report print templates, keyed by report type.
 * saveOrUpdateTemplate scans all stored templates for one of the same type: if none exists it
 * stamps creation info, and it always stamps modification info before saving.
 * tryGetStiReportTemplate does the same kind of scan and returns the match or null. deleteTemplate
 * removes the given entity.
 */
package resto.front.print.stiReports;

import java.util.Collection;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.rpc.RemoteService;

@RemoteService(
        name = "stiReportsService"
)
public class StiReportService {

    @Op(
            waitFlush = false
    )
    public static void saveOrUpdateTemplate(@Arg("template") @NotNull ByValue<StiReportTemplate> template) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        // A stored template of the same type marks this call as an update; types are compared by
        // reference (==).
        Optional<StiReportTemplate> existingReportTemplate = entityManager.getAll(StiReportTemplate.class).stream()
                .filter($ -> $.getType() == template.value().getType())
                .findFirst();

        // Creation info is stamped only for the first template of a type, so an update keeps
        // whatever created info the passed value already carries.
        if (!existingReportTemplate.isPresent()) {
            template.value().setCreatedInfo(TerminalSessionImpl.getOperationInfo());
        }
        template.value().setModifiedInfo(TerminalSessionImpl.getOperationInfo());

        EntityUtil.saveOrUpdateEntity(template);
    }

    @Op(
            waitFlush = false
    )
    public static StiReportTemplate tryGetStiReportTemplate(@Arg("reportType") @NotNull StiReportType reportType) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Collection<StiReportTemplate> templates = entityManager.getAll(StiReportTemplate.class);
        // Linear scan of every stored template; if several share a type, the first in collection
        // order wins, and null means none is stored.
        for (StiReportTemplate template : templates) {
            if (template.getType() == reportType) {
                return template;
            }
        }
        return null;
    }

    @Op(
            waitFlush = false
    )
    public static void deleteTemplate(@Arg("template") @NotNull StiReportTemplate template) {
        template.delete();
    }
}
