/*
 * Groups report rows by a key column, then swaps each row's key for values read from a separate
 * entity that the key points to. The main query projects only the key. In preprocess, the first
 * strategy of each group sharing the referenced entity class and key property name loads the
 * referenced properties of every strategy in that group, in batches, for all keys present. It
 * writes them into the rows and flags each strategy of the group in the report builder context.
 * Strategies of that group that preprocess later see the flag and go straight to the parent's
 * preprocessing.
 */
package resto.back.reports.olap.engine.impl.property;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.db.Entity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedProjection;
import resto.utils.ColumnType;
import resto.utils.Functions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Стратегия группировки по полю по строковому полю внешней сущности.
 * Например, к внешней сущности относится поле ID.
 * 
 * Внешние сущности выбираются отдельно по ID, ID не учавствует в дальнейшей обработке данных.
 * 
 */
public class ReferenceFieldStrategy<Reference, RefEntity extends Entity> 
		extends AbstractPropertyFieldStrategy<Reference, Comparable<?>, PropertyField> 
		implements FieldGroupStrategy<Reference, Comparable<?>> {

	/**
	 * Логгер класса. 
	 */
	private static final RestoLogger LOG = RestoLogger.getLogger();
	
	/**
	 * Признак загружены ли данные по всем типам FieldStrategy,
	 * которые ссылаются на данную сущность.
	 * Ключ контекста для проверки данных по Сущности.
	 */
	protected static final String IS_REFERENCED_DATA_LOADED_CONTEXT_KEY = "IS_REFERENCED_DATA_LOADED";

	/**
	 * Внешняя сущность.
	 */
	@NotNull
	private Class<RefEntity> referencedClass;
	
	/**
	 * Свойство, по которому идет связь с сущностью.
	 */
	@NotNull
	private Property<Reference> keyProperty;
	
	/**
	 * Поле внешней сущности, которое нужно использовать в отчете вместо свойства отчета. 
	 */
	@NotNull
	private ComparableProperty referencedObjectProperty;
	
	/**
	 * Функция, возвращающая значение referencedObjectProperty для вложенного объекта.
	 */
	private Function<Object, Comparable<?>> referencedPropertyReadFunction;
	
	/**
	 *  Значение по умолчанию, которое будет возвращено в случае, если по какой-то причине
	 *  не получилось загрузить данные по вложенным объектам. 
	 */
	@Nullable
	private Comparable<?> referencedDefaultValue;

	

	/**
	 * Leaves every field null, so the referenced class, key property and referenced object
	 * property must be set through the setters before preprocess runs, since preprocess
	 * dereferences all three.
	 */
	protected ReferenceFieldStrategy() {
	}
	
	public ReferenceFieldStrategy(String id, PropertyField field, ColumnType columnType,
			@NotNull Class<RefEntity> referencedClass,
			@NotNull Property<Reference> keyProperty,
			@NotNull ComparableProperty referencedObjectProperty) {
		super(id, field, columnType, null);
		this.referencedClass = referencedClass;
		this.keyProperty = keyProperty;
		this.referencedObjectProperty = referencedObjectProperty;
	}


	/**
	 * Обработка FieldStrategy, ссылающихся на внешний объект.
	 * На этапе анализа результата запроса осуществляются отдельные подзапросы к БД
	 * и получаются значения по вложенным объектам.
	 * Сделано так, что выполняется один любой вызов preprocess, остальные за словно отрабатывают.
	 * Логика преобразоваться:
	 * 1) выбираются стратегии, ссылающиеся на ту же внешнюю сущность по тому же ключевому свойству;
	 * 2) с помощью частного запроса получаются все данные по FieldStrategy по всем найденным FS,
	 * 		с условием, что их идентификатор (ID) входит во множество используемых значений данных строк текущей FS;
	 * 3) рассчитываются данные замещения по каждой полученной строке, в которой хранится словарь словарей:
	 * 		<ID объекта> -> <Field 1> -> <Value of Field 1 in object>;
	 * 						<Field 2> -> <Value of Field 2 in object>;
	 * 						…
	 * 4) происходит непосредственное замещение значений во всех строках обрабатываемых данных.
	 */
	
	
	/**
	 * Возвращает проекцию поля, по которому группируются данные.
	 * @param reportBuilder Строитель отчета.
	 */
	@Override
	public TypedProjection getProjection(ReportBuilder reportBuilder) {
		// The main query groups by this field's own property, the key value; the referenced entity
		// is not joined here but fetched later in preprocess.
		return getProperty().typedGroupValue();
	}
	
	@Override
	public Comparable<?> processCriteriaResult(ReportBuilder reportBuilder, CriteriaResult criteriaResult) {
		return super.processCriteriaResult(reportBuilder, criteriaResult);
	}
	
	/**
	 * Предобработка данных. Просматривает данные всех FieldStrategy и находит зависимые.
	 * Загружает данные зависимых и получает данные для замещения.
	 * Если данные загружены для одной из FieldStrategy, то признак загрузки сохраняется в контексте для остальных.
	 * Замещение данных происходит последовательно, пакетами.
	 */
	@Override
	public void preprocess(ReportBuilder reportBuilder, Collection<Map<FieldStrategy, Comparable>> primaryData) {
		
		// Whichever strategy of the group preprocesses first sets this flag, so the referenced
		// entity is queried once for the group rather than once per strategy.
		if (!reportBuilder.getContext(this).containsKey(IS_REFERENCED_DATA_LOADED_CONTEXT_KEY)) {
			
			//Собираются все значения данного поля.
			Collection<Reference> references = Sets.newHashSet(Iterables.transform(primaryData, (row) -> (Reference) row.get(this)));
	
			//Получаются FieldStrategies для загрузки.
			Map<TypedProjection<?>, ReferenceFieldStrategy> projectionsMap = Maps.uniqueIndex(
					Functions.filter(
							//Выбор только зависимых FieldStrategy.
							CollectionsUtil.filterElementsOfType(ReferenceFieldStrategy.class, reportBuilder.getFieldStrategies()),
							//Фильтр по внешней сущности и ключевому свойству.
							(strategy) -> strategy.getReferencedClass().equals(getReferencedClass()) &&
											strategy.getKeyProperty().getName().equals(getKeyProperty().getName())),
					(strategy) -> strategy.getReferencedObjectProperty().typedValue());

			// The key is projected alongside the referenced properties so that each result row can
			// be matched back to its key. The projections also index the grouped strategies, so
			// two strategies yielding equal projections make Guava's uniqueIndex throw before any
			// query runs.
			final TypedProjection<Reference> keyProjection = keyProperty.typedValue();
			
			//Получение данных, разбив запросы на подпакеты.
			List<CriteriaResult> criteriaResults = PropertyUtil.split1(references, (referencesPart) -> {
				// A new builder is made for each batch; it selects the key plus one projection per
				// grouped strategy.
				ProjectionBuilder projectionBuilder = new ProjectionBuilder();
				projectionBuilder.append(keyProjection);
				projectionBuilder.appendAll(projectionsMap.keySet().toArray(new TypedProjection<?>[0]));
				Criteria criteria = HibernateSession.get().createCriteria(referencedClass)
						.add(keyProperty.isIn(referencesPart));
				return projectionBuilder.buildAndList(criteria);
			});
	
			//Преобразование результатов запроса в мапу <ID> -> <Field> -> <Value>.
			Map<Reference, Map<ReferenceFieldStrategy, Comparable<?>>> referenceValuesMap = new LinkedHashMap<>();
			// Keeps every substituted value per strategy, without duplicate pairs, so the
			// replacement loop can recognise a row whose key column already holds a display value.
			Multimap<ReferenceFieldStrategy, Comparable<?>> referenceAllValuesMap = LinkedHashMultimap.create();
			for (CriteriaResult criteriaResult : criteriaResults) {
				Map<ReferenceFieldStrategy, Comparable<?>> values = new LinkedHashMap<>();
				for (Map.Entry<TypedProjection<?>, ReferenceFieldStrategy> projectionEntry : projectionsMap.entrySet()) {
					ReferenceFieldStrategy strategy = projectionEntry.getValue();
					Object  value = criteriaResult.get(projectionEntry.getKey());

					//Использование функции на чтение.
					Function<Object, Comparable<?>> function = strategy.getReferencedPropertyReadFunction();
					// Without a read function the raw projected value is cast directly, so the
					// referenced property must itself be Comparable or a ClassCastException
					// follows.
					Comparable<?> referenceValue = (function != null) ?  function.apply(value) : (Comparable<?>)value;
					
					values.put(strategy, referenceValue);
					referenceAllValuesMap.put(strategy, referenceValue);
				}
				// Keys with no entity row get no entry here; a key appearing in two result rows
				// keeps the values of the later row.
				referenceValuesMap.put(criteriaResult.get(keyProjection), values);
			}
	
			//Непосредственная замена ссылок 
			for (Map<FieldStrategy,Comparable> primaryDataRow : primaryData) {
				// When this strategy is among the report's field strategies it matches its own
				// filter, so a successful putAll overwrites this very column, turning the key into
				// its referenced value.
				Comparable reference = primaryDataRow.get(this);
				Map<ReferenceFieldStrategy, Comparable<?>> rowReplaceMap =  referenceValuesMap.get(reference);
				if (rowReplaceMap == null) {
					// Null keys, and values already found among the substituted ones, are left
					// unchanged. For example, if key 7 loads the name "Bar", a row already holding
					// "Bar" is skipped, while a row holding key 9 with no entity row gets every
					// grouped strategy's default value instead.
					if (reference == null || referenceAllValuesMap.containsValue(reference)) {
						//Значение уже было заменено. 
						if (LOG.isTraceEnabled())
							LOG.trace(String.format("Reference is already replaced with %s in %s. Data row: %s", reference, this, primaryDataRow));
					} else {
						LOG.warn.format("No replacements found for reference %s of %s. Data row: %s", reference, this, primaryDataRow);
						//При данных ошибках в данных строках устанавливаем значение по умолчанию.
						for (ReferenceFieldStrategy strategy: projectionsMap.values()) {
							primaryDataRow.put(strategy, strategy.getReferencedDefaultValue());
						}
					}								    
				} else {
					if (LOG.isTraceEnabled()) 
						LOG.trace(String.format("Reference %s will be replaced with %s in %s", reference, rowReplaceMap, primaryDataRow));
					// Writes every grouped strategy's column at once, so one lookup fills the
					// whole group for this row.
					primaryDataRow.putAll(rowReplaceMap);
				}
			}
			
			//Данные для всех найденных FieldStrategy были загружены пометка об этом.
			for (ReferenceFieldStrategy referenceFieldStrategy : projectionsMap.values()) {
				// Only strategies of this group are flagged; a strategy referring to another
				// entity or another key property still loads on its own.
				reportBuilder.getContext(referenceFieldStrategy).put(IS_REFERENCED_DATA_LOADED_CONTEXT_KEY, true);
			}
		}
		
		// Runs after substitution, so the parent's preprocessing sees referenced values rather
		// than raw keys, both on the loading call and on the calls that skip loading.
		super.preprocess(reportBuilder, primaryData);
	}

	
	//Геты-сеты.
	
	@NotNull
	public Property<Reference> getKeyProperty() {
		return keyProperty;
	}

	public void setKeyProperty(@NotNull Property<Reference> keyProperty) {
		this.keyProperty = keyProperty;
	}

	public void setKeyPropertyName(@NotNull String keyPropertyName) {
		// Builds a plain Property from the name. Groups are matched by key property name, so
		// strategies given the same name here share one load.
		keyProperty = new Property<Reference>(keyPropertyName);
	}
	
	@NotNull
	public Class<RefEntity> getReferencedClass() {
		return referencedClass;
	}

	public void setReferencedClass(@NotNull Class<RefEntity> referencedClass) {
		this.referencedClass = referencedClass;
	}

	/**
	 * May be null, in which case preprocess casts the raw projected value instead.
	 */
	public Function<Object, Comparable<?>> getReferencedPropertyReadFunction() {
		return referencedPropertyReadFunction;
	}

	public void setReferencedPropertyReadFunction(
			Function<Object, Comparable<?>> referencedPropertyReadFunction) {
		this.referencedPropertyReadFunction = referencedPropertyReadFunction;
	}

	@NotNull
	public ComparableProperty getReferencedObjectProperty() {
		return referencedObjectProperty;
	}

	public void setReferencedObjectProperty(
			@NotNull ComparableProperty referencedObjectProperty) {
		this.referencedObjectProperty = referencedObjectProperty;
	}
	
	public void setReferencedObjectPropertyName(String referencedObjectPropertyName) {
		referencedObjectProperty = new ComparableProperty(referencedObjectPropertyName);
	}

	@Nullable
	public Comparable<?> getReferencedDefaultValue() {
		// Written into every grouped column of a row whose key matched no referenced entity; null
		// is allowed.
		return referencedDefaultValue;
	}

	public void setReferencedDefaultValue(@Nullable Comparable<?> referencedDefaultValue) {
		this.referencedDefaultValue = referencedDefaultValue;
	}

	
}
