/*
 * Kind of activity a sale belongs to in exported data: restaurant or delivery.
 */
package resto.transfer.documents.orders;

import resto.db.DataClass;

@DataClass
public enum ExternalTypeOfActivity {
    RESTAURANT,
    DELIVERY
}
