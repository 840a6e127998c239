/*
 * Hibernate type of the EgaisShopWriteoffType columns: stores each constant as its database string (40 characters at
 * most), see EnumStringMapping.
 */
package resto.external.egais.model.shop;

import resto.db.hibernate.type.EnumStringMapping;

public class EgaisShopWriteoffTypeMapping extends EnumStringMapping<EgaisShopWriteoffType> {

    public EgaisShopWriteoffTypeMapping() {
        super(EgaisShopWriteoffType.class, 40);
    }
}
