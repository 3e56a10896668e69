/*
 * Abstract base that groups exceptions for action elements that are unexpected, missing, repeated
 * or of the wrong node type. Each nested class calls only the no-argument super constructor, then
 * calls setMessageInfo with the key "WfActionXmlParsingInvalidActionException." plus its own name
 * and a positional String array. Slot 0 is the localized label of the parent element, and slot 1,
 * where present, is the display name of the offending node. Getters such as getSpecifiedNodeName
 * read those slots back from getMessageInfo, so they return the text after
 * StringFormatter.escapeXml, not the raw node name.
 */
package jp.co.fenritia.hibiki.workflow.action;

import jp.co.fenritia.hibiki.workflow.util.WfXmlUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

/**
 * XMLパース中に期待されていないアクションを見付けたことを表す親例外クラス
 */
public abstract class WfActionXmlParsingInvalidActionException
    extends WfActionXmlParsingException {

    /**
     * 定義されていないアクションが宣言されていたことを表す
     */
    public static class UNKNOWN_ACTION
        extends WfActionXmlParsingInvalidActionException {

        private static final long serialVersionUID = 1L;

        /**
         * コンストラクタ
         * 
         * @param myNode
         * @param expectedClass
         */
        public UNKNOWN_ACTION(final Node myNode, final Class<?> expectedClass) {
            // Arguments are the parent label, the offending node as "<name>" or its text, and the
            // tag category name expected for expectedClass; the class is also kept so callers can
            // inspect it.
            super();
            final String key = "WfActionXmlParsingInvalidActionException.UNKNOWN_ACTION";
            setMessageInfo(key, new String[] {
                getLocalizedTagName(myNode.getParentNode()), getNodeName(myNode),
                getExpectedTagCategoryName(expectedClass)
            });
            this.expectedClass = expectedClass;
        }

        /**
         * 指定されたアクション名を返す
         * 
         * @return
         */
        public String getSpecifiedNodeName() {
            // Reads slot 1 of the array set in the constructor; reordering the arguments would
            // break this getter and the bundle text together.
            return ((String)getMessageInfo().getValues()[1]);
        }

        private Class<?> expectedClass = null;

        /**
         * 期待されていたアクションのクラスを返す
         * 
         * @return
         */
        public Class<?> getExpectedClass() {
            return this.expectedClass;
        }
    }

    /**
     * 無効な子アクションをもっていたことを表す
     */
    public static class INVALID_CHILD
        extends WfActionXmlParsingInvalidActionException {

        private static final long serialVersionUID = 1L;

        /**
         * コンストラクタ
         * 
         * @param childNode
         * @param expectedClass
         */
        public INVALID_CHILD(final Node childNode, final Class<?> expectedClass) {
            // Uses the same three slots as UNKNOWN_ACTION, but here they describe a child of its
            // parent element.
            super();
            final String key = "WfActionXmlParsingInvalidActionException.INVALID_CHILD";
            setMessageInfo(
                key,
                new String[] {
                    getLocalizedTagName(childNode.getParentNode()), getNodeName(childNode),
                    getExpectedTagCategoryName(expectedClass)
                });
            this.expectedClass = expectedClass;
        }

        private Class<?> expectedClass = null;

        /**
         * 期待されていたアクションのクラスを返す
         * 
         * @return
         */
        public Class<?> getExpectedClass() {
            return this.expectedClass;
        }
    }

    /**
     * 必須の子アクションをもっていないことを表す
     */
    public static class NO_NEEDED_CHILD
        extends WfActionXmlParsingInvalidActionException {

        private static final long serialVersionUID = 1L;

        /**
         * コンストラクタ
         * 
         * @param parentNode
         * @param neededNodeName
         */
        public NO_NEEDED_CHILD(final Node parentNode, final String neededNodeName) {
            // Here slot 0 labels parentNode itself rather than its parent, and slot 1 is the
            // required child name passed in, not a node display name.
            super();
            final String key = "WfActionXmlParsingInvalidActionException.NO_NEEDED_CHILD";
            setMessageInfo(key, new String[] {
                getLocalizedTagName(parentNode), neededNodeName
            });
        }

        /**
         * 不足していたアクション名を返す
         * 
         * @return
         */
        public String getNeededNodeName() {
            // Slot 1 holds the needed name after escaping.
            return ((String)getMessageInfo().getValues()[1]);
        }
    }

    /**
     * 自身には不要な子アクションをもっていることを表す
     */
    public static class NEEDLESS_CHILD
        extends WfActionXmlParsingInvalidActionException {

        private static final long serialVersionUID = 1L;

        /**
         * コンストラクタ
         * 
         * @param childNode 不要な子要素のノード
         * @param allowedNodeNames 子要素として許可されるノード名の配列
         */
        public NEEDLESS_CHILD(final Node childNode, final String[] allowedNodeNames) {
            super();
            final String key = "WfActionXmlParsingInvalidActionException.NEEDLESS_CHILD";
            final String[] values = new String[3];
            values[0] = getLocalizedTagName(childNode.getParentNode());
            values[1] = getNodeName(childNode);
            // For example, allowedNodeNames {"a", "b"} becomes "<a> <b>"; an empty array leaves
            // the slot empty rather than producing "<>".
            if (allowedNodeNames.length > 0) {
                values[2] = "<" + StringUtils.join(allowedNodeNames, "> <") + ">";
            } else {
                values[2] = "";
            }
            setMessageInfo(key, values);
        }

        /**
         * 子アクションとして指定されているアクション名を返す
         * 
         * @return
         */
        public String getSpecifiedNodeName() {
            // Slot 1, the display name of the unwanted child.
            return ((String)getMessageInfo().getValues()[1]);
        }
    }

    /**
     * 子アクションをもっていないことを表す
     */
    public static class NO_CHILDREN
        extends WfActionXmlParsingInvalidActionException {

        private static final long serialVersionUID = 1L;

        /**
         * コンストラクタ
         * 
         * @param parentNode
         */
        public NO_CHILDREN(final Node parentNode) {
            super();
            final String key = "WfActionXmlParsingInvalidActionException.NO_CHILDREN";
            setMessageInfo(key, new String[] {
                getLocalizedTagName(parentNode)
            });
            // The node is kept because the message holds only its localized label;
            // getParentNodeName returns the raw DOM name instead.
            this.parentNode = parentNode;
        }

        private Node parentNode = null;

        /**
         * 親アクション名を返す
         * 
         * @return
         */
        public String getParentNodeName() {
            return this.parentNode.getNodeName();
        }
    }

    /**
     * アクション要素が2つ以上指定されたことを表す
     */
    public static class DUPLICATED
        extends WfActionXmlParsingInvalidActionException {

        private static final long serialVersionUID = 1L;

        /**
         * コンストラクタ
         * 
         * @param myNode
         */
        public DUPLICATED(final Node myNode) {
            super();
            final String key = "WfActionXmlParsingInvalidActionException.DUPLICATED";
            // Slot 1 is the repeated element's display name, e.g. "<foo>" for an element named
            // foo.
            setMessageInfo(key, new String[] {
                getLocalizedTagName(myNode.getParentNode()), getNodeName(myNode)
            });
        }
    }

    /**
     * 複数の子アクションをもっていることを表す
     */
    public static class MORE_THAN_ONE_CHILDREN
        extends WfActionXmlParsingInvalidActionException {

        private static final long serialVersionUID = 1L;

        /**
         * コンストラクタ
         * 
         * @param parentNode
         * @param size
         */
        public MORE_THAN_ONE_CHILDREN(final Node parentNode, final int size) {
            super();
            final String key = "WfActionXmlParsingInvalidActionException.MORE_THAN_ONE_CHILDREN";
            // size is written in slot 1 as a decimal string, e.g. 3 becomes "3".
            setMessageInfo(key, new String[] {
                getLocalizedTagName(parentNode), Integer.toString(size)
            });
        }
    }

    /**
     * 無効な種類のノードをもっていることを表す
     */
    public static class INVALID_NODE_TYPE
        extends WfActionXmlParsingInvalidActionException {

        private static final long serialVersionUID = 1L;

        /**
         * コンストラクタ
         * 
         * @param myNode
         */
        public INVALID_NODE_TYPE(final Node myNode) {
            super();
            final String key = "WfActionXmlParsingInvalidActionException.INVALID_NODE_TYPE";
            // Slot 1 is the type name from WfXmlUtil, and slot 2 is the node's value as shaped by
            // getNodeValue.
            setMessageInfo(key, new String[] {
                getLocalizedTagName(myNode.getParentNode()), WfXmlUtil.getNodeTypeName(myNode),
                getNodeValue(myNode)
            });
        }

        /**
         * ノードの種類に応じた内容を返す
         * 
         * @param n ノード
         * @return ノードの種類によって処理された内容
         */
        private static String getNodeValue(final Node n) {
            // Only comment nodes are reshaped, e.g. the value " note " becomes "<!-- note -->";
            // other types keep DOM's getNodeValue, which is null for elements.
            String s = n.getNodeValue();
            switch (n.getNodeType()) {
                case Node.COMMENT_NODE:
                    s = "<!--" + s + "-->";
                    break;
                default:
            }
            return s;
        }
    }
}
