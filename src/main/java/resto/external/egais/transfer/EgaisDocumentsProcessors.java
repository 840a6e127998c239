/*
 * Builds a fixed registry of EGAIS document processors, one per document type and schema version.
 * Each processor pairs the element name, the DocBody getter that pulls that element out of a
 * parsed body, and the handler method for it. All processors are created once as static constants
 * and gathered in PROCESSORS, whose order is the lookup order. getProcessor scans that array and
 * returns the first processor whose map function yields a non-null value for the given body. A
 * caller therefore parses a DocBody first, then asks for its processor. The class holds no
 * instance state and cannot be instantiated.
 */
package resto.external.egais.transfer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.external.egais.dto.generated.ConfirmRepealWB;
import resto.external.egais.dto.generated.ConfirmTicketType;
import resto.external.egais.dto.generated.DocBody;
import resto.external.egais.dto.generated.NoAnswerTTN;
import resto.external.egais.dto.generated.ReplyAP;
import resto.external.egais.dto.generated.ReplyAPV2;
import resto.external.egais.dto.generated.ReplyClient;
import resto.external.egais.dto.generated.ReplyClientV2;
import resto.external.egais.dto.generated.ReplyForm1;
import resto.external.egais.dto.generated.ReplyRestBCode;
import resto.external.egais.dto.generated.ReplyRestBCodeV2;
import resto.external.egais.dto.generated.ReplyRestsShopV2;
import resto.external.egais.dto.generated.ReplyRestsV2;
import resto.external.egais.dto.generated.ReplyRestsV3;
import resto.external.egais.dto.generated.RequestRepealWB;
import resto.external.egais.dto.generated.TicketType;
import resto.external.egais.dto.generated.WayBillActType;
import resto.external.egais.dto.generated.WayBillActTypeV2;
import resto.external.egais.dto.generated.WayBillActTypeV3;
import resto.external.egais.dto.generated.WayBillActTypeV4;
import resto.external.egais.dto.generated.WayBillInformBRegType;
import resto.external.egais.dto.generated.WayBillInformF2RegType;
import resto.external.egais.dto.generated.WayBillType;
import resto.external.egais.dto.generated.WayBillTypeV2;
import resto.external.egais.dto.generated.WayBillTypeV3;
import resto.external.egais.dto.generated.WayBillTypeV4;
import resto.external.egais.transfer.handlers.EgaisBalancesProcessorHandlers;
import resto.external.egais.transfer.handlers.EgaisInvoicesV1ProcessorHandlers;
import resto.external.egais.transfer.handlers.EgaisInvoicesV2ProcessorHandlers;
import resto.external.egais.transfer.handlers.EgaisInvoicesV3ProcessorHandlers;
import resto.external.egais.transfer.handlers.EgaisInvoicesV4ProcessorHandlers;
import resto.external.egais.transfer.handlers.EgaisMarkProcessorHandlers;
import resto.external.egais.transfer.handlers.EgaisQueryProcessorHandlers;
import resto.external.egais.transfer.handlers.EgaisRequestRepealHandlers;

/**
 * Набор обработчиков для различных версий документов.
 */
public class EgaisDocumentsProcessors {

	/**
	 * Processors for query replies. Each version is a separate constant with its own DTO type and
	 * handler, so a v1 body and a v2 body are never routed to the same handler method.
	 */
	public static final EgaisDocumentProcessor<ReplyClient> REPLY_CLIENT_V1 =
			new EgaisDocumentProcessor<>("ReplyClient", DocBody::getReplyClient, EgaisQueryProcessorHandlers::processReplyClientV1);
	public static final EgaisDocumentProcessor<ReplyClientV2> REPLY_CLIENT_V2 =
			new EgaisDocumentProcessor<>("ReplyClient_v2", DocBody::getReplyClientV2, EgaisQueryProcessorHandlers::processReplyClientV2);
	/**
	 * The constant names call these product replies, while the element name and getter say
	 * ReplyAP; lookup depends only on the getter, not on the constant name.
	 */
	public static final EgaisDocumentProcessor<ReplyAP> REPLY_PRODUCT_V1 =
			new EgaisDocumentProcessor<>("ReplyAP", DocBody::getReplyAP, EgaisQueryProcessorHandlers::processReplyAPV1);
	public static final EgaisDocumentProcessor<ReplyAPV2> REPLY_PRODUCT_V2 =
			new EgaisDocumentProcessor<>("ReplyAP_v2", DocBody::getReplyAPV2, EgaisQueryProcessorHandlers::processReplyAPV2);
	public static final EgaisDocumentProcessor<ReplyForm1> REPLY_FORM_1 =
			new EgaisDocumentProcessor<>("ReplyForm1", DocBody::getReplyForm1, EgaisQueryProcessorHandlers::processReplyForm1);

	/**
	 * The DTO type is NoAnswerTTN but it is read through getReplyNoAnswerTTN under the element
	 * name ReplyNoAnswerTTN, so follow the getter when tracing which element triggers this
	 * processor.
	 */
	public static final EgaisDocumentProcessor<NoAnswerTTN> REPLY_NO_ANSWER_TTN_PROCESSOR =
			new EgaisDocumentProcessor<>("ReplyNoAnswerTTN", DocBody::getReplyNoAnswerTTN, EgaisQueryProcessorHandlers::processReplyNoAnswerTTN);

	/**
	 * Incoming waybill processors, one per schema version from 1 to 4, each routed to the handler
	 * class of the same version. Supporting a further version takes a DTO getter, a handler method
	 * and a new entry in PROCESSORS.
	 */
	public static final EgaisDocumentProcessor<WayBillType> WAY_BILL_V1_PROCESSOR =
			new EgaisDocumentProcessor<>("WayBill", DocBody::getWayBill, EgaisInvoicesV1ProcessorHandlers::processWayBillV1);
	public static final EgaisDocumentProcessor<WayBillTypeV2> WAY_BILL_V2_PROCESSOR =
			new EgaisDocumentProcessor<>("WayBill_v2", DocBody::getWayBillV2, EgaisInvoicesV2ProcessorHandlers::processWayBillV2);
	public static final EgaisDocumentProcessor<WayBillTypeV3> WAY_BILL_V3_PROCESSOR =
			new EgaisDocumentProcessor<>("WayBill_v3", DocBody::getWayBillV3, EgaisInvoicesV3ProcessorHandlers::processWayBillV3);
	public static final EgaisDocumentProcessor<WayBillTypeV4> WAY_BILL_V4_PROCESSOR =
			new EgaisDocumentProcessor<>("WayBill_v4", DocBody::getWayBillV4, EgaisInvoicesV4ProcessorHandlers::processWayBillV4);
	/**
	 * Waybill acts use the same versioning as waybills, and each act version goes to the same
	 * handler class as the waybill of that version.
	 */
	public static final EgaisDocumentProcessor<WayBillActType> WAY_BILL_ACT_V1_PROCESSOR =
			new EgaisDocumentProcessor<>("WayBillAct", DocBody::getWayBillAct, EgaisInvoicesV1ProcessorHandlers::processWayBillAct);
	public static final EgaisDocumentProcessor<WayBillActTypeV2> WAY_BILL_ACT_V2_PROCESSOR =
			new EgaisDocumentProcessor<>("WayBillAct_v2", DocBody::getWayBillActV2, EgaisInvoicesV2ProcessorHandlers::processWayBillActV2);
	public static final EgaisDocumentProcessor<WayBillActTypeV3> WAY_BILL_ACT_V3_PROCESSOR =
			new EgaisDocumentProcessor<>("WayBillAct_v3", DocBody::getWayBillActV3, EgaisInvoicesV3ProcessorHandlers::processWayBillActV3);
	public static final EgaisDocumentProcessor<WayBillActTypeV4> WAY_BILL_ACT_V4_PROCESSOR =
			new EgaisDocumentProcessor<>("WayBillAct_v4", DocBody::getWayBillActV4, EgaisInvoicesV4ProcessorHandlers::processWayBillActV4);

	/**
	 * Repeal request and repeal confirmation both go to EgaisRequestRepealHandlers, separately
	 * from the versioned invoice handler classes.
	 */
	public static final EgaisDocumentProcessor<RequestRepealWB> REQUEST_REPEAL_PROCESSOR =
			new EgaisDocumentProcessor<>("RequestRepealWB", DocBody::getRequestRepealWB, EgaisRequestRepealHandlers::processInvoiceRequestRepeal);
	public static final EgaisDocumentProcessor<ConfirmRepealWB> CONFIRM_REPEAL_PROCESSOR =
			new EgaisDocumentProcessor<>("ConfirmRepealWB", DocBody::getConfirmRepealWB, EgaisRequestRepealHandlers::processInvoiceConfirmRepeal);

	/**
	 * Waybill registration info comes in two forms: the BReg form goes to the V1 handlers and the
	 * F2Reg form to the V2 handlers. For the v1 form the element name string (TTNInformBRegInfo)
	 * and the getter name differ.
	 */
	public static final EgaisDocumentProcessor<WayBillInformBRegType> BREG_V1_PROCESSOR =
			new EgaisDocumentProcessor<>("TTNInformBRegInfo", DocBody::getTTNInformBReg, EgaisInvoicesV1ProcessorHandlers::processWayBillInformBReg);
	public static final EgaisDocumentProcessor<WayBillInformF2RegType> BREG_V2_PROCESSOR =
			new EgaisDocumentProcessor<>("TTNInformF2Reg", DocBody::getTTNInformF2Reg, EgaisInvoicesV2ProcessorHandlers::processWayBillInformF2Reg);

	/**
	 * Tickets and confirm tickets have no versioned variants here and both are handled by the V1
	 * invoice handler class.
	 */
	public static final EgaisDocumentProcessor<TicketType> TICKET_PROCESSOR =
			new EgaisDocumentProcessor<>("Ticket", DocBody::getTicket, EgaisInvoicesV1ProcessorHandlers::processTicket);
	public static final EgaisDocumentProcessor<ConfirmTicketType> CONFIRM_TICKET_PROCESSOR =
			new EgaisDocumentProcessor<>("ConfirmTicket", DocBody::getConfirmTicket, EgaisInvoicesV1ProcessorHandlers::processConfirmTicket);

	/**
	 * Balance replies for the store in v2 and v3 and for the shop in v2, each with its own method
	 * in EgaisBalancesProcessorHandlers.
	 */
	public static final EgaisDocumentProcessor<ReplyRestsV2> REPLY_RESTS_V2_PROCESSOR =
			new EgaisDocumentProcessor<>("ReplyRests_v2", DocBody::getReplyRestsV2, EgaisBalancesProcessorHandlers::processBalanceResponseStoreV2);
	public static final EgaisDocumentProcessor<ReplyRestsV3> REPLY_RESTS_V3_PROCESSOR =
			new EgaisDocumentProcessor<>("ReplyRests_v3", DocBody::getReplyRestsV3, EgaisBalancesProcessorHandlers::processBalanceResponseStoreV3);
	public static final EgaisDocumentProcessor<ReplyRestsShopV2> REPLY_RESTS_SHOP_V2_PROCESSOR =
			new EgaisDocumentProcessor<>("ReplyRestsShop_v2", DocBody::getReplyRestsShopV2, EgaisBalancesProcessorHandlers::processBalanceResponseShopV2);

	/**
	 * Balance-by-code replies in v1 and v2, handled by EgaisMarkProcessorHandlers.
	 */
	public static final EgaisDocumentProcessor<ReplyRestBCode> REPLY_RESTS_BCODE_PROCESSOR =
			new EgaisDocumentProcessor<>("ReplyRestBCode", DocBody::getReplyRestBCode, EgaisMarkProcessorHandlers::processReplyRestBCode);
	public static final EgaisDocumentProcessor<ReplyRestBCodeV2> REPLY_RESTS_BCODE_V2_PROCESSOR =
			new EgaisDocumentProcessor<>("ReplyRestBCode_v2", DocBody::getReplyRestBCodeV2, EgaisMarkProcessorHandlers::processReplyRestBCodeV2);

	/**
	 * Lookup order for getProcessor. A processor declared above but left out of this array is
	 * never returned, so every new constant must also be added here. If a body carried more than
	 * one element, the earliest entry would win: a body with both WayBill_v3 and Ticket set would
	 * be routed to WAY_BILL_V3_PROCESSOR.
	 */
	public static final EgaisDocumentProcessor<?>[] PROCESSORS = {
			REPLY_CLIENT_V1,
			REPLY_CLIENT_V2,
			REPLY_PRODUCT_V1,
			REPLY_PRODUCT_V2,
			REPLY_FORM_1,
			REPLY_NO_ANSWER_TTN_PROCESSOR,
			// Обработка приходных накладных
			WAY_BILL_V1_PROCESSOR,
			WAY_BILL_V2_PROCESSOR,
			WAY_BILL_V3_PROCESSOR,
			WAY_BILL_V4_PROCESSOR,
			WAY_BILL_ACT_V1_PROCESSOR,
			WAY_BILL_ACT_V2_PROCESSOR,
			WAY_BILL_ACT_V3_PROCESSOR,
			WAY_BILL_ACT_V4_PROCESSOR,
			REQUEST_REPEAL_PROCESSOR,
			CONFIRM_REPEAL_PROCESSOR,
			BREG_V1_PROCESSOR,
			BREG_V2_PROCESSOR,
			TICKET_PROCESSOR,
			CONFIRM_TICKET_PROCESSOR,
			// Обработка остатков
			REPLY_RESTS_V2_PROCESSOR,
			REPLY_RESTS_V3_PROCESSOR,
			REPLY_RESTS_SHOP_V2_PROCESSOR,
			REPLY_RESTS_BCODE_PROCESSOR,
			REPLY_RESTS_BCODE_V2_PROCESSOR,
	};


	/**
	 * Ищет и возвращает первый подходящий обработчик наперед определенного списка обработчиков.
	 *
	 * @param document Egais-документ разобранный по внешней схеме,
	 * у которого ищем подходящий обработчик
	 * @return Подходящий обработчик (одной из версий) egais-документа и
	 * {@code null} если подходящий обработчик не обнаружен.
	 */
	@Nullable
	public static EgaisDocumentProcessor<?> getProcessor(@NotNull DocBody document) {
		// Linear scan in array order; with the 25 entries listed, a lookup calls at most 25
		// getters.
		for (EgaisDocumentProcessor<?> processor : PROCESSORS) {
			// A processor matches when its map function returns a non-null element for this body;
			// the extracted value is discarded here, and only its presence matters.
			if (processor.getMapFunction().apply(document) != null) {
				return processor;
			}
		}

		// Reached when no registered element is present, for example an empty body or a document
		// type missing from PROCESSORS; callers must handle null.
		return null;
	}


	/**
	 * Private constructor, since the class exposes only static constants and a static lookup.
	 */
	private EgaisDocumentsProcessors() {

	}
}
