/*
 * Stores the notices the cloud service posts as server notices (new ones are added, known ones
 * updated), in one transaction.
 */
package resto.iikonet.notices;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.notices.Notice;
import resto.back.notices.NoticeService;
import resto.back.notices.NoticeType;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.iikobiz.IikoBizRequestProcessException;

public class NoticeMqService {

    /**
     * All DTOs are converted before the transaction opens, so an unknown notice type throws here
     * and nothing in the batch is saved. The true result is the value the transaction lambda
     * returns.
     */
    public boolean save(@NotNull List<NoticeDto> noticeDtos) {
        final List<Notice> notices = new ArrayList<>();
        for (NoticeDto dto : noticeDtos) {
            // Each notice takes its id from the DTO's UUID, and its type is looked up by name
            // through getType.
            notices.add(new Notice(Guid.fromUUID(dto.getId()), dto.getMessage(), getType(dto.getType()),
                    dto.getDate(), dto.getDateCreated(), dto.getImportance(), null));
        }
        return RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            NoticeService.saveOrUpdateNotices(notices);
            return true;
        });
    }

    @NotNull
    private static NoticeType getType(String name) {
        for (NoticeType type : NoticeType.values()) {
            // The first type in declaration order wins if either its getName or its constant name
            // matches, ignoring case. A null name matches neither, because equalsIgnoreCase(null)
            // is false.
            if (type.getName().equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        // The exception names the unmatched type so the caller can see which notice name was
        // rejected.
        throw new IikoBizRequestProcessException(String.format("Unknown notice type %s", name));
    }
}
