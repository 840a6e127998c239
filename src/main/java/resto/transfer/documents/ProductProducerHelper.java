/*
 * Decides which producer an incoming document line refers to, matching the line's producer name,
 * INN and KPP against the product's ordered producer list. With no name given, it returns null for
 * a product without an alcohol class, or the sole producer when there is exactly one. Otherwise
 * every gap and mismatch is collected as a localized message. The method either returns a producer
 * or throws. It throws a DisplayableException holding the joined messages, or the bare technical
 * RestoException when the joined text is blank.
 */
package resto.transfer.documents;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.store.Product;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

public class ProductProducerHelper
{
	private static final RestoLogger LOG = RestoLogger.getLogger();

	/**
	 * @param inputDocNumber инвойс для логгирования
	 * @param product             продукт
	 * @param producerNameJurPerson ИП/ЮП продукта
	 * @param innNumber           инн для продукта
	 * @param kppNumber           кпп для продукта
	 * @return ИП/ЮП продукта
	 * @throws resto.DisplayableException когда к продукту привязаны поставщики и мы не можем определить нужного
	 */
	@Nullable
	public static User resolveProducerOfProduct(@Nullable String inputDocNumber,
												@NotNull Product product, // обязан быть
												@Nullable String producerNameJurPerson,
												@Nullable String innNumber,
												@Nullable String kppNumber,
												@Nullable String categoryCode) throws DisplayableException
	{
		List<String> errors = new ArrayList<>();
		List<User> productProducers = product.getProducersOrdered();
		if (producerNameJurPerson == null)
		{
			// A missing producer name together with a non-blank category code fails at once,
			// before any other check runs.
			if (StringUtils.trimToNull(categoryCode) != null)
			{
				throw DisplayableException.error(RestoServerErrors.NoProducerJPNameInExternalInvoiceItemWitnAlcoholClassCode, product.getName(), categoryCode);
			}

			if (product.getAlcoholClass() != null)
			{
				// With an alcohol class and exactly one producer, that producer is returned. Zero
				// or several producers fall through to the full validation below, where the
				// missing name is reported along with any other gaps.
				if (productProducers.size() == 1)
				{
					if (LOG.isDebugEnabled())
					{
						LOG.debug(String.format("Document %s: using default producer for product %s: %s", inputDocNumber, product, productProducers.get(0)));
					}
					return productProducers.get(0);
				}
				else {
					if (LOG.isDebugEnabled())
					{
						LOG.debug(String.format("Document %s: continuing validation since product %s have not exactly one producer: %s", inputDocNumber, product, productProducers));
					}
				}
			}
			else
			{
				// поставщик не указан, и у продукта нет алкогольного класса
				return null;
			}
		}

		// Each gap adds its own message, so the user sees all of them together. trimToNull treats
		// whitespace-only input as missing. For example, name "  " and a null KPP yield a name
		// message, a KPP message and any others that apply.
		if (productProducers.isEmpty())
		{
			errors.add(LocalizationUtil.getMessage(RestoServerErrors.NoProducerInProduct, product.getName()));
		}
		if (StringUtils.trimToNull(producerNameJurPerson) == null)
		{
			errors.add(LocalizationUtil.getMessage(RestoServerErrors.NoProducerJPNameInExternalInvoiceItem,  product.getName()));
		}
		if (StringUtils.trimToNull(innNumber) == null)
		{
			errors.add(LocalizationUtil.getMessage(RestoServerErrors.NoInnInExternalInvoiceItem, producerNameJurPerson, product.getName()));
		}
		if (StringUtils.trimToNull(kppNumber) == null)
		{
			errors.add(LocalizationUtil.getMessage(RestoServerErrors.NoKppInExternalInvoiceItem, producerNameJurPerson, product.getName()));
		}
		if (StringUtils.trimToNull(categoryCode) == null)
		{
			errors.add(LocalizationUtil.getMessage(RestoServerErrors.NoAlcoCategoryCodeInExternalInvoiceItem, product.getName()));
		}

		// The category code is compared untrimmed with the product's alcohol class code, and two
		// nulls count as equal. A product without a class and a null code passes here, although
		// the blank-code message above has already been added.
		String productCategoryCode = product.getAlcoholClass() == null ? null : product.getAlcoholClass().getCode();
		if (!Objects.equals(categoryCode, productCategoryCode))
		{
			errors.add(LocalizationUtil.getMessage(RestoServerErrors.AlcoholClassCodeNotMatch, categoryCode, productCategoryCode, product.getName()));
		}
		else
		{
			// если код категории не совпал то не надо перегружать пользователя
			if (errors.isEmpty())
			{
				// Matching runs only when no error has been collected. The fuzzy list keeps
				// producers equal on any one of name, INN or KPP; the exact list needs all three.
				// Inputs are trimmed, but producer fields are not.
				List<User>
						fuzzyProducerMatches =
						productProducers.stream().filter(p ->
																 StringUtils.trimToEmpty(producerNameJurPerson).equals(p.getName())
																 || StringUtils.trimToEmpty(innNumber).equals(p.getTaxpayerIdNumber())
																 || StringUtils.trimToEmpty(kppNumber).equals(p.getAccountingReasonCode()))
							.collect(Collectors.toList());

				List<User>
						exactMatches =
						productProducers.stream().filter(p ->
																 StringUtils.trimToEmpty(producerNameJurPerson).equals(p.getName())
																 && StringUtils.trimToEmpty(innNumber).equals(p.getTaxpayerIdNumber())
																 && StringUtils.trimToEmpty(kppNumber).equals(p.getAccountingReasonCode()))
							.collect(Collectors.toList());
				// The single exact match wins, and duplicate exact matches are an error. Otherwise
				// one fuzzy match reports each differing field. For example, with producers A (N,
				// 1, 2) and B (M, 1, 5), input (N, 1, 3) has no exact match and two fuzzy matches,
				// so it gets the generic no-match message.
				if (exactMatches.size() == 1)
				{
					return exactMatches.get(0);
				}
				else if (exactMatches.size() > 1)
				{
					// имеются несколько поставщиков с одинаковыми инн, кпп и названием ИП/ЮП
					errors.add(LocalizationUtil.getMessage(RestoServerErrors.DuplicateProducerInProduct, product.getName(), producerNameJurPerson));
				}
				else if (fuzzyProducerMatches.size() == 1)
				{
					User bestMatch = fuzzyProducerMatches.get(0);
					// These checks compare untrimmed inputs. An input "N " is therefore reported
					// as differing from "N" even though it matched after trimming.
					if (!Objects.equals(producerNameJurPerson, bestMatch.getName()))
					{
						errors.add(LocalizationUtil.getMessage(RestoServerErrors.ProducerJPNameNotMatch, producerNameJurPerson, bestMatch.getName(), product.getName()));
					}
					if (!Objects.equals(kppNumber, bestMatch.getAccountingReasonCode()))
					{
						errors.add(LocalizationUtil.getMessage(RestoServerErrors.ProducerKppNotMatch, kppNumber, bestMatch.getAccountingReasonCode(), product.getName()));
					}
					if (!Objects.equals(innNumber, bestMatch.getTaxpayerIdNumber()))
					{
						errors.add(LocalizationUtil.getMessage(RestoServerErrors.ProducerInnNotMatch, innNumber, bestMatch.getTaxpayerIdNumber(), product.getName()));
					}
				}
				else
				{
					// нет поставщика, совпавшего ровно одним образом
					errors.add(LocalizationUtil.getMessage(RestoServerErrors.NoProducerMatchesProducerInProduct, product.getName(), producerNameJurPerson, innNumber, kppNumber));
				}
			}
		}


		// This point is reached whenever no producer was returned. The details exception records
		// the inputs and the product's full producer list as the cause.
		RestoException detailsException = RestoException.format("Document %s: cannot choose producer of %s using params (%s, %s, %s) from following: %s",
																inputDocNumber,
																product,
																producerNameJurPerson,
																innNumber,
																kppNumber,
																product.getProducersOrdered());
		// Messages are joined one per line.
		String messageForResto = Joiner.on("\n").join(errors);
		if (StringUtils.isBlank(messageForResto))
		{
			throw detailsException;
		}
		else
		{
			throw new DisplayableException(messageForResto, detailsException);
		}
	}
}
