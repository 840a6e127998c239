/*
 * Makes sure one PetroleumSessionClosing XML entity exists under a fixed id. runUpgradeScript
 * tries to load it and, only when it is absent, builds it with createPetroleumSessionClosing and
 * saves it, so rerunning the script leaves an existing entity unchanged.
 */
package resto.db.upgrade.script.v2_1;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreatePetroleumSessionClosing extends UpgradeScript {
    static final Guid PETROLEUM_SESSION_CLOSING_ID = Guid.named("petroleumSessionClosing");

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        XMLEntity petroleumSessionClosing = dao.tryLoad(PETROLEUM_SESSION_CLOSING_ID);
        if (petroleumSessionClosing == null) {
            petroleumSessionClosing = createPetroleumSessionClosing();
            dao.save(petroleumSessionClosing);
        }
    }

    @NotNull
    static XMLEntity createPetroleumSessionClosing() {
        XMLEntity session = XMLEntity.newEntity("PetroleumSessionClosing", PETROLEUM_SESSION_CLOSING_ID);
        session.createProperty("state").setText("NORMAL");
        // causingSession and terminalId each get a freshly generated value from Guid.next() on
        // every creation.
        session.createProperty("causingSession").setGuidValue(Guid.next());
        session.createProperty("terminalId").setGuidValue(Guid.next());
        return session;
    }
}
