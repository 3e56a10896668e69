/*
 * Registers the TemplateItem custom item type with the form factory and with BRD when constructed.
 */
package jp.co.fenritia.hibiki.smartdb.item.template;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormFactoryImpl;

public class Activator {

	public Activator(SmartCabinetManager cabman, BRD brd) {
		// カスタムアイテム登録
		SmartFormFactoryImpl factory = (SmartFormFactoryImpl) cabman.getFormFactory();
		TemplateItem item = new TemplateItem();
		factory.registerItemType(item);
		
		brd.addCustomItem(item.getTypeDescriptor(), null);
	}

}
