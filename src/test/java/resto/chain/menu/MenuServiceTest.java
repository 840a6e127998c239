/*
 * The `menu` RPC service: a menu template is saved (with its creating user), read back, deleted and
 * restored; an unknown template is reported as an error.
 */
package resto.chain.menu;

import java.lang.reflect.Method;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import resto.config.ConfigRpc;
import resto.db.ByValue;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

class MenuServiceTest {

    @Test
    void menuTemplateIsSavedReadDeletedAndRestored() {
        final String name = "p10-template-" + UUID.randomUUID();
        final MenuTemplate template = new MenuTemplate(Guid.next(), name, "comment");
        final Method save = op(MenuService.class, "saveOrUpdateMenuTemplate");
        // The template goes by value, so the server stores the client's copy under its Guid.
        ConfigRpc.call(save, arg(save, "menuTemplate", ByValue.wrap(template)));

        final Method get = op(MenuService.class, "getMenuTemplate");
        // The answer's returnValue is deserialized as the operation's generic return type,
        // MenuTemplate.
        final MenuTemplate read = ConfigRpc.call(get, arg(get, "templateId", template.getId()));
        assertEquals(name, read.getName());
        assertNotNull(read.getUserCreated());

        final Method setDeleted = op(MenuService.class, "setMenuTemplateDeleted");
        ConfigRpc.call(setDeleted, arg(setDeleted, "templateId", template.getId()), arg(setDeleted, "deleted", true));
        // The deleted flag is read straight from the server's entity manager in a read-only
        // transaction, not through another RPC call.
        assertTrue(ConfigRpc.read(() -> ConfigRpc.em().getStrict(MenuTemplate.class, template.getId()).isDeleted()));
        // Sending deleted=false on the same template clears the flag again, which is the restore
        // path.
        ConfigRpc.call(setDeleted, arg(setDeleted, "templateId", template.getId()), arg(setDeleted, "deleted", false));
        assertFalse(ConfigRpc.read(() -> ConfigRpc.em().getStrict(MenuTemplate.class, template.getId()).isDeleted()));

        // A fresh Guid names no template, so the answer must not contain <success>true</success>.
        ConfigRpc.callFailing("menu", "getMenuTemplate", arg(get, "templateId", Guid.next()));
    }
}
