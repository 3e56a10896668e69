/*
 * Declares how smart forms are built: blank, from a stored form id with optional caching, or by
 * copying one form id to another. Form items are built from a type name or a DOM element, always
 * with the parent form and parent block supplied.
 */
package jp.co.fenritia.insuite.smartcab;

import java.util.List;

import jp.co.fenritia.insuite.common.selector.InlineSelectorAction;

import org.apache.struts.action.ActionServlet;
import org.w3c.dom.Element;

public interface SmartFormFactory {
    
    public SmartForm createInstance(String formId, boolean cache) throws Exception;
    public SmartForm createInstance() throws SmartFormException;
    public FormItem createFormItem(SmartForm parentForm, FormBlock parentBlock, String type) throws Exception;
    public FormItem createFormItem(SmartForm parentForm, FormBlock parentBlock, Element element, boolean cache) throws Exception;
    public FormItem createFormItem(SmartForm parentForm, FormBlock parentBlock, Element element) throws Exception;
    public List<FormItem> getRemovedItemList(SmartForm oldForm, SmartForm newForm) throws Exception;
    public SmartForm copyForm(String fromFormId, String toFormId) throws Exception;
    /**
     * The generic type lets a caller copying a specific FormItem subtype get back that same static
     * type without a cast.
     */
    public <FormItemT extends FormItem> FormItemT copyFormItem(SmartForm parentForm,
            FormBlock parentBlock, FormItemT fromItem) throws Exception;
    public InlineSelectorAction getInlineSelectorAction(String subappId, ActionServlet actionServlet);


}
