/*
 * Moves mail notification templates from the old template directory into a custom-templates
 * directory under the application data directory. The check and exec paths test the same two
 * locations, and the templates count as up to date when the custom directory exists and the old
 * one does not. Exec sorts each entry of the old directory. It copies subdirectories, files
 * unknown to the bundled release set, and bundled files whose contents differ from every released
 * copy, then deletes the old directory. Bundled copies are read as class-path resources under
 * usedFor360, relative to this class's package.
 */
package jp.co.fenritia.hibiki.smartdb.tool.upgrade;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.mail.impl.MailConfig;

import org.apache.axis.utils.StringUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * メール通知用のテンプレートを移行するコマンド
 *
 */
public class Upgrade360 implements UpgradeManager {

	/**
	 * Full command strings this manager answers to; isMyCommand rebuilds a string from the
	 * arguments and looks for an exact match here.
	 */
	private static final String[] candidateArray = {
		"upgrade check templates",
		"upgrade exec templates"
	};

	/**
	 * Used only to print usage text when the argument count is wrong.
	 */
	private final Upgrade parent;

	/**
	 * Printed when the templates are already migrated, and again at the end of a successful exec.
	 */
	private static final String MESSAGE_UPGRADED = "======== Templates are up-to-date. ========";

	public Upgrade360(Upgrade parent) {
		this.parent = parent;
	}

	@Override
	public List<String> getCheckUsages() throws Exception {
		MessageTool m = new MessageTool();
		return ImmutableList.of(
				"check templates               " + m.get("upgrade.message.check.templates", "BRD_Tool"));

	}

	@Override
	public List<String> getExecUsages() throws Exception {
		MessageTool m = new MessageTool();
		return ImmutableList.of(
				"exec templates                " + m.get("upgrade.message.exec.templates", "BRD_Tool"));
	}

	@Override
	public void check(final Console console, String[] args) {
		// Only the single word "templates" does anything; any other single word is ignored, and
		// any other count prints usage.
		if(args.length != 1) {
			parent.usage(console);
			return;
		}
		if(args[0].equals("templates")) {
			checkTemplates(console);
			return;
		}
	}

	@Override
	public void exec(final Console console, String[] args) {
		if(args.length != 1) {
			parent.usage(console);
			return;
		}
		if(args[0].equals("templates")) {
			execTemplates(console);
			return;
		}
	}

	@Override
	public void checkAll(Console console) {
		checkTemplates(console);
	}

	@Override
	public void execAll(Console console) {
		execTemplates(console);
	}

	private void checkTemplates(final Console console) {
		File customTmplDir = getCustomTemplatesDir();
		File oldMailTmplDir = getOldMailTemplatesDir();
		// Both conditions are required, so a custom directory left beside a remaining old
		// directory still reports that an upgrade is needed.
		if(customTmplDir.exists() && !oldMailTmplDir.exists()) {
			console.println(MESSAGE_UPGRADED);
		} else {
			console.println("======== Templates should be upgraded. ========");
		}
	}

	/**
	 * If the custom directory exists and the old directory is gone, nothing is done. If both exist,
	 * the copy is run again. If neither directory exists, an empty custom directory is created
	 * and nothing is copied.
	 */
	private void execTemplates(final Console console) {
		File customTmplDir = getCustomTemplatesDir();
		File oldMailTmplDir = getOldMailTemplatesDir();
		if(customTmplDir.exists() && !oldMailTmplDir.exists()) {
			console.println(MESSAGE_UPGRADED);
			return;
		} else if(!oldMailTmplDir.exists()) {
			customTmplDir.mkdir();
			console.println(MESSAGE_UPGRADED);
			return;
		}
		// Entries are sorted first and copied afterwards, so a read error while sorting returns
		// before anything is created or copied.
		List<File> customizedSmartDBTemplates = Lists.newArrayList();
		List<File> externalTemplates = Lists.newArrayList();
		// Subdirectories count as external. A plain file whose name is in the newest bundled set
		// is kept only if it differs from every released version, and identical ones are dropped.
		// Any other file counts as external.
		for(File template: oldMailTmplDir.listFiles()) {
			if(template.isDirectory()) {
				externalTemplates.add(template);
			} else {
				try {
					if(isSmartDBTemplate(template)) {
						if(!existsInReleasedTemplates(template)) {
							customizedSmartDBTemplates.add(template);
						}
					} else {
						externalTemplates.add(template);
					}
				} catch(IOException e) {
					console.error(e, "tool.error.command.error", "upgrade exec");
					return;
				}
			}
		}
		// File.mkdir creates only the last path element, so the data directory itself must already
		// exist.
		customTmplDir.mkdir();
		for(File template: customizedSmartDBTemplates) {
			String templateName = template.getName();
			// Customised bundled templates go into a mail subfolder, except toolbox.xml, which
			// stays at the top. For example, a changed a.txt becomes custom-templates/mail/a.txt.
			if(!"toolbox.xml".equals(templateName)) {
				templateName = "mail/" + templateName;
			}
			File target = new File(customTmplDir, templateName);
			// An existing target is never overwritten, so running exec again keeps earlier copies
			// and any edits made to them.
			if(!target.exists()) {
				try {
					// Needed because the mail subfolder may not exist yet.
					target.getParentFile().mkdirs();
					Files.copy(template.toPath(), target.toPath());
					console.println(String.format("Copied file %s to %s.", template.getPath(), target.getPath()));
				} catch(IOException e) {
					// Any copy failure returns before the old directory is deleted, so the source
					// stays in place for another run.
					console.error(e, "tool.error.command.error", "upgrade exec");
					return;
				}
			}
		}
		for(File template: externalTemplates) {
			try {
				if(template.isDirectory()) {
					// Copies the whole subdirectory into the custom directory under its own name;
					// unlike single files, there is no existence check first.
					FileUtils.copyDirectoryToDirectory(template, customTmplDir);
					console.println(String.format("Copied directory %s into %s.", template.getPath(), customTmplDir.getPath()));
				} else {
					// External files keep their names at the top level, not under mail.
					File target = new File(customTmplDir, template.getName());
					if(!target.exists()) {
						Files.copy(template.toPath(), target.toPath());
						console.println(String.format("Copied file %s to %s.", template.getPath(), target.getPath()));
					}
				}
			} catch(IOException e) {
				console.error(e, "tool.error.command.error", "upgrade exec");
				return;
			}
		}
		// Reached only when every copy succeeded.
		deleteOldMailTemplatesDir(console);
		console.println(MESSAGE_UPGRADED);
	}

	private void deleteOldMailTemplatesDir(final Console console) {
		File mailTmplDir = getOldMailTemplatesDir();
		// deleteQuietly removes the directory recursively and swallows errors, so the message
		// below prints whether or not the removal worked.
		FileUtils.deleteQuietly(mailTmplDir);
		console.println(String.format("Deleted %s directory (which is not used from 3.6.0).",
				mailTmplDir.getAbsolutePath()));
	}

	/**
	 * 実際にリリースしたテンプレートと同一ファイルか否かの検索
	 */
	private boolean existsInReleasedTemplates(File template) throws IOException {
		// Template sets bundled from earlier releases; a file that matches any one of them line by
		// line is treated as unmodified.
		String[] releasedDirs = new String[] {
				"mail343",
				"mail346",
				"mail350"
			};
		for(String releasedDir: releasedDirs) {
			String path = String.format("usedFor360/%s/%s", releasedDir, template.getName());
			// The path is relative, so the resource is looked up in this class's package. A null
			// stream means that release had no file with this name, and it is skipped.
			final InputStream inStream = getClass().getResourceAsStream(path);
			if(null != inStream) {
				// compare closes both streams, including the FileInputStream opened here.
				if(compare(inStream, new FileInputStream(template))) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * 実際にリリースしたテンプレートと同一ファイル名の有無を探す
	 */
	private boolean isSmartDBTemplate(File template) {
		// Only the newest bundled set decides whether a file name counts as a shipped template.
		String path = String.format("usedFor360/mail350/%s", template.getName());
		final InputStream inStream = getClass().getResourceAsStream(path);
		boolean z = null != inStream;
		// The stream is opened only to test that the resource exists, and is closed at once.
		IOUtils.closeQuietly(inStream);
		return z;
	}

	private boolean compare(InputStream in1, InputStream in2) throws IOException {
		try {
			// Both streams are read fully as UTF-8 lines, so CRLF and LF line endings compare
			// equal, but spaces within a line still matter.
			List<String> lines1 = IOUtils.readLines(in1, "UTF-8");
			List<String> lines2 = IOUtils.readLines(in2, "UTF-8");
			if(lines1.size() != lines2.size()) {
				return false;
			}
			for(int i = 0; i < lines1.size(); i++) {
				if(!Objects.equals(lines1.get(i), lines2.get(i))) {
					return false;
				}
			}
			return true;
		} finally {
			IOUtils.closeQuietly(in1);
			IOUtils.closeQuietly(in2);
		}
	}

	private File getCustomTemplatesDir() {
		final String dataDir = Application.getHibikiApplication().getDataDirectory();
		return new File(dataDir, "custom-templates");
	}

	private File getOldMailTemplatesDir() {
		final HibikiApplication hibikiApp = Application.getHibikiApplication();
		final MailConfig mailConfig = hibikiApp.getConfigurations().getMailConfig();
		// When the configured template directory is empty, mail.templates under the configuration
		// directory is used; otherwise the configured path is used as given.
		if(StringUtils.isEmpty(mailConfig.getTemplateDirectory())) {
			return new File(hibikiApp.getConfDirectory(), "mail.templates");
		} else {
			return new File(mailConfig.getTemplateDirectory());
		}
	}

	@Override
	public List<String> getCandidateList() {
		return Arrays.asList(candidateArray);
	}

	@Override
	public boolean isMyCommand(String[] args) {
		// Joins the first two arguments; for example {"check","templates"} becomes "upgrade check
		// templates". Arguments after the second play no part.
		String fullCommand = String.format("upgrade %s %s", args[0], args[1]);
		return ArrayUtils.contains(candidateArray, fullCommand);
	}

	@Override
	public boolean isUpToDate() throws Exception {
		// Same two-directory test as checkTemplates, without printing anything.
		File customTmplDir = getCustomTemplatesDir();
		File oldMailTmplDir = getOldMailTemplatesDir();
		if(customTmplDir.exists() && !oldMailTmplDir.exists()) {
			return true;
		}
		return false;
	}

	@Override
	public void printEverythingUpToDateMessage(Console console) {
		console.println("======== Already up-to-date for ver 3.6.0 ========");
	}
}
