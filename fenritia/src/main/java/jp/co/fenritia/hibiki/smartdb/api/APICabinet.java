/*
 * Marker type for cabinets that adds nothing to APIMatryoshka.
 */
package jp.co.fenritia.hibiki.smartdb.api;

public interface APICabinet extends APIMatryoshka
{
}
