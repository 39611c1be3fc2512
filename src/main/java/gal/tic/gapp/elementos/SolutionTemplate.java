/*
 * Holds a reusable solution text with its entity id, comment, content and solution type, built
 * either from raw values or from a SearchableSolutionTemplate. The core fields are final; only the
 * entity name and the solution type name can be set later. toString returns the name.
 */
package gal.tic.gapp.elementos;

import app.callback.RuntimeTypeMarker;

import org.jetbrains.annotations.NotNull;

@RuntimeTypeMarker
public class SolutionTemplate {
    private final String name;
    private final int entityId;
    private final String comment;
    private final String content;
    private final int solutionType;
    private final int templateId;
    private String entityName;
    private String solutionTypeName;

    public SolutionTemplate(
            String name,
            int entity,
            String comment,
            String content,
            int solutionType,
            int templateId
    ) {
        // This constructor leaves solutionTypeName and entityName null until their setters run.
        this.name = name;
        this.entityId = entity;
        this.comment = comment;
        this.content = content;
        this.solutionType = solutionType;
        this.templateId = templateId;
    }

    /**
     * Reduces the nested entity and solution type objects to their ids, and also copies the type's
     * name; entityName still stays null.
     */
    public SolutionTemplate(SearchableSolutionTemplate template) {
        this.name = template.getName();
        this.entityId = template.getEntity().getId();
        this.comment = template.getComment();
        this.content = template.getContent();
        this.solutionType = template.getSolutionType().getId();
        this.solutionTypeName = template.getSolutionType().getName();
        this.templateId = template.getId();
    }

    public String getContent() {
        return content;
    }

    public int getEntityId() {
        return entityId;
    }

    public int getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public int getSolutionType() {
        return solutionType;
    }

    public String getSolutionTypeName() {
        return solutionTypeName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setSolutionTypeName(String solutionTypeName) {
        this.solutionTypeName = solutionTypeName;
    }

    @NotNull
    @Override
    public String toString() {
        return name;
    }
}
