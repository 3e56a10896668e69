/*
 * Fills the data map of a record being created or shown from a record in another binder, following
 * a linkage definition named by request parameters. setValueToRequest picks one of two paths. The
 * first copies field values straight from the referenced record. The second applies a client-sent
 * jsonMapping array. Both paths resolve the reference binder, its cabinet, the record and the
 * linkage through getters that log bad input and return null or 0 instead of throwing. Both then
 * point data record selector and doc-link items of the current binder (request attribute "binder")
 * at the referenced record. Source items are copied only when checkPermissions finds them visible
 * to the session account in the current display view.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinition;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinitionDAO;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordDocLink;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordDocSelector;
import jp.co.fenritia.insuite.brd.DataRecordSelectorData;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.cab.DocLinkData;
import jp.co.fenritia.insuite.brd.cab.DocLinkItem;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LinkageValuesSetter {

  private static Log log = LogFactory.getLog(LinkageValuesSetter.class);

  /**
   * Chooses the copy path only when refRecordId is present and displayView is not "edit". For
   * example, refRecordId=12 with displayView=detail copies from the record. The same id with
   * displayView=edit, or no refRecordId at all, uses the jsonMapping path.
   */
  public void setValueToRequest(HttpServletRequest request, SmartCabinet cabinet,
      DataRecordImpl record) {

    if (request.getParameter("refRecordId") != null
        && !"edit".equals(request.getParameter("displayView"))) {
      setValuesFromRefRecord(request, cabinet, record);
    } else {
      setValuesFromRequest(request, cabinet, record);
    }
  }


  private void setValuesFromRefRecord(HttpServletRequest request, SmartCabinet cabinet,
      DataRecordImpl record) {

    // Each lookup tolerates a null from the step before it, so a bad refBinderId simply ends in
    // refRecord being null and an early return.
    Binder refBinder = getRefBinderFromRequest(request);
    SmartCabinet refCabinet = getCabinetFromBinder(refBinder);
    DataRecord refRecord = getDocRecordFromRequest(request, refCabinet);
    if (refRecord == null) {
      return;
    }

    // Parsing cannot fail here, because getDocRecordFromRequest already parsed the same parameter
    // successfully before returning a record.
    long refRecordId = getDocRecordIdFromRequest(request);
    // Without a linkage nothing is written, not even the selector and doc-link items handled at
    // the end of this method.
    LinkageDefinition linkage = getLinkageDefinitionFromRequest(request, refCabinet);
    if (linkage == null) {
      return;
    }

    String displayView =
        request.getParameter("displayView") != null ? request
            .getParameter("displayView") : null;

    for (LinkageRecord linkageRecord : linkage.getLinkageRecordList()) {
      FormItem targetBinderFormItem = linkageRecord.getTargetBinderFormItem();
      int targetItemId = targetBinderFormItem.getId();
      // The target item is looked up again in the current cabinet's form by the id the linkage
      // stores. The branches below still test the type of the linkage's own copy of the item.
      FormItem targetItem = cabinet.getForm().findItem(targetItemId);
      if (targetItem instanceof AccountListItem) {
        ((AccountListItem) targetItem).setDirtyFlag(cabinet.getDatabase());
      }
      int refItemId = linkageRecord.getSelfBinderItemId();
      FormItem refItem = null;
      if (refCabinet != null && refCabinet.getForm() != null) {
        refItem = refCabinet.getForm().findItem(refItemId);
      }

      // The target is left untouched unless the source item exists and is not a NullItem. It must
      // also pass the block and item visibility checks for this view and have a non-zero id, so
      // hidden source values never leak into the new record.
      if (refItem != null && !(refItem instanceof NullItem)
          && checkPermissions(refCabinet, (DataRecordImpl) refRecord, (AbstractFormItem) refItem,
              displayView)
          && refItemId != 0) {
        if (targetBinderFormItem instanceof RadioItem
            || targetBinderFormItem instanceof SelectItem) {
          // Choice targets are only updated when the record already holds data for them. With
          // handleAs set to "id", the copied value is read as a choice id rather than a label.
          AbstractFormItemData itemData =
              ((AbstractFormItemData) record.getDataMap().get(targetItemId));
          if (itemData != null && itemData instanceof ChoiceData) {
            ((ChoiceData) itemData).setHandleAs("id");
            itemData.setGenericValue(refRecord.getData(refItemId));
            record.getDataMap().put(targetItemId, itemData);
          }
        } else if (targetBinderFormItem instanceof RichTextItem) {
          AbstractFormItemData itemData =
              (AbstractFormItemData) record.getDataMap().get(targetItemId);
          // A rich text target reuses the record's existing data object when present, otherwise it
          // starts from an empty RichTextData.
          if (itemData == null) {
            itemData = new RichTextData();
          }
          FormItemData resultItemData = refRecord.getData(refItemId);
          String value = resultItemData.toString();
          if (refItem != null && refItem instanceof LongTextItem
              && resultItemData instanceof LongTextData && value != null) {
            // The CRLF alternative is tried first, so "a\r\nb" becomes "a<br>b" with a single
            // break, while lone CR or LF each become one <br>.
            value = value.replaceAll("(\r\n|\r|\n)", "<br>");
          }

          itemData.setGenericValue(value);
          record.getDataMap().put(targetItemId, itemData);
        } else if (targetBinderFormItem instanceof LongTextItem) {
          AbstractFormItemData resultItemData =
              (AbstractFormItemData) refRecord.getData(refItemId);
          LongTextData longTextItemData = new LongTextData();

          // A rich text source is reduced to plain text. Line breaks inside <pre> blocks are kept
          // as <br>, every other CR or LF is dropped, and then getTextFromHtml extracts the text.
          // For example, "<pre>x\ny</pre>\n<p>z</p>" becomes "<pre>x<br>y</pre><p>z</p>" before
          // extraction.
          if (resultItemData instanceof RichTextData) {
            String value = ((RichTextData) resultItemData).toString();
            if (value != null) {
              // pre要素内の改行は<br>に置き換えて残す
              Pattern p = Pattern.compile("<pre.*?</pre>", Pattern.DOTALL);
              Matcher m = p.matcher(value);

              // The matcher keeps scanning the unmodified string while replacements go into value.
              // String.replace swaps every copy of an identical block on its first match, so later
              // matches of the same text find nothing left to change.
              while (m.find()) {
                String target = m.group();
                value = value.replace(target,
                    target.replaceAll("\r\n", "<br>").replaceAll("\n", "<br>")
                        .replaceAll("\r", "<br>"));
              }

              // A null replacement makes replaceChars delete each CR and LF character rather than
              // substitute anything for it.
              value = StringUtils.replaceChars(value, "\r\n", null);
            }

            RichTextData _richTextData = new RichTextData();
            _richTextData.setGenericValue(value);
            longTextItemData.setGenericValue(_richTextData.getTextFromHtml());
            record.getDataMap().put(targetItemId, longTextItemData);
          } else {
            // Non-rich-text sources are handed to setGenericValue as the data object itself, and
            // LongTextData does the conversion.
            longTextItemData.setGenericValue(resultItemData);
            record.getDataMap().put(targetItemId, longTextItemData);
          }
        } else {
          // Any other target type receives the source's data object as returned by getData, with
          // no conversion.
          record.getDataMap().put(targetItemId,
              (AbstractFormItemData) refRecord.getData(refItemId));
        }
      }
    }

    setValuesOfDataRecordSelectorItem(request, cabinet, record, refBinder, refCabinet, refRecordId,
        linkage);
    setValuesOfDocLinkItem(request, record, refBinder, refCabinet, refRecordId, linkage);
  }

  /**
   * Resolves the item by id in the cabinet's form. It returns false when the cabinet or form is
   * null, the id is not found, or the item is a NullItem, and otherwise delegates to the
   * item-based check.
   */
  public static boolean checkPermissions(SmartCabinet cabinet, DataRecordImpl record, int itemId,
      String displayView) {
    FormItem item = null;
    if (cabinet != null && cabinet.getForm() != null) {
      item = cabinet.getForm().findItem(itemId);
    }
    if (item != null && !(item instanceof NullItem)) {
      return checkPermissions(cabinet, record, (AbstractFormItem) item, displayView);
    }
    return false;

  }

  /**
   * Returns true only if every gate passes: cabinet and item are present, the item has a block,
   * that block is not invisible, the block is displayable in the named view, and both the block
   * and the item may be shown to the session account. Any view name not listed, such as "edit" or
   * null, skips the view gate.
   */
  private static boolean checkPermissions(SmartCabinet cabinet, DataRecordImpl record,
      AbstractFormItem item, String displayView) {
    if (cabinet == null || item == null) {
      return false;
    }

    FormBlock block = item.getBlock();
    if (block == null) {
      return false;
    }

    if (block.isInvisibleBlock()) {
      return false;
    }

    // defaultString turns a null view into "", which falls through to default, because a switch on
    // a null String throws.
    switch (StringUtils.defaultString(displayView)) {
      case "add_receipt":
        if (!block.isDisplayableFor(FormBlock.DisplayView.ADD_RECEIPT)) {
          return false;
        }
        break;
      case "edit_receipt":
        if (!block.isDisplayableFor(FormBlock.DisplayView.EDIT_RECEIPT)) {
          return false;
        }
        break;
      case "detail":
        if (!block.isDisplayableFor(FormBlock.DisplayView.DETAIL)) {
          return false;
        }
        break;
      case "list":
       if (!block.isDisplayableFor(FormBlock.DisplayView.LIST)) {
          return false;
       }
        break;
      default:
        break;
    }
    // Account checks come after the cheaper structural and view checks, and the block check comes
    // before the item check.
    if (!block.canDisplayIt(SessionValidator.getRequestAccount(), cabinet)) {
      return false;
    }
    if (!item.canDisplayIt(SessionValidator.getRequestAccount(), cabinet, record)) {
      return false;
    }

    return true;
  }

  /**
   * データレコードセレクタフィールドに値をセットする処理
   */
  private void setValuesOfDataRecordSelectorItem(HttpServletRequest request, SmartCabinet cabinet,
      DataRecordImpl record, Binder refBinder, SmartCabinet refCabinet, long refRecordId,
      LinkageDefinition linkage) {

    // When the request carries no "binder" attribute, or its item list cannot be read, the list
    // stays empty and the method writes nothing.
    Binder targetBinder = (Binder) request.getAttribute("binder");

    List<FormItem> targetItemsList = new ArrayList<FormItem>();

    if (targetBinder != null) {
      try {
        targetItemsList = targetBinder.getSmartCabinet().getForm().getItemList();
      } catch (BinderException e) {
        log.warn("failed to get item list of binder( id: " + targetBinder.getId() + ").");
      }
    }
    List<Integer> wantInitializedDrsItems = new ArrayList<Integer>();


    for (LinkageRecord linkageRecord : linkage.getLinkageRecordList()) {

      // Only selector linkage records flagged isDocSelected nominate their target item ids. Other
      // record kinds and unflagged ones are ignored.
      if (linkageRecord instanceof LinkageRecordDocSelector
          && ((LinkageRecordDocSelector) linkageRecord).isDocSelected()) {
        wantInitializedDrsItems.add(linkageRecord.getTargetBinderFormItem().getId());
      }

    }
    List<FormItem> needInitializedDrsItems = new ArrayList<FormItem>();
    for (FormItem _item : targetItemsList) {
      if (_item instanceof DataRecordSelectorItem && wantInitializedDrsItems.contains(_item.getId())) {
        long selectedBinderId = ((DataRecordSelectorItem) _item).getBinderId();
        // An item nominated by the linkage is filled only if the selector is configured for the
        // reference binder itself. For example, a selector on binder 7 is skipped when refBinderId
        // is 5.
        if (selectedBinderId == refBinder.getId()) {
          needInitializedDrsItems.add(_item);
        }
      }
    }


    for (FormItem _item : needInitializedDrsItems) {
      ((DataRecordSelectorItem) _item).setDirtyFlag(cabinet.getDatabase());
      DataRecordSelectorData drsData =
          (DataRecordSelectorData) record.getDataMap().get(_item.getId());
      // A missing data object is created from the reference cabinet's database, and the selector
      // value then becomes the referenced record id.
      if (drsData == null) {
        // データオブジェクトが存在しない場合は作成する
        drsData =
            (DataRecordSelectorData) _item.createNewDataObject(refCabinet.getDatabase());
      }
      drsData.setValue(refRecordId);
      record.getDataMap().put(_item.getId(), drsData);
    }
  }

  /**
   * Applies the same selection as setValuesOfDataRecordSelectorItem without writing anything. It
   * reports whether at least one selector item would be filled, so the caller can warn when no
   * record id was given.
   */
  private boolean hasDRSItemNeedBeSetted(HttpServletRequest request, Binder refBinder,
      LinkageDefinition linkage) {

    Binder targetBinder = (Binder) request.getAttribute("binder");

    List<FormItem> targetItemsList = new ArrayList<FormItem>();

    if (targetBinder != null) {
      try {
        targetItemsList = targetBinder.getSmartCabinet().getForm().getItemList();
      } catch (BinderException e) {
        log.warn("failed to get item list of binder( id: " + targetBinder.getId() + ").");
      }
    }
    List<Integer> wantInitializedDrsItems = new ArrayList<Integer>();


    for (LinkageRecord linkageRecord : linkage.getLinkageRecordList()) {

      if (linkageRecord instanceof LinkageRecordDocSelector
          && ((LinkageRecordDocSelector) linkageRecord).isDocSelected()) {
        wantInitializedDrsItems.add(linkageRecord.getTargetBinderFormItem().getId());
      }

    }
    List<FormItem> needInitializedDrsItems = new ArrayList<FormItem>();
    for (FormItem _item : targetItemsList) {
      if (_item instanceof DataRecordSelectorItem && wantInitializedDrsItems.contains(_item.getId())) {
        long selectedBinderId = ((DataRecordSelectorItem) _item).getBinderId();
        if (selectedBinderId == refBinder.getId()) {
          needInitializedDrsItems.add(_item);
        }
      }
    }


    if (needInitializedDrsItems.size() > 0) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * 文書リンクフィールドに値をセットする処理
   */
  private void setValuesOfDocLinkItem(HttpServletRequest request, DataRecordImpl record,
      Binder refBinder, SmartCabinet refCabinet, long refRecordId, LinkageDefinition linkage) {

    Binder targetBinder = (Binder) request.getAttribute("binder");

    List<FormItem> targetItemsList = new ArrayList<FormItem>();

    if (targetBinder != null) {
      try {
        targetItemsList = targetBinder.getSmartCabinet().getForm().getItemList();
      } catch (BinderException e) {
        log.warn("failed to get item list of binder( id: " + targetBinder.getId() + ").");
      }
    }

    List<Integer> wantInitializedDocLinkItems = new ArrayList<Integer>();


    for (LinkageRecord linkageRecord : linkage.getLinkageRecordList()) {

      // Doc-link records are chosen by the same isDocSelected flag as selectors, but only
      // LinkageRecordDocLink instances count here.
      if (linkageRecord instanceof LinkageRecordDocLink
          && ((LinkageRecordDocLink) linkageRecord).isDocSelected()) {
        wantInitializedDocLinkItems.add(linkageRecord.getTargetBinderFormItem().getId());
      }

    }
    List<FormItem> needInitializedDrsItems = new ArrayList<FormItem>();
    for (FormItem _item : targetItemsList) {
      if (_item instanceof DocLinkItem && wantInitializedDocLinkItems.contains(_item.getId())) {
        long selectedBinderId = ((DocLinkItem) _item).getBinderId();
        // A doc-link item is kept when its binder matches the reference binder or its select type
        // is 1. For example, binder 7 with refBinderId 5 is kept for select type 1 and skipped for
        // any other type.
        if (selectedBinderId != refBinder.getId()
            && ((DocLinkItem) _item).getSelectType().intValue() != 1) {
          continue;
        }

        needInitializedDrsItems.add(_item);
      }
    }


    for (FormItem _item : needInitializedDrsItems) {
      DocLinkData drsData = (DocLinkData) record.getDataMap().get(_item.getId());
      if (drsData == null) {
        // データオブジェクトが存在しない場合は作成する
        drsData = (DocLinkData) _item.createNewDataObject(refCabinet.getDatabase());
      }
      // addDocLink records the pair of reference binder id and record id on the item's data. The
      // data is then put back under the item id so newly created objects end up in the map.
      drsData.addDocLink(refBinder.getId(), refRecordId);
      record.getDataMap().put(_item.getId(), drsData);
    }
  }


  /**
   * Reports whether a doc-link item would need filling. Only the binder match counts here and
   * select type is not considered, so an item kept solely through select type 1 does not make this
   * return true.
   */
  private boolean hasDocLinkItemNeedBeSetted(HttpServletRequest request, Binder refBinder,
      LinkageDefinition linkage) {

    Binder targetBinder = (Binder) request.getAttribute("binder");

    List<FormItem> targetItemsList = new ArrayList<FormItem>();

    if (targetBinder != null) {
      try {
        targetItemsList = targetBinder.getSmartCabinet().getForm().getItemList();
      } catch (BinderException e) {
        log.warn("failed to get item list of binder( id: " + targetBinder.getId() + ").");
      }
    }

    List<Integer> wantInitializedDocLinkItems = new ArrayList<Integer>();


    for (LinkageRecord linkageRecord : linkage.getLinkageRecordList()) {

      if (linkageRecord instanceof LinkageRecordDocLink
          && ((LinkageRecordDocLink) linkageRecord).isDocSelected()) {
        wantInitializedDocLinkItems.add(linkageRecord.getTargetBinderFormItem().getId());
      }

    }
    List<FormItem> needInitializedDrsItems = new ArrayList<FormItem>();
    for (FormItem _item : targetItemsList) {
      if (_item instanceof DocLinkItem && wantInitializedDocLinkItems.contains(_item.getId())) {
        long selectedBinderId = ((DocLinkItem) _item).getBinderId();

        if (selectedBinderId == refBinder.getId()) {
          needInitializedDrsItems.add(_item);
        }
      }
    }


    if (needInitializedDrsItems.size() > 0) {
      return true;
    } else {
      return false;
    }

  }

  private void setValuesFromRequest(HttpServletRequest request, SmartCabinet cabinet,
      DataRecordImpl record) {


    // The lookups run unconditionally. Each yields null when its parameter is missing or invalid,
    // and the code below checks for that.
    Binder refBinder = getRefBinderFromRequest(request);
    SmartCabinet refCabinet = getCabinetFromBinder(refBinder);
    DataRecord refRecord = getDocRecordFromRequest(request, refCabinet);
    LinkageDefinition linkage = getLinkageDefinitionFromRequest(request, refCabinet);

    // Nothing is filled without a valid linkage. With both a binder and a record id, selector and
    // doc-link items are filled. With a binder but no record id, linkageDefinitionNotice is set
    // only when some such item would have needed filling.
    if (StringUtils.trimToNull(request.getParameter("refBinderId")) != null && linkage != null) {
      if (StringUtils.trimToNull(request.getParameter("refRecordId")) != null) {
        long refRecordId = getDocRecordIdFromRequest(request);
        setValuesOfDataRecordSelectorItem(request, cabinet, record, refBinder, refCabinet,
            refRecordId, linkage);
        setValuesOfDocLinkItem(request, record, refBinder, refCabinet, refRecordId, linkage);
      } else if (hasDRSItemNeedBeSetted(request, refBinder, linkage)
          || hasDocLinkItemNeedBeSetted(request, refBinder, linkage)) {
        request.setAttribute("linkageDefinitionNotice", true);
      }

    }

    // jsonMapping is a JSON array of objects. Each object carries targetItemId and type, and
    // optionally value, selectedItemId and type-specific fields. A missing parameter yields an
    // empty array, so no item is touched.
    String json = request.getParameter("jsonMapping");
    JSONArray jsonMappingArray = (json != null) ? JSONArray.fromString(json) : new JSONArray();

    try {
      for (int i = 0; i < jsonMappingArray.length(); i++) {
        JSONObject linkageRecord = (JSONObject) jsonMappingArray.get(i);
        // A fresh empty data object is created for each entry, so whatever the record already held
        // for that item is replaced only if a value is produced below.
        int itemId = Integer.valueOf(linkageRecord.getString("targetItemId"));

        SmartDatabase database = cabinet.getDatabase();
        SmartForm smartForm = cabinet.getForm();
        AbstractFormItem _item = (AbstractFormItem) smartForm.findItem(itemId);
        AbstractFormItemData _data = _item.createEmptyData(database);
        String type = linkageRecord.getString("type");
        String selectedItemId =
            linkageRecord.has("selectedItemId") ? (String) linkageRecord.get("selectedItemId")
                : null;
        // Selector and doc-link entries always proceed. Other entries proceed only when the
        // target's empty data is not NullData.
        if (("DataRecordSelector".equals(type) || "DocLink".equals(type))
              || _data instanceof NullData == false) {
          String value = null;

          // The display mode is applied to the DateData before the value is built.
          if ("Date".equals(type)) {
            ((DateData) _data).setDisplayMode(
                Integer.valueOf(linkageRecord.getString("displayMode")));

            if (linkageRecord.has("fromDataRecord")) {
              // Values taken from a data record only need their slashes turned into dashes, for
              // example "12/3" becomes "12-3".
              value = linkageRecord.getString("value").replace("/", "-");
            } else {
              // Each part is zero-padded, and a part that is missing or contains "-" counts as 0.
              // For example, year "7", month "3", no day, hour "9" and minute "-" give "0007-03-00
              // 09:00".
              String year =
                  String.format("%04d", linkageRecord.has("year")
                      && !((String) linkageRecord.get("year")).contains("-") ? Integer
                      .valueOf((String) linkageRecord.get("year")) : 0);
              String month =
                  String.format(
                      "%02d",
                      linkageRecord.has("month")
                          && !((String) linkageRecord.get("month")).contains("-") ? Integer
                          .valueOf((String) linkageRecord.get("month")) : 0);
              String day =
                  String.format("%02d", linkageRecord.has("day")
                      && !((String) linkageRecord.get("day")).contains("-") ? Integer
                      .valueOf((String) linkageRecord.get("day")) : 0);
              String hour =
                  String.format("%02d", linkageRecord.has("hour")
                      && !((String) linkageRecord.get("hour")).contains("-") ? Integer
                      .valueOf((String) linkageRecord.get("hour")) : 0);
              String minute =
                  String.format("%02d", linkageRecord.has("minute")
                      && !((String) linkageRecord.get("minute")).contains("-") ? Integer
                      .valueOf((String) linkageRecord.get("minute")) : 0);

              value = year + "-" + month + "-" + day + " " + hour + ":" + minute;
            }
          } else if ("Counter".equals(type)) {
            // Entries of type Counter are skipped entirely, leaving that target item as it was.
            continue;

          } else if ("Category".equals(type)) {

            // Category targets take the category id. Without one the value stays null and nothing
            // is written.
            if (linkageRecord.has("id")) {
              value = linkageRecord.getString("id");
            }
          } else if ("Radio".equals(type) || "Select".equals(type) || "CheckBox".equals(type)) {
            if (linkageRecord.has("value")) {
              value = linkageRecord.getString("value");
            }
            ((ChoiceData) _data).setHandleAs("id");
          } else {

            if (linkageRecord.has("value")) {
              value = linkageRecord.getString("value");
              if (value != null) {
                // Two-character escape sequences sent by the client become real line breaks, so
                // "a\\nb" becomes "a", newline, "b". HTML entities are unescaped afterwards,
                // turning "&lt;b&gt;" into "<b>".
                value = value.replaceAll("\\\\n", "\n");
                value = value.replaceAll("\\\\r", "\r");
                value = StringEscapeUtils.unescapeHtml(value);
              }
            }
            // 連携元がリッチテキストで連携先が長文の場合、HTMLからテキストを取り出す
            if ("LongText".equals(type) && selectedItemId != null && refCabinet != null) {
              // selectedItemId names the source item in the reference cabinet, and its type
              // descriptor decides whether any conversion is needed.
              String selectedItemType =
                  refCabinet.getForm().findItem(selectedItemId).getTypeDescriptor();
              if ("RichText".equals(selectedItemType)) {
                RichTextData richTextData = new RichTextData();
                if (value != null) {
                  // pre要素内の改行は<br>に置き換えて残す
                  Pattern p = Pattern.compile("<pre.*?</pre>", Pattern.DOTALL);
                  Matcher m = p.matcher(value);

                  while (m.find()) {
                    String target = m.group();
                    value = value.replace(target,
                        target.replaceAll("\r\n", "<br>").replaceAll("\n", "<br>")
                            .replaceAll("\r", "<br>"));
                  }

                  value = StringUtils.replaceChars(value, "\r\n", null);
                }
                richTextData.setGenericValue(value);
                value = richTextData.getTextFromHtml();
              }
            }
            // 連携元が長文で連携先がリッチテキストの場合、改行を<br>に変換する
            if ("RichText".equals(type) && selectedItemId != null  && refCabinet != null
                && value != null) {
              String selectedItemType =
                  refCabinet.getForm().findItem(selectedItemId).getTypeDescriptor();
              if ("LongText".equals(selectedItemType)) {
                // CRLF is replaced before LF and CR alone, so a Windows line break yields one <br>
                // instead of two.
                value =
                    value.replaceAll("\r\n", "<br>").replaceAll("\n", "<br>")
                        .replaceAll("\r", "<br>");
              }
            }
          }

          // 値が未設定で連携元がカウンタの場合は参照元レコードの値を使う
          if (value == null && refRecord != null
              && ("Text".equalsIgnoreCase(type) || "Link".equalsIgnoreCase(type)
                  || "Counter".equalsIgnoreCase(type) || "SelectInput".equalsIgnoreCase(type)
                  || "LongText".equalsIgnoreCase(type) || "RichText".equalsIgnoreCase(type))
              && StringUtils.trimToNull(request.getParameter("refBinderId")) != null
              && StringUtils.trimToNull(request.getParameter("refRecordId")) != null
              && refCabinet != null && selectedItemId != null) {
            // This fallback needs every one of these: a reference record, both ids, the reference
            // cabinet, a selectedItemId and one of the listed text-like types. Even then it only
            // applies when the source item is a counter.
            String selectedItemType =
                refCabinet.getForm().findItem(selectedItemId).getTypeDescriptor();
            if ("Counter".equals(selectedItemType) && record != null) {
              // selectedItemId is parsed as an int here to read the counter's current value from
              // the referenced record.
              value = refRecord.getData(Integer.valueOf(selectedItemId)).toString();
            }
          }
          // A null value leaves the record's data for that item unchanged rather than clearing it.
          if (value != null) {
            _data.setGenericValue(value);
            record.getDataMap().put(itemId, _data);
          }
        }
      }
    } catch (JSONException e) {
      // The first malformed entry ends the loop, and entries already applied stay in the record. A
      // non-numeric targetItemId raises NumberFormatException, which is not caught here.
      log.error("error occured when set record data from the request." + e);
    }

  }

  /**
   * Returns 0 for a null request and for a missing or non-numeric refRecordId, since Long.valueOf
   * also throws NumberFormatException on null.
   */
  private long getDocRecordIdFromRequest(HttpServletRequest request) {
    if (request == null) {
      return 0;
    }

    String refRecordStr = request.getParameter("refRecordId");
    long refRecordId = 0;

    try {
      refRecordId = Long.valueOf(refRecordStr);
    } catch (NumberFormatException ex) {
      log.warn("Invalid record id(" + refRecordStr + ") parameter.");
    }

    return refRecordId;
  }

  private DataRecord getDocRecordFromRequest(HttpServletRequest request, SmartCabinet refCabinet) {
    // Returns null for a missing reference cabinet, a missing or unparsable refRecordId, or any
    // failure while loading the record.
    if (refCabinet == null || request == null) {
      return null;
    }

    String refRecordStr = request.getParameter("refRecordId");
    if (refRecordStr == null) {
      return null;
    }

    long refRecordId = 0;
    DataRecord refRecord = null;

    try {
      refRecordId = Long.valueOf(refRecordStr);
    } catch (NumberFormatException ex) {
      log.warn("Invalid record id(" + refRecordStr + ") parameter.");
      return null;
    }

    try {
      // The record is loaded as the current session account, so any access rules in the database
      // get call apply to it.
      refRecord =
          refCabinet.getDatabase().get(refRecordId, SessionValidator.getRequestAccount(), null);
    } catch (Exception e) {
      log.warn("failed to load record :" + refRecordId);
      return null;
    }

    return refRecord;
  }


  /**
   * Returns null when the cabinet is null, linkageId is missing or not an int (Integer.valueOf
   * throws NumberFormatException on null as well), or the DAO throws SmartCabinetException.
   */
  private LinkageDefinition getLinkageDefinitionFromRequest(HttpServletRequest request,
      SmartCabinet refCabinet) {

    if (refCabinet == null) {
      return null;
    }

    LinkageDefinition linkage = null;
    int linkageId = 0;

    String linkageStr = request.getParameter("linkageId");
    try {
      linkageId = Integer.valueOf(linkageStr);
    } catch (NumberFormatException ex) {
      log.warn("Invalid linkage id(" + linkageStr + ") parameter.");
      return null;
    }

    try {
      // Linkage definitions are loaded from the reference cabinet, so the id is interpreted within
      // the source side.
      linkage = LinkageDefinitionDAO.loadDataLinkage(refCabinet, linkageId);
    } catch (SmartCabinetException e1) {
      log.warn("failed to load linkage.");
      return null;
    }
    return linkage;
  }

  /**
   * バインダの対象のキャビネットを取得します
   */
  private SmartCabinet getCabinetFromBinder(Binder refBinder) {
    // Returns the binder's cabinet, or null when the binder is null, the lookup throws
    // BinderException, or it yields no cabinet. The last case is logged with the binder id.
    if (refBinder == null) {
      return null;
    }
    SmartCabinet refCabinet = null;
    try {
      refCabinet = refBinder.getSmartCabinet();
    } catch (BinderException e1) {
      log.warn("failed to load cabinet.");
      return null;
    }
    if (refCabinet == null) {
      log.warn("対象のキャビネット（バインダID：" + refBinder.getId() + "）が存在しません。");
      return null;
    }
    return refCabinet;
  }

  /**
   * リクエストからバインダを取得します
   * 
   * @param request 画面リクエスト
   * @return バインダ
   */
  private Binder getRefBinderFromRequest(HttpServletRequest request) {

    // Returns null for a null request or a missing or non-numeric refBinderId. Any exception from
    // the lookup is logged as a missing binder and also yields null.
    if (request == null) {
      return null;
    }

    long refBinderId = 0;
    Binder refBinder = null;

    String refBinderStr = request.getParameter("refBinderId");
    try {
      refBinderId = Long.valueOf(refBinderStr);
    } catch (NumberFormatException ex) {
      log.warn("Invalid binder id(" + refBinderStr + ") parameter.");
      return null;

    }
    try {
      refBinder = BinderService.singleton.findById(refBinderId);
    } catch (Exception e) {
      log.warn("対象のバインダ（バインダID：" + refBinderStr + "）が存在しません。");
      return null;
    }
    return refBinder;
  }
}
