/*
 * Static helpers for multi-file CSV import. They map each sub-form or list CSV file, by the key
 * embedded in its file name, to a binder or list-type item. They build column mappings from each
 * file's first two rows and check import permission and binder locks. Results for several files
 * are arrays aligned by index with the input file array, so result[i] belongs to csvFiles[i].
 * Label helpers produce localized common and record-id headers, and getMappingColumnIndex with
 * getRecordIdColumnIdx locate selected common keys in a title row.
 */
package jp.co.fenritia.hibiki.smartdb.csv;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeItem;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVReader;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.ColumnMappingController;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;

class ComplexCSVImport {

    static Binder[] getSubFormBinders(File[] csvFiles) throws BinderException {
        // Null or empty input yields an empty array rather than null, so callers can loop over the
        // result without checks.
        if (csvFiles == null || csvFiles.length == 0) {
            return new Binder[0];
        }
        Binder[] result = new Binder[csvFiles.length];
        int i = 0;
        for (File csv : csvFiles) {
            // The binder key is the text between the subform_ enum constant's name and .csv, e.g.
            // subform_orders.csv gives orders.
            String binderKey = StringUtils.substringBetween(csv.getName(), CSVAction.CSV_PREFIX.subform_.name(), ".csv");
            Binder b = ServerService.getBinder(binderKey);
            // A missing binder, or one whose type is not TYPE_BINDER, aborts the whole batch with
            // an error naming the key; no partial array is returned.
            if (b == null || b.getType() != Binder.TYPE_BINDER) {
                throw new ActionErrorException("CSV.dataImport.error.subFormBinderNotFound", "BRD_CSV", binderKey);
            }
            result[i] = b;
            i++;
        }
        return result;
    }

    static ListTypeItem[] getListItems(Binder binder, File[] csvFiles) throws BinderException {
        if (csvFiles == null || csvFiles.length == 0) {
            return new ListTypeItem[0];
        }
        ListTypeItem[] result = new ListTypeItem[csvFiles.length];
        int i = 0;
        for (File csv : csvFiles) {
            // Same naming rule with the list_ prefix: list_items.csv gives block key items, looked
            // up in the main binder's form.
            String blockKey = StringUtils.substringBetween(csv.getName(), CSVAction.CSV_PREFIX.list_.name(), ".csv");
            FormBlock block = binder.getSmartCabinet().getForm().findBlock(blockKey);
            // instanceof is false for null too, so an unknown key and a block of another type both
            // raise the same error carrying the binder id and key.
            if (!(block instanceof ListTypeLayoutBlock)) {
                throw new ActionErrorException("CSV.dataImport.error.listTypeBlockNotFound", "BRD_CSV", binder.getId() + "", blockKey);
            }
            result[i] = (ListTypeItem)((ListTypeLayoutBlock)block).getContainerItem();
            i++;
        }
        return result;
    }

    static ColumnMappingController getColumnMapping(Binder binder, Account account, File csvFile, String charset) throws Exception {
        // A zero-byte file is rejected by name before any reader is opened.
        if (csvFile.length() == 0) {
            throw new ActionErrorException("CSV.dataImport.emptyFile.error", "BRD_CSV", csvFile.getName());
        }
        CSVReader csv = new CSVReader(csvFile, charset);

        String[] firstLine;
        String[] secondLine;
        try {
            // Only the first two rows are read and handed to the controller; the finally block
            // closes the reader even when reading throws.
            firstLine = csv.readLine();
            secondLine = csv.readLine();
        } finally {
            csv.close();
        }

        // The final constructor argument is false here and true in getColumnMappingForUpdate;
        // apart from that flag and the empty-file check, both methods build the controller the
        // same way.
        ColumnMappingController c = new ColumnMappingController(firstLine, secondLine, binder.getSmartCabinet(), account, false);
        c.setCharset(charset);
        c.setUseTitleRow(true);
        return c;
    }

    /**
     * Column mapping of the main binder for an update import.
     */
    static ColumnMappingController getColumnMappingForUpdate(Binder binder, Account account, File csvFile, String charset) throws Exception {
        CSVReader csv = new CSVReader(csvFile, charset);

        // 一番上の行は「共通項目」と「フォーム項目」に分かれる
        String[] firstLine;
        String[] secondLine;
        try {
            firstLine = csv.readLine();//第1行 
            secondLine = csv.readLine();//第2行 
        } finally {
            csv.close();
        }

        ColumnMappingController c = new ColumnMappingController(firstLine, secondLine, binder.getSmartCabinet(), account, true);
        c.setCharset(charset);
        c.setUseTitleRow(true);//firstLine起用
        return c;
    }

    /**
     * get controller for column selection
     * @param includeColumnNames titles contain all available mainTitleRow columns for selection
     * @return null if the file has no second line
     */
    static CSVAction.ColumnMappingForSettingController getColumnMappingForSetting(Binder binder, Account account, File csvFile, String charset, String[] prefixes
            , String[] includeColumnNames, String[] excludeColumnNames) throws Exception {

        CSVReader csv = new CSVReader(csvFile, charset);

        String[] firstLine;
        String[] secondLine;
        try {
            firstLine = csv.readLine();
            secondLine = csv.readLine();
        } finally {
            csv.close();
        }

        // A file with fewer than two rows returns null instead of throwing, so callers must test
        // the result for null.
        if (secondLine == null) {
            return null;
        }

        CSVAction.ColumnMappingForSettingController controller = null;
        try {
            controller = new CSVAction.ColumnMappingForSettingController(firstLine, secondLine,
                                                               prefixes, includeColumnNames, excludeColumnNames,
                                                               binder.getSmartCabinet(), account);
        } catch(ActionErrorException e) {
            // Any ActionErrorException from the constructor is replaced by a lack-of-data error
            // naming the file and the number 2; the original message is not kept.
            throw new ActionErrorException("CSVAction.error.lackOfDataInFile", "BRD_CSV", csvFile.getName(), new Integer(2));
        }

        return controller;
    }

    static ColumnMappingController[] getColumnMappings(Binder[] binders, Account account, File[] csvFiles, String charset) throws Exception {
        if (binders == null || binders.length == 0) {
            return new ColumnMappingController[0];
        }
        ColumnMappingController[] result = new ColumnMappingController[binders.length];
        // Binders and files are paired by index, so csvFiles needs at least binders.length
        // entries, as when both come from the same array via getSubFormBinders.
        for (int i = 0; i < result.length; i++) {
            result[i] = getColumnMapping(binders[i], account, csvFiles[i], charset);
        }
        return result;
    }

    /**
     * Overload for list-type files: every file is mapped against the one main binder, and the
     * result length follows csvFiles instead of binders.
     */
    static ColumnMappingController[] getColumnMappings(Binder binder, Account account, File[] csvFiles, String charset) throws Exception {
        if (csvFiles == null || csvFiles.length == 0) {
            return new ColumnMappingController[0];
        }
        ColumnMappingController[] result = new ColumnMappingController[csvFiles.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = getColumnMapping(binder, account, csvFiles[i], charset);
        }
        return result;
    }

    static String getDefaultSubFormKey(Binder mainBinder, Binder[] subBinders) throws BinderException {
        // Without sub binders the form is not inspected and null is returned.
        if (subBinders.length > 0) {
            List<FormBlock> subFormBlocks = BeanFilter.getterResultEquals(FormBlock.class, "getTypeDescriptor", "SubForm").grep(mainBinder.getSmartCabinet().getForm().getBlockList().getList());
            // Exactly one sub-form block gives its handle, or its numeric id as text when the
            // handle is blank. Zero blocks is an error, while two or more fall through to null,
            // leaving no default key.
            if (subFormBlocks.size() == 1) {
                return StringUtil.defaultIfBlank(
                        subFormBlocks.get(0).getHandle(), String.valueOf(subFormBlocks.get(0).getId()));
            } else if (subFormBlocks.isEmpty()) {
                throw new ActionErrorException("CSV.dataImport.error.noSubFormDefined", "BRD_CSV");
            }
        }
        return null;
    }

    static void checkBinderImportPermission(Binder binder, Account account, HttpServletRequest request) {
        BinderAuthorityChecker checker = binder.getAuthorityChecker(account);

        //権限チェック
        if (!checker.isBulkOperationEnabled()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }

        //他ユーザーによるバインダロック検査
        if (!BinderService.singleton.checkBinderLock(request, binder, account)) {
            // A lock held elsewhere raises a plain RuntimeException with a literal message rather
            // than an ActionErrorException with a message key.
            throw new RuntimeException("binder is locked");
        }
    }

    static String[] getCommonColumnNames(Locale[] locales) {
        HibikiMessageTool tool = new HibikiMessageTool();
        // Labels are stored five per locale in locale order: with two locales, indexes 0–4 hold
        // the first locale's labels for binderId through updDate, 5–9 the second's, and 10–14 stay
        // null.
        String[] result = new String[15];
        int count = 0;
        String[] commonColumns = {"binderId", "regAccount", "regDate", "updAccount", "updDate"};
        for (Locale locale : locales) {
            for (String commonColumn : commonColumns) {
                result[count] = tool.get(locale, "DocumentList.Common." + commonColumn + ".label", "CAB");
                count++;
            }
        }
        return result;
    }

    static String[] getRecordIdColumnNames(Locale[] locales) {
        HibikiMessageTool tool = new HibikiMessageTool();
        // Each locale's record-id label goes to that locale's index; slots beyond the locale count
        // stay null.
        String[] result = new String[3];

        for (int i = 0; i < locales.length; i++) {
            result[i] = tool.get(locales[i], "DocumentList.Common.recordId.label", "CAB");
        }
        return result;
    }

    /**
     * @param titleLine 添加到第一行的共通项目集合
     * @param prefixes "共用项 ["
     * @param smartForm cabinet.getForm()
     * @param commonKeyColumns 共通项目itemId
     * @return commonKeyColumns的各个项目在titleLine中的对应的索引的数组
     */
    static int[] getMappingColumnIndex (String[] titleLine, String[] prefixes, SmartForm smartForm, String[] commonKeyColumns) {
        int[] result = new int[commonKeyColumns.length];
        // Pre-filling with -1 marks every key as not found until some title matches it.
        Arrays.fill(result, -1);
        int count = 0;

        for (String clStr : commonKeyColumns) {
            // Non-numeric keys must equal a title exactly; the first equal column wins and empty
            // titles are skipped.
            if (!StringUtils.isNumeric(clStr)) {//StringUtils.isNumeric:字符串是否均为半角数字字符
                for (int i = 0; i < titleLine.length; i++) {
                    if (StringUtils.isEmpty(titleLine[i])) {
                        continue;
                    }

                    if (StringUtils.equals(titleLine[i], clStr)) {
                        result[count] = i;
                        break;
                    }
                }
            } else {
                // Numeric keys are item ids. Each title's first whitespace-separated word is
                // stripped of a matching prefix and of brackets, resolved with findItem and
                // compared by id. E.g. prefix P and title P[name] x give name; if that item has id
                // 12, key 12 maps to this column.
                for (int i = 0; i < titleLine.length; i++) {
                    String[] firstWord = StringUtils.split(titleLine[i]);
                    if (firstWord == null || firstWord.length == 0) {
                        continue;
                    }
                    // With no prefixes a numeric key can never match, so its entry stays -1.
                    if (prefixes == null) {
                        break;
                    }

                    boolean isMatch = false;
                    for (String prefix : prefixes) {
                        if (StringUtils.isEmpty(prefix)) {
                            continue;
                        }
                        if (firstWord[0].startsWith(prefix)) {
                            firstWord[0] = StringUtils.removeStart(firstWord[0], prefix);
                            firstWord[0] = StringUtils.remove(firstWord[0], "[");
                            firstWord[0] = StringUtils.remove(firstWord[0], "]");
                            FormItem item = smartForm.findItem(firstWord[0]);
                            // A NullItem counts as not found, just like null, so a key resolving
                            // to one never matches.
                            if (item != null && !(item instanceof NullItem) && item.getId() == Integer.parseInt(clStr)) {
                                result[count] = i;
                                isMatch = true;
                                break;
                            }
                        }
                    }
                    if (isMatch) {
                        break;
                    }
                }
            }
            // count advances once per key, matched or not, so result[k] always belongs to
            // commonKeyColumns[k].
            count++;
        }
        return result;
    }

    /**
     * @param selectedItemIdxs 获取共通项目的csv中项目位置的数组
     * @Description:共通項目のcsvの項目の位置が配列の中の-1である場合、binderIdの位置
     * @return 最初の-1の位置、なければ-1
     */
    static int getRecordIdColumnIdx(int[] selectedItemIdxs) {
        // E.g. {3, -1, 5, -1} returns 1, while an array with no -1, or an empty array, returns -1.
        for (int i = 0; i < selectedItemIdxs.length; i++) {
            if (selectedItemIdxs[i] == -1) {
                return i;
            }
        }
        return -1;
    }
}
