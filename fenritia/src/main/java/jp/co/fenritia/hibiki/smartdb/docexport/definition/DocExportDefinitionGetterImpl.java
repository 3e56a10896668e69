/*
 * Implements the definition lookups by delegating loading to DocExportDefinitionDAO. For buttons,
 * it also filters by the requesting account: a definition with restrictDownLoad set to 1 is kept
 * only when a DocExportAuthorityChecker finds the session account among its viewers, and all
 * others pass unchecked.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.definition;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.docexport.AbstractDocExportDefinition;
import jp.co.fenritia.hibiki.smartdb.docexport.DocExportDefinitionButton;
import jp.co.fenritia.hibiki.smartdb.docexport.DocExportDefinitionGetter;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;

public class DocExportDefinitionGetterImpl implements DocExportDefinitionGetter {

	@Override
	public List<DocExportDefinitionButton> getAllAvailableDocExportDefinitionButtons(Binder binder) {
		// Only definitions the DAO returns as available for this binder are considered.
		List<DocExportDefinition> allDefinitions = DocExportDefinitionDAO.loadAvailableDefinitionsFromBase(binder);

		List<DocExportDefinitionButton> buttonList = new ArrayList<>();
		for (DocExportDefinition docExportDefinition : allDefinitions) {
			// 閲覧制限ONの場合には、閲覧権限チェックをおこなう。
			if (docExportDefinition.getRestrictDownLoad()==1) {

				// The account comes from the current request and is fetched again for each
				// restricted definition. A new checker is built each time, so no result is shared
				// between definitions.
				Account account = SessionValidator.getRequestAccount();

				DocExportAuthorityChecker checker = new DocExportAuthorityChecker(docExportDefinition, account);
				// 閲覧権限がない場合ボタンの表示対象にはしない。
				if (!checker.isVisible()) {
					continue;
				}
			}

			// Only the id, name and description are copied, and the button order follows the DAO's
			// list.
			DocExportDefinitionButton btn = new DocExportDefinitionButton();
			btn.setExportButtonName(docExportDefinition.getExportButtonName());
			btn.setId(docExportDefinition.getId());
			btn.setDescription(docExportDefinition.getDescription());
			buttonList.add(btn);
		}

		return buttonList;
	}

	@Override
	public List<AbstractDocExportDefinition> loadAllDefinitionsFromBase(Binder binder) {
		// The unchecked cast hands back the DAO's list itself as the wider element type, without
		// copying it.
		List<? extends AbstractDocExportDefinition> allDefinitions = DocExportDefinitionDAO.loadAllDefinitionsFromBase(binder);
		return (List<AbstractDocExportDefinition>) allDefinitions;
	}

}
