/*
 * Holds aggregated report cells grouped by OlapReportGroupKey, kept separately for detail rows and
 * summary rows. Both maps are sorted by a comparator that walks keyOrder. Each map also has a
 * parallel list, so a key that has been stored carries an index that lets later lookups skip the
 * tree search. Callers obtain keys from newKey, fill cells through put or getData, and read the
 * sorted keys back through groupKeySet and summaryKeySet.
 */
package resto.back.reports.olap.engine;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class OlapReportData {

	/**
	 * Declared before the maps so that it is already set when they are built. keyOrder is read
	 * only at compare time, after the constructor has assigned it.
	 */
	private final Comparator<OlapReportGroupKey> comparator = new Comparator<OlapReportGroupKey>() {
		@Override
		public int compare(OlapReportGroupKey k1, OlapReportGroupKey k2) {

			int result = 0;

			for (FieldGroupStrategy fieldKey : keyOrder) {

				// A key that has a field sorts before one that lacks it. For example, with
				// keyOrder [A, B], {A=1, B=2} sorts before {A=1}.
				if (k1.containsKey(fieldKey) != k2.containsKey(fieldKey)) {

					return k1.containsKey(fieldKey) ? -1 : 1;
				}

				// Fields later in keyOrder only break ties left by the earlier ones.
				result = fieldKey.compare(k1.get(fieldKey), k2.get(fieldKey));

				if (result != 0) {
					break;
				}
			}

			return result;
		}
	};

	// key - group key, value - map: key - data, value - data value
	private List< FieldGroupStrategy > keyOrder;
	private TreeMap< OlapReportGroupKey , Multimap< FieldAggregationStrategy , Comparable > > data = new TreeMap<>( comparator );
	private TreeMap< OlapReportGroupKey , Multimap< FieldAggregationStrategy , Comparable > > summary = new TreeMap<>( comparator );
	private ArrayList<Multimap<FieldAggregationStrategy , Comparable >> dataCache = new ArrayList<>();
	private ArrayList<Multimap<FieldAggregationStrategy , Comparable >> summaryCache = new ArrayList<>();

	public OlapReportData( List<FieldGroupStrategy> keyOrder ) {

		// Copied so that later changes to the caller's list don't alter the ordering of keys
		// already stored.
		this.keyOrder = new ArrayList( keyOrder );
	}

	public OlapReportGroupKey newKey( Map< FieldGroupStrategy , Comparable > keyItems ) {
		return new OlapReportGroupKey( keyOrder, keyItems );
	}

	public void put( OlapReportGroupKey groupKey, FieldAggregationStrategy fieldKey, Comparable value ) {

		getData( groupKey ).put( fieldKey , value );
	}

	public void put( OlapReportGroupKey groupKey, Map< FieldAggregationStrategy , Comparable > values ) {

		for (Map.Entry<FieldAggregationStrategy, Comparable> valuesEntry : values.entrySet()) {

			getData( groupKey ).put( valuesEntry.getKey(), valuesEntry.getValue() );
		}
	}

	private Multimap<FieldAggregationStrategy, Comparable> computeIfAbsent(
			Map<OlapReportGroupKey, Multimap<FieldAggregationStrategy, Comparable>> dataMap,
			OlapReportGroupKey groupKey, boolean isSummary) {
		// The index is read from the list chosen by isSummary. It points to the right entry only
		// when the key is used on the same side that assigned it; dropIndex forces a fresh map
		// lookup.
		if(groupKey.getIndex() != null)
			return (isSummary) ? summaryCache.get(groupKey.getIndex()) : dataCache.get(groupKey.getIndex());

		try {
			Multimap<FieldAggregationStrategy, Comparable> result = dataMap.get(groupKey);
			if(result == null){
				result = ArrayListMultimap.create();
				if(isSummary) {
					// The index equals the current list size, so add appends and the key's index
					// becomes the position of its own multimap.
					groupKey.setIndex(summaryCache.size());
					summaryCache.add(groupKey.getIndex(), result);
				} else {
					groupKey.setIndex(dataCache.size());
					dataCache.add(groupKey.getIndex(), result);
				}
				dataMap.put(groupKey, result);
			}
			return result;
		} catch (RestoException ex) {
			// RestoException пробрасывается без обёртки
			throw ex;
		} catch (RuntimeException ex) {
			// Exceptions from the comparator or the map surface here with the key and every stored
			// entry in the message. That message can be large for big reports.
			throw new RuntimeException(String.format(
					"Error when extracting data by group key:%n%s%nfrom data:%n%s",
					groupKey,
					Joiner.on(System.lineSeparator()).join(dataMap.entrySet())
			), ex);
		}
	}

	public Multimap<FieldAggregationStrategy, Comparable> getData(@NotNull OlapReportGroupKey groupKey) {
		return computeIfAbsent(data, groupKey, false);
	}

	public Multimap<FieldAggregationStrategy, Comparable> getSummary(@NotNull OlapReportGroupKey groupKey) {
		return computeIfAbsent(summary, groupKey, true);
	}

	public Collection getData(@NotNull OlapReportGroupKey groupKey, @NotNull FieldAggregationStrategy fieldKey) {
		return getData( groupKey ).get( fieldKey );
	}

	public Collection getSummary(@NotNull OlapReportGroupKey groupKey, @NotNull FieldAggregationStrategy fieldKey) {
		return getSummary( groupKey ).get( fieldKey );
	}

	/**
	 * Returns a live view in comparator order, so iteration yields rows sorted by keyOrder.
	 */
	public Set< OlapReportGroupKey > groupKeySet() {
		return data.keySet();
	}

	public Set< OlapReportGroupKey > summaryKeySet() {
		return summary.keySet();
	}
}
