/*
 * Hibernate type of the NoticeType columns: stores each constant as its database string (20 characters at
 * most), see EnumStringMapping.
 */
package resto.back.notices;

import resto.db.hibernate.type.EnumStringMapping;

public class NoticeTypeMapping extends EnumStringMapping<NoticeType> {

    public NoticeTypeMapping() {
        super(NoticeType.class, 20);
    }
}
