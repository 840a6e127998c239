/*
 * Iterates over the results of a Hibernate Criteria query one page at a time, fetching the next
 * page with firstResult and maxResults only once the current one is used up. hasNext does all the
 * fetching, and processNextPage works out where the next page starts and how long it is. next only
 * reads the iterator that hasNext prepared. The create factory picks the filtering subclass for
 * classes with associations, where one object can span several rows.
 */
package resto.db;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;

public class PagingResultList<T> implements Iterator<T> {
	protected Criteria criteria;
	protected List<T> currentPage;
	protected Iterator<T> currentPageIterator;
	protected int nextFirstResult;
	protected final int pageSize;
	protected int nextPageSize;
	protected boolean lastPage;
	
	private PagingResultList(@NotNull Criteria criteria, int pageSize) {
		assert criteria != null;
		if(pageSize <= 0) {
			throw Exceptions.illegalArgument(
					"Invalid argument 'pageSize': %d", pageSize);
		}
		this.criteria = criteria;
		this.pageSize = pageSize;
		this.nextPageSize = pageSize;
	}
	
	@Override
	public boolean hasNext() {
		// Loops so that a page which processNextPage emptied, but which is not the last, triggers
		// another fetch instead of ending the iteration.
		while
				(
				!lastPage
						&&
						(
								currentPageIterator == null
										||
										!currentPageIterator.hasNext()
						)
				) {
			this.criteria.setFirstResult(this.nextFirstResult);
			this.criteria.setMaxResults(nextPageSize);
			this.currentPage = this.criteria.list();
			
			// A page shorter than the request means the rows are exhausted, so a full final page
			// costs one extra, empty query.
			this.lastPage = this.currentPage.size() < this.nextPageSize;
			
			// In read-only sessions the session cache is cleared after each page to keep memory
			// bounded, which detaches the entities already returned.
			if(HibernateSession.isReadonly()) {
				HibernateSession.get().clear();
			}
			
			processNextPage();
			
			this.currentPageIterator = this.currentPage.iterator();
		}
		
		return this.currentPageIterator.hasNext();
	}
	
	protected void processNextPage() {
		this.nextFirstResult += currentPage.size();
		this.nextPageSize = pageSize;
	}
	
	@Override
	public T next() {
		// Calls hasNext so that a page is loaded, and the next one fetched, before reading.
		if(!hasNext()) {
			throw new NoSuchElementException();
		}
		return this.currentPageIterator.next();
	}
	
	@Override
	public void remove() {
		throw RestoException.format("Cannot remove element from lazy list");
	}
	
	private static class FilteringPagingResultList<T> extends PagingResultList<T> {
		private FilteringPagingResultList(Criteria criteria, int pageSize) {
			super(criteria, pageSize);
		}
		
		@Override
		protected void processNextPage() {
			// Trailing rows that repeat the last object may hold only part of its rows, so they
			// are cut here and fetched again at the start of the next page. Example: with pageSize
			// 100 and offset 0, if the last 3 rows are one object, the page keeps 97 rows and the
			// next query asks for 103 rows from offset 97.
			int newPageSize = pageSize;
			int newFirstResult = nextFirstResult + currentPage.size();
			if(!currentPage.isEmpty() && !lastPage) {
				T lastObj = currentPage.get(currentPage.size() - 1);
				do {
					if(lastObj != currentPage.get(currentPage.size() - 1)) {
						break;
					}
					else {
						Object cut = currentPage.remove(currentPage.size() - 1);
						// Evicted so that refetching those rows yields a new instance instead of
						// the one already in the session.
						HibernateSession.get().evict(cut);
						newPageSize++;
						newFirstResult--;
					}
				} while(!currentPage.isEmpty());
			}
			currentPage = CollectionsUtil.filterDuplicates(currentPage);
			nextFirstResult = newFirstResult;
			nextPageSize = newPageSize;
		}
		
	}
	
	public static <T> PagingResultList<T> create(Class<? extends T> forClass, Criteria criteria, int pageSize) {
		return HibernateUtil.isClassWithAssociations(forClass) ?
				new FilteringPagingResultList<T>(criteria, pageSize)
				: new PagingResultList<T>(criteria, pageSize);
	}
	
}
