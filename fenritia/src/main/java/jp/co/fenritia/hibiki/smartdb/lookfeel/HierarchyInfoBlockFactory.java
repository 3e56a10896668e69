/*
 * Reads a form's hierarchy settings from the screen definition DOM into a HierarchyInfo, and
 * writes them back out in the same element layout. createInstance walks the hierarchy-info
 * element. It reads the depth and child-filter settings itself and hands the data-inheritable,
 * link-update-permit and tree-design subtrees to private helpers, which all fill the one shared
 * HierarchyInfo that is then attached to a new HierarchyInfoBlock.
 * HierarchyInfoBlock.marshalizeBlock rebuilds the element tree from that HierarchyInfo. Both
 * directions use the inner class's name constants, so they agree on the layout. HierarchyInfoBlock
 * is a non-static inner class, so each block is created through an instance of this factory.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockFactory;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The factory keeps no state of its own. Its instance only serves as the enclosing instance that
 * every HierarchyInfoBlock needs.
 */
public class HierarchyInfoBlockFactory implements FormBlockFactory {

    /**
     * 画面定義情報のDOMよりインスタンスを生成します。
     */
    @Override
    public FormBlock createInstance(SmartForm parentForm, Element blockElement) throws Exception {

        // The ID always comes from the BLOCK_ID constant (8000). Any id attribute on the incoming
        // block element is never read.
        HierarchyInfoBlock block = new HierarchyInfoBlock(parentForm);
        // ブロックIDを設定
        block.setId(HierarchyInfoBlock.BLOCK_ID);
        
        // Only direct children of the block element are scanned. If hierarchy-info appears twice,
        // the later one overwrites whatever settings it also sets.
        NodeList nodeList = blockElement.getChildNodes();
        // A HierarchyInfo is created even when no hierarchy-info child exists. The block therefore
        // always receives a non-null instance holding that class's defaults.
        HierarchyInfo hierarchyInfo = new HierarchyInfo();
        for (int i=0;i<nodeList.getLength();i++) {
            Node node = nodeList.item(i);
            // Text, comment and other non-element nodes, such as indentation whitespace, are
            // skipped here and in every nested loop below.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element)node;
                String nodeName = element.getNodeName();
                // getAttribute returns "" for a missing enable attribute, and Boolean.valueOf
                // turns that into false. Only "true" in any letter case gives true.
                if (nodeName.equals(HierarchyInfoBlock.ELM_ROOT)) {
                    
                    // 親要素の属性を読み込む
                    hierarchyInfo.setEnable(Boolean.valueOf(element.getAttribute(HierarchyInfoBlock.ATTR_ENABLE)));
                    
                    NodeList nl = element.getChildNodes();
                    for (int k=0;k<nl.getLength();k++) {
                        Node n = nl.item(k);
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            Element el = (Element)n;
                            
                            // Children are matched by name, so their order does not matter.
                            // Unknown names are ignored.
                            if (HierarchyInfoBlock.ELM_HIERARCHY_DEPTH.equals(el.getNodeName())) {
                                // The depth is stored as the raw text, neither trimmed nor parsed.
                                hierarchyInfo.setHierarchyDepth(el.getTextContent());
                                
                            } else if (HierarchyInfoBlock.ELM_CREATE_CHILD_FILTERS.equals(el.getNodeName())) {
                                String attribute = el.getAttribute(HierarchyInfoBlock.ATT_ENABLE_CREATE_CHILD_FILTER);
                                // If the attribute is blank, the filter settings keep their
                                // HierarchyInfo defaults and neither all-filters-ok nor the ID
                                // list is read.
                                if(StringUtils.isNotBlank(attribute)){
                                    hierarchyInfo.setEnableCreateChildFilter(Boolean.valueOf(attribute));
                                    // all-filters-ok and the selected filter IDs are read only
                                    // when filtering is enabled. The writer emits the list only in
                                    // that case too.
                                    if(hierarchyInfo.isEnableCreateChildFilter()){
                                        // all-filters-okの取得
                                        attribute = el.getAttribute(HierarchyInfoBlock.ATT_ALL_FILTERS_OK);
                                        if(StringUtils.isNotBlank(attribute)){
                                            hierarchyInfo.setAllFiltersOk(Boolean.valueOf(attribute));
                                        }
                                        // selected-filtersの取得
                                        String textContent = el.getTextContent();
                                        if (!StringUtils.isBlank(textContent)) {
                                            // For example, "3,17,42" becomes {3,17,42} and "3,"
                                            // becomes {3}. "3, 17" or "3,,4" throw
                                            // NumberFormatException, because parseInt rejects
                                            // spaces and empty tokens, and the exception escapes
                                            // createInstance.
                                            String[] strArrFilterId = textContent.split(",");
                                            if (strArrFilterId != null) {
                                                int[] intArrFilterId = new int[strArrFilterId.length];
                                                for (int index = 0; index < intArrFilterId.length; index++) {
                                                    intArrFilterId[index] = Integer.parseInt(strArrFilterId[index]);
                                                }
                                                // This array replaces any earlier one. Blank text
                                                // leaves the previous value untouched.
                                                hierarchyInfo.setSelectedFilters(intArrFilterId);
                                            }
                                        }
                                    }
                                }
                            } else if(HierarchyInfoBlock.ELM_DATA_INHERITABLE.equals(el.getNodeName())) {
                                // Like the two calls below, this mutates the shared hierarchyInfo
                                // in place rather than returning anything.
                                this.setDataInheritableInfo(el, hierarchyInfo);
                            
                            } else if (el.getNodeName()
                                    .equals(HierarchyInfoBlock.ELM_LINK_UPDATE_PERMIT)) {

                                this.setLinkUpdatePermitInfo(el, hierarchyInfo);

                            } else if (el.getNodeName().equals(HierarchyInfoBlock.ELM_TREE_DESIGN)) {
                                this.setTreeDesignInfo(el, hierarchyInfo);

                            }
                        }
                    }
                }
            }
        }
        
        // The block is attached even if hierarchy-info was absent, so marshalizeBlock will still
        // write a full hierarchy-info element from the defaults.
        block.setHierarchyInfo(hierarchyInfo);
        
        return block;
    }

    /**
     * The enable attribute gates everything here. When it is blank, the flag and both lists keep
     * their defaults. When it is present but not "true", the flag becomes false and the lists are
     * not read.
     */
    private void setDataInheritableInfo(Element el, HierarchyInfo hInfo){
        String attribute = el.getAttribute(HierarchyInfoBlock.ATTR_ENABLE);
        if(StringUtils.isNotBlank(attribute)){
            hInfo.setEnableDataInheritable(Boolean.valueOf(attribute));
            if(hInfo.isEnableDataInheritable()){
                NodeList nodeList = el.getChildNodes();
                String content = null;
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        
                        // A repeated force-items or free-items element overwrites the array set by
                        // the earlier one.
                        if(HierarchyInfoBlock.ELM_FORCE_ITEMS.equals(element.getNodeName())) {
                            content = element.getTextContent();
                            if(StringUtils.isNotBlank(content)){
                                // For example, "5,8" becomes {5,8}. As with the filter IDs, a
                                // space or an empty token makes parseInt throw
                                // NumberFormatException.
                                String[] strArrForceItems = content.split(",");
                                if(strArrForceItems != null){
                                    int[] intArrForceItems = new int[strArrForceItems.length];
                                    for(int index = 0; index < strArrForceItems.length; index++){
                                        intArrForceItems[index] = Integer.parseInt(strArrForceItems[index]);
                                    }
                                    hInfo.setForceItems(intArrForceItems);
                                }
                            }
                            
                        } else if(HierarchyInfoBlock.ELM_FREE_ITEMS.equals(element.getNodeName())) {
                            content = element.getTextContent();
                            if(StringUtils.isNotBlank(content)){
                                String[] strArrFreeItems = content.split(",");
                                if(strArrFreeItems != null){
                                    int[] intArrFreeItems = new int[strArrFreeItems.length];
                                    for(int index = 0; index < strArrFreeItems.length; index++){
                                        intArrFreeItems[index] = Integer.parseInt(strArrFreeItems[index]);
                                    }
                                    hInfo.setFreeItems(intArrFreeItems);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Each known child sets its own fields. The names are distinct, so at most one of these ifs
     * matches a given element, and a repeated element overwrites the earlier value.
     */
    private void setTreeDesignInfo(Element el, HierarchyInfo hInfo) {

        NodeList nodeList = el.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                if (element.getNodeName().equals(HierarchyInfoBlock.ELM_NODE_NAME)) {
                    // The handle attribute is stored as written. It is "" when absent.
                    hInfo.setNodeNameItem(element.getAttribute(HierarchyInfoBlock.ATT_ITEM_HANDLE));
                }
                if (element.getNodeName().equals(HierarchyInfoBlock.ELM_NODE_NAME_STYLE)) {
                    // The style is read from the same handle attribute name as the node-name item.
                    hInfo.setNodeNameStyle(element.getAttribute(HierarchyInfoBlock.ATT_ITEM_HANDLE));
                }
                if (element.getNodeName().equals(HierarchyInfoBlock.ELM_ENABLE_TREE_OPERATION_MENU)) {
                    // Boolean.valueOf does not trim, so text such as " true" or "true\n" reads as
                    // false.
                    hInfo.setEnableTreeOperationMenu(Boolean.valueOf(element.getTextContent()));
                }
                if (element.getNodeName().equals(HierarchyInfoBlock.ELM_NODE_INIT_EXPANSION)) {
                    hInfo.setNodeInitialExpansion(Boolean.valueOf(element.getTextContent()));
                }
                if (element.getNodeName().equals(HierarchyInfoBlock.ELM_TREE_INIT_EXPANSION)) {
                    hInfo.setTreeInitialExpansion(Boolean.valueOf(element.getTextContent()));
                }
                if (element.getNodeName().equals(HierarchyInfoBlock.ELM_TREE_POSITION)) {
                    // Width and height stay as attribute strings ("" when absent). Only the
                    // position text is parsed as a number.
                    hInfo.setTreeWidth(String.valueOf(element
                            .getAttribute(HierarchyInfoBlock.ATT_TREE_WIDTH)));
                    hInfo.setTreeHeight(String.valueOf(element
                            .getAttribute(HierarchyInfoBlock.ATT_TREE_HEIGHT)));
                    // The text must be a plain integer such as "2". Blank or padded text throws
                    // NumberFormatException out of createInstance.
                    hInfo.setTreePosition(Integer.valueOf(element.getTextContent()));
                }
            }
        }

    }

    /**
     * Role text becomes an array of power-group names and account-list text becomes an
     * AccountList. The writer produces both from the same fields.
     */
    private void setLinkUpdatePermitInfo(Element el, HierarchyInfo hInfo) {

        NodeList nodeList = el.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                if (element.getNodeName().equals(HierarchyInfoBlock.ELM_ROLE)) {
                    // commons-lang split merges adjacent commas and drops empty tokens. For
                    // example, "a,,b" gives {"a","b"} and empty text gives an empty array.
                    hInfo.setPermitPowerGroup(StringUtils.split(element.getTextContent(), ','));
                }
                if (element.getNodeName().equals(HierarchyInfoBlock.ELM_ACCOUNT_LIST)) {
                    // Blank text yields an empty list instead of passing blank text to the string
                    // constructor. Either way the list then goes through purgeInvalidAccount
                    // before it is stored.
                    AccountList acl = StringUtils.isBlank(element.getTextContent()) ? new AccountList()
                            : new AccountList(element.getTextContent());
                    acl.purgeInvalidAccount();
                    hInfo.setPermitAccountList(acl);
                }
            }
        }

    }

    /**
     * ブロック情報保持・生成クラス
     */
    public class HierarchyInfoBlock extends MetaBlock {

        private static final long serialVersionUID = -2107028705333358750L;


        /** ブロック型記述子 */
        public static final String TYPE_DESCRIPTOR = "HierarchyInfoBlock";
        
        /** ブロックID */
        public static final int BLOCK_ID = 8000;

        /** 階層情報ブロックに保持されるデータ部分の実体 */
        private HierarchyInfo hierarchyInfo;

        /**
         * These names are shared by createInstance and marshalizeBlock. Changing one alters both
         * the accepted input and the written output.
         */
        private static final String ELM_LINK_UPDATE_PERMIT = "link-update-permit";
        private static final String ELM_HIERARCHY_DEPTH = "hierarchy-depth";
        
        private static final String ELM_CREATE_CHILD_FILTERS = "create-child-filters";
        private static final String ATT_ENABLE_CREATE_CHILD_FILTER = "enable-create-child-filter";
        private static final String ATT_ALL_FILTERS_OK = "all-filters-ok";
        
        private static final String ELM_DATA_INHERITABLE = "data-inheritable";
        private static final String ELM_FORCE_ITEMS = "force-items";
        private static final String ELM_FREE_ITEMS = "free-items";
        
        /**
         * This name is read for both hierarchy-info and data-inheritable. marshalizeBlock writes
         * the literal "enable" for both, so changing this constant alone would make reading and
         * writing disagree.
         */
        private static final String ATTR_ENABLE = "enable";
        private static final String ELM_ROOT = "hierarchy-info";
        private static final String ELM_ROLE = "role";
        private static final String ELM_ACCOUNT_LIST = "account-list";
        private static final String ELM_TREE_DESIGN = "tree-design";
        private static final String ELM_NODE_NAME = "node-name-item";
        private static final String ATT_ITEM_HANDLE = "handle";
        private static final String ELM_NODE_NAME_STYLE = "node-name-style";
        private static final String ELM_ENABLE_TREE_OPERATION_MENU = "enable-tree-operation-menu";
        private static final String ELM_NODE_INIT_EXPANSION = "node-initial-expansion";
        private static final String ELM_TREE_INIT_EXPANSION = "tree-nitial-expansion";
        private static final String ELM_TREE_POSITION = "tree-position";
        private static final String ATT_TREE_WIDTH = "width";
        private static final String ATT_TREE_HEIGHT = "height";

        public HierarchyInfoBlock(SmartForm parentForm) {
            super(parentForm);
        }

        /**
         * フォームブロックから、フォーム定義JSP の生成します。
         * 
         * @return フォーム定義JSP の部分DOM Element 要素
         */
        @Override
        protected Element marshalizeBlock(Document dom) throws Exception {

            // The result is a block element carrying type and id. The hierarchy-info subtree is
            // added only when hierarchyInfo is set. Children are written in this fixed order,
            // although createInstance matches them by name.
            Element blockElement = dom.createElement("block");
            
            // createInstance never reads this descriptor and id back. They identify the block to
            // whatever dispatches it to this factory.
            blockElement.setAttribute("type", getTypeDescriptor());
            blockElement.setAttribute("id", String.valueOf(getId()));

            // With no HierarchyInfo attached, only the bare block element is returned.
            if (this.hierarchyInfo != null) {
                Element rootElement = dom.createElement(HierarchyInfoBlock.ELM_ROOT);
                rootElement.setAttribute("enable", String.valueOf(hierarchyInfo.isEnable()));
                
                Element hierarchyDepth = dom.createElement(HierarchyInfoBlock.ELM_HIERARCHY_DEPTH);
                hierarchyDepth.setTextContent(hierarchyInfo.getHierarchyDepth());
                rootElement.appendChild(hierarchyDepth);

                //子階層新規作成フィルタ
                Element childFilterElement = dom.createElement(HierarchyInfoBlock.ELM_CREATE_CHILD_FILTERS);
                childFilterElement.setAttribute(HierarchyInfoBlock.ATT_ENABLE_CREATE_CHILD_FILTER, String.valueOf(hierarchyInfo.isEnableCreateChildFilter()));
                if(hierarchyInfo.isEnableCreateChildFilter()){
                    childFilterElement.setAttribute(HierarchyInfoBlock.ATT_ALL_FILTERS_OK, String.valueOf(hierarchyInfo.isAllFiltersOk()));
                    // selected-filters文字列設定
                    String textContent = null;
                    // The IDs are joined with commas, so {3,17} becomes "3,17". An empty array
                    // leaves textContent null and no text is set, which createInstance then reads
                    // as blank and skips.
                    for(int filterId : hierarchyInfo.getSelectedFilters()){
                        if(textContent == null){
                            textContent = String.valueOf(filterId);
                        }else{
                            textContent += ("," + String.valueOf(filterId));
                        }
                    }
                    if(textContent != null){
                        childFilterElement.setTextContent(textContent);
                    }
                }else{
                    // When filtering is disabled, all-filters-ok is always written as true
                    // whatever the stored value. The reader ignores it in that case anyway.
                    childFilterElement.setAttribute(HierarchyInfoBlock.ATT_ALL_FILTERS_OK, String.valueOf(true));
                }
                rootElement.appendChild(childFilterElement);

                // data-inheritableタグを設定
                Element dataInheritable = dom.createElement(HierarchyInfoBlock.ELM_DATA_INHERITABLE);
                dataInheritable.setAttribute("enable", String.valueOf(hierarchyInfo.isEnableDataInheritable()));
                
                // Both item lists are written only when inheritance is enabled, matching
                // setDataInheritableInfo. An empty array gives empty text, which the reader leaves
                // unparsed.
                if(hierarchyInfo.isEnableDataInheritable()){
                    StringBuilder sb = null;
                    
                    // force-items文字列設定
                    for(int itemId : hierarchyInfo.getForceItems()){
                        if(sb==null){
                            sb = new StringBuilder(String.valueOf(itemId));
                        }else{
                            sb.append(",").append(String.valueOf(itemId));
                        }
                    }
                    Element forceItemsElm = dom.createElement(HierarchyInfoBlock.ELM_FORCE_ITEMS);
                    // An empty item list writes "" rather than omitting the element, so the
                    // element is present even with no items.
                    forceItemsElm.setTextContent(sb==null?"" : sb.toString());
                    
                    // free-items文字列設定
                    sb = null;
                    for(int itemId : hierarchyInfo.getFreeItems()){
                        if(sb==null){
                            sb = new StringBuilder(String.valueOf(itemId));
                        }else{
                            sb.append(",").append(itemId);
                        }
                    }
                    Element freeItemsElm = dom.createElement(HierarchyInfoBlock.ELM_FREE_ITEMS);
                    freeItemsElm.setTextContent(sb==null?"" : sb.toString());
                    
                    dataInheritable.appendChild(forceItemsElm);
                    dataInheritable.appendChild(freeItemsElm);
                }
                rootElement.appendChild(dataInheritable);
                
                Element linkUpdatePermitElm = dom.createElement(HierarchyInfoBlock.ELM_LINK_UPDATE_PERMIT);

                Element roleElm = dom.createElement(HierarchyInfoBlock.ELM_ROLE);
                // The group names are joined with commas, so {"a","b"} becomes "a,b".
                // setLinkUpdatePermitInfo splits this back on the same character.
                roleElm.setTextContent(StringUtils.join(hierarchyInfo.getPermitPowerGroup(), ','));
                linkUpdatePermitElm.appendChild(roleElm);

                Element accountListElm = dom.createElement(HierarchyInfoBlock.ELM_ACCOUNT_LIST);
                // The list's toString text is what setLinkUpdatePermitInfo later passes to the
                // AccountList string constructor.
                accountListElm.setTextContent(hierarchyInfo.getPermitAccountList().toString());
                linkUpdatePermitElm.appendChild(accountListElm);

                rootElement.appendChild(linkUpdatePermitElm);

                Element treeDesignElm = dom.createElement(HierarchyInfoBlock.ELM_TREE_DESIGN);

                Element nodeNameItemElm = dom.createElement(HierarchyInfoBlock.ELM_NODE_NAME);
                // The node-name item and its style are both written under the handle attribute,
                // mirroring how setTreeDesignInfo reads them.
                nodeNameItemElm.setAttribute(HierarchyInfoBlock.ATT_ITEM_HANDLE,
                        hierarchyInfo.getNodeNameItem());
                treeDesignElm.appendChild(nodeNameItemElm);

                Element nodeNameStyleElm = dom.createElement(HierarchyInfoBlock.ELM_NODE_NAME_STYLE);
                nodeNameStyleElm.setAttribute(HierarchyInfoBlock.ATT_ITEM_HANDLE,
                        hierarchyInfo.getNodeNameStyle());
                treeDesignElm.appendChild(nodeNameStyleElm);

                Element treeOperationMenuElm = dom
                        .createElement(HierarchyInfoBlock.ELM_ENABLE_TREE_OPERATION_MENU);
                // The booleans are written as "true" or "false", which Boolean.valueOf reads back
                // exactly.
                treeOperationMenuElm.setTextContent(String.valueOf(hierarchyInfo
                        .isEnableTreeOperationMenu()));
                treeDesignElm.appendChild(treeOperationMenuElm);

                Element nodeInitialExpansionElm = dom
                        .createElement(HierarchyInfoBlock.ELM_NODE_INIT_EXPANSION);
                nodeInitialExpansionElm.setTextContent(String.valueOf(hierarchyInfo
                        .isNodeInitialExpansion()));
                treeDesignElm.appendChild(nodeInitialExpansionElm);

                Element treeInitialExpansionElm = dom
                        .createElement(HierarchyInfoBlock.ELM_TREE_INIT_EXPANSION);
                treeInitialExpansionElm.setTextContent(String.valueOf(hierarchyInfo
                        .isTreeInitialExpansion()));
                treeDesignElm.appendChild(treeInitialExpansionElm);

                Element treePositionElm = dom.createElement(HierarchyInfoBlock.ELM_TREE_POSITION);
                // Width and height go to attributes and the position goes to text, the same places
                // setTreeDesignInfo reads them from.
                treePositionElm.setAttribute(HierarchyInfoBlock.ATT_TREE_WIDTH,
                        String.valueOf(hierarchyInfo.getTreeWidth()));
                treePositionElm.setAttribute(HierarchyInfoBlock.ATT_TREE_HEIGHT,
                        String.valueOf(hierarchyInfo.getTreeHeight()));
                treePositionElm.setTextContent(String.valueOf(hierarchyInfo.getTreePosition()));
                treeDesignElm.appendChild(treePositionElm);

                rootElement.appendChild(treeDesignElm);

                blockElement.appendChild(rootElement);
            }

            return blockElement;
        }

        /**
         * ブロック種別を表す記述子文字列を返します。
         */
        @Override
        public String getTypeDescriptor() {

            return TYPE_DESCRIPTOR;
        }

        public void setHierarchyInfo(HierarchyInfo hierarchyInfo) {

            // The instance is stored as given and marshalizeBlock reads it directly. Later changes
            // to that HierarchyInfo show up in the next marshalling.
            this.hierarchyInfo = hierarchyInfo;
        }

        public HierarchyInfo getHierarchyInfo() {

            return this.hierarchyInfo;
        }
    }

    /**
     * This lets code outside the factory get a block with this factory as its enclosing instance.
     * Unlike createInstance, it calls neither setId nor setHierarchyInfo, so the block starts with
     * a null hierarchyInfo.
     */
    public HierarchyInfoBlock createHierarchyInfoBlockInstance(SmartForm form) {
        HierarchyInfoBlock hInfoBlock = new HierarchyInfoBlock(form);
        return hInfoBlock;
    }
}
