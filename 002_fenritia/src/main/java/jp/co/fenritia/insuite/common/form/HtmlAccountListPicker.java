package jp.co.fenritia.insuite.common.form;

public class HtmlAccountListPicker {
}
