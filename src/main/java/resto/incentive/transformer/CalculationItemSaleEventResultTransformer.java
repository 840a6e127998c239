/*
 * Builds one SimpleCalculationItemSaleEvent per Hibernate result row, reading thirteen columns
 * only by position and ignoring the aliases. It then returns the list of events unchanged. The
 * query feeding it must select its columns in exactly the order read here.
 */
package resto.incentive.transformer;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.hibernate.transform.ResultTransformer;

import resto.back.sales.DishDeletionStatus;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.incentive.context.SimpleCalculationItemSaleEvent;

public class CalculationItemSaleEventResultTransformer implements ResultTransformer {
    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        // Indexes 0 to 12 follow the select list; an inserted or missing column shifts every later
        // cast.
        Guid sessionId = (Guid) tuple[0];
        Guid orderId = (Guid) tuple[1];
        BigDecimal dishDiscountSum = (BigDecimal) tuple[2];
        BigDecimal dishAmount = (BigDecimal) tuple[3];
        Guid id = (Guid) tuple[4];
        DepartmentEntity department = (DepartmentEntity) tuple[5];
        Date printTime = (Date) tuple[6];
        DishDeletionStatus dishDeletionStatus = (DishDeletionStatus) tuple[7];
        Guid restaurantSectionId = (Guid) tuple[8];
        Guid waiterId = (Guid) tuple[9];
        Guid conceptionId = (Guid) tuple[10];
        Guid cookingPlaceTypeId = (Guid) tuple[11];
        // The product is the last column but goes fourth in the constructor call, so the tuple
        // order and the constructor order differ.
        Product product = (Product) tuple[12];

        return new SimpleCalculationItemSaleEvent(sessionId, orderId, dishDiscountSum, product, dishAmount, id, department, printTime,
                dishDeletionStatus, restaurantSectionId, waiterId, conceptionId, cookingPlaceTypeId);
    }

    /**
     * Rows need no further processing, so the list of transformTuple results is returned as is.
     */
    @Override
    public List transformList(List collection) {
        return collection;
    }
}
