/*
 * RPC service "chequeTemplateService": templates are saved with the bill header and footer, a main
 * template becomes the cafe's main one of its type, and a second template of the same name and type
 * is refused as a whole.
 */
package resto.front.print.cheque;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.front.print.cheque.dto.ChequeTemplateUpdateDto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.callFailing;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;

/**
 * Sends template lists to the service and reads the stored state back in separate read
 * transactions. The save helper pairs each list with the cafe's current bill header, footer and
 * report header, so a call changes only the templates. The stored helper looks a template up by id
 * and yields null when none was saved. The first call saves one main template. The second sends an
 * unrelated template alongside a namesake of the first and expects neither to be stored.
 */
class ChequeTemplateServiceTest {

    /**
     * Run-time type of the templates argument. TypeToken keeps the element type that erasure would
     * drop.
     */
    private static final java.lang.reflect.Type DTOS = new TypeToken<Collection<ChequeTemplateUpdateDto>>() {}.getType();

    private static String save(List<ChequeTemplateUpdateDto> templates) {
        final ChequePrintSettings settings = read(() -> CafeSetup.getCafe().getChequePrintSettings());
        // The current header and footer values are read back and resent unchanged, so the save
        // leaves them as they were.
        return arg("templates", DTOS, templates) + arg("billFooter", String.class, settings.getBillFooter())
                + arg("billHeader", String.class, settings.getBillHeader())
                + arg("reportHeader", String.class, settings.getReportHeader());
    }

    private static ChequeTemplate stored(ChequeTemplate template) {
        return read(() -> RestoServiceLocator.get(EntityManager.class).get(ChequeTemplate.class, template.getId()));
    }

    @Test
    void savesTemplatesWithUniqueNames() {
        server();
        // A random name keeps the template unique against ones saved by earlier runs.
        final String name = "Template " + UUID.randomUUID();
        final ChequeTemplate template = new ChequeTemplate(name, ChequeType.CHEQUE, "<doc/>");
        call("chequeTemplateService", "createOrUpdateTemplates",
                save(List.of(new ChequeTemplateUpdateDto(true, ByValue.wrap(template)))));
        assertEquals(name, stored(template).getName());
        assertEquals(template.getId(), read(() -> CafeSetup.getCafe().getChequePrintSettings().getMainTemplates()
                .get(ChequeType.CHEQUE).getId()));

        final ChequeTemplate namesake = new ChequeTemplate(name, ChequeType.CHEQUE, "<doc/>");
        final ChequeTemplate other = new ChequeTemplate("Other " + UUID.randomUUID(), ChequeType.CHEQUE, "<doc/>");
        // other has a fresh name and comes first in the list. Its absence afterwards shows that
        // nothing from the failed call is kept, not only the clashing entry.
        callFailing("chequeTemplateService", "createOrUpdateTemplates", save(List.of(
                new ChequeTemplateUpdateDto(false, ByValue.wrap(other)),
                new ChequeTemplateUpdateDto(false, ByValue.wrap(namesake)))));
        assertNull(stored(namesake));
        assertNull(stored(other));
    }
}
