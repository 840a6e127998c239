/*
 * Loads, for a DocumentInfoRepository, the keys and values of all stored documents of a class in
 * one pass.
 */
package resto.back.documents.repository;

import java.util.Map;

import com.google.common.collect.Multiset;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;

public interface DocumentInfoLoader<TDocument extends AbstractDocument, TKey, TValue> {

    @NotNull
    Map<TKey, Multiset<TValue>> loadAll(@NotNull Class<TDocument> documentClass);
}
