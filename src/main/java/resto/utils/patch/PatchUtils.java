/*
 * Finds every class under the resto package that carries @PatchComment on the class, a method or a
 * constructor, and groups those classes by the annotation's text. listPatchComments scans class
 * metadata with Spring's classpath scanner, loads each match and passes every annotation it finds
 * to listAddToResult. logPatchComments renders the resulting map as a single warning, or as an
 * info line when nothing is found.
 */
package resto.utils.patch;

import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.AnnotationMetadata;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

public class PatchUtils {
    
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static void logPatchComments() {
        try {
            Map<String, Collection<Class<?>>> patchComments = listPatchComments();
            if (patchComments.isEmpty()) {
                LOG.info("No patch comments found");
            } else {
                // The count is of distinct comment texts, not of classes. Each text is followed by
                // its class names, one per tab-indented line and sorted, and the groups follow the
                // TreeMap's alphabetical key order.
                LOG.warn.format("At least %d patch(es) applied:%n%s",
                    patchComments.size(),
                    patchComments.entrySet().stream()
                        .map(entry ->
                            String.format("%s:%n%s", entry.getKey(),
                                entry.getValue().stream()
                                    .map(c -> String.format("\t%s%n", c.getName()))
                                    .sorted()
                                    .collect(Collectors.joining())))
                        .collect(Collectors.joining(System.lineSeparator())));
            }
        } catch (RuntimeException e) {
            // A runtime failure during scanning or formatting is only logged here, so it never
            // propagates to the caller.
            LOG.warn.format(e, "Cannot read patch comments");
        }
    }
    
    @NotNull
    public static Map<String, Collection<Class<?>>> listPatchComments() {
        /*
            Сначала в функции - создание результирующей переменной
            Потом описание вспомогательных функций, 
            цикл for для вызова функций, 
            указание результирующей переменной в return
        */
        
        // Создание результирующей переменной
        Map<String, Collection<Class<?>>> result = new TreeMap<>();

        // Описание функции для сканирования
        // компонентов проекта
        ClassPathScanningCandidateComponentProvider scanner =
            new ClassPathScanningCandidateComponentProvider(false) {
                // Overriding this drops the scanner's default test that accepts only concrete,
                // independent classes, so interfaces, abstract classes and non-static inner
                // classes can be reported too.
                @Override
                protected boolean isCandidateComponent(
                        AnnotatedBeanDefinition beanDefinition) {
                    // принимать любой найденный класс
                    return true;
                }
            };
        
        // The scanner was built with default filters disabled, so this filter alone decides which
        // classes are kept. It reads bytecode metadata, so no class is loaded until Class.forName
        // below.
        scanner.addIncludeFilter((metadataReader, metadataReaderFactory) -> {
            AnnotationMetadata annotationMetadata = metadataReader.getAnnotationMetadata();
            // разрешить классы с аннотацией @PatchComment
            return annotationMetadata.hasAnnotation(PatchComment.class.getCanonicalName())
                // а также классы с методами с аннотацией @PatchComment
                || annotationMetadata.hasAnnotatedMethods(PatchComment.class.getCanonicalName());
        });

        // Цикл для вызова вспомогательных функций
        for (BeanDefinition bd : scanner.findCandidateComponents("resto")) {
            // Class, methods and constructors are each checked because the filter also admits
            // classes whose only annotated members are methods. Null annotations are ignored in
            // listAddToResult.
            try {
                // Определяем по bd класс
                Class<?> cls = Class.forName(bd.getBeanClassName());

                // Проверяем аннотации класса
                PatchComment patchComment;
                patchComment = cls.getAnnotation(PatchComment.class);

                // Добавляем конечную структуру (комментарий, имена классов с patch'ами)
                listAddToResult(result, cls, patchComment);

                // Проверяем аннотации методов класса
                for (Method method : cls.getDeclaredMethods()) {
                    // getDeclaredMethods returns only members declared by this class, private ones
                    // included, so an inherited annotated method is credited to the class that
                    // declares it.
                    patchComment = method.getAnnotation(PatchComment.class);

                    // Добавляем результат
                    listAddToResult(result, cls, patchComment);
                }

                // Проверяем аннотации конструкторов класса
                for (Constructor<?> constructor : cls.getDeclaredConstructors()) {
                    patchComment = constructor.getAnnotation(PatchComment.class);

                    // Добавляем результат
                    listAddToResult(result, cls, patchComment);
                }
            } catch (ClassNotFoundException e) {
                // A class seen by the scanner that cannot be loaded aborts the whole listing
                // through RestoException.rethrow.
                throw RestoException.rethrow(e);
            }
        }

        // Возвращаем собранную структуру
        return result;
    }

    // Добавление структуры result
    private static void listAddToResult(@NotNull Map<String, Collection<Class<?>>> result, @NotNull Class<?> cls, @Nullable PatchComment patchComment) {
        // Keys are the annotation text, and each maps to a HashSet. A class annotated in several
        // places with the same text is therefore listed once, while a class with different texts
        // appears under each of them.
        if (patchComment != null) {
            // проверяем patch
            result.computeIfAbsent(patchComment.value(), c -> Sets.newHashSet()).add(cls);
        }
    }
}
