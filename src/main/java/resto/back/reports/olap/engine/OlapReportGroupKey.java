/*
 * Identifies one row group of a report as an unmodifiable map from grouping field to value, plus
 * an optional index that OlapReportData sets into its cache lists. The key has no equals or
 * hashCode of its own, so sorted maps find it only through their comparator.
 */
package resto.back.reports.olap.engine;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class  OlapReportGroupKey {

	/**
	 * Null until OlapReportData first stores the key; after that it is the position of the key's
	 * multimap in a cache list.
	 */
	@Nullable
	private Integer index;
	@NotNull
	private Map< FieldGroupStrategy, Comparable > keyItems;

	public OlapReportGroupKey( @NotNull List< FieldGroupStrategy > keyOrder,
							   @NotNull Map< FieldGroupStrategy, Comparable > keyItems ) {

		// Copying means later changes to the caller's map don't change this key.
		this.keyItems = Collections.unmodifiableMap( new HashMap<>( keyItems ) );
		this.index = null;
	}

	public boolean containsKey( FieldGroupStrategy fieldKey ) {
		return keyItems.containsKey( fieldKey );
	}

	public Comparable get( FieldGroupStrategy fieldKey ) {
		return keyItems.get( fieldKey );
	}

	public Iterable< ? extends Map.Entry< FieldGroupStrategy , Comparable > > entrySet() {
		return keyItems.entrySet();
	}

	@NotNull
	public Map< FieldGroupStrategy, Comparable > getKeyItems() {
		return keyItems;
	}

	@Nullable
	public Integer getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void dropIndex(){
		this.index = null;
	}

	@Override
	public String toString() {
		return "OlapReportGroupKey{" +
				"index=" + index +
				", keyItems=" + keyItems +
				'}';
	}

}
