package jp.co.fenritia.insuite.smartcab;

import org.w3c.dom.Element;

/**
 * ブロックインスタンスを外部から提供することができるファクトリのインターフェース。<br>
 */
public interface FormBlockFactory {

    /**
     * XMLからインスタンスを生成する。
     */
    public FormBlock createInstance(SmartForm _this, Element root) throws Exception;
}
