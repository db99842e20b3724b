package ru.ixmelin.obraztsov_develop.codesamples.BasicTypes;

import java.util.List;

/**
 * One row of a topic list: a section (hasChild) or a page with an example (hasHtml).
 */
public class TopicType implements Comparable<TopicType> {
    public int id_topic;
    public String caption;
    public boolean needPay;
    public boolean hasHtml;
    public boolean hasChild;

    /**
     * Ancestor titles, parent first, up to the root.
     */
    private List<String> mHierarchyFields;

    public TopicType(int id_topic, int parentTopicId, String caption, boolean needPay, boolean hasHtml, boolean hasChild, List<String> hierarchyFields) {
        this.id_topic = id_topic;
        this.caption = caption;
        this.needPay = needPay;
        this.hasHtml = hasHtml;
        this.hasChild = hasChild;
        mHierarchyFields = hierarchyFields;
    }

    /**
     * The ancestors' titles joined root first, e.g. "Basics/Strings". A search result shows it on
     * every row; a plain list shows it only on its first row, as the path of the list, and ""
     * elsewhere.
     */
    public String getTopicPath(boolean isSearch, int position) {
        if (!isSearch && position != 0)
            return "";

        String path = "";
        for (String field : mHierarchyFields)
            path = path.length() == 0 ? field : field + "/" + path;
        return path;
    }

    @Override
    public int compareTo(TopicType other) {
        return caption.compareTo(other.caption);
    }
}
