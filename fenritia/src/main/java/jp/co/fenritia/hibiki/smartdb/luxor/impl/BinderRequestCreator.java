/*
 * Builds the full-text index requests for a binder or cabinet from its stored state.
 * getLuxorRequests uses the index option and whether the binder still exists to choose between two
 * outcomes. One is a single update or insert request carrying names, access lists, dates and
 * per-block form layout fields; the other is delete requests. The two batchDelete methods build
 * deletes for a list of ids or for an id range. Field keys come from the shared UpdateField keys
 * and from BinderUpdateField, whose values are the index field names.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient.UpdateField;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorConfig;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequest;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequestCreator;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.brd.binder.impl.BinderLocalGroup_AccountListImpl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderLocalGroup_FormItemImpl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderLocalGroup_RoleImpl;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.IndexParameter;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.Option;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlock.DisplayView;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.StringUtils;

/**
 * バインダ関連のLuxorリクエスト作成機能.
 */
public class BinderRequestCreator extends LuxorRequestCreator {

	/**
	 * 更新時のフィールドの型 Enum.
	 */
	public static enum BinderUpdateField {

		/** ID. */
		gid("gid"),
		/** 権限管理者 */
		designer("designer"),
		/** ドキュメント作成者 */
		docManager("doc_manager"),
		/** ドキュメント参照者 */
		permitReader("permit_reader"),
		/** ドキュメント基本情報参照者 */
		basicView("basic_view"),
		/** 開始日付 */
		validityStart("validity_start"),
		/** 終了日 */
		validityEnd("validity_end"),
		/** バインダタイプ（検索対象データの切り分けで使用） */
		binder_type("binder_type"),
		/** 上位キャビネットID（検索対象データの切り分けで使用） */
		parent_cabinet_id("parent_cabinet_id"),
		/** 参照者 */
		block_permit_reader("block_permit_reader_"),
		/** item */
		block_item("block_item_"),
		/** 参照制御ブロックの参照可能ユーザ */
		display_controll("display_controll_"),
		/** ドキュメント検索処理方針 */
		document_search_type("document_search_type"),
		/** バインダID */
		binder_id("binder_id");

		/** 値. */
		public final String value;

		/**
		 * コンストラクタ.
		 * @param value 値
		 */
		private BinderUpdateField(String value) {
			// The stored value is the index field name, which can differ from the constant name,
			// as docManager maps to "doc_manager".
			this.value = value;
		}

		/*
		 * (非 Javadoc)
		 * @see java.lang.Enum#toString()
		 */
		@Override
		public String toString() {
			// Callers use toString() as the field key; the values ending in an underscore are
			// prefixes completed with a block id, so block_item for block 12 becomes
			// "block_item_12".
			return value;
		}
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequestCreator#getLuxorRequests(jp.co.fenritia.insuite.system.rdb.DatabaseSession, jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.IndexParameter)
	 */
	@SuppressWarnings("boxing")
	@Override
	public List<LuxorRequest> getLuxorRequests(DatabaseSession session,
			final IndexParameter param) throws Exception {
		List<LuxorRequest> list = new ArrayList<LuxorRequest>();

		// Only the first index argument is used, and it must parse as a long or Long.valueOf
		// throws NumberFormatException.
		String key = param.getIndexArgs()[0];
		long binderId = Long.valueOf(key);

		BinderDAO bDao = new BinderDAO();
		Binder binder = bDao.findById(binderId);
		if (binder != null) {
			// For a found binder, UPDATE or INSERT yields a single update request unless the
			// configuration excludes the binder, in which case its index entry is deleted instead;
			// an option other than these and DELETE leaves the list empty.
			if (param.getIndexOption().equals(Option.UPDATE)
					|| param.getIndexOption().equals(Option.INSERT)) {
				if (LuxorConfig.getInstance().isIndexExcludedBinder(binder)) {
					list.addAll(this.delete(binderId));
				} else {
					list.add(this.getUpdateRequest(binder, param
							.getIndexOption()));
				}
			} else if (param.getIndexOption().equals(Option.DELETE)) {
				list.addAll(this.delete(binderId));
			}
		} else {
			// A binder the plain lookup cannot find gets a delete request for its own entry.
			list.addAll(this.delete(binderId));

			// 念の為削除されていないドキュメントも削除しておく。
			binder = bDao.findById(session, binderId, null);
			// The second lookup goes through the given session; only when it also finds nothing
			// are all document entries of the binder queued for deletion as well.
			if (binder == null) {
				DocumentRequestCreator.appendDeleteAllForBinder(binderId, list);
			}
		}
		return list;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequestCreator#getIndexType()
	 */
	@Override
	public String getIndexType() {
		return "Binder";
	}

	/**
	 * 追加・更新用Luxorリクエスト.
	 * @param binder バインダ情報
	 * @param type インデックス更新タイプ
	 * @return Luxorリクエスト
	 * @throws Exception
	 */
	@SuppressWarnings("boxing")
	private LuxorRequest getUpdateRequest(Binder binder, Option type)
			throws Exception {

		LuxorRequest req = new LuxorRequest();

		// add/updateの処理を行う場合
		if (type.equals(Option.UPDATE)) {
			// The function field is set only for UPDATE and INSERT, the only options
			// getLuxorRequests passes here.
			req.addField(UpdateField.function, "update");
		} else if (type.equals(Option.INSERT)) {
			req.addField(UpdateField.function, "insert");
		}

		req.addField(UpdateField.component, "binder");
		req.addField(UpdateField.id, binder.getId());
		req.addField(UpdateField.title, binder.getName());

		// bodyは基本情報の文字列
		StringBuilder content = new StringBuilder();
		// The body text joins the name, phonetic name, description and, for binders, the key with
		// single spaces, skipping blank parts; a name "Sales" with description "Q1" and no
		// phonetic name gives "Sales Q1".
		content.append(binder.getName());
		if (StringUtils.isNotBlank(binder.getPhoneticName())) {
			content.append(" ");
			content.append(binder.getPhoneticName());
		}
		if (StringUtils.isNotBlank(binder.getDescription())) {
			content.append(" ");
			content.append(binder.getDescription());
		}

		req.addField(BinderUpdateField.gid.toString(), binder.getOwnerId());

		req.addField(UpdateField.regDate, binder.getRegDate());
		req.addField(UpdateField.updDate, binder.getUpdDate());
		req.addField(UpdateField.regAccount, binder.getRegAccount().getId());
		req.addField(UpdateField.updAccount, binder.getUpdAccount().getId());

		// オーナー
		if (binder.getAdminList() != null) {
			// Each id is added as a separate value of the same field; a null list adds one empty
			// value so the field is still sent.
			for (int id : binder.getAdminList().getIdList()) {
				req.addField(UpdateField.owner, id);
			}
		} else {
			req.addField(UpdateField.owner, "");
		}

		// 公開情報
		req
				.addField(UpdateField.isPublic, Boolean
						.valueOf(!binder.isRestrictView()));
		// allow lists viewer ids only when viewing is restricted, and an unrestricted binder is
		// marked public with an empty allow value.
		if (binder.isRestrictView()) {
			for (int id : binder.getViewerList().getIdList()) {
				req.addField(UpdateField.allow, id);
			}
		} else {
			req.addField(UpdateField.allow, "");
		}

		req.addField(BinderUpdateField.parent_cabinet_id.toString(),
				binder.getParent().getId());

		// The configuration chooses "standard" or "speed" as the document search type.
		if (LuxorConfig.getInstance().isStandardSearchBinder(binder)) {
			req.addField(BinderUpdateField.document_search_type.toString(),
					"standard");
		} else {
			req.addField(BinderUpdateField.document_search_type.toString(),
					"speed");
		}

		req.addField(BinderUpdateField.binder_id.toString(), binder.getId());

		// バインダのみの情報設定
		if (binder.getType() == Binder.TYPE_BINDER) {

			// The fields from here to the end of this branch are sent only for binders; a cabinet
			// gets just binder_type "cabinet".
			req.addField(BinderUpdateField.binder_type.toString(), "binder");

			if (StringUtils.isNotBlank(binder.getKey())) {
				content.append(" ");
				content.append(binder.getKey());
			}

			// 権限管理者
			if (binder.getFormDesignerList() != null) {
				for (int id : binder.getFormDesignerList().getIdList()) {
					req.addField(BinderUpdateField.designer.toString(), id);
				}
			} else {
				req.addField(BinderUpdateField.designer.toString(), "");
			}

			// ドキュメント作成者
			if (binder.getDocumentManagerList() != null) {
				for (int id : binder.getDocumentManagerList().getIdList()) {
					req.addField(BinderUpdateField.docManager.toString(), id);
				}
			} else {
				req.addField(BinderUpdateField.docManager.toString(), "");
			}

			// ドキュメント参照者
			if (binder.getPermitRead() != null) {
				// Only form-item groups, contributing their id, and role groups, contributing
				// their type, are indexed; other group kinds are skipped, and a null map adds no
				// permitReader field at all.
				for (BinderLocalGroup blg : binder.getPermitRead().values()) {
					if (blg instanceof BinderLocalGroup_FormItemImpl) {
						req.addField(BinderUpdateField.permitReader.toString(),
								((BinderLocalGroup_FormItemImpl) blg).getId());
					} else if (blg instanceof BinderLocalGroup_RoleImpl) {
						req.addField(BinderUpdateField.permitReader.toString(),
								blg.getType());
					}
				}
			}

			// 基本情報参照者
			req.addField(BinderUpdateField.basicView.toString(), Boolean
					.valueOf(!binder.isRestrictViewBasic()));

			// A missing open or close date is sent as an empty value.
			if (binder.getOpenDate() != null) {
				req.addField(BinderUpdateField.validityStart.toString(), binder
						.getOpenDate());
			} else {
				req.addField(BinderUpdateField.validityStart.toString(), "");
			}
			if (binder.getCloseDate() != null) {
				req.addField(BinderUpdateField.validityEnd.toString(), binder
						.getCloseDate());
			} else {
				req.addField(BinderUpdateField.validityEnd.toString(), "");
			}

			SmartCabinet cab = binder.getSmartCabinet();
			// Per-block fields are built only when the binder has a cabinet with a form, and each
			// block adds its own fields keyed by prefix plus block id.
			if (cab != null && cab.getForm() != null) {

				for (FormBlock blck : cab.getForm().getBlockList().getList()) {

					/* ドキュメント参照者(ブロックごと) */
					if (blck instanceof SimpleLayoutBlock) {
						// For a simple layout block, a restricted block's serialized viewable
						// groups are parsed: account-list groups add each member id, role groups
						// add their type, and an empty or null map adds "none"; an unrestricted
						// block adds an empty value, so "none" and "" are distinct states.
						if (blck.isRestrictView()) {
							String vGroups = blck.getViewableGroups();
							BinderLocalGroupFactory groupFactory = BRD
									.getBinderLocalGroupFactory();
							Map<String, BinderLocalGroup> groupMap = groupFactory
									.parseSerializedString(vGroups);
							if (groupMap != null && !groupMap.isEmpty()) {
								for (BinderLocalGroup group : groupMap.values()) {
									if (group != null
											&& group instanceof BinderLocalGroup_AccountListImpl) {
										BinderLocalGroup_AccountListImpl asts = ((BinderLocalGroup_AccountListImpl) group);
										for (int id : asts.getMember()
												.getIdList()) {
											req
													.addField(
															BinderUpdateField.block_permit_reader
																	.toString()
																	+ blck
																			.getId(),
															id);
										}
									} else if (group != null
											&& group instanceof BinderLocalGroup_RoleImpl) {
										req
												.addField(
														BinderUpdateField.block_permit_reader
																.toString()
																+ blck.getId(),
														group.getType());
									}
								}
							} else {
								req.addField(BinderUpdateField.block_permit_reader.toString() + blck.getId(), "none");
							}
						} else {
							req.addField(BinderUpdateField.block_permit_reader.toString() + blck.getId(), "");
						}
					}

					// item
					List<FormItem> items = blck.getFormItems();
					if (items != null) {
						for (FormItem item : items) {
							// Items with id 0 are left out, and a null item list adds one empty
							// value.
							if (item.getId() != 0) {
								req.addField(BinderUpdateField.block_item.toString() + blck.getId(),
												item.getId());
							}
						}
					} else {
						req.addField(BinderUpdateField.block_item.toString() + blck.getId(), "");
					}

					// 参照制御ブロックの参照可能ユーザ
					if (blck.isDisplayControll()) {
						// A display-controlled block adds the string form of each viewable entry;
						// such a block must be an AbstractBlock, otherwise the cast throws
						// ClassCastException.
						if (((AbstractBlock) blck).getDisplayControllViewables() != null) {
							for (DisplayView dv : ((AbstractBlock) blck)
									.getDisplayControllViewables()) {
								req
										.addField(
												BinderUpdateField.display_controll
														.toString()
														+ blck.getId(),
												dv.toString());
							}
						}
					} else {
						// A block without display control adds an empty value.
						req.addField(BinderUpdateField.display_controll
								.toString()
								+ blck.getId(), "");
					}
				}
			}
		} else {
			// キャビネット追加の場合
			req.addField(BinderUpdateField.binder_type.toString(), "cabinet");
		}

		// BODYフィールドの設定
		req.addField(UpdateField.content, content);
		return req;
	}

	/**
	 * 削除用Luxorリクエスト.
	 * @param binderId バインダID
	 * @return Luxorリクエスト
	 */
	private List<LuxorRequest> delete(long binderId) {
		List<LuxorRequest> resultList = new ArrayList<LuxorRequest>();
		LuxorRequest req = new LuxorRequest();
		// A delete request names only the function, the component and the binder id.
		req.addField(UpdateField.function, "delete");
		req.addField(UpdateField.component, "binder");
		req.addField(UpdateField.id, binderId);
		resultList.add(req);
		return resultList;
	}

	/**
	 * バインダのバッチ削除の場合
	 * @param recordIds リスト
	 * @return リストリクエストのリスト
	 */
	public List<LuxorRequest> batchDelete(List<Long> recordIds) {
		List<LuxorRequest> resultList = new ArrayList<LuxorRequest>();
		// One delete request is made per id, in list order, and an empty list gives an empty
		// result.
		for (long rId : recordIds) {
			resultList.addAll(delete(rId));
		}
		return resultList;
	}

	/**
	 * バインダの移動・統合時の削除処理.
	 * @param formBinderId 移動元バインダID
	 * @param toBinderId 移動先バインダID
	 * @return Luxorリクエストのリスト
	 */
	public List<LuxorRequest> batchDelete(long formBinderId, long toBinderId) {
		List<LuxorRequest> resultList = new ArrayList<LuxorRequest>();
		long startId = 0, endId = 0;
		// The two ids are ordered so the range starts at the lower one; moving from binder 50 to
		// 20 gives the query "binder_id:[20 TO 50]", which getBatchDelete wraps as the batch data
		// of a single batch:delete request.
		if (formBinderId < toBinderId) {
			startId = formBinderId;
			endId = toBinderId;
		} else {
			startId = toBinderId;
			endId = formBinderId;
		}
		LuxorRequest req = new LuxorRequest();
		req.addField(UpdateField.function, "batch:delete");
		req.addField(UpdateField.component, "binder");
		StringBuffer q = new StringBuffer();
		q.append("binder_id:[");
		q.append(startId);
		q.append(" TO ");
		q.append(endId);
		q.append("]");
		req.addField(UpdateField.batchData, getBatchDelete(q.toString()));
		resultList.add(req);
		return resultList;
	}
}
