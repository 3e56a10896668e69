/*
 * Walks a parsed calculation expression and rebuilds each node's code text through
 * CodeGeneratorVisitorHelper. While doing so, it records in referenceItemIds the IDs of form items
 * the expression depends on. Direct item references are checked against the form and recorded. The
 * lookup and list functions also add the items and list-type block containers named in their
 * arguments. Function names are checked by reflection against DynaChangeableItemFunctions. IDs
 * accumulate across every node visited, so the set is complete only after the whole tree has been
 * walked.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna.expression;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeableItemFunctions;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * スマートCABの計算式の参照情報を取得するクラスです。
 *
 *
 */
public class CodeReferenceItemsVisitor implements CodeGeneratorVisitor {

	/** 参照アイテムID */
	private final Set<Integer> referenceItemIds = new HashSet<Integer>();

	/** スマートCAB */
	private SmartForm form = null;

	/** 計算可能なスクリプト関数のクラス */
	private final Class<?> functions = DynaChangeableItemFunctions.class;

	/**
	 * スマートCAB指定のコンストラクタです。
	 *
	 * @param form
	 * 	スマートCAB
	 */
	public CodeReferenceItemsVisitor(SmartForm form) {
		// The form is used to resolve item and block handles. It must be non-null once a function
		// node or an item reference under SmartForm data is visited.
		this.form = form;
	}
	
	/**
	 * 参照アイテムIDのセットを取得します。
	 * 
	 * @return 参照アイテムID
	 */
	public Set<Integer> getReferenceItemIds() {
		// Returns the field itself, not a copy, so callers see every ID added by later visits.
		return referenceItemIds;
	}

	/** {@inheritDoc} */
	public Object visit(SimpleNode node, Object data) {
		// A bare node contributes no text and records nothing.
		return null;
	}

	/** {@inheritDoc} */
	public Object visit(ASTCompile node, Object data) {
		return CodeGeneratorVisitorHelper.makeObjectData(this, node, data).toString();
	}

	/** {@inheritDoc} */
	public Object visit(ASTExpression node, Object data) {
		return CodeGeneratorVisitorHelper.makeObjectData(this, node, data).toString();
	}

	/** {@inheritDoc} */
	public Object visit(ASTAdditiveExpression node, Object data) {
		return CodeGeneratorVisitorHelper.makeAdditiveData(this, node, data).toString();
	}

	/** {@inheritDoc} */
	public Object visit(ASTMultiplicativeExpression node, Object data) {
		return CodeGeneratorVisitorHelper.makeMultiplicativeData(this, node, data).toString();
	}

	/** {@inheritDoc} */
	public Object visit(ASTUnaryExpression node, Object data) {
		// Unlike the other expression nodes, the unary result is returned as the helper's object
		// and not as its string form.
		return CodeGeneratorVisitorHelper.makeUnaryData(this, node, data).getObject();
	}

	/** {@inheritDoc} */
	public Object visit(ASTIntegerLiteral node, Object data) {
		return CodeGeneratorVisitorHelper.makeBigInteger(this, node, data).toString();
	}

	/** {@inheritDoc} */
	public Object visit(ASTNumericLiteral node, Object data) {
		return CodeGeneratorVisitorHelper.makeBigDecimal(this, node, data).toString();
	}

	/** {@inheritDoc} */
	public Object visit(ASTStringLiteral node, Object data) {
		// String literals are put back in double quotes so the emitted text still reads as a
		// literal; the function visitor later dequotes arguments to read them as handles.
		return CodeGeneratorVisitorHelper.enquote(CodeGeneratorVisitorHelper.makeString(this, node, data), '\"');
	}

	/** {@inheritDoc} */
	public Object visit(ASTFunction node, Object data) {
		CodeGeneratorVisitorHelper.FunctionData func = CodeGeneratorVisitorHelper.makeFunctionData(this, node, data);
		String functionName = func.getFunctionName();
		List<Object> objectList = func.getObjectList();

		try {
			// The function must exist as jsFunction_ plus its name with the Rhino (Context,
			// Scriptable, Object[], Function) signature; for example "lookup" is checked as
			// jsFunction_lookup. Only existence is checked; nothing is invoked.
			functions.getMethod("jsFunction_" + functionName, new Class[]{Context.class, Scriptable.class, Object[].class, Function.class});
		} catch (NoSuchMethodException e) {
			// An unknown function name aborts the walk.
			throw new FunctionNotFoundException(functionName);
		}

		StringBuilder buf = new StringBuilder();
		List<String> params = Lists.newArrayList();
		// buf joins the arguments' text with no separator. params keeps each argument passed
		// through dequote and trimmed, with null turned into an empty string, for handle lookups
		// below.
		for (Object obj : objectList) {
			buf.append(obj);
			String str = CodeGeneratorVisitorHelper.dequote(obj.toString());
			params.add(StringUtils.trimToEmpty(str));
		}

		// 参照形式IDを取得
		if ("lookup".equals(functionName) && params.size() >= 1) {

			// The first argument is an item handle; an unknown handle is silently ignored, unlike
			// ASTItemRef, which throws.
			String handle = params.get(0);
			FormItem item = form.findItem(handle);

			if (item != null) {
				referenceItemIds.add(item.getId());
			}
		}

		// list needs at least a function name and a handle; with fewer arguments nothing is
		// recorded.
		if ("list".equals(functionName) && params.size() >= 2) {

			String function = params.get(0);
			String handle = params.get(1);
			String blockHandle = null;

			// For sum and average the handle names an item: its ID is recorded, and its block ID,
			// turned into a string, becomes the block handle so the enclosing block can be checked
			// below.
			if ("sum".equals(function) || "average".equals(function)) {

				FormItem item = form.findItem(handle);

				if (item != null) {
					referenceItemIds.add(item.getId());
					blockHandle = ((AbstractFormItem) item).getBlock().getId() + "";
				}

			} else if ("rows".equals(function)) {

				// For rows the second argument is itself the block handle.
				blockHandle = handle;
			}

			// 一覧型ブロックのコンテナアイテムIDを追加
			if (!StringUtils.isEmpty(blockHandle)) {

				FormBlock block = form.findBlock(blockHandle);
				// Only list-type blocks count; such a block is treated as a ContainerItem, and the
				// ID of its container item is recorded.
				if (block != null && SmartdbUtil.isListTypeBlock(block)) {
					ContainerItem item = (ContainerItem) block;
					referenceItemIds.add(item.getContainerItem().getId());	
				}
			}
		}

		// The result holds only the argument text; the function name itself is not part of it.
		return buf.toString();
	}

	/** {@inheritDoc} */
	public Object visit(ASTFunctionName node, Object data) {
		return CodeGeneratorVisitorHelper.makeFunctionName(this, node, data);
	}

	/** {@inheritDoc} */
	public Object visit(ASTItemRef node, Object data) {
		String itemId = CodeGeneratorVisitorHelper.makeItemRefData(this, node, data).getItemId();
		
		// Items are checked and recorded only when the traversal data is a SmartForm; the lookup
		// still uses the form given to the constructor, not data.
		if (data instanceof SmartForm) {

			FormItem item = form.findItem(itemId);
			// A reference fails if the item is missing, is a CounterItem, or does not implement
			// DynaChangeableTriggerItem.
			if (item == null ||
				item instanceof CounterItem ||
				!(item instanceof DynaChangeableTriggerItem)
			) {
				throw new ItemNotFoundException(itemId);
			}

			referenceItemIds.add(item.getId());
		}

		// The raw item ID is the node's text whether or not it was checked.
		return itemId;
	}
}
