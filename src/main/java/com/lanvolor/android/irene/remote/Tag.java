/*
 * Each node holds an id, a name and a mutable list of children. addTag appends without checking
 * for duplicates or cycles, and sortTags orders any list of tags by name in place.
 */
package com.lanvolor.android.irene.remote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A node of the server's tag tree.
 */
public class Tag {
    private final String mId;
    private final String mName;
    private final ArrayList<Tag> mTags = new ArrayList<>();

    public Tag(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * This returns the live list, so changes made through it change the node.
     */
    public ArrayList<Tag> getTags() {
        return mTags;
    }

    public void addTag(Tag tag) {
        mTags.add(tag);
    }

    public static void sortTags(List<Tag> tags) {
        Collections.sort(tags, new Comparator<Tag>() {
            @Override
            public int compare(Tag left, Tag right) {
                // String.compareTo orders by UTF-16 code units, so upper case sorts before lower
                // case, and a null name throws NullPointerException.
                return left.getName().compareTo(right.getName());
            }
        });
    }
}
