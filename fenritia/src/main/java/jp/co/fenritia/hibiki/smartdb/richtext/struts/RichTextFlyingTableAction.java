/*
 * Serves a dialog for inserting a table into rich text. edit fills the form with default table
 * settings and shows the "edit" view. commit sends the form through validateInput, which runs each
 * field through normalize and a range or pattern check, writes the normalized value back on
 * success and adds a per-field message on failure. commit then forwards to "commit" only when the
 * request's message collection ends up empty, and otherwise goes back to "edit". A field that
 * fails keeps its original, un-normalized value on the form.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.struts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class RichTextFlyingTableAction extends HibikiDispatchAction{
    public String defaultFunctionName(){
        return "edit";
    }
    public ActionForward edit(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The defaults are 2×2 cells at 100 percent width, border 1, padding 4 and spacing 0, and
        // each one lies inside the range that validateInput accepts.
        setDefaultInput((RichTextFlyingTableForm) _actionForm);
        return mapping.findForward("edit");
    }

    private void setDefaultInput(RichTextFlyingTableForm form) {
        form.setRows("2");
        form.setColumns("2");
        form.setWidth("100");
        form.setWidthType("percent");
        form.setBorder("1");
        form.setPadding("4");
        form.setSpacing("0");
    }
    public ActionForward commit(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        RichTextFlyingTableForm form = (RichTextFlyingTableForm) _actionForm;
        // Messages are taken from the request, so any that are already there will also make
        // validateInput return false.
        ActionMessages messages = getActionMessages(request);
        return mapping.findForward(validateInput(form, messages) ? "commit" : "edit");
    }

    /**
     * ユーザ入力した値を（エラーメッセージ付きで）チェックする。
     * 正規化した値をセットしなおし、チェック完了時のフォームインスタンスの状態は
     * commit() 以降で使う形となる。
     *
     * @param form チェック対象のアクションフォーム ユーザが入力した内容が入っているべき
     * @param messages エラーメッセージ格納用オブジェクト
     * @return 全てのユーザ入力値がエラーなく、アプリ内部での使用に適した形式になった
     *         ならば true。いずれかが不正な形式ならば false。
     */
    private boolean validateInput(RichTextFlyingTableForm form, ActionMessages messages) {
        // 行
        String str = normalize(form.getRows());
        // Rows are required and must lie in 1 to 99, so an empty value, "0" and "abc" all fail
        // with a rangeHint message carrying 1 and 99.
        if (validateInteger(str, 1, 99, true)) {
            form.setRows(str);
        } else {
            messages.add("rows", new HibikiActionMessage("smartdb.richtext.InsertTable.rangeHint", "BRD_RichText",
                new Object[] { 1, 99 }));
        }

        // 列
        str = normalize(form.getColumns());
        if (validateInteger(str, 1, 99, true)) {
            form.setColumns(str);
        } else {
            messages.add("columns", new HibikiActionMessage("smartdb.richtext.InsertTable.rangeHint", "BRD_RichText",
                    new Object[] { 1, 99 }));
        }

        // 幅
        str = normalize(form.getWidth());
        // The width range 1 to 2000 is the same for percent and pixels, so a width of 2000 with
        // percent still passes.
        if (validateInteger(str, 1, 2000, true)) {
            form.setWidth(str);
        } else {
            messages.add("width", new HibikiActionMessage("smartdb.richtext.InsertTable.rangeHint", "BRD_RichText",
                    new Object[] { 1, 2000 }));
        }

        // 外枠
        str = normalize(form.getBorder());
        // Border, padding and spacing are optional, so an empty value passes and is stored back as
        // empty, while "150" fails against the 0 to 100 range.
        if (validateInteger(str, 0, 100, false)) {
            form.setBorder(str);
        } else {
            messages.add("border", new HibikiActionMessage("smartdb.richtext.InsertTable.rangeHint", "BRD_RichText",
                new Object[] { 0, 100 }));
        }

        // セル内余白
        str = normalize(form.getPadding());
        if (validateInteger(str, 0, 100, false)) {
            form.setPadding(str);
        } else {
            messages.add("padding", new HibikiActionMessage("smartdb.richtext.InsertTable.rangeHint", "BRD_RichText",
                new Object[] { 0, 100 }));
        }

        // セル間隔
        str = normalize(form.getSpacing());
        if (validateInteger(str, 0, 100, false)) {
            form.setSpacing(str);
        } else {
            messages.add("spacing", new HibikiActionMessage("smartdb.richtext.InsertTable.rangeHint", "BRD_RichText",
                new Object[] { 0, 100 }));
        }

        // 幅タイプ、値を強制的にアプリ内部での使用に適した形式にする
        str = normalize(form.getWidthType());
        // The null check comes first because matches would throw on null, and matches requires the
        // whole string to be exactly "percent" or "pixels".
        if (str != null && str.matches("percent|pixels")) {
            form.setWidthType(str);
        } else {
            // The rejected value is echoed in the message only after StringFormatter.escapeXml has
            // been applied to it.
            messages.add("widthType", new HibikiActionMessage("smartdb.richtext.InsertTable.badWidthType",
                "BRD_RichText", new Object[] { StringFormatter.escapeXml(str) }));
        }

        return messages.isEmpty();
    }

    /**
     * A null or empty string returns !mustInput, so it passes only for optional fields; any other
     * string must parse as an int within min..max, and non-numeric or overflowing text fails
     * through NumberFormatException.
     */
    private boolean validateInteger(String str, int min, int max, boolean mustInput){
        if (str != null && str.length() != 0) {
            try {
                int v = Integer.parseInt(str);
                return (v >= min && v <= max);
            }
            catch (NumberFormatException nfe) {
                return false;
            }
        }
        else {
            return !mustInput;
        }
    }

    /**
     * The result is both what gets checked and what is stored on the form, so every accepted value
     * is already trimmed and converted.
     */
    private String normalize(String str){
        return KanaConverter.hankakuConvert(StringUtil.wtrim(str));
    }
}
