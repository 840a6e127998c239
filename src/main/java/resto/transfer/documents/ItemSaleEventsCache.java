/*
 * Holds sale events keyed by id, tied to one session id. A caller checks isActualForSession and,
 * when it returns false, calls reset with the new id before refilling. reset is the only method
 * that changes the session id.
 */
package resto.transfer.documents;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import resto.back.sales.ItemSaleEvent;
import resto.db.Guid;

public class ItemSaleEventsCache
{
	private Guid sessionId;
	private Map<Guid, ItemSaleEvent> events = new HashMap<>();

	public boolean isActualForSession(Guid sessionId)
	{
		return Objects.equals(this.sessionId, sessionId);
	}
	public void add(ItemSaleEvent event)
	{
		// An event whose id is already present replaces the earlier entry.
		events.put(event.getId(), event);
	}
	public void addAll(Collection<ItemSaleEvent> values)
	{
		values.forEach(v -> events.put(v.getId(), v));
	}
	public ItemSaleEvent getItem(Guid id)
	{
		return events.get(id);
	}
	public void reset(Guid sessionId)
	{
		events.clear();
		this.sessionId = sessionId;
	}
	public Iterable<ItemSaleEvent> getEvents()
	{
		return events.values();
	}
}
