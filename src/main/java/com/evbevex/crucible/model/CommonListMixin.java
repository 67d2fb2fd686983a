/*
 * Keeps the ordered comment list and the custom fields that reviews and comments share. Comments
 * form a tree through their own lists, and both clean-up methods walk it depth first, handling
 * replies before the comment holding them. Removals go through delete, which deletes an object in
 * the current Hibernate session only when that session holds it. Custom fields are matched by
 * name, and getAllMappedFieldSet pairs them with the definitions a subclass supplies.
 */
package com.evbevex.crucible.model;

import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.hibernate.HibernateUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The comments and custom fields that reviews and comments both hold.
 */
public abstract class CommonListMixin implements CommentList, CustomFieldList {
    private List<Comment> comments = new ArrayList<Comment>();
    private Set<CustomField> customFields = new HashSet<CustomField>();

    @Override
    public Set<Comment> getComments() {
        // This is a snapshot: the LinkedHashSet keeps the order of addition and drops repeated
        // entries, and later changes to the list do not show in it.
        return Collections.unmodifiableSet(new LinkedHashSet<Comment>(comments));
    }

    /**
     * The live list, not a copy, so changes through it change this holder.
     */
    List<Comment> getCommentList() {
        return comments;
    }

    void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    @Override
    public void addComment(Comment comment) {
        comments.add(comment);
    }

    /**
     * Removes and deletes the comments (and replies) without text, of the given user or of anyone when null.
     */
    public void cleanUpComments(FecruUser filter) {
        for (Iterator<Comment> it = comments.iterator(); it.hasNext(); ) {
            Comment c = it.next();
            // Replies are cleaned first, so a comment whose only replies were empty becomes empty
            // itself and is removed in the same pass.
            c.cleanUpComments(filter);
            if (c.isEmpty() && (filter == null || filter.equals(c.getUser()))) {
                // Removal goes through the iterator, since removing from the list directly during
                // the loop would throw ConcurrentModificationException.
                it.remove();
                delete(c);
            }
        }
    }

    @Override
    public void deleteAllComments() {
        for (Comment c : comments) {
            c.deleteAllComments();
            delete(c);
        }
        // The list is cleared only after the loop, because clearing it inside the loop would break
        // the iteration.
        comments.clear();
    }

    static void delete(Object entity) {
        // Objects the session does not hold, such as comments never saved, are only dropped from
        // the collection.
        if (HibernateUtil.currentSession().contains(entity)) {
            HibernateUtil.currentSession().delete(entity);
        }
    }

    Set<CustomField> getCustomFields() {
        return customFields;
    }

    void setCustomFields(Set<CustomField> customFields) {
        this.customFields = customFields;
    }

    @Override
    public CustomField getFieldByName(String name) {
        for (CustomField f : customFields) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Adds the field, in place of any field of the same name.
     */
    @Override
    public void addField(CustomField field) {
        // Removing first keeps at most one field per name, so adding "size" twice leaves only the
        // second field. When no field has that name, the lookup returns null and removeField
        // ignores it.
        removeField(getFieldByName(field.getName()));
        customFields.add(field);
    }

    @Override
    public void removeField(CustomField field) {
        // delete runs only when the field was actually in the set.
        if (field != null && customFields.remove(field)) {
            delete(field);
        }
    }

    @Override
    public Set<Map.Entry<FieldDefinition, CustomField>> getAllMappedFieldSet() {
        Set<Map.Entry<FieldDefinition, CustomField>> result = new LinkedHashSet<Map.Entry<FieldDefinition, CustomField>>();
        Map<String, FieldDefinition> definitions = getFieldDefinitions();
        for (CustomField f : customFields) {
            FieldDefinition def = definitions.get(f.getName());
            // Fields whose name has no definition in the current metrics configuration are left
            // out of the result.
            if (def != null) {
                result.add(new AbstractMap.SimpleImmutableEntry<FieldDefinition, CustomField>(def, f));
            }
        }
        return result;
    }

    static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }
}
