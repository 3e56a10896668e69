/*
 * Loads a CSV file into a binder's cabinet from the command line in two passes. The first pass
 * test-loads every row, writes rejected and passed rows to temp files, prints each error and then
 * rolls back. The second pass loads the rows for real and commits. execute parses the argument
 * tokens, resolves user, binder, charset and file, then calls checkImport and calls doImport only
 * when checkImport returns a mapping. The ColumnMappingController built by getMapping carries the
 * column-to-item mapping from the check method to the load method, along with the file of passed
 * rows when errors are ignored. checkUpdate and doUpdate pair up the same way to update existing
 * records through an updater backend, and they require a record id column.
 */
package jp.co.fenritia.hibiki.smartdb.tool.csv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVReader;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.IndexParameter;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.Option;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.ColumnMappingController;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoadError;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoader;
import jp.co.fenritia.insuite.smartcab.impl.dao.CSVLoader;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds no fields; each method builds its own MessageTool, loader and sessions, so calls share
 * state only through the ColumnMappingController passed between them.
 */
class CSVImport
{

   /**
    * Accepts tokens shaped as documents from FILE into binder NAME, optionally followed by using
    * CHARSET, as user MID, or as user MID using CHARSET, with an optional trailing ignoring
    * errors. Any mismatch prints usage and returns, and the elapsed milliseconds are printed only
    * when the real load succeeds.
    */
   public void execute(Console console, String args[])
   {
      boolean ignoreErrors = false;

      // Reads the last two tokens, so args must hold at least two entries. The pair is stripped
      // before counting, e.g. 13 tokens ending in ignoring errors become the 11-token full form.
      if ("ignoring".equals(args[args.length - 2]) && "errors".equals(args[args.length - 1]))
      {
         ignoreErrors = true;
         args = (String[]) ArrayUtils.subarray(args, 0, args.length - 2);
      }

      // After stripping, only four shapes pass: 6 base tokens, +2 for using CHARSET, +3 for as
      // user MID, +5 for both; e.g. 7 or 10 tokens go straight to usage.
      if (args.length != 6 && args.length != 8 && args.length != 9 && args.length != 11)
      {
         console.error("tool.message.command.error");
         ImportCommand._usage(console);
         return;
      }

      // mid and charset keep their defaults, no user and UTF-8, unless one of the longer forms
      // below overrides them.
      String mid = null;

      String charset = "UTF-8";

      //ユーザ・エンコーディングの指定なし
      if (args.length == 6 && !(Tool.containsFixedKeywords(args, new String[] {
            "documents", "from", null, "into", "binder" })))
      {
         console.error("tool.message.command.error");
         ImportCommand._usage(console);
         return;
      }

      //エンコーディング指定あり
      if (args.length == 8)
      {
         // Null entries in the keyword pattern sit where free values go: index 2 is the file and
         // index 5 the binder name, so the charset is token 7.
         if (!(Tool.containsFixedKeywords(args, new String[] { "documents", "from", null, "into",
               "binder", null, "using" })))
         {
            console.error("tool.message.command.error");
            ImportCommand._usage(console);
            return;
         }
         charset = args[7];
      }

      //ユーザ指定あり
      if (args.length == 9)
      {
         if (!(Tool.containsFixedKeywords(args, new String[] { "documents", "from", null, "into",
               "binder", null, "as", "user" })))
         {
            console.error("tool.message.command.error");
            ImportCommand._usage(console);
            return;
         }
         mid = args[8];
      }

      // 全指定
      if (args.length == 11)
      {
         if (!(Tool.containsFixedKeywords(args, new String[] { "documents", "from", null, "into",
               "binder", null, "as", "user", null, "using" })))
         {
            console.error("tool.message.command.error");
            ImportCommand._usage(console);
            return;
         }
         // Full form: mid sits at index 8 and charset at index 10, e.g. documents from a.csv into
         // binder B as user u1 using EUC-JP.
         mid = args[8];
         charset = args[10];
      }

      // ShiftJIS is accepted as an alias and mapped to the Java charset name ms932 before the
      // whitelist check, so only ms932, UTF-8 and EUC-JP reach the loaders; the names are compared
      // case-sensitively.
      if (charset.equals("ShiftJIS"))
      {
         charset = "ms932";
      }
      if (!("ms932".equals(charset) || "UTF-8".equals(charset) || "EUC-JP".equals(charset)))
      {
         console.error("tool.message.command.error");
         ImportCommand._usage(console);
         return;
      }

      // Database initialisation comes after all argument checks, so a malformed command fails
      // without touching it.
      if (!(Tool.initSmartDB(console)))
         return;

      // userId stays null when no user was given, and doImport then substitutes its fixed fallback
      // account id.
      Integer userId = null;
      if (mid != null)
      {
         userId = Tool.getUserId(console, mid);
         if (userId == null)
         {
            ImportCommand._usage(console);
            return;
         }
      }

      // A null binder or user id from Tool ends the command here with only the usage text printed.
      Long binderId = Tool.getBinderId(console, args[5]);
      if (binderId == null)
      {
         ImportCommand._usage(console);
         return;
      }

      // canRead rejects missing or unreadable paths before any temp file or transaction is
      // created.
      File inputFile = new File(args[2]);
      if (!inputFile.canRead())
      {
         console.error("tool.error.cannotReadFile", inputFile.getAbsolutePath());
         return;
      }

      long start = System.currentTimeMillis();

      // checkImport has already printed its reason whenever it returns null, so nothing more is
      // reported here.
      ColumnMappingController c = checkImport(console, binderId, inputFile, charset, ignoreErrors);

      if (c == null)
      {
         // check error
         return;
      }

      // When errors were ignored, c carries the okay file, and doImport loads that file instead of
      // inputFile.
      if (doImport(console, binderId, inputFile, charset, c, userId))
      {
         console.message("csv.importOK.time", System.currentTimeMillis() - start);
      }
   }

   /**
    * Reads only the header row and the first data row, builds the column mapping from them, and
    * prints each column with its sample value and mapped form item so the operator sees how the
    * file will be read. Returns null with a printed message when the header yields no columns or
    * has more fields than the first data row.
    */
   private static ColumnMappingController getMapping(Console console, MessageTool text,
         Binder binder, String charset, File inputFile, boolean updateOperation) throws Exception
   {
      final boolean useTitleRow = true;

      String _headers[] = { //
      text.get(Locale.ENGLISH, "DocumentList.Common.recordId.label", "BRD"), //
            text.get(Locale.JAPANESE, "DocumentList.Common.recordId.label", "BRD"), //
            text.get(Locale.ENGLISH, "DocumentList.Common.regAccount.label", "BRD"), //
            text.get(Locale.ENGLISH, "DocumentList.Common.regDate.label", "BRD"), //
            text.get(Locale.ENGLISH, "DocumentList.Common.updAccount.label", "BRD"), //
            text.get(Locale.ENGLISH, "DocumentList.Common.updDate.label", "BRD"), //
            text.get(Locale.ENGLISH, "DocumentList.Common.title.label", "BRD"), //
            text.get(Locale.CHINESE, "DocumentList.Common.recordId.label", "BRD"), //
            text.get(Locale.CHINESE, "DocumentList.Common.regAccount.label", "BRD"), //
            text.get(Locale.CHINESE, "DocumentList.Common.regDate.label", "BRD"), //
            text.get(Locale.CHINESE, "DocumentList.Common.updAccount.label", "BRD"), //
            text.get(Locale.CHINESE, "DocumentList.Common.updDate.label", "BRD"), //
            text.get(Locale.CHINESE, "DocumentList.Common.title.label", "BRD"), //
            text.get(Locale.JAPANESE, "DocumentList.Common.regAccount.label", "BRD"), //
            text.get(Locale.JAPANESE, "DocumentList.Common.regDate.label", "BRD"), //
            text.get(Locale.JAPANESE, "DocumentList.Common.updAccount.label", "BRD"), //
            text.get(Locale.JAPANESE, "DocumentList.Common.updDate.label", "BRD"), //
            text.get(Locale.JAPANESE, "DocumentList.Common.title.label", "BRD") //
      };
      String basicInfoLabels[] = _headers;

      CSVReader csv = new CSVReader(inputFile, charset);
      String firstLine[];
      String secondLine[];
      // The reader is closed in finally so the file handle is released even when readLine throws;
      // the later load passes open the file anew.
      try
      {
         firstLine = csv.readLine();
         secondLine = csv.readLine();
      }
      finally
      {
         csv.close();
      }

      // updateOperation is passed through from the caller: true from checkUpdate, false from
      // checkImport.
      ColumnMappingController c = new ColumnMappingController(firstLine, secondLine, binder
            .getSmartCabinet(), null, updateOperation, false);

      c.setCharset(charset);
      c.setUseTitleRow((useTitleRow));

      if (c.getColumnCount() == 0)
      {
         console.println(text.get("CSVAction.error.firstRowNoData", "BRD"));
         return null;
      }

      // Example: a header a,b,c,d,e with first data row 1,2,3,4 gives 5 > 4, so the file is
      // rejected; a header shorter than the data row is allowed.
      if (firstLine != null && secondLine != null && firstLine.length > secondLine.length)
      {
         console.println(text.get("CSVAction.error.lackOfFirstLineData", "BRD"));
         return null;
      }

      SmartForm form = binder.getSmartCabinet().getForm();

      // selectedItems[i] holds the form item mapped to column i+1, and values of zero or below get
      // no item line. The update paths require a -1 entry and report its absence as a missing
      // record id column.
      int[] selectedItems = c.getSelectedItems();
      for (int i = 0; i < c.getColumnCount(); i++)
      {
         // The column number is right-aligned in two places, e.g. " 3:Name", and the sample and
         // item handle lines follow, indented 40 spaces. Newlines in a sample become spaces so a
         // multi-line cell prints on one line.
         console.println(String.format("%2d:%s", (i + 1), getCsvTitle(c, (i + 1), text)));
         console.println(String.format("%40s%s", "", //
               c.getSampleData(i + 1).replace('\n', ' ')));
         if (selectedItems[i] > 0)
         {
            console.println(String.format("%40s%s", "", //
                  Tool.getPrettyItemHandle(form.findItem(selectedItems[i]))));
         }
         else
         {
            // An unmapped column still prints an empty line, keeping three lines per column in the
            // listing.
            console.println();
         }
      }

      boolean error = false;

      for (int i = 0; i < selectedItems.length; i++)
      {
         if (selectedItems[i] > 0 && i < (selectedItems.length - 1)
               && !(StringUtils.isBlank(getCsvTitle(c, (i + 2), text))))
         {
            FormItem f = form.findItem(selectedItems[i]);
            if (f instanceof AccountListItem || f instanceof AccountChoiceItem)
            {
               i++; //skip next
               continue;
            }
         }
         if (selectedItems[i] <= 0)
         {
            String t = getCsvTitle(c, (i + 1), text);
            for (String h : basicInfoLabels)
            {
               if (h.equals(t))
               {
                  break;
               }
            }
         }
      }

      if (error)
         return null;

      return c;
   }

   /**
    * Column numbers are 1-based. When the CSV has no title for a column and text is given, a
    * localised placeholder built from the number is returned, e.g. column 3 yields the
    * columnNumber message filled with 3; with text null the result stays null.
    */
   private static String getCsvTitle(ColumnMappingController ctrl, int column, MessageTool text)
   {
      String title = ctrl.getCSVTitle(column);
      if (title == null && text != null)
      {
         title = text.get("CSV.dataImport.columnNumber", "BRD", new Object[] { new Integer(column),
               });
      }
      return title;
   }

   /**
    * Test-runs an update of existing records: validates the binder and mapping, loads every data
    * row through an updater backend with no acting account, rolls back and prints each error.
    * Returns the controller when the file is clean and changes at least one record, or when errors
    * are ignored and some rows passed; otherwise returns null.
    */
   static ColumnMappingController checkUpdate(Console console, long binderId, File inputFile,
         String charset, boolean ignoreErrors)
   {
      final boolean useTitleRow = true;

      try
      {
         MessageTool text = new MessageTool();

         if (!Tool.initSmartDB(console))
            return null;

         // A missing binder is reported and null is returned before any mapping is read.
         Binder binder = new BinderDAO().findById(binderId);
         if (binder == null)
         {
            console.message("check.message.err.nobinder");
            return null;
         }

         ColumnMappingController c = getMapping(console, text, binder, charset, inputFile, true);

         if (c == null)
         {
            return null;
         }

         // Rejected before any temp file is created when no column maps to -1, the value the error
         // message ties to the record id column.
         if (!ArrayUtils.contains(c.getSelectedItems(), -1))
         {
            console.error("csv.update.needRecordIdInFirstColumn");
            return null;
         }

         // Temp file names carry the binder id; the error file collects rejected rows and the okay
         // file the rows that passed. Both are written in the input charset so the okay file can
         // be reloaded later with that same charset.
         File errorFile = File.createTempFile("csv_load_errors_" + binder.getId() + "_", ".csv");
         File okayFile = File.createTempFile("csv_load_okay_" + binder.getId() + "_", ".csv");

         FileOutputStream errorStream = new FileOutputStream(errorFile);
         FileOutputStream okayStream = new FileOutputStream(okayFile);

         Writer errors = new OutputStreamWriter(errorStream, charset);
         Writer okay = new OutputStreamWriter(okayStream, charset);

         BulkLoader backend = null;
         try
         {
            try
            {
               backend = new SDBToolCabinetUpdater(binder.getSmartCabinet());
               CSVLoader loader = new CSVLoader(backend);
               loader.enableFormItemValidation(false);
               // beginLoadTest with a null account starts a test load, and skipFirstLine drops the
               // header row that getMapping already read.
               loader.beginLoadTest(null, c.getSelectedItems());
               loader.setSkipFirstLine(true);
               loader.setErrorWriter(errors);
               loader.setOkayWriter(okay);
               loader.loadRecordsFromReader(new InputStreamReader(new FileInputStream(inputFile),
                     charset));
               // Rollback follows the load directly so the test pass leaves no changes. The
               // writers are closed before their files are reported or kept, which flushes
               // buffered rows to disk.
               loader.rollback();
               loader.close();

               errors.close();

               okay.close();

               if (loader.hasErrors())
               {
                  for (BulkLoadError e : loader.getErrors())
                  {
                     // A positive column number means the error points at one cell; otherwise the
                     // whole record is printed.
                     if (e.getColumnNumber() > 0)
                     {
                        // Stack traces are printed only when the JVM runs with the named system
                        // property set to true, as read by Boolean.getBoolean.
                        if (Boolean.getBoolean("hibiki.verbose"))
                        {
                           Exception ex = e.getException();
                           if (ex != null)
                              ex.printStackTrace();
                        }
                        console.error("csv.error.row.column", e.getRecordNumber(), e.getColumnNumber(),
                              e.getColumn());
                     }
                     else
                     {
                        console.error("csv.error.row", e.getRecordNumber(), Arrays.toString(e
                              .getRecord()));
                     }
                     Exception ex = e.getException();
                     if (ex == null)
                        console.println("ERROR: " + text.get(e.getMessage(), "CAB"));
                     else
                     {
                        // Errors whose wrapped cause is an ActionErrorException are printed
                        // through that exception; the rest show the error's message key looked up
                        // with MessageTool under CAB.
                        Throwable t = ex.getCause();
                        if (t instanceof ActionErrorException)
                           console.error(t, "csv.error.message");
                        else
                           console.println("ERROR: " + text.get(e.getMessage(), "CAB"));
                     }
                     console.println();
                  }
                  // Example: 3 errors and 0 passed rows return null even with ignoreErrors, and
                  // both file paths are printed. 3 errors and 10 passed rows return c with the
                  // okay file attached, so the real pass loads only those 10 rows; the temp files
                  // are left on disk in both cases.
                  if (!ignoreErrors || loader.getImportedRecords().size() <= 0)
                  {
                     console.error("csv.checkImportNG", loader.getErrors().size(), errorFile
                           .getAbsolutePath(), okayFile.getAbsolutePath());
                     return null;
                  }
                  else
                  {
                     console.warn("csv.checkImportNG.ignoreErrors", loader.getErrors().size(),
                           errorFile.getAbsolutePath());
                     c.setOkayFile(okayFile);
                     return c;
                  }
               }

               // A clean run deletes both temp files, so c carries no okay file and the real pass
               // reads the original input.
               errorFile.delete();
               okayFile.delete();

               // A clean file that changes no record counts as nothing to do and returns null.
               if (loader.getImportedRecords().isEmpty())
               {
                  console.message("csv.update.noChange");
                  return null;
               }

               return c;
            }
            catch (Exception e)
            {
               // Rethrows the cause when there is one, so the handler below reports the underlying
               // exception rather than its wrapper.
               Throwable t = e.getCause();
               if (t != null)
               {
                  throw (Exception) t;
               }
               else
               {
                  throw e;
               }
            }
         }
         catch (Exception e)
         {
            // Reached for failures inside the load. The finally block still closes the backend,
            // writers and streams, and closing an already closed writer has no effect.
            console.error(e, "failed to read CSV file");
            return null;
         }
         finally
         {
            if (backend != null)
               backend.close();
            if (errors != null)
               errors.close();
            if (okay != null)
               okay.close();
            if (errorStream != null)
               errorStream.close();
            if (okayStream != null)
               okayStream.close();
         }
      }
      catch (Exception e)
      {
         // The outer handler covers failures before the load, such as binder lookup, mapping or
         // temp file creation.
         console.error(e, "check.message.error.null");
         return null;
      }
   }

   /**
    * Same test pass as checkUpdate but for inserting new records. The loader backend works inside
    * a DatabaseSession transaction, which is rolled back after the load instead of through the
    * loader. Unlike checkUpdate, it needs no record id column and returns the controller for a
    * clean file even when no rows were read.
    */
   static ColumnMappingController checkImport(Console console, long binderId, File inputFile,
         String charset, boolean ignoreErrors)
   {
      final boolean useTitleRow = true;

      try
      {
         MessageTool text = new MessageTool();

         if (!Tool.initSmartDB(console))
            return null;

         Binder binder = new BinderDAO().findById(binderId);
         if (binder == null)
         {
            console.message("check.message.err.nobinder");
            return null;
         }

         ColumnMappingController c = getMapping(console, text, binder, charset, inputFile, false);

         if (c == null)
         {
            return null;
         }

         File errorFile = File.createTempFile("csv_load_errors_" + binder.getId() + "_", ".csv");
         File okayFile = File.createTempFile("csv_load_okay_" + binder.getId() + "_", ".csv");

         FileOutputStream errorStream = new FileOutputStream(errorFile);
         FileOutputStream okayStream = new FileOutputStream(okayFile);

         Writer errors = new OutputStreamWriter(errorStream, charset);
         Writer okay = new OutputStreamWriter(okayStream, charset);

         DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
         try
         {
            // The transaction is opened before the backend is built, so all test inserts belong to
            // it and the rollback right after the load undoes them.
            db.beginTransaction();
            BulkLoader backend = null;
            try
            {
               backend = new SDBToolCabinetLoader(binder.getSmartCabinet(), db);
               CSVLoader loader = new CSVLoader(backend);
               loader.enableFormItemValidation(false);
               loader.beginLoadTest(null, c.getSelectedItems());
               loader.setSkipFirstLine(true);
               loader.setErrorWriter(errors);
               loader.setOkayWriter(okay);
               loader.loadRecordsFromReader(new InputStreamReader(new FileInputStream(inputFile),
                     charset));
               db.rollback();
               loader.close();

               errors.close();

               okay.close();

               // Error listing and the ignoreErrors rule match checkUpdate, except that no stack
               // traces are printed here.
               if (loader.hasErrors())
               {
                  for (BulkLoadError e : loader.getErrors())
                  {
                     if (e.getColumnNumber() > 0)
                        console.error("csv.error.row.column", e.getRecordNumber(), e
                              .getColumnNumber(), e.getColumn());
                     else
                        console.error("csv.error.row", e.getRecordNumber(), Arrays.toString(e
                              .getRecord()));
                     Exception ex = e.getException();
                     if (ex == null)
                        console.println("ERROR: " + text.get(e.getMessage(), "CAB"));
                     else
                     {
                        Throwable t = ex.getCause();

                        if (t instanceof ActionErrorException)
                           console.error(t, "csv.error.message");
                        else
                           console.println("ERROR: " + text.get(e.getMessage(), "CAB"));
                     }
                     console.println();
                  }
                  if (!ignoreErrors || loader.getImportedRecords().size() <= 0)
                  {
                     console.error("csv.checkImportNG", loader.getErrors().size(), errorFile
                           .getAbsolutePath(), okayFile.getAbsolutePath());
                     return null;
                  }
                  else
                  {
                     console.warn("csv.checkImportNG.ignoreErrors", loader.getErrors().size(),
                           errorFile.getAbsolutePath());
                     c.setOkayFile(okayFile);
                     return c;
                  }
               }

               // Clean file: the temp files are removed and c is returned, so the real pass loads
               // the original input.
               errorFile.delete();
               okayFile.delete();

               return c;
            }
            catch (Exception e)
            {
               Throwable t = e.getCause();
               if (t != null)
               {
                  throw (Exception) t;
               }
               else
               {
                  throw e;
               }
            }
         }
         catch (Exception e)
         {
            console.error(e, "failed to read CSV file");
            // Rolls back explicitly on failure before the finally block closes the session.
            if (db != null)
               db.rollback();
            return null;
         }
         finally
         {
            if (db != null)
               db.close();
            if (errors != null)
               errors.close();
            if (okay != null)
               okay.close();
            if (errorStream != null)
               errorStream.close();
            if (okayStream != null)
               okayStream.close();
         }
      }
      catch (Exception e)
      {
         console.error(e, null);
         return null;
      }
   }

   /**
    * Opens its own session for use after a committed update, delegates to the overload and closes
    * the session on every path. Any exception is printed and swallowed, so an indexing failure
    * leaves the committed update in place and is not passed on.
    */
   private static void doFullTextIndex(Console console, Binder binder, Option option,
         Collection<Long> updatedRecordIds) throws SQLException
   {
      DatabaseSession db = null;
      try
      {
         db = Application.getHibikiApplication().getDatabaseSession();
         doFullTextIndex(console, db, binder, option, updatedRecordIds);
      }
      catch (Exception e)
      {
         console.error(e, "failed to update index because of an exception");
      }
      finally
      {
         if (db != null)
         {
            db.close();
         }
      }
   }

   /**
    * Indexes each record id with one call per record, and only when the search executor reports
    * the particular indexing service checked here; otherwise, or for an empty collection, it does
    * nothing. A BinderException stops the loop at the failing record and is printed with the last
    * parameter built; other exceptions propagate to the caller.
    */
   private static void doFullTextIndex(Console console, DatabaseSession db, Binder binder,
         Option option, Collection<Long> updatedRecordIds) throws SQLException
   {
      if (FullTextSearchExecutor.getInstance().isLuxorService())
      {
         // TODO refactor this constant reference to some common package
         String indexType = "DataRecord";
         IndexParameter param = null;
         try
         {
            for (Long recordId : updatedRecordIds)
            {
               param = new IndexParameter(indexType, option, binder.getSmartCabinet().getId(),
                     recordId);
               FullTextSearchExecutor.getInstance().index(db, param);
            }
         }
         catch (BinderException e)
         {
            StringBuilder msg = new StringBuilder();
            msg.append("CSVImport. Fail to create Luxor index. indexType=" + indexType
                  + "; binderId=" + binder.getId());
            if (param != null)
            {
               msg.append("; param=" + param.toString());
            }
            console.error(e, msg.toString());
         }
      }
   }

   /**
    * Performs the real insert in one transaction, loading every row as updateUser. If any row
    * fails it rolls back and prints the errors; otherwise it flushes, indexes the new record ids
    * in the same session and commits. Returns true only after the commit.
    */
   static boolean doImport(Console console, long binderId, File inputFile, String charset,
         ColumnMappingController c, Integer mid)
   {
      final boolean useTitleRow = true;
      try
      {
         MessageTool text = new MessageTool();

         if (!Tool.initSmartDB(console))
            return false;

         File okayFile = c.getOkayFile();

         // When the check ran with errors ignored, the okay file of passed rows replaces the
         // original input; that file is deleted only after a successful commit.
         if (okayFile != null)
         {
            inputFile = okayFile;
         }

         // Without a user id, a fixed account id is used as the acting account.
         Account updateUser = Application.getHibikiApplication().getAccountManager()
               .getAccountInstance(mid != null ? mid : 1000000);

         Binder binder = new BinderDAO().findById(binderId);

         DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
         try
         {
            db.beginTransaction();
            BulkLoader backend = null;
            try
            {
               backend = new SDBToolCabinetLoader(binder.getSmartCabinet(), db);
               CSVLoader loader = new CSVLoader(backend);
               loader.enableFormItemValidation(false);
               loader.beginLoad(updateUser, c.getSelectedItems(), 0);
               loader.setSkipFirstLine(true);
               loader.loadRecordsFromReader(new InputStreamReader(new FileInputStream(inputFile),
                     charset));
               // Any error rolls back the whole file, so nothing is committed even if most rows
               // loaded, unlike the check pass, which can accept partial input.
               if (loader.hasErrors())
               {
                  db.rollback();
                  loader.close();

                  for (BulkLoadError e : loader.getErrors())
                  {
                     if (e.getColumnNumber() > 0)
                        console.error("csv.error.row.column", e.getRecordNumber(), e
                              .getColumnNumber(), e.getColumn());
                     else
                        console.error("csv.error.row", e.getRecordNumber(), Arrays.toString(e
                              .getRecord()));
                     Exception ex = e.getException();
                     if (ex == null)
                        console.println("ERROR: " + text.get(e.getMessage(), "CAB"));
                     else
                     {
                        Throwable t = ex.getCause();
                        if (t instanceof ActionErrorException)
                           console.error(t, "csv.error.message");
                        else
                           console.println("ERROR: " + text.get(e.getMessage(), "CAB"));
                     }
                     console.println();
                  }
                  console.error("csv.importNG", loader.getErrors().size());
                  return false;
               }

               // The count is taken before flush; the same collection of imported record ids then
               // drives the indexing.
               int records = loader.getImportedRecords().size();

               loader.flush();

               // Indexing runs in the same session before commit, so any exception from it other
               // than a BinderException reaches the catch below and rolls the import back.
               doFullTextIndex(console, db, binder, Option.INSERT, loader.getImportedRecords());

               db.commit();

               loader.close();

               console.message("csv.importOK", records);

               if (okayFile != null)
               {
                  okayFile.delete();
               }

               return true;
            }
            catch (Exception e)
            {
               Throwable t = e.getCause();
               if (t != null)
               {
                  throw (Exception) t;
               }
               else
               {
                  throw e;
               }
            }
         }
         catch (Exception e)
         {
            // Rolls back before reporting; the finally block closes the session on every path,
            // including the early error return above.
            if (db != null)
               db.rollback();
            console.error(e, "failed to read CSV file");
            return false;
         }
         finally
         {
            if (db != null)
               db.close();
         }

      }
      catch (Exception e)
      {
         console.error(e, null);
         return false;
      }
   }

   /**
    * Real update pass through the updater backend, which commits through the loader rather than a
    * shared session. Indexing follows the commit in a separate session, so an indexing failure is
    * only printed and the update stays.
    */
   static boolean doUpdate(Console console, long binderId, File inputFile, String charset,
         ColumnMappingController c, Integer userId)
   {
      final boolean useTitleRow = true;
      try
      {
         MessageTool text = new MessageTool();
         File okayFile = c.getOkayFile();

         if (okayFile != null)
         {
            inputFile = okayFile;
         }

         // doUpdate makes this check itself, before database initialisation, so a controller
         // without a -1 column is refused here too.
         if (!ArrayUtils.contains(c.getSelectedItems(), -1))
         {
            console.error("csv.update.needRecordIdInFirstColumn");
            return false;
         }

         if (!Tool.initSmartDB(console))
            return false;

         // A null userId falls back to the same fixed account id that doImport uses.
         Account updateUser = Application.getHibikiApplication().getAccountManager()
               .getAccountInstance(userId != null ? userId : 1000000);

         Binder binder = new BinderDAO().findById(binderId);
         BulkLoader backend = null;
         try
         {
            try
            {
               backend = new SDBToolCabinetUpdater(binder.getSmartCabinet());
               CSVLoader loader = new CSVLoader(backend);
               loader.enableFormItemValidation(false);
               loader.beginLoad(updateUser, c.getSelectedItems(), 0);
               loader.setSkipFirstLine(true);
               loader.loadRecordsFromReader(new InputStreamReader(new FileInputStream(inputFile),
                     charset));
               // Any row error rolls back every change through the loader and returns false after
               // listing each error.
               if (loader.hasErrors())
               {
                  loader.rollback();
                  loader.close();

                  for (BulkLoadError e : loader.getErrors())
                  {
                     if (e.getColumnNumber() > 0)
                        console.error("csv.error.row.column", e.getRecordNumber(), e.getColumnNumber(),
                              e.getColumn());
                     else
                        console.error("csv.error.row", e.getRecordNumber(), Arrays.toString(e
                              .getRecord()));
                     Exception ex = e.getException();
                     if (ex == null)
                        console.println("ERROR: " + text.get(e.getMessage(), "CAB"));
                     else
                     {
                        Throwable t = ex.getCause();
                        if (t instanceof ActionErrorException)
                           console.error(t, "csv.error.message");
                        else
                           console.println("ERROR: " + text.get(e.getMessage(), "CAB"));
                     }
                     console.println();
                  }
                  console.error("csv.updateNG", loader.getErrors().size());
                  return false;
               }

               int records = loader.getImportedRecords().size();

               // The record count is read before commit, and commit and close both come before
               // indexing, which opens its own session.
               loader.commit();
               loader.close();

               console.message("csv.updateOK", records);

               if (okayFile != null)
               {
                  // The okay file is deleted before indexing, so an indexing failure leaves no
                  // temp file behind.
                  okayFile.delete();
               }

               doFullTextIndex(console, binder, Option.UPDATE, loader.getImportedRecords());
               return true;
            }
            catch (Exception e)
            {
               Throwable t = e.getCause();
               if (t != null)
               {
                  throw (Exception) t;
               }
               else
               {
                  throw e;
               }
            }
         }
         catch (Exception e)
         {
            console.error(e, "failed to read CSV file");
            return false;
         }
         finally
         {
            // The backend is closed on every path, including the error returns above.
            if (backend != null)
               backend.close();
         }
      }
      catch (Exception e)
      {
         console.error(e, null);
         return false;
      }
   }
}
