package jp.co.fenritia.hibiki.smartdb.item.listtype;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;

/**
 * 一覧ブロック編集リンクボタン
 */
public class EditListBlockButton extends OperationButton {
	/** Type */
	public static final String typeDescriptor = "EditListBlock";
	/** バンドル */
	private static final String bundle = "BRD_ListType";
	/** プレフィックス */
	private static final String resourceKey = "EditForm.EditListBlock.EditListBlockButton.";
	/** 並び順 */
	private static final int order = 11;
	
	/** バインダID */
	private long binderId;
	/** ブロックID */
	private long blockId;
	
	/**
	 * コンストラクタ
	 */
	public EditListBlockButton() {
		tool = new HibikiMessageTool();
		setType(typeDescriptor);
		// The id is taken from the type, so every instance shares the id "EditListBlock"; setType
		// must run first.
		setId(getType());
	}
	
	/**
	 * コンストラクタ
	 * @param binderId
	 * @param blockId
	 */
	public EditListBlockButton(long binderId, long blockId) {
		// this() runs first so the message tool and type are set before the ids are stored.
		this();
		this.binderId = binderId;
		this.blockId = blockId;
	}
	
	/**
	 * バンドル名 を取得する
	 * @return バンドル名
	 */
	@Override
	public String getBundle() {
		return bundle;
	}

	/**
	 * ラベル を取得する
	 * @return ラベル
	 */
	@Override
	public String getLabel() {
		return tool.get(resourceKey + "title", bundle);
	}

	/**
	 * イメージ を取得する
	 * @return イメージ
	 */
	@Override
	public String getImg() {
		return tool.get(resourceKey + "img", bundle);
	}

	/**
	 * 並び順 を取得する
	 * @return 並び順
	 */
	@Override
	public int getOrder() {
		return order;
	}

	/**
	 * URL を取得する
	 * @return URL
	 */
	@Override
	public String getUrl() {
		// The block id is spliced into a script call; the no-argument constructor leaves it 0,
		// giving "editListTypeBlock(0)".
		return "javascript:" + "editListTypeBlock(" + blockId + ")";
	}
	
	/**
	 * ボタンが表示可能か判定する
	 * @param binder バインダー
	 * @param record データレコード
	 * @param user ログイン者
	 * @return true/false
	 */
	@Override
	public boolean isVisible(Binder binder, DataRecord record, Account user)
    throws BinderException {
    	// Shown for every binder, record and user, with no check.
    	return true;
    }
}
