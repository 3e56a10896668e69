package jp.co.fenritia.hibiki.audit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.audit.AuditBean.OperationResult;
import jp.co.fenritia.hibiki.audit.AuditConfig.AuditField;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;

import org.apache.commons.lang.StringUtils;

public class AuditUtil {

    private static AuditLoggerFilter auditFilter = null;

    public static void setAuditValueToRequest(HttpServletRequest request,
            String field, Object value, String module) {
        if (auditFilter != null) {
            setAuditValueToRequest(request, "AuditMap", field, value, module);
        }
    }

    public static void removeAuditFieldFromRequest(HttpServletRequest request,
            AuditField field, String module) {
        if (auditFilter != null) {
            removeAuditFieldFromRequest(request, "AuditMap", field,
                    module);
        }
    }

    public static String[] getStringArray(String str) {
        str = bigTrim(str);
        if (str == null || StringUtils.isEmpty(str)) {
            return null;
        }
        // split on commas and whitespace characters
        return StringUtils.split(str, ", \t\n\u000B\f\r");
    }

    public static void setAuditValueToRequest(HttpServletRequest request,
            AuditField field, Object value, String module) {
        if (auditFilter != null) {
            setAuditValueToRequest(request, field.name(), value, module);
        }
    }

    public static void setAuditValueToRequest(HttpServletRequest request,
            String reqVarName, String field, Object value, String module) {
        if(auditFilter == null) {return;}
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> auditMap = (Map<String, Map<String, Object>>) request
                .getAttribute(reqVarName);
        if (auditMap == null) {
            auditMap = new HashMap<String, Map<String, Object>>();
        }
        Map<String, Object> mapPerModule = auditMap.get(module);
        if (mapPerModule == null) {
            mapPerModule =  new HashMap<String, Object>();
        }
        mapPerModule.put(field, value);
        auditMap.put(module, mapPerModule);
        request.setAttribute(reqVarName, auditMap);
    }

    public static void removeAuditFieldFromRequest(HttpServletRequest request,
            String reqVarName, AuditField field, String module) {
        if(auditFilter == null) {return;}
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> auditMap = (Map<String, Map<String, Object>>) request
                .getAttribute(reqVarName);
        if (auditMap == null) {
            return ;
        }
        Map<String, Object> mapPerModule = auditMap.get(module);
        if (mapPerModule == null) {
            return ;
        }
        mapPerModule.remove(field.name());
    }

    public static void setAuditValueToRequest(HttpServletRequest request,
            String reqVarName, AuditField field, Object value, String module) {
        if (auditFilter != null) {
            setAuditValueToRequest(request, reqVarName, field.name(), value,
                    module);
        }
    }

    public static Map<String, Object> getModuleAuditMapFromRequest(
            ServletRequest request, String module) {
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> auditMap = (Map<String, Map<String, Object>>) request
                .getAttribute("AuditMap");
        if (auditMap == null)
            return null;
        return auditMap.get(module);
    }

    public static Map<String, Map<String, Object>> getAuditMapFromRequest(
            ServletRequest request) {
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> auditMap = (Map<String, Map<String, Object>>) request
                .getAttribute("AuditMap");
        return auditMap;
    }

    public static List<String> getModuleList(ServletRequest request) {
        List<String> list = new ArrayList<String>();
        Map<String, Map<String, Object>> auditMap = getAuditMapFromRequest(request);
        if (auditMap == null)
            return list;
        Iterator<String> ite = auditMap.keySet().iterator();
        while (ite.hasNext()) {
            list.add(ite.next());
        }
        return list;
    }

    public static Object getAuditValueFromRequest(ServletRequest request,
            String reqVarName, String module) {
        Map<String, Object> moduleMap = getModuleAuditMapFromRequest(request,
                module);
        return moduleMap == null ? null : moduleMap.get(reqVarName);
    }

    private static Object getValueFromModuleMap(Map<String, Object> moduleMap,
            String reqVarName) {
        return moduleMap == null ? null : moduleMap.get(reqVarName);
    }

    public static String[] dataRecordSetToTargets(DataRecordSet recordSet) {
        if (recordSet == null) {
            return null;
        }
        String[] ids = new String[recordSet.size()];
        int i = 0;
        for (DataRecord dataRecord : recordSet) {
            ids[i++] = String.valueOf(dataRecord.getRecordId());
        }
        return ids;
    }

    public static String[] dataRecordSetToTargets(List<Long> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        String[] ids = new String[list.size()];
        int i = 0;
        for (Long l : list) {
            ids[i++] = String.valueOf(l);
        }
        return ids;
    }

    public static String[] dataRecordListToTargets(
            List<DataRecord> dataRecordList) {
        if (dataRecordList == null) {
            return null;
        }

        String[] ids = new String[dataRecordList.size()];
        for (int i = 0; i < dataRecordList.size(); i++) {
            ids[i] = String.valueOf(dataRecordList.get(i).getRecordId());
        }
        return ids;
    }

    public static String bigTrim(String str) {
        String rtn = null;
        if (str != null) {
            rtn = str.replaceAll("^\\s", "").replaceAll("\\s$", "");
        }
        return StringUtils.trimToNull(rtn);
    }

    public static boolean isDocListDetails(String module) {
        if (auditFilter == null) {
            return false;
        }
        AuditConfig auditConfig = auditFilter.getAuditConfig(module);
        if (auditConfig != null) {
            if (!auditConfig.isDocListDetails()) {
                return false;
            }
        }
        return true;
    }

    public static boolean isBinderListDetails(String module) {
        if (auditFilter == null) {
            return false;
        }
        AuditConfig auditConfig = auditFilter.getAuditConfig(module);
        if (auditConfig != null) {
            if (!auditConfig.isBinderListDetails()) {
                return false;
            }
        }
        return true;
    }

    public static boolean isProcListDetails(String module) {
        if (auditFilter == null) {
            return false;
        }
        AuditConfig auditConfig = auditFilter.getAuditConfig(module);
        if (auditConfig != null) {
            if (!auditConfig.isProcListDetails()) {
                return false;
            }
        }
        return true;
    }

    public static boolean isCsvExpDetails(String module) {
        if (auditFilter == null) {
            return false;
        }
        AuditConfig auditConfig = auditFilter.getAuditConfig(module);
        if (auditConfig != null) {
            if (!auditConfig.isCsvExpDetails()) {
                return false;
            }
        }
        return true;
    }

    public static boolean isCsvImpDetails(String module) {
        if (auditFilter == null) {
            return false;
        }
        AuditConfig auditConfig = auditFilter.getAuditConfig(module);
        if (auditConfig != null) {
            if (!auditConfig.isCsvImpDetails()) {
                return false;
            }
        }
        return true;
    }

    public static void setFilter(AuditLoggerFilter f) {
        auditFilter = f;
    }

    public static void logWithoutReq(Account account,
            Map<String, Object> map, String module) {
        if (auditFilter != null) {
            AuditBean audit = createAuditBean(map, module, account,
                    auditFilter.getAuditConfig(module));
            logWithoutReq(audit);
        }
    }

    public static boolean isLogEnabled() {
        return auditFilter != null && auditFilter.isEnabled();
    }

    static AuditBean createAuditBean(Map<String, Object> moduleMap,
            String module, Account account, AuditConfig config) {
        AuditBean audit = new AuditBean();

        if (module != null) {
            audit.setModule(module);
        }

        if(account != null) {
            audit.setWho(account);
        }

        String when = (String) getValueFromModuleMap(moduleMap,
                AuditField.when.name());
        if (when != null) {
            audit.setWhen(when);
        }

        String where = (String) getValueFromModuleMap(moduleMap,
                AuditField.where.name());
        if (where != null) {
            audit.setWhere(where);
        }

        String who = (String) getValueFromModuleMap(moduleMap,
            AuditField.who.name());
        if (who != null && audit.getWho() == null) {
            audit.setWho(who);
        }

        String operation = (String) getValueFromModuleMap(moduleMap,
                AuditField.operation.name());
        if (operation != null) {
            audit.setOperation(operation);
        }

        String objective = (String) getValueFromModuleMap(moduleMap,
                AuditField.objective.name());
        if (objective != null) {
            audit.setObjective(objective);
        }

        String target = (String) getValueFromModuleMap(moduleMap,
                AuditField.target.name());
        if (target != null) {
            audit.setTarget(target);
        }

        String[] targets = (String[]) getValueFromModuleMap(moduleMap,
                AuditField.targets.name());
        if (targets != null) {
            audit.setTargets(targets);
        }

        String view = (String) getValueFromModuleMap(moduleMap,
                AuditField.view.name());
        if (view != null) {
            audit.setView(view);
        }

        String method = (String) getValueFromModuleMap(moduleMap,
                AuditField.method.name());
        if (method != null) {
            audit.setMethod(method);
        }

        Object result = getValueFromModuleMap(moduleMap,
                AuditField.result.name());
        if (result != null) {
            if (result instanceof OperationResult) {
                audit.setResult((OperationResult) result);
            } else {
                audit.setResult(result.toString());
            }
        }

        String revision = (String) getValueFromModuleMap(moduleMap,
                AuditField.revision.name());
        if (revision != null) {
            audit.setRevision(revision);
        }

        String digest = (String) getValueFromModuleMap(moduleMap,
                AuditField.digest.name());
        if (digest != null) {
            audit.setDigest(digest);
        }

        Exception exception = (Exception) getValueFromModuleMap(
                moduleMap, AuditField.exception.name());
        if (exception != null) {
            audit.setException(exception);
        }

        if (config != null && config.getOptionalFields() != null) {
            for (String optionalField : config.getOptionalFields()) {
                String value = (String) getValueFromModuleMap(moduleMap,
                        optionalField);
                if(value != null){
                    audit.setOption(optionalField, value);
                }
            }
        }

        if (config != null && config.getDateFormat() != null) {
            try {
                audit.setDateFormat(new SimpleDateFormat(config.getDateFormat()));
            } catch (IllegalArgumentException e) {
            }
        }

        return audit;
    }

    public static void logWithoutReq(AuditBean auditBean) {
        if (auditFilter != null) {
            auditFilter.checkAndLogAudit(auditBean);
        }
    }

    public static AuditConfig getAuditConfig(AuditBean auditBean) {
        if (auditFilter != null) {
            return auditBean.getModule() != null ? auditFilter
                    .getAuditConfig(auditBean.getModule()) : null;
        } else {
            return null;
        }
    }
}
