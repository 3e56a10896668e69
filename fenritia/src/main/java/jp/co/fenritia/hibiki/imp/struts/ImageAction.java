package jp.co.fenritia.hibiki.imp.struts;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.hibiki.imp.app.AppAuthorityChecker;
import jp.co.fenritia.hibiki.imp.app.AppDefinition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImageAction extends HibikiDispatchAction {

	private static final Log log = LogFactory.getLog(ImageAction.class);

	@Override
	public String defaultFunctionName() {
		return "download";
	}

	public ActionForward download(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String dataDirectory = Application.getHibikiApplication()
				.getDataDirectory();
		String[] arr;
		int id;
		File baseDir;
		File f;
		ImageForm actionForm = (ImageForm) form;
		// StringUtils.split drops empty tokens, so "imp//12/a.png" still yields three parts.
		// Anything other than exactly imp, an integer id and a single file name is rejected; for
		// example, "imp/12/sub/a.png" has four parts.
		arr = StringUtils.split(actionForm.getFname(), "/");
		if (arr == null || arr.length != 3 || !"imp".equals(arr[0])
				|| !StringUtil.isIntegerString(arr[1])) {
			log.info("not supported image filename: " + actionForm.getFname());
			return null;
		}
		id = Integer.parseInt(arr[1]);

		Account account = SessionValidator.getRequestAccount();
		AppDefinition appDef = IMP.getInstance().getAppManager()
				.loadDefinition(id);
		AppAuthorityChecker checker = IMP.getInstance().getAppManager()
				.createAppAuthorityChecker(appDef, account);
		// Authority is checked before any file path is built, so a denied account never causes a
		// file system lookup.
		if (!checker.isViewable()) {
			log.info(String
					.format("Image data download denied . No viewAuthority for IMP. appId %d, account %s",
							id, account.toString()));
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}

		baseDir = new File(dataDirectory, IMP.getInstance().getAppManager()
				.getBaseDirectory(id));
		f = new File(baseDir, arr[2]);
		// The file's canonical parent must be the base directory itself. For example, a name of
		// ".." resolves to the base directory's parent and is rejected with a null forward.
		if (!baseDir.getCanonicalFile().equals(
				f.getCanonicalFile().getParentFile())) {
			log.info("not supported image filename: " + actionForm.getFname());
			return null;
		}

		TargetFile targetFile = new TargetFile();
		targetFile.setRepositoryFileId(f.getAbsolutePath());
		// 入っているものはそのまま入れる
		if (appDef.getImageData() != null) {
			targetFile.setOriginalFilename(appDef.getImageData()
					.getClientFilename());
		}

		request.setAttribute("targetFile", targetFile);
		request.setAttribute("isOctetStream", Boolean.FALSE);
		return mapping.findForward("download");
	}
}
