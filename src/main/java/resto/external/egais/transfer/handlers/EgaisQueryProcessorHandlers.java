/*
 * Stores EGAIS replies to reference queries (organization lists, product lists, form A and
 * not-answered invoices) and refreshes the local organization and product caches from them. Each
 * public process method runs in its own transaction and first looks up the stored query by the
 * reply id. If none is found, it either drops the reply or, when a setting allows, creates a new
 * query document with a fresh number. It then marks the query processed, rebuilds its items from
 * the reply and hands the query to a cache-update helper. The protected update helpers are also
 * reachable from the invoice and balance code in this package.
 */
package resto.external.egais.transfer.handlers;

import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.external.egais.EgaisHelper;
import resto.external.egais.dao.LoadedEgaisInternalDocumentsDao;
import resto.external.egais.dao.LoadedEgaisOrganizationEntitiesDao;
import resto.external.egais.dao.LoadedEgaisProductEntitiesDao;
import resto.external.egais.dao.LoadedEgaisReplyFormsDao;
import resto.external.egais.dto.generated.NoAnswerTTN;
import resto.external.egais.dto.generated.NoAnswerType;
import resto.external.egais.dto.generated.OrgInfoEx;
import resto.external.egais.dto.generated.OrgInfoExV2;
import resto.external.egais.dto.generated.ProductInfo;
import resto.external.egais.dto.generated.ProductInfoReplyV2;
import resto.external.egais.dto.generated.ReplyAP;
import resto.external.egais.dto.generated.ReplyAPV2;
import resto.external.egais.dto.generated.ReplyClient;
import resto.external.egais.dto.generated.ReplyClientV2;
import resto.external.egais.dto.generated.ReplyForm1;
import resto.external.egais.model.EgaisAbstractInvoice;
import resto.external.egais.model.EgaisAddress;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentItem;
import resto.external.egais.model.entities.EgaisOrganizationEntity;
import resto.external.egais.model.entities.EgaisProductEntity;
import resto.external.egais.model.entities.EgaisQueryFormA;
import resto.external.egais.model.entities.EgaisQueryNotAnsweredInvoices;
import resto.external.egais.model.entities.EgaisQueryNotAnsweredInvoicesItem;
import resto.external.egais.model.entities.EgaisQueryOrganization;
import resto.external.egais.model.entities.EgaisQueryOrganizationItem;
import resto.external.egais.model.entities.EgaisQueryOrganizationType;
import resto.external.egais.model.entities.EgaisQueryProduct;
import resto.external.egais.model.entities.EgaisQueryProductItem;
import resto.external.egais.model.entities.EgaisReplyFormA;
import resto.external.egais.model.numbers.EgaisDocumentNumberHelper;
import resto.external.egais.service.EgaisDocumentsService;
import resto.external.egais.transfer.EgaisReceivedData;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

/**
 * Класс-обработчик списков справочников
 */

public class EgaisQueryProcessorHandlers {

	/**
	 * Shared logger for every handler; debug messages are built only when debug is enabled, so
	 * large replies cost nothing to log otherwise.
	 */
	private static final RestoLogger LOG = RestoLogger.getLogger();


	/**
	 * Matches a version 1 client list reply to its query, replaces the query's items with one item
	 * per client and then overwrites the cached organizations. An unsolicited reply is either
	 * skipped or stored as a new QUERY_CLIENT document tagged V1.
	 */
	public static void processReplyClientV1(@NotNull EgaisReceivedData egaisReceivedData, @NotNull ReplyClient replyClient) {
		// The transaction is opened here, so the caller must not already be inside an executor
		// context or a read-only context.
		RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

		RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {

			final String replyId = egaisReceivedData.getReplyId();
			EgaisQueryOrganization query = null;
			// A null reply id skips the lookup, so the reply is treated exactly like one that
			// matches no stored query.
			if (replyId != null) {
				query = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class).getEgaisDocumentByReplyId(replyId);
			}
			// A query found by reply id is trusted to be of the organization type; the assignment
			// itself does no type check.
			if (query == null) {
				// Запрос не найден в БД ресто
				if (!RestoServiceLocator.get(RestoProperties.class).isEgaisProcessDocumentsWithoutRequest()) {
					// With the setting off, returning from the lambda ends the transaction having
					// written nothing: no query, no items, no cache update.
					LOG.info.format("Skipping ReplyClient v1 received without our request: replyId = '%s', %d positions",
							replyId, replyClient.getClients().getClient().size());
					return;
				}

				// Обработка документов без запроса по настройке
				LOG.warn.format("ReplyClient v1 received without our request: replyId = '%s', %d positions", replyId, replyClient.getClients().getClient().size());
				// The department comes from the sender's RAR id, and the same RAR id is stored on
				// the new query.
				final DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(egaisReceivedData.getSourceRarId());
				query = new EgaisQueryOrganization(
						Guid.next(),
						EgaisQueryOrganizationType.QUERY_CLIENT,
						EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS,
						true,
						egaisReceivedData.getSourceRarId(),
						department,
						EgaisApiVersion.V1,
						new TreeMap<>()
				);
				// The document number must be generated before the first save so that the saved
				// record already carries it.
				EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(query);
				query.save();
			} else {
				// Запрос найден в БД ресто
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("ReplyClient v1 received for our request: replyId = '%s', %d positions", replyId, replyClient.getClients().getClient().size()));
				}
			}
			// Both paths meet here: the incoming date is the operation date, and the query is
			// forced to processed and undeleted even if it had been deleted before.
			query.setDateIncoming(TerminalSessionImpl.getOpDate());
			query.setStatus(EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS);
			query.setDeleted(false);
			query.updating();
			// Items are replaced, not merged, so a repeated reply for the same query leaves only
			// the latest list.
			query.getItems().clear();
			for (OrgInfoEx c : replyClient.getClients().getClient()) {
				// Items are numbered from 1 in reply order: after the clear, the first client gets
				// 1 and the third gets 3.
				final int itemNum = query.getItems().size() + 1;
				// The caption is passed to the converter with the item number, for example
				// "ReplyClient[3]" for the third client.
				final String caption = String.format("ReplyClient[%d]", itemNum);
				final EgaisOrganizationInfo orgInfo = EgaisEntityHandlers.toOrganizationInfo(caption, c);
				// A missing or nil state element both become null rather than an empty string.
				final String orgState = (c.getState() == null || c.getState().isNil()) ? null : c.getState().getValue();
				// An absent address list gives null, while a present but empty list gives an empty
				// list; the cache keeps that difference.
				final List<EgaisAddress> flAddressList = c.getAddresslist() == null? null:
						c.getAddresslist()
								.getAddress()
								.stream()
								.map(EgaisEntityHandlers::toEgaisAddress)
								.collect(Collectors.toList());
				EgaisQueryOrganizationItem item = new EgaisQueryOrganizationItem(
						Guid.next(),
						itemNum,
						orgInfo,
						orgState,
						null,
						flAddressList
				);
				query.getItems().add(item);
			}
			// The items must be stored before the cache update, which reads them back from the
			// query.
			query.update();

			updateOrganizationIfApplicable(query);
		});

	}

	/**
	 * Same flow as the V1 handler, but it reads the nested V2 organization info and also keeps
	 * each client's versionWB. An unsolicited reply is tagged V2.
	 */
	public static void processReplyClientV2(@NotNull EgaisReceivedData egaisReceivedData, @NotNull ReplyClientV2 replyClient) {
		RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

		RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {

			final String replyId = egaisReceivedData.getReplyId();
			EgaisQueryOrganization query = null;
			if (replyId != null) {
				query = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class).getEgaisDocumentByReplyId(replyId);
			}
			if (query == null) {
				// Запрос не найден в БД ресто
				if (!RestoServiceLocator.get(RestoProperties.class).isEgaisProcessDocumentsWithoutRequest()) {
					LOG.info.format("Skipping ReplyClient v2 received without our request: replyId = '%s', %d positions",
							replyId, replyClient.getClients().getClient().size());
					return;
				}

				// Обработка документов без запроса по настройке
				LOG.warn.format("ReplyClient v2 received without our request: replyId = '%s', %d positions", replyId, replyClient.getClients().getClient().size());
				final DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(egaisReceivedData.getSourceRarId());
				query = new EgaisQueryOrganization(
						Guid.next(),
						EgaisQueryOrganizationType.QUERY_CLIENT,
						EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS,
						true,
						egaisReceivedData.getSourceRarId(),
						department,
						EgaisApiVersion.V2,
						new TreeMap<>()
				);
				EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(query);
				query.save();
			} else {
				// Запрос найден в БД ресто
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("ReplyClient v2 received for our request: replyId = '%s', %d positions", replyId, replyClient.getClients().getClient().size()));
				}
			}
			query.setDateIncoming(TerminalSessionImpl.getOpDate());
			query.setStatus(EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS);
			query.setDeleted(false);
			query.updating();
			query.getItems().clear();
			for (OrgInfoExV2 c : replyClient.getClients().getClient()) {
				final int itemNum = query.getItems().size() + 1;
				final String caption = String.format("ReplyClient[%d]", itemNum);
				final EgaisOrganizationInfo orgInfo = EgaisEntityHandlers.toOrganizationInfo(caption, c.getOrgInfoV2());
				final String orgState = (c.getState() == null || c.getState().isNil()) ? null : c.getState().getValue();
				final List<EgaisAddress> flAddressList = (c.getAddresslist() == null)? null :
						c.getAddresslist()
								.getAddress()
								.stream()
								.map(EgaisEntityHandlers::toEgaisAddress)
				.collect(Collectors.toList());
				// A nil or absent versionWB is stored as null; only the V2 cache branch copies it.
				final String versionWb = (c.getVersionWB() == null || c.getVersionWB().isNil())? null: c.getVersionWB().getValue();
				EgaisQueryOrganizationItem item = new EgaisQueryOrganizationItem(
						Guid.next(),
						itemNum,
						orgInfo,
						orgState,
						versionWb,
						flAddressList
				);
				query.getItems().add(item);
			}
			query.update();

			updateOrganizationIfApplicable(query);
		});

	}

	/**
	 * Copies every item of an organization query into the cached organization entities,
	 * overwriting them with the operation date regardless of how fresh the cached data is. Guava's
	 * firstNonNull throws if both the full name and the reg id are null. An entity is created when
	 * the reg id is unknown.
	 */
	@Transactional
	private static void updateOrganizationIfApplicable(EgaisQueryOrganization query) {

		LoadedEgaisOrganizationEntitiesDao dao = RestoServiceLocator.get(LoadedEgaisOrganizationEntitiesDao.class);
		final Date date = TerminalSessionImpl.getOpDate();
		for (EgaisQueryOrganizationItem item: query.getItems()) {
			String clientRegId = item.getOrgInfo().getClientRegId();
			String clientName = MoreObjects.firstNonNull(item.getOrgInfo().getFullName(), clientRegId);
			EgaisOrganizationEntity entry = dao.getOrCreateByClientRegId(clientRegId, clientName);
			// The V1 and V2 data sit in separate slots of the entity. For V2 the versionWb date is
			// also stamped. Any other version only logs a warning, and the item is skipped.
			switch (query.getVersionQuery()) {
				case V1:
					entry.setDateUpdatedOrgInfoV1(date);
					entry.setOrgInfoV1(item.getOrgInfo());
					entry.setFullName(clientName);
					entry.setOrgState(item.getOrgState());
					entry.setFlAddressList(item.getFlAddressList());
					break;
				case V2:
					entry.setDateUpdatedOrgInfoV2(date);
					entry.setOrgInfoV2(item.getOrgInfo());
					entry.setDateUpdatedVersionWb(date);
					entry.setVersionWb(item.getVersionWb());
					entry.setFullName(clientName);
					entry.setOrgState(item.getOrgState());
					entry.setFlAddressList(item.getFlAddressList());
					break;
				default:
					LOG.warn.format("Ignoring item of query result for unknown version '%s': %s", query.getVersionQuery(), item);
					break;
			}
		}

	}

	/** Обновляет состав даных организаций по накладной, если она свежее известных данных */
	@Transactional
	protected static void updateOrganizationIfApplicable(EgaisAbstractInvoice<?> invoice) {
		LoadedEgaisOrganizationEntitiesDao dao = RestoServiceLocator.get(LoadedEgaisOrganizationEntitiesDao.class);
		final Date date = TerminalSessionImpl.getOpDate();
		// Only the org info and the full name are touched on this path; the state and address list
		// cached from query replies stay as they were.
		final EgaisOrganizationInfo[] organizationInfos = new EgaisOrganizationInfo[] {invoice.getShipperInfo(), invoice.getRecipientInfo()};
		for (EgaisOrganizationInfo orgInfo: organizationInfos) {
			String clientRegId = orgInfo.getClientRegId();
			String clientName = MoreObjects.firstNonNull(orgInfo.getFullName(), clientRegId);
			EgaisOrganizationEntity entry = dao.getOrCreateByClientRegId(clientRegId, clientName);
			switch (invoice.getVersionInvoice()) {
				case V1:
					if (entry.getDateUpdatedOrgInfoV1() == null || date.after(entry.getDateUpdatedOrgInfoV1())) {
						entry.setDateUpdatedOrgInfoV1(date);
						entry.setOrgInfoV1(orgInfo);
						entry.setFullName(clientName);
					} else {
						if (LOG.isDebugEnabled()) {
							LOG.debug(String.format("Not using outdated invoice for organization entities cache update: %tF %<tT < %tF %<tT: %s", date, entry.getDateUpdatedOrgInfoV1(), invoice));
						}
					}
					break;
				case V2:
				// Invoices of versions V2, V3 and V4 all feed the single V2 org-info slot and its
				// timestamp.
				case V3:
				case V4:
					if (entry.getDateUpdatedOrgInfoV2() == null || date.after(entry.getDateUpdatedOrgInfoV2())) {
						entry.setDateUpdatedOrgInfoV2(date);
						entry.setOrgInfoV2(orgInfo);
						entry.setFullName(clientName);
					} else {
						if (LOG.isDebugEnabled()) {
							LOG.debug(String.format("Not using outdated invoice for organization entities cache update: %tF %<tT < %tF %<tT: %s", date, entry.getDateUpdatedOrgInfoV2(), invoice));
						}
					}
					break;
				default:
					// Unlike the query variant, an unknown invoice version throws, which stops the
					// loop and leaves the exception to the caller's transaction.
					throw RestoException.format("Ignoring invoice for unknown version '%s': %s", invoice.getVersionInvoice(), invoice);
			}
		}

	}

	/**
	 * Handles a version 1 product list reply the same way as the client handler: it matches the
	 * query or creates an unsolicited one, rebuilds the items and then overwrites the cached
	 * products.
	 */
	public static void processReplyAPV1(@NotNull EgaisReceivedData egaisReceivedData, @NotNull ReplyAP replyAP) {
		RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
		RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {

			final String replyId = egaisReceivedData.getReplyId();
			EgaisQueryProduct query = null;
			if (replyId != null) {
				query = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class).getEgaisDocumentByReplyId(replyId);
			}
			if (query == null) {
				// Запрос не найден в БД ресто
				if (!RestoServiceLocator.get(RestoProperties.class).isEgaisProcessDocumentsWithoutRequest()) {
					LOG.info.format("Skipping ReplyAP v1 received without our request: replyId = '%s', %d positions",
							replyId, replyAP.getProducts().getProduct().size());
					return;
				}

				// Обработка документов без запроса по настройке
				LOG.warn.format("ReplyAP v1 received without our request: replyId = '%s', %d positions", replyId, replyAP.getProducts().getProduct().size());
				final DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(egaisReceivedData.getSourceRarId());
				// The product query constructor takes no type argument, unlike the organization
				// query.
				query = new EgaisQueryProduct(Guid.next(),
						EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS,
						true,
						egaisReceivedData.getSourceRarId(),
						department,
						EgaisApiVersion.V1,
						new TreeMap<>()
				);
				EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(query);
				query.save();
			} else {
				// Запрос найден в БД ресто
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("ReplyAP v1 received for our request: replyId = '%s', %d positions", replyId, replyAP.getProducts().getProduct().size()));
				}
			}
			query.setDateIncoming(TerminalSessionImpl.getOpDate());
			query.setStatus(EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS);
			query.setDeleted(false);
			query.updating();
			query.getItems().clear();
			for (ProductInfo p : replyAP.getProducts().getProduct()) {
				// Product items are likewise numbered from 1 after the clear.
				final int itemNum = query.getItems().size() + 1;
				final EgaisProductInfo egaisProductInfo = EgaisEntityHandlers.toProductInfo(p);
				EgaisQueryProductItem item = new EgaisQueryProductItem(
						Guid.next(),
						itemNum,
						egaisProductInfo
				);
				query.getItems().add(item);
			}

			query.update();

			updateProductIfApplicable(query);
		});
	}

	/**
	 * Version 2 product list handler; it differs from V1 only in the reply element type and the V2
	 * tag on an unsolicited query.
	 */
	public static void processReplyAPV2(@NotNull EgaisReceivedData egaisReceivedData, @NotNull ReplyAPV2 replyAP) {
		RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
		RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {

			final String replyId = egaisReceivedData.getReplyId();
			EgaisQueryProduct query = null;
			if (replyId != null) {
				query = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class).getEgaisDocumentByReplyId(replyId);
			}
			if (query == null) {
				// Запрос не найден в БД ресто
				if (!RestoServiceLocator.get(RestoProperties.class).isEgaisProcessDocumentsWithoutRequest()) {
					LOG.info.format("Skipping ReplyAP v2 received without our request: replyId = '%s', %d positions",
							replyId, replyAP.getProducts().getProduct().size());
					return;
				}

				// Обработка документов без запроса по настройке
				LOG.warn.format("ReplyAP v2 received without our request: replyId = '%s', %d positions", replyId, replyAP.getProducts().getProduct().size());
				final DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(egaisReceivedData.getSourceRarId());
				query = new EgaisQueryProduct(Guid.next(),
						EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS,
						true,
						egaisReceivedData.getSourceRarId(),
						department,
						EgaisApiVersion.V2,
						new TreeMap<>()
				);
				EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(query);
				query.save();
			} else {
				// Запрос найден в БД ресто
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("ReplyAP v2 received for our request: replyId = '%s', %d positions", replyId, replyAP.getProducts().getProduct().size()));
				}
			}
			query.setDateIncoming(TerminalSessionImpl.getOpDate());
			query.setStatus(EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS);
			query.setDeleted(false);
			query.updating();
			query.getItems().clear();
			for (ProductInfoReplyV2 p : replyAP.getProducts().getProduct()) {
				final int itemNum = query.getItems().size() + 1;
				final EgaisProductInfo egaisProductInfo = EgaisEntityHandlers.toProductInfo(p);
				EgaisQueryProductItem item = new EgaisQueryProductItem(
						Guid.next(),
						itemNum,
						egaisProductInfo
				);
				query.getItems().add(item);
			}
			query.update();

			updateProductIfApplicable(query);
		});
	}

	/**
	 * Overwrites the cached product for each item, keyed by alcCode, with the operation date. An
	 * item without an alcCode throws with its item number and the query in the message, which
	 * aborts the remaining items.
	 */
	@Transactional
	protected static void updateProductIfApplicable(EgaisQueryProduct query) {
		LoadedEgaisProductEntitiesDao dao = RestoServiceLocator.get(LoadedEgaisProductEntitiesDao.class);
		final Date date = TerminalSessionImpl.getOpDate();
		for (EgaisQueryProductItem item: query.getItems()) {
			String alcCode = Util.requireNonNull(item.getProductInfo().getAlcCode(), String.format("alcCode must not be null in item #%d of %s", item.getNum(), query));
			// The full name falls back to the alcCode, so a product with no name is cached under
			// its code.
			String productName = MoreObjects.firstNonNull(item.getProductInfo().getFullName(), alcCode);
			EgaisProductEntity entry = dao.getOrCreateByAlcCode(alcCode, productName);
			// Any version other than V1 or V2 is logged and skipped rather than thrown.
			switch (query.getVersionQuery()) {
				case V1:
					entry.setDateUpdatedProductInfoV1(date);
					entry.setProductInfoV1(item.getProductInfo());
					entry.setFullName(productName);
					break;
				case V2:
					entry.setDateUpdatedProductInfoV2(date);
					entry.setProductInfoV2(item.getProductInfo());
					entry.setFullName(productName);
					break;
				default:
					LOG.warn.format("Ignoring item of query result for unknown version '%s': %s", query.getVersionQuery(), item);
					break;
			}
		}

	}

	/**
	 * Updates the V2 product slot from a balance document, but only when the document is newer
	 * than the cached data. It takes the document's incoming date instead of the operation date,
	 * so that date must already be set or the call throws.
	 */
	@Transactional
	protected static void updateProductV2IfApplicable(EgaisBalanceDocument query) {

		final LoadedEgaisProductEntitiesDao dao = RestoServiceLocator.get(LoadedEgaisProductEntitiesDao.class);
		final Date date = Util.requireNonNull(query.getDateIncoming(), "dateIncoming must be set");
		for (EgaisBalanceDocumentItem item: query.getItems()) {
			String alcCode = Util.requireNonNull(item.getProductInfo().getAlcCode(), String.format("alcCode must not be null in item #%d of %s", item.getNum(), query));
			String productName = MoreObjects.firstNonNull(item.getProductInfo().getFullName(), alcCode);
			EgaisProductEntity entry = dao.getOrCreateByAlcCode(alcCode, productName);
			// A missing cached date counts as older, so the first balance reply always fills the
			// slot; an equal date never replaces it.
			if (entry.getDateUpdatedProductInfoV2() == null || date.after(entry.getDateUpdatedProductInfoV2())) {
				entry.setDateUpdatedProductInfoV2(date);
				entry.setProductInfoV2(item.getProductInfo());
				entry.setFullName(productName);
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Not using outdated balance query result for entities cache update: %tF %<tT < %tF %<tT: %s", date, entry.getDateUpdatedProductInfoV2(), item));
				}
			}
		}
	}

	/**
	 * Handles a form A reply. No items are rebuilt; the reply data goes into a separate reply-form
	 * record keyed by the form reg id. An unsolicited reply creates a V2 query that carries that
	 * reg id.
	 */
	public static void processReplyForm1(@NotNull EgaisReceivedData egaisReceivedData, @NotNull ReplyForm1 replyForm1) {
		RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
		RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
			final String replyId = egaisReceivedData.getReplyId();
			EgaisQueryFormA query = null;
			if (replyId != null) {
				query = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class).getEgaisDocumentByReplyId(replyId);
			}
			if (query == null) {
				// 1. Запрос не найден в БД ресто
				if (!RestoServiceLocator.get(RestoProperties.class).isEgaisProcessDocumentsWithoutRequest()) {
					LOG.info.format("Skipping ReplyForm1 received without our request: replyId = '%s'", replyId);
					return;
				}

				// Обработка документов без запроса по настройке
				LOG.warn.format("ReplyForm1 received without our request: replyId = '%s'", replyId);
				final DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(egaisReceivedData.getSourceRarId());
				query = new EgaisQueryFormA(Guid.next(),
						EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS,
						true,
						egaisReceivedData.getSourceRarId(),
						department,
						EgaisApiVersion.V2,
						replyForm1.getInformF1RegId()
				);
				EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(query);
				query.save();
			} else {
				// Запрос найден в БД ресто
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("ReplyForm1 v2 received for our request: replyId = '%s'", replyId));
				}
			}
			// These fields are set before the reply-form record is written, because its update
			// date is read back from the query's incoming date.
			query.setDateIncoming(TerminalSessionImpl.getOpDate());
			query.setStatus(EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS);
			query.setDeleted(false);
			// 2. Сохраняем ответ
			final EgaisProductInfo egaisProductInfo = EgaisEntityHandlers.toProductInfo(replyForm1.getProduct());
			// A missing original client becomes null instead of being passed to the converter.
			final EgaisOrganizationInfo originalClientInfo = replyForm1.getOriginalClient() == null ? null : EgaisEntityHandlers.toOrganizationInfo("originalClient", replyForm1.getOriginalClient());
			// The product info is passed to the get-or-create call, so a new record starts with
			// it. An existing record has every field below overwritten.
			EgaisReplyFormA replyFormA = RestoServiceLocator.get(LoadedEgaisReplyFormsDao.class).getOrCreateByARegId(replyForm1.getInformF1RegId(), egaisProductInfo);
			// The field changes are enclosed between updating() and update() on the reply-form
			// record.
			replyFormA.updating();
			replyFormA.setOriginalClient(originalClientInfo);
			replyFormA.setOriginalDocNumber(replyForm1.getOriginalDocNumber());
			replyFormA.setOriginalDocDate(replyForm1.getOriginalDocDate());
			replyFormA.setProductInfo(egaisProductInfo);
			replyFormA.setBottlingDate(replyForm1.getBottlingDate());
			replyFormA.setQuantity(replyForm1.getQuantity());
			replyFormA.setEgaisNumber(replyForm1.getEGAISNumber());
			replyFormA.setEgaisDate(replyForm1.getEGAISDate());
			replyFormA.setGtdNumber(replyForm1.getGTDNUMBER());
			replyFormA.setGtdDate(replyForm1.getGTDDate());
			// This reuses the incoming date set a few lines above, so the two calls must stay in
			// this order.
			replyFormA.setDateUpdated(query.getDateIncoming());
			replyFormA.update();

		});
	}

	/**
	 * Handles the list of invoices that received no answer. Unlike the other handlers, it dates
	 * the query by the reply date from EGAIS rather than the operation date. After storing the
	 * list, it triggers follow-up organization queries.
	 */
	public static void processReplyNoAnswerTTN(@NotNull EgaisReceivedData egaisReceivedData, @NotNull NoAnswerTTN replyNoAnswerTTN) {
		RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
		RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {

			final String replyId = egaisReceivedData.getReplyId();
			EgaisQueryNotAnsweredInvoices query = null;
			if (replyId != null) {
				query = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class).getEgaisDocumentByReplyId(replyId);
			}
			if (query == null) {
				// Запрос не найден в БД ресто
				if (!RestoServiceLocator.get(RestoProperties.class).isEgaisProcessDocumentsWithoutRequest()) {
					LOG.info.format("Skipping ReplyNoAnswerTTN received without our request: replyId = '%s', date %tF %<tT, %d positions",
							replyId, replyNoAnswerTTN.getReplyDate(), replyNoAnswerTTN.getTtnlist().getNoAnswer().size());
					return;
				}

				// Обработка документов без запроса по настройке
				LOG.warn.format("ReplyNoAnswerTTN received without our request: replyId = '%s', date %tF %<tT, %d positions", replyId, replyNoAnswerTTN.getReplyDate(), replyNoAnswerTTN.getTtnlist().getNoAnswer().size());
				final DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(egaisReceivedData.getSourceRarId());
				// The constructor takes the consignee from the reply and no API version, unlike
				// the other query types.
				query = new EgaisQueryNotAnsweredInvoices(
						Guid.next(),
						true,
						department,
						EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS,
						egaisReceivedData.getSourceRarId(),
						replyNoAnswerTTN.getConsignee()
				);
				query.setDateIncoming(replyNoAnswerTTN.getReplyDate()); // фиксируем момент получения запроса реста
				// Created info is recorded only for a query made here; a matched query keeps its
				// own.
				query.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
				EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(query);
				query.save();
				// After the first save, the number is saved again through the validating call,
				// which can throw and so abort the whole transaction.
				EgaisDocumentNumberHelper.saveDocumentNumberWithValidationThrowing(query, null);
			} else {
				// Запрос найден в БД ресто
				query.setDateIncoming(replyNoAnswerTTN.getReplyDate()); // фиксируем момент получения запроса реста
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("ReplyNoAnswerTTN received for our request: replyId = '%s', date %tF %<tT, %d positions", replyId, replyNoAnswerTTN.getReplyDate(), replyNoAnswerTTN.getTtnlist().getNoAnswer().size()));
				}
			}
			// The processed date and the incoming date both equal the reply date on both paths.
			query.setDateProcessedByEgais(replyNoAnswerTTN.getReplyDate());
			query.setStatus(EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS);
			query.setDeleted(false);
			// Modified info is refreshed on every reply, matched or not.
			query.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
			query.updating();

			query.getItems().clear();
			// Each row keeps the invoice date, number, registration id and shipper, numbered from
			// 1.
			for (NoAnswerType item: replyNoAnswerTTN.getTtnlist().getNoAnswer()) {
				final int itemNum = query.getItems().size() + 1;
				query.getItems().add(new EgaisQueryNotAnsweredInvoicesItem(
						Guid.next(),
						itemNum,
						item.getTtnDate(),
						item.getTtnNumber(),
						item.getWbRegID(),
						item.getShipper()
				));
			}
			// Follow-up queries are sent only after the new item list has been stored, inside the
			// same transaction.
			query.update();

			// Отправляем новые запросы в Егаис
			EgaisDocumentsService.sendNewOrganizationQueriesV2(query);
		});
	}
}
