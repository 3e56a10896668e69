/*
 * Wraps the blocks chosen by BlockUtil.getBlocks for the given options in a new Form bean;
 * exceptions from block loading propagate.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import javax.annotation.Nonnull;

import jp.co.fenritia.hibiki.rest.v1.bean.Form;

public class FormUtil {
    /**
     * フォームを取得します。
     */
    public static Form getForm(@Nonnull GetFormOption options) throws Exception {
        Form form = new Form();
        form.setBlocks(BlockUtil.getBlocks(options));

        return form;
    }

}
