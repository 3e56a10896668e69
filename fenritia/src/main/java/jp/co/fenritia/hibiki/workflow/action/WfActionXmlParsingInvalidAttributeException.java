/*
 * Abstract base that groups exceptions for attributes of an action element that are missing,
 * invalid or duplicated. Each nested class builds its message with setMessageInfo under the key
 * "WfActionXmlParsingInvalidAttributeException." plus its own name, using positional slots. Slot 0
 * is the label of the element's parent, slot 1 the element's display name and slot 2 the attribute
 * name, followed by the attribute value in slot 3 and the expected value type in slot 4 where
 * given. Getters read those slots back, so they return the escaped text.
 */
package jp.co.fenritia.hibiki.workflow.action;

import org.w3c.dom.Node;

/**
 * XMLパース中に期待されていない属性を見付けたことを表す親例外クラス
 */
public abstract class WfActionXmlParsingInvalidAttributeException
    extends WfActionXmlParsingException {

    /**
     * 必須属性が定義されていないことを表す
     */
    public static class NOT_FOUND_ATTRIBUTE
        extends WfActionXmlParsingInvalidAttributeException {

        private static final long serialVersionUID = 1L;

        /**
         * コンストラクタ
         * 
         * @param node
         * @param attributeName
         */
        public NOT_FOUND_ATTRIBUTE(final Node node, final String attributeName) {
            super();
            final String key = "WfActionXmlParsingInvalidAttributeException.NOT_FOUND_ATTRIBUTE";
            setMessageInfo(
                key,
                new String[] {
                    getLocalizedTagName(node.getParentNode()), getNodeName(node), attributeName
                });
        }

        /**
         * 不足していた属性名を返す
         * 
         * @return
         */
        public String getAttributeName() {
            // Slot 2 holds the attribute name that was passed to the constructor.
            return ((String)getMessageInfo().getValues()[2]);
        }
    }

    /**
     * 無効な属性値が定義されていたことを表す
     */
    public static class INVALID_VALUE
        extends WfActionXmlParsingInvalidAttributeException {

        private static final long serialVersionUID = 1L;

        /**
         * コンストラクタ
         * 
         * @param node
         * @param attributeName
         * @param attributeValue
         * @param expectedValueType
         */
        public INVALID_VALUE(final Node node, final String attributeName,
            final String attributeValue, final String expectedValueType) {
            super();
            final String key = "WfActionXmlParsingInvalidAttributeException.INVALID_VALUE";
            setMessageInfo(
                key,
                new String[] {
                    getLocalizedTagName(node.getParentNode()), getNodeName(node), attributeName,
                    attributeValue, expectedValueType
                });
        }

        /**
         * 無効だった属性値を返す
         * 
         * @return
         */
        public String getAttributeValue() {
            // Slot 3 holds the rejected value; slot 4 holds the expected type, which has no
            // getter.
            return ((String)getMessageInfo().getValues()[3]);
        }
    }

    /**
     * 属性値が重複していたことを表す
     */
    public static class DUPLICATE_VALUE
        extends WfActionXmlParsingInvalidAttributeException {

        private static final long serialVersionUID = 1L;

        /**
         * コンストラクタ
         * 
         * @param node
         * @param attributeName
         * @param attributeValue
         */
        public DUPLICATE_VALUE(final Node node, final String attributeName,
            final String attributeValue) {
            super();
            final String key = "WfActionXmlParsingInvalidAttributeException.DUPLICATE_VALUE";
            // DUPLICATE_VALUE fills slots 0 to 3 only, because there is no expected type to
            // report.
            setMessageInfo(
                key,
                new String[] {
                    getLocalizedTagName(node.getParentNode()), getNodeName(node), attributeName,
                    attributeValue
                });
        }
    }
}
