/*
 * Hibernate type of the EgaisShopIncomingType columns: stores each constant as its database string (40 characters at
 * most), see EnumStringMapping.
 */
package resto.external.egais.model.shop;

import resto.db.hibernate.type.EnumStringMapping;

public class EgaisShopIncomingTypeMapping extends EnumStringMapping<EgaisShopIncomingType> {

    public EgaisShopIncomingTypeMapping() {
        super(EgaisShopIncomingType.class, 40);
    }
}
