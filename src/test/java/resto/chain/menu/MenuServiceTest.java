/*
 * The `menu` RPC service: a menu template is saved (with its creating user), read back, deleted and
 * restored; an unknown template is reported as an error.
 */
package resto.chain.menu;

import java.lang.reflect.Method;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.config.P10Rpc;
import resto.db.ByValue;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.P10Rpc.arg;
import static resto.config.P10Rpc.op;

class MenuServiceTest {

    @Test
    void menuTemplateIsSavedReadDeletedAndRestored() {
        final String name = "p10-template-" + UUID.randomUUID();
        final MenuTemplate template = new MenuTemplate(Guid.next(), name, "comment");
        final Method save = op(MenuService.class, "saveOrUpdateMenuTemplate");
        P10Rpc.call(save, arg(save, "menuTemplate", ByValue.wrap(template)));

        final Method get = op(MenuService.class, "getMenuTemplate");
        final MenuTemplate read = P10Rpc.call(get, arg(get, "templateId", template.getId()));
        assertEquals(name, read.getName());
        assertNotNull(read.getUserCreated());

        final Method setDeleted = op(MenuService.class, "setMenuTemplateDeleted");
        P10Rpc.call(setDeleted, arg(setDeleted, "templateId", template.getId()), arg(setDeleted, "deleted", true));
        assertTrue(P10Rpc.read(() -> P10Rpc.em().getStrict(MenuTemplate.class, template.getId()).isDeleted()));
        P10Rpc.call(setDeleted, arg(setDeleted, "templateId", template.getId()), arg(setDeleted, "deleted", false));
        assertFalse(P10Rpc.read(() -> P10Rpc.em().getStrict(MenuTemplate.class, template.getId()).isDeleted()));

        P10Rpc.callFailing("menu", "getMenuTemplate", arg(get, "templateId", Guid.next()));
    }
}
