/*
 * Subclass of TextData that adds only a serialization id.
 */
package jp.co.fenritia.insuite.smartcab.impl;

/**
 * SelectInputDataは、TextDataのサブクラスである。
 * 
 */
public class SelectInputData extends TextData {

	private static final long serialVersionUID = -4812027055055801467L;

}
