/*
 * Holds one reporting period, from dateFrom to dateTo, and the list of AlcoholJournalItem entries
 * recorded for it. The public constructor and the date setters pass dates through
 * DateUtils.copyDate before storing them. The getters return the stored fields themselves, and
 * setItems keeps the caller's list as given, so changes made through either are seen by this
 * journal.
 */
package resto.external.egais.model.journal;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class AlcoholJournal
{
	@NotNull
	private java.util.Date dateFrom;

	@NotNull
	private java.util.Date dateTo;

	@javax.validation.constraints.NotNull
	@NotNull
	private java.util.List<AlcoholJournalItem> items;

	@ConstructorWithoutArgs
	protected AlcoholJournal()
	{
		items = Lists.newArrayList();
		dateFrom = null;
		dateTo = null;
	}

	public AlcoholJournal(@NotNull java.util.Date dateFrom, @NotNull java.util.Date dateTo)
	{
		items = Lists.newArrayList();
	
		this.dateFrom = DateUtils.copyDate(dateFrom);
		this.dateTo = DateUtils.copyDate(dateTo);
	}
	
	@NotNull
	public java.util.Date getDateFrom()
	{
		return this.dateFrom;
	}
	
	public void setDateFrom(@NotNull java.util.Date dateFrom)
	{
		this.dateFrom = DateUtils.copyDate(dateFrom);
	}

	@NotNull
	public java.util.Date getDateTo()
	{
		return this.dateTo;
	}
	
	public void setDateTo(@NotNull java.util.Date dateTo)
	{
		this.dateTo = DateUtils.copyDate(dateTo);
	}

	@NotNull
	public java.util.List<AlcoholJournalItem> getItems()
	{
		return this.items;
	}
	
	public void setItems(@NotNull java.util.List<AlcoholJournalItem> items)
	{
        this.items = items;
	}
}
