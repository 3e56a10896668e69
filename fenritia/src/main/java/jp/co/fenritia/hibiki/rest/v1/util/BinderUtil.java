/*
 * Builds the REST Binder and Item beans from the smartdb API for the session account.
 * selectBinders turns optional filters into a search condition and runs a paged search. It then
 * makes one SQL query for the account's favorite and last-used pickups of the found ids and merges
 * them into the beans. selectBinder resolves a key or numeric id and reports both "not found" and
 * "not viewable" as 404. getItemList walks the form blocks of a binder's cabinet and builds one
 * Item per displayable item, filled from a given document.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.v1.bean.Account;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Group;
import jp.co.fenritia.hibiki.rest.v1.bean.Item;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.APIFormDefn;
import jp.co.fenritia.hibiki.smartdb.api.BinderAuthority;
import jp.co.fenritia.hibiki.smartdb.api.BinderManager;
import jp.co.fenritia.hibiki.smartdb.api.BinderSearchCondition;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBlock;
import jp.co.fenritia.hibiki.smartdb.api.service.DataConverter;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BinderUtil {

	private static Log log = LogFactory.getLog(BinderUtil.class);


	private static List<APIBinder> find(BinderSearchCondition cond) throws SQLException
	{
        DatabaseSession db = null;
        try {
        	db = Application.getHibikiApplication().getDatabaseSession();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("BINDER_ID");
            sql.append(" FROM ").append("TBL_BRD_BINDER").append(" WHERE ");
            sql.append("BINDER_ID>0").append(" AND ");
            sql.append("DEL_FLAG=0");
            sql.append(" ORDER BY ").append("BINDER_ID");

            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            List<Long> list = (List) q.query(sql.toString(), (ResultSetHandler) ImprovedScalarListHandler.longListHandler);
            BinderList binders = new BinderList();
            binders.addAllId(list);
        	return DataConverter.convertToAPIBinderList(binders);

        } finally {
    	if(db!=null)
    		db.close();
        }
	}

	/**
	 * Result-set mapper for the pickup query; handle reads only BINDER_ID, FAVORITE and USED_AT,
	 * the columns getFavoriteAndLastUsed selects.
	 */
	static class BinderListHandler extends BeanListHandler<Binder>
	{
		String sql_select()
		{

				 return "SELECT DISTINCT " + StringUtils.join(columns,",") + " FROM TBL_BRD_BINDER B" +
					  " LEFT JOIN TBL_BRD_BINDER_PROPERTIES P ON B.BINDER_ID=P.BINDER_ID AND P.NAME = 'key'"+
					  "LEFT JOIN TBL_BRD_BINDER_PICKUP PF"+
					  "    ON B.BINDER_ID=PF.BINDER_ID AND PF.ACCOUNT_ID=? AND PF.PICKUP_TYPE=0 "+
					  "LEFT JOIN TBL_BRD_BINDER_PICKUP PR"+
					  "    ON B.BINDER_ID=PR.BINDER_ID AND PR.ACCOUNT_ID=? AND PR.PICKUP_TYPE=1 ";
		}

		String[] columns=new String[]{
				"B.BINDER_ID",
				"BINDER_TYPE",
				"PARENT_ID",
				"B.NAME",
				"B.UPD_DATE",
				"B.REG_DATE",
				"B.DESCRIPTION",
				"B.UPD_ACCOUNT",
				"B.REG_ACCOUNT",
				"OWNER",
				"RESTRICT_VIEW_FLAG",
				"P.VALUE AS KEY_",
				"( CASE WHEN PF.UPD_DATE IS NULL THEN 0 ELSE 1 END ) as FAVORITE",
				"PR.UPD_DATE AS USED_AT"};

		/**
		 * The account whose id is bound to the pickup join placeholders.
		 */
		private final jp.co.fenritia.hibiki.rest.v1.bean.Account account;

		public BinderListHandler(jp.co.fenritia.hibiki.rest.v1.bean.Account account)
		{
			super(Binder.class);
			this.account = account;
		}

		void commonCondition(StringBuilder cond, String alias, List<Object> binds)
		{
			String now = DateUtil.serializeDate(new Date());
			cond.append(String.format(" and %s.del_flag=? ", alias));
			binds.add(0);
			cond.append(String.format(" and %s.open_date<=? ", alias));
			binds.add(now);
			cond.append(String.format(" and %s.close_date>? ", alias));
			binds.add(now);
		}


		public List<Object> getParams()
		{
			List<Object> result = new ArrayList<Object>();

			result.add(account.getId());
			result.add(account.getId());

			return result;

		}

		@Override
		public List<Binder> handle(ResultSet rs) throws SQLException
		{
			List<Binder> result = new ArrayList<Binder>();
			while(rs.next())
			{
				Binder binder = new Binder();
				binder.setId(rs.getInt("BINDER_ID"));
				binder.setFavorite(rs.getInt("FAVORITE"));
				binder.setUsed_at(getDate(rs, "USED_AT"));

				result.add(binder);
			}
			return result;
		}

		private Date getDate(ResultSet rs, String column)
		{
			try
			{
				return DateUtil.parseDateString(rs.getString(column));
			}
			catch (Exception e)
			{
			}
			return null;
		}

		private Account getAccount(ResultSet rs, String column)
		{
			try
			{
				return new Account(rs.getInt(column));
			}
			catch (Exception e)
			{
			}
			return null;
		}

		private Group getGroup(ResultSet rs, String column)
		{
			try
			{
				return new Group(rs.getInt(column));
			}
			catch (Exception e)
			{
			}
			return null;
		}


	}



	/**
	 * Returns, per binder id, a Binder carrying the session account's favorite flag and last-used
	 * date. Pickup type 0 rows mark favorites and type 1 rows carry the last-used date.
	 */
	private static Map<Long, Binder> getFavoriteAndLastUsed(Set<Long> ids) throws SQLException
	{
		jp.co.fenritia.hibiki.rest.v1.bean.Account account = new jp.co.fenritia.hibiki.rest.v1.bean.Account(
				SessionValidator.getRequestAccount());

		BinderListHandler handler = new BinderListHandler(account);
		List<Object> params = Lists.newArrayList();

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT DISTINCT B.BINDER_ID, ");
		sql.append("( CASE WHEN PF.UPD_DATE IS NULL THEN 0 ELSE 1 END ) as FAVORITE, PR.UPD_DATE AS USED_AT");
		sql.append(" FROM TBL_BRD_BINDER B");
		sql.append(" LEFT JOIN TBL_BRD_BINDER_PICKUP PF").append(" ON B.BINDER_ID=PF.BINDER_ID AND PF.ACCOUNT_ID=? AND PF.PICKUP_TYPE=0");
		sql.append(" LEFT JOIN TBL_BRD_BINDER_PICKUP PR").append(" ON B.BINDER_ID=PR.BINDER_ID AND PR.ACCOUNT_ID=? AND PR.PICKUP_TYPE=1");
		// Bind order matters: these two account ids fill the two join placeholders, and makeSQL
		// appends the id placeholders and values after them.
		params.add(account.getId());
		params.add(account.getId());

		sql.append(" AND ");
		// WhereinClipper appends the id condition to sql and the matching values to params
		// together.
		WhereinClipper.singleton.makeSQL(ids, "B.BINDER_ID", sql, params);

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		List<Binder> binders = q.query(sql.toString(), handler , params.toArray());

		Map<Long, Binder> map = Maps.newHashMap();

		for (Binder binder : binders)
		{
			// Keyed by binder id so the caller can merge by id; a repeated id keeps the last row.
			map.put(binder.getIdLong(), binder);
		}

		return map;
	}

	/**
	 * Empty types, null parent, blank keyword and favorite=false add no filter; open binders are
	 * always required, and access mode 2 is set only when API authority checking is on.
	 */
	public static List<Binder> selectBinders(Long parent, String keyword,
			List<Integer> types, boolean favorite, int offset, Integer limit)
			throws Exception {
		DAProf prof = DAProf.getOrCreateTopProf("selectBinders");
		prof.start();

		SmartdbAPI api = APIUtil.getAPI();
		BinderManager bm = api.getBinderManager();
		BinderSearchCondition sc = bm.createBinderSearchCondition();

		if (CollectionUtils.isNotEmpty(types))
			sc.withTypes(types);
		if (parent != null)
			sc.withParentCabinetId(parent);
		if (StringUtils.isNotBlank(keyword))
        	sc.withBinderName(keyword.split(" "));
		if (favorite)
			sc.withFavorite(favorite);
		sc.withOpen(true);

		if (APIUtil.isAPIAuthorityCheck())
			sc.withAccessMode(2);

		DAProf child = DAProf.startProfChild(prof, "find all Binder from db");
		BinderManager man = api.getBinderManager();
		List<APIBinder> apiBinders = man.getSearchResult(sc, offset,
				limit);
		// The ids are collected so favorites and last-used dates come from one batched query
		// instead of one per binder.
		Set<Long> ids = new HashSet<Long>();
		for (APIBinder b : apiBinders)
		{
			ids.add(b.getId());
		}
		final Map<Long, Binder> map = getFavoriteAndLastUsed(ids);

		// Lists.transform returns a lazy view, so apply runs on each element access rather than
		// here. The profile timers finished below therefore exclude the conversion.
		List<Binder> allBinders = Lists.transform(apiBinders,
				new Function<APIBinder, Binder>() {

					@Override
					public Binder apply(APIBinder apiBinder) {
						Binder binder = new Binder();
						binder.setId(apiBinder.getId());
						binder.setKey(apiBinder.getBinderKey());
						try {
							// Type 2 marks a cabinet and 1 a binder; if the check throws, a
							// warning is logged and the type stays unset.
							binder.setType(apiBinder.isCabinet() ? 2 : 1);
						} catch (Exception e) {
							log.warn(String.format("Fail to set type for binder/cabinet: %s, ignore.", binder.getId()));
						}
						binder.setParent_id(apiBinder.getParentId());
						binder.setName(apiBinder.getName());
						binder.setUpdated_at(apiBinder.getLastUpdDate());
						binder.setCreated_at(apiBinder.getRegDate());
						binder.setUpdated(apiBinder.getLastUpdAccount());
						binder.setCreated(apiBinder.getRegAccount());
						binder.setOwner(new Group(apiBinder.getOwner()));
						binder.setRestricted(!apiBinder.isPublic());
						binder.setDescription(apiBinder.getDescription());

						// Binders absent from the pickup map keep the bean's default favorite and
						// used_at values.
						Binder _binder = map.get(apiBinder.getId());
						if (_binder != null) {
							binder.setFavorite(_binder.isFavorite());
							binder.setUsed_at(_binder.getUsed_at());
						}

						return binder;
					}
				});
		child.finish();
		prof.finish();
		return allBinders;

	}

	/**
	 * Resolves the key, then, when authority checking is on, requires the session user to be able
	 * to view the binder. A binder the user cannot view is reported as 404 like a missing one, and
	 * only logged at info level.
	 */
	public static Binder selectBinder(String key) throws Exception
	{
		APIBinder binder = _getBinder(key);
		if (binder == null) {
			log.error("Binder not found. " + key);
			throw new RestErrorException(404,
					"Not found binder by key " + key);
		}

		SmartdbAPI api = APIUtil.getAPI();
		BinderManager bm = api.getBinderManager();
		BinderAuthority auth = bm.getBinderAuthority();
		if (APIUtil.isAPIAuthorityCheck()) {
			if (!auth.setBinder(binder).setAccount(api.getSessionUser())
					.isViewable()) {
				String msg = String.format(
						"User can not view the binder, binder %s, user %d.",
						key, api.getSessionUser().getId());
				log.info(msg);
				throw new RestErrorException(404,
						msg);
			}
		}

		return new Binder(binder, true);
	}

	// Looks the binder up by its key first, then by its numeric id
	private static APIBinder _getBinder(String key)
	{
		// Any exception from the key lookup is swallowed so the numeric-id lookup is still tried.
		jp.co.fenritia.insuite.brd.binder.Binder binder = null;
		try
		{
		  binder = ServerService.getBinder(key);
		}
		catch(Exception e)
		{
		}

		if(binder!=null)
		{
			return new ServerAPIBinder(binder);
		}

		// A non-numeric key makes Long.parseLong throw; this is swallowed, the method returns null
		// and selectBinder answers 404.
		try
		{
		  binder = ServerService.getBinder(Long.parseLong(key));
		}
		catch(Exception e)
		{

		}

		return (binder != null) ? new ServerAPIBinder(binder) : null;
	}


	/**
	 * Items follow block order, then item order within each block. Invisible and SubForm blocks
	 * are always skipped. With checkAuth, so are blocks the session account cannot display for
	 * this record or that are hidden in the DETAIL view.
	 */
	public static List<Item> getItemList(Binder _binder, APIDocument apidocument, boolean checkAuth) throws BinderException, Exception
	{
		long id = _binder._getAPIBinder().getId();
		jp.co.fenritia.insuite.brd.binder.Binder binder = BinderService.singleton.findById(id);
		SmartCabinet cab = binder.getSmartCabinet();
		java.util.List<FormBlock> blocks = cab.getForm().getBlockList().getList();
		jp.co.fenritia.insuite.common.account.Account account = SessionValidator.getRequestAccount();
		// The record is loaded so block display rules can be evaluated against its data.
		DataRecord dataRecord =	cab.getDatabase().get(apidocument.getRecordId(), account, null);
		APIFormDefn apiFormDefn = _binder._getAPIBinder().getForm();
		ArrayList<Item> items = new ArrayList<Item>();
		for (FormBlock block : blocks) {
			if (block.isInvisibleBlock()) {
                continue;
            }
            if ("SubForm".equals(block.getTypeDescriptor()))
			{
				continue;
			}
            
            if (checkAuth)
			{
				boolean canDisplay = block.canDisplayIt(account, cab, dataRecord);
				if (!canDisplay || !block.isDisplayableFor(FormBlock.DisplayView.DETAIL))
				{
					continue;
				}

			}
			
			// A list-layout block becomes one Item built from its container item and tagged with
			// the block id; continue stops its inner items from also being added one by one.
			if ("ListTypeLayoutBlock".equals(block.getTypeDescriptor())) {
				ServerAPIBlock apiBlock = new ServerAPIBlock(block);
				Item _item = new Item(apiFormDefn.getItem(apiBlock.getContainerItemId().intValue()));
				_item.setBlockId(apiBlock.getId());
				ItemUtil.setItemData(_item, apidocument);
				items.add(_item);
				continue;
			}
			
			for (FormItem item : block.getFormItems()){
				// Empty slots and NullItem placeholders in a block produce no Item.
				if (item == null || item instanceof NullItem) {
                    continue;
                }
                Item _item = new Item(apiFormDefn.getItem(item.getId()));
                // Workflow history items get their history data from the binder and record instead
                // of the document's item data.
                if (ItemTypes.WorkflowHistory.equals(_item.getItemType())) {
                    _item.setWorkflowHistoryData(DocumentUtil.getWorkflowHistoryData(binder, apidocument.getRecordId(), _item.getIdInteger()));
                } else {
                    ItemUtil.setItemData(_item, apidocument);
                }
				items.add(_item);
			}
		}
		return items;
	}

}
