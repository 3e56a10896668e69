/*
 * Declares two lookups of export definitions for a binder: the available definitions as
 * lightweight buttons, and every stored definition in full.
 */
package jp.co.fenritia.hibiki.smartdb.docexport;

import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;

public interface DocExportDefinitionGetter {

	/**
	 * 公開DBのすべてのAvailableなDocExportDefinition(ボタン)を一括で取得する。
	 *
	 * @param binder
	 */
	public List<DocExportDefinitionButton> getAllAvailableDocExportDefinitionButtons(Binder binder);

	/**
	 * 公開DBのすべてのAbstractDocExportDefinitionを一括で取得する。
	 *
	 * @param binder
	 */
	public List<AbstractDocExportDefinition> loadAllDefinitionsFromBase(Binder binder);

}
