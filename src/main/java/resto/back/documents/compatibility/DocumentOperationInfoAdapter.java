/*
 * Converts document XML between two layouts of creation and modification info. The newer layout
 * nests date and user in createdInfo and modifiedInfo. The older one keeps them as flat
 * dateCreated/userCreated and dateModified/userModified fields. It applies to every entity class
 * assignable to AbstractDocument, found once when the class loads, and both directions always
 * report a change.
 */
package resto.back.documents.compatibility;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.db.ClassPathEntityClassesResolver;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class DocumentOperationInfoAdapter implements ModelChangeAdapter {

    public static final String ID = "DocumentOperationInfoAdapter";

    public static final Set<String> CLASS_NAMES;

    static {
        // The class-path scan runs once, in the static initializer; the set holds simple names, so
        // two document classes with the same simple name share one entry.
        final Collection<Class<?>> classes = new ClassPathEntityClassesResolver().getEntityClasses();

        CLASS_NAMES = classes.stream()
                .filter(AbstractDocument.class::isAssignableFrom)
                .map(Class::getSimpleName)
                .collect(Collectors.toSet());
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASS_NAMES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASS_NAMES;
    }

    @Override
    public boolean upgrade(@NotNull final XMLValue document) {
        upgradeField(document, "createdInfo", "dateCreated", "userCreated");
        upgradeField(document, "modifiedInfo", "dateModified", "userModified");
        // Returns true without checking whether any old field was present.
        return true;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue document) {
        downgradeField(document, "createdInfo", "dateCreated", "userCreated");
        downgradeField(document, "modifiedInfo", "dateModified", "userModified");
        return true;
    }

    private void downgradeField(final XMLValue document,
                                final String fieldName,
                                final String dateFieldOld,
                                final String userFieldOld) {
        final XMLValue infoProperty = document.tryGetProperty(fieldName);
        //если поля нет, ничего не делаем
        if (infoProperty != null) {
            // The flat fields are created before the nested values are read; a missing nested date
            // or user becomes an explicit null flat field rather than an absent one.
            final XMLValue dateOldProperty = document.createProperty(dateFieldOld);
            final XMLValue userOldProperty = document.createProperty(userFieldOld);

            final XMLValue dateProperty = infoProperty.tryGetProperty("date");
            final XMLValue userProperty = infoProperty.tryGetProperty("user");

            if (dateProperty != null) {
                final Date dateValue = dateProperty.getDateValue();
                dateOldProperty.setDateValue(dateValue);
            } else dateOldProperty.makeNull();

            if (userProperty != null) {
                final Guid userId = userProperty.getGuidValue();
                userOldProperty.setGuidValue(userId);
            } else userOldProperty.makeNull();

            // The nested field is removed only after both values are copied out, and because of
            // the check above a second downgrade of the same document changes nothing.
            document.deleteProperty(fieldName);
        }
    }

    private void upgradeField(final XMLValue document,
                              final String fieldNameNew,
                              final String dateFieldOld,
                              final String userFieldOld) {
        final XMLValue datePropertyOld = document.tryGetProperty(dateFieldOld);
        final XMLValue userPropertyOld = document.tryGetProperty(userFieldOld);

        // Unlike downgrade, upgrade always creates the nested field, even when neither old field
        // exists; then both date and user are written as null.
        final XMLValue infoProperty = document.createProperty(fieldNameNew);
        final XMLValue datePropertyNew = infoProperty.createProperty("date");
        final XMLValue userPropertyNew = infoProperty.createProperty("user");

        if (datePropertyOld != null) {
            datePropertyNew.setDateValue(datePropertyOld.getDateValue());
        } else datePropertyNew.makeNull();

        if (userPropertyOld != null) {
            userPropertyNew.setGuidValue(userPropertyOld.getGuidValue());
        } else userPropertyNew.makeNull();

        // The tolerant delete is used because either old field may be absent; a document with only
        // dateCreated ends up with createdInfo holding that date and a null user.
        document.tryDeleteProperty(dateFieldOld);
        document.tryDeleteProperty(userFieldOld);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }
}
