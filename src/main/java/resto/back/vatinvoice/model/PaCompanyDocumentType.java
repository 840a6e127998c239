/*
 * Kind of document of a public-administration customer that an invoice refers to, together with
 * its number and its CUP and CIG codes: the customer's purchase order, contract, agreement, goods
 * receipt, or an invoice the invoice is linked to.
 */
package resto.back.vatinvoice.model;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;

@DataClassEntityField
public enum PaCompanyDocumentType implements EnumeratedAsString {
    PURCHASE_ORDER,
    CONTRACT,
    AGREEMENT,
    RECEIPT,
    LINKED_INVOICE
}
