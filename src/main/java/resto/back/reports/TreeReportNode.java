/*
 * A node of an account hierarchy shown by a tree report: its id and name, its parent, and whether
 * it enters its parent's total with a minus sign. A node's value in a column is its own value plus
 * the signed values of its children. Creating a node with a parent registers it as the parent's
 * child, so children keep their creation order.
 */
package resto.back.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.LocalizableValue;

public class TreeReportNode {

    @NotNull
    private final Guid id;
    @NotNull
    private final LocalizableValue name;
    @Nullable
    private final TreeReportNode parent;
    /**
     * Узел входит в итог родителя со знаком минус.
     */
    private final boolean negative;
    @NotNull
    private final List<TreeReportNode> children = new ArrayList<>();

    public TreeReportNode(@NotNull Guid id, @NotNull LocalizableValue name, @Nullable TreeReportNode parent, boolean negative) {
        this.id = id;
        this.name = name;
        this.parent = parent;
        this.negative = negative;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public LocalizableValue getName() {
        return name;
    }

    @Nullable
    public TreeReportNode getParent() {
        return parent;
    }

    public boolean isNegative() {
        return negative;
    }

    @NotNull
    public List<TreeReportNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Глубина узла в иерархии, у корня 0.
     */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    @Override
    public String toString() {
        return name.getValue();
    }
}
