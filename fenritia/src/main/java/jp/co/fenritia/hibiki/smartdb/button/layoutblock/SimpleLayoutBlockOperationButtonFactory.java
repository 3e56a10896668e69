/*
 * Builds the layout-block buttons for one block by reflection. It picks a class list by block type
 * and calls each class's (binderId, blockId) constructor. Sub-form blocks get edit and delete;
 * every other block also gets copy.
 */
package jp.co.fenritia.hibiki.smartdb.button.layoutblock;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.FormBlock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleLayoutBlockOperationButtonFactory implements LayoutBlockOperationButtonFactory {

	private static final Log log = LogFactory.getLog(SimpleLayoutBlockOperationButtonFactory.class);

	/**
	 * Listed classes must extend OperationButton and have a public (long, long) constructor, or
	 * their button is dropped at runtime.
	 */
	private static final Class[] blockOpertaionButtonsClasses = {
		EditBlockPropertiesButton.class,
		CopyBlockButton.class,
		DeleteBlockButton.class
	};
	private static final Class[] subFormblockOpertaionButtonsClasses = {
		EditBlockPropertiesButton.class,
		DeleteBlockButton.class
	};

	public List<OperationButton> getOperationButtonList(Binder binder, FormBlock block) {
		long binderId = binder.getId();
		long blockId = block.getId();
		List<OperationButton> btnList = new ArrayList<OperationButton>();
		// A block whose type descriptor is "SubForm" gets no copy button. A null descriptor falls
		// through to the full list.
		for(Class<? extends OperationButton> buttonClass : 
			("SubForm".equals(block.getTypeDescriptor()) ? 
				subFormblockOpertaionButtonsClasses : blockOpertaionButtonsClasses)) {
			try {
				Constructor cons = buttonClass.getConstructor(long.class, long.class);
				OperationButton button = (OperationButton)cons.newInstance(binderId, blockId);
				btnList.add(button);
			} catch(Exception e) {
				log.error("Failed to get OperationButtonList." +
					" binder: " + binderId + ", block: " + blockId, e);
			}
		}

		return btnList;
	}

	public String getExtraVelocityTemplates(Binder binder) {
		// Adds no extra template markup for any binder.
		return "";
	}
}
