/*
 * Joins two activity definitions with a named, keyed transition; setters return ArrowDefinition,
 * so calls can be chained.
 */
package jp.co.fenritia.hibiki.api.workflow;

public interface ArrowDefinition {

    String getName();

    ArrowDefinition setName(String name);

    String getKey();

    ArrowDefinition setKey(String key);

    ActivityDefinition getFromActivity();

    ArrowDefinition setFromActivity(ActivityDefinition value);

    ActivityDefinition getToActivity();

    ArrowDefinition setToActivity(ActivityDefinition value);
}
