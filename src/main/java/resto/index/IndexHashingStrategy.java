/*
 * How an index hashes and compares its hash keys, and which keys it holds at all (isIncluded):
 * records whose key is not included are left out of the index, and asking the index for such a
 * key is an error. The constants compare keys by equals or by identity, with or without null keys.
 */
package resto.index;

import java.util.Objects;

import resto.utils.collect.ObjectHashingStrategy;

public interface IndexHashingStrategy<T> extends ObjectHashingStrategy<T> {

    /** Keys compared by equals; null is a key too. */
    IndexHashingStrategy<Object> EQUALITY = new EqualityStrategy(true);
    /** Keys compared by equals; records with a null key are not indexed. */
    IndexHashingStrategy<Object> EQUALITY_NOTNULL = new EqualityStrategy(false);
    /** Keys compared by identity; null is a key too. */
    IndexHashingStrategy<Object> IDENTITY = new IdentityStrategy(true);
    /** Keys compared by identity; records with a null key are not indexed. */
    IndexHashingStrategy<Object> IDENTITY_NOTNULL = new IdentityStrategy(false);

    boolean isIncluded(T object);

    final class EqualityStrategy implements IndexHashingStrategy<Object> {
        private final boolean nullIncluded;

        private EqualityStrategy(boolean nullIncluded) {
            this.nullIncluded = nullIncluded;
        }

        @Override
        public int computeHashCode(Object object) {
            return Objects.hashCode(object);
        }

        @Override
        public boolean areEqual(Object o1, Object o2) {
            return Objects.equals(o1, o2);
        }

        @Override
        public boolean isIncluded(Object object) {
            return nullIncluded || object != null;
        }

        @Override
        public String toString() {
            return nullIncluded ? "EQUALITY" : "EQUALITY_NOTNULL";
        }
    }

    final class IdentityStrategy implements IndexHashingStrategy<Object> {
        private final boolean nullIncluded;

        private IdentityStrategy(boolean nullIncluded) {
            this.nullIncluded = nullIncluded;
        }

        @Override
        public int computeHashCode(Object object) {
            return System.identityHashCode(object);
        }

        @Override
        public boolean areEqual(Object o1, Object o2) {
            return o1 == o2;
        }

        @Override
        public boolean isIncluded(Object object) {
            return nullIncluded || object != null;
        }

        @Override
        public String toString() {
            return nullIncluded ? "IDENTITY" : "IDENTITY_NOTNULL";
        }
    }
}
