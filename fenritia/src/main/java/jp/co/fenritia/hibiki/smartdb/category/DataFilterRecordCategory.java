/*
 * Filter record for a category form item. It holds one selected category id, which comes either
 * from the request parameter "filter_" plus this filter's id or from a "category-id" child element
 * of the record XML, and it writes that id back out the same way. When a search runs, the stored
 * id and the drill-down flag are handed to a CategoryDataFinder worker created for the form item.
 * With no id stored, no worker is made. A posted id is kept only if it is the form item's root
 * category or lies beneath it.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import java.util.List;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ClassificationWidgetに対応するフィルター<br />
 * 
 */
public class DataFilterRecordCategory extends DataFilterRecordImpl {
    /** ロギング用 */
    private static Log log = LogFactory
    .getLog(DataFilterRecordCategory.class);
    
    /**
     * Tag name shared by parseRecordElement and marshalize, so the stored id survives a write and
     * read of the record XML.
     */
    private static final String ELM_CATEGORY_ID = "category-id";
    /**
     * Passed to every finder worker; true until setDrillDown changes it.
     */
    private boolean drillDown=true;
    /**
     * Null means nothing is selected, and getFormItemFinderWorkers then returns null so no search
     * condition is added.
     */
    private Long categoryId;

    public void setDrillDown(boolean drillDown) {
		this.drillDown = drillDown;
	}

	/**
     * コンストラクター
     * 
     * @param cabinet
     */
    public DataFilterRecordCategory(SmartCabinet cabinet) {
        super(cabinet);
    }

    /**
     * @return categoryId
     */
    public Long getCategoryId() {
        return this.categoryId;
    }

    /**
     * A new Category is built from the stored id on each call, and that id is null until one is
     * set or parsed.
     */
    public Category getCategory() {
    	return new Category(getCategoryId());
	}



	/**
     * @param classificationId セットする classificationId
     */
    public void setclassificationId(Long classificationId) {
        // The parameter name differs from the field, but both hold the same category id.
        this.categoryId = classificationId;
    }
    
    @Override
    public boolean parseHttpParameters(
            HttpFormParameters param, ActionMessages messages,
            boolean required) {
        // Reads the value posted under "filter_" plus this filter's own id.
        String classificationId = param.getParameter("filter_"
                + getId());
        // A blank or missing value returns false and leaves any earlier categoryId untouched.
        if (StringUtils.isBlank(classificationId)) {
            return false;
        }
        long categoryId;
        try {
            // Non-numeric text such as "abc" also returns false, and the stored id stays as it
            // was.
            categoryId = Long.valueOf(classificationId);
        } catch (NumberFormatException e) {
            return false;
        }
        // The form item must be a CategoryItem, and its classification id is the root that the
        // choice has to fall under.
        CategoryItem item = (CategoryItem) getFormItem( );
        long rootId=item.getClassificationId();
        // For example, selected 12 with root 5 is stored only if 5 is 12 itself or one of 12's
        // ancestors.
        if(!isBuildablePath(categoryId, rootId) ){
        	return false;
        }
        setclassificationId(Long.valueOf(classificationId));
        return true;
    }

	
	/**
	 * An id of 0 on either side passes at once. Otherwise the selected category's ancestor path
	 * from getPath(null) gets the category itself appended, and the check succeeds when the root
	 * equals any entry by Category equality, so choosing the root itself passes.
	 */
	protected boolean isBuildablePath(long selected,long rootId) {
		if( selected==0L ){
			return true;
		}
		if ( rootId == 0L) {
			return true;
		}
		Category category = new Category(selected);
		Category root = new Category(rootId);
		List<Category> list = category.getPath(null);
		list.add(category);
		return list.contains(root);
	}


    @Override
    public void parseRecordElement(Element elmRecord,
            SmartCabinet cabinet) throws SmartCabinetException {
        // The base class reads its common fields first, then only the direct child elements are
        // scanned for the category id.
        super.parseRecordElement(elmRecord, cabinet);
        NodeList nodeList = elmRecord.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // If several category-id elements are present the last one wins, and if there are
                // none the earlier categoryId is kept.
                if (ELM_CATEGORY_ID.equals(node.getNodeName())) {
                    this.categoryId = XmlTools.getLongValue(node);
                }
            }
        }
    }

    @Override
    public Element marshalize(Document dom)
            throws SmartCabinetException {
        Element elm = super.marshalize(dom);
        // With no id, no element is written, so reading the record back leaves the id null.
        if (this.categoryId != null) {
            Element elmClassificationId = dom
                    .createElement(ELM_CATEGORY_ID);
            XmlTools.setTextContent(elmClassificationId, this.categoryId
                    .toString());
            elm.appendChild(elmClassificationId);
        }
        return elm;
    }

    @Override
    public FormItemFinderCondition getFormItemFinderWorkers(
            FormItemFinder formItemFinder, Session session,
            SmartCabinet cabinet) {
        if (this.categoryId == null) {
            return null;
        }
        try {
            // The worker made for this form item is cast to CategoryDataFinder. A failed cast or
            // any exception from createWorker is logged and gives null.
            CategoryDataFinder workers = (CategoryDataFinder) formItemFinder
                    .createWorker(getFormItem(), cabinet);
            workers.setDrillDown(drillDown);
            workers.setCategoryId(this.categoryId);
            return workers;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

}
