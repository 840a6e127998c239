/*
 * Builds an alcohol journal for a date range from EGAIS shop write-off and sales documents. It
 * loads every journal-eligible document in the range and keeps only those whose id was explicitly
 * requested. It then turns each document item into one journal line dated by the document's
 * incoming date. The amount on each line depends on whether the item is volume-based and on
 * first-partial-writeoff infos read from LoadedEgaisMarkFirstPartialWriteoffInfoDao, both by
 * document and by mark key.
 */
package resto.external.egais.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.external.egais.dao.LoadedEgaisMarkFirstPartialWriteoffInfoDao;
import resto.external.egais.marktable.EgaisMarkFirstPartialWriteoffInfo;
import resto.external.egais.marktable.EgaisMarkFirstPartialWriteoffInfoKey;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.journal.AlcoholJournal;
import resto.external.egais.model.journal.AlcoholJournalItem;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.model.sales.EgaisSalesDocument;
import resto.external.egais.model.sales.EgaisSalesDocumentItem;
import resto.external.egais.model.shop.EgaisShopWriteoff;
import resto.external.egais.model.shop.EgaisShopWriteoffItem;
import resto.index.IntervalCriteria;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "egaisDeclaration")
public class EgaisDeclarationService {

  private static final RestoLogger LOG = RestoLogger.getLogger();

  /**
   * Returns a journal whose period is the business-day interval for the given dates. Its items
   * come from write-offs first, then from sales documents, each group in loading order. Documents
   * of any other type, or with a null id or no incoming date, contribute nothing.
   */
  @Op
  @UsesDB
  public static AlcoholJournal buildAlcoholSalesReport(@Arg("dateFrom") @NotNull final Date dateFrom, @Arg("dateTo") @NotNull final Date dateTo,
                                                       @Arg("egaisDocumentsIds") @NotNull final Set<Guid> egaisDocumentsIds) {
    // The business-day bounds only label the journal; documents are fetched with the raw dateFrom
    // and dateTo.
    IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
    List<EgaisAbstractInternalDocument> documents = EgaisDocumentsService.getEgaisDocumentsForAlcoholJournal(dateFrom, dateTo, null);

    Collection<EgaisShopWriteoff> egaisShopWriteoffs = new ArrayList<>();
    Collection<EgaisSalesDocument> egaisSalesDocuments = new ArrayList<>();
    LoadedEgaisMarkFirstPartialWriteoffInfoDao dao = RestoServiceLocator.get(LoadedEgaisMarkFirstPartialWriteoffInfoDao.class);

    for (EgaisAbstractInternalDocument doc : documents) {
      Guid documentId = doc.getId();
      // The loaded set is narrowed to the caller's selection, so ids outside the date range are
      // silently ignored.
      if (documentId != null && egaisDocumentsIds.contains(doc.getId())) {
        switch (doc.getType()) {
          case EGAIS_SHOP_WRITEOFF:
            egaisShopWriteoffs.add((EgaisShopWriteoff) doc);
            break;
          case EGAIS_SALES_DOCUMENT:
            egaisSalesDocuments.add((EgaisSalesDocument) doc);
            break;
        }
      }
    }

    AlcoholJournal result = new AlcoholJournal(dateCriteria.getFrom(), dateCriteria.getTo());

    for (EgaisShopWriteoff doc : egaisShopWriteoffs) {
      if (doc.getDateIncoming() == null) {
        continue;
      }
      // Collectors.toMap throws IllegalStateException if two infos share a document item id, which
      // aborts the whole report.
      Map<Guid, EgaisMarkFirstPartialWriteoffInfo> infoByDocumentItemId = dao.getAllInfosByDocumentId(doc.getId())
              .stream()
              .collect(Collectors.toMap(EgaisMarkFirstPartialWriteoffInfo::getDocumentItemId, i -> i));
      List<EgaisShopWriteoffItem> items = doc.getItems();
      for (EgaisShopWriteoffItem item : items) {
        final BigDecimal productAmount;
        EgaisMarkFirstPartialWriteoffInfo info = infoByDocumentItemId.get(item.getId());
        // An item with a first-partial-writeoff info always counts as exactly one unit, whatever
        // its amount or volume.
        if (info != null) {
          productAmount = BigDecimal.ONE;
        }
        else if (item.getVolume() != null) {
          continue;
        }
        else {
          int badMarks = 0;
          // Each mark that already has infos under its (source RAR id, BRegId, mark) key reduces
          // the piece count by the number of those infos. Items missing marks or a BRegId subtract
          // nothing.
          if (item.getMarks() != null && item.getBRegId() != null) {
            for (EgaisMark mark : item.getMarks()) {
              EgaisMarkFirstPartialWriteoffInfoKey key = new EgaisMarkFirstPartialWriteoffInfoKey(doc.getSourceRarId(), item.getBRegId(),
                      mark);
              List<EgaisMarkFirstPartialWriteoffInfo> allInfosByKey = dao.getAllInfosByKey(key);
              badMarks += allInfosByKey.size();
            }
          }
          if (item.getAmount() == null) {
            continue;
          }
          // Example: amount 5 with two marks that each have one info gives 5 - 2 = 3 units.
          productAmount = item.getAmount().subtract(BigDecimal.valueOf(badMarks));
        }
        // Zero or negative results, such as amount 2 with three matched infos, produce no line.
        if (DecimalUtils.isNotNullAndPositive(productAmount)) {
          AlcoholJournalItem reportItem = new AlcoholJournalItem(doc.getDateIncoming(), productAmount, item.getProductInfo(),
                  doc.getSourceRarId());
          result.getItems().add(reportItem);
        }
      }
    }

    for (EgaisSalesDocument doc : egaisSalesDocuments) {
      if (doc.getDateIncoming() == null) {
        continue;
      }
      Map<Guid, EgaisMarkFirstPartialWriteoffInfo> infoByDocumentItemId = dao.getAllInfosByDocumentId(doc.getId())
              .stream()
              .collect(Collectors.toMap(EgaisMarkFirstPartialWriteoffInfo::getDocumentItemId, i -> i));
      List<EgaisSalesDocumentItem> items = doc.getItems();
      for (EgaisSalesDocumentItem item : items) {
        final BigDecimal productAmount;
        // Sales items without volume are single pieces. Volume items appear, as one unit, only
        // when a first-partial-writeoff info exists for them. Unlike write-offs, there is no
        // positivity check here.
        if (item.getVolume() == null) {
          productAmount = BigDecimal.ONE;
        }
        else {
          EgaisMarkFirstPartialWriteoffInfo info = infoByDocumentItemId.get(item.getId());
          if (info != null) {
            productAmount = BigDecimal.ONE;
          } else {
            continue;
          }
        }
        AlcoholJournalItem reportItem = new AlcoholJournalItem(doc.getDateIncoming(), productAmount, item.getProductInfo(),
                doc.getSourceRarId());
        result.getItems().add(reportItem);
      }
    }
    return result;
  }
}
