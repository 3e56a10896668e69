package jp.co.fenritia.hibiki.smartdb.sanction.audit;

/**
 * 稟議監査のオペレーション定義
 */
public class SanctionAuditConstants {
    
    /**
     * 監査マップ名
     */
    public static final String AUDIT_MAP = "SanctionAuditMap";
    
    //稟議ルート設定_経路編集 SanRouteExp
    public static final String OPERATION_SAN_ROUTE_EXP 
        = "sanRouteExp";
    //稟議ルート設定_経路一覧
    public static final String OPERATION_SAN_ROUTE_HIE_LIST 
        = "sanRouteHieList";
    
    //稟議ルート設定_経路編集_保存
    public static final String OPERATION_SAN_ROUTE_HIE_SAVE  
        = "sanRouteHieSave";
    
    
    //所属・役職変更一覧 	GenChangeView
    public static final String OPERATION_GEN_CHANGE_VIEW   
        = "genChangeView";
    
    //所属・役職コピー 	    GenCopy
    public static final String OPERATION_GEN_COPY            
        = "genCopy";
    
    //設定確認（所属・役職コピー） 	ConfirmOperation
    public static final String OPERATION_SAN_CONFIRM_SAVE  
        = "sanConfirmSave";
    
    //稟議経路図	            SanProcessCreate
    public static final String OPERATION_SAN_PROCESS_CREATE  
        = "sanProcessCreate";
    
    //一覧（稟議経路図）	    SanProcessList
    public static final String OPERATION_SAN_PROCESS_LIST  
        = "sanProcessList";
    
    //稟議委任一覧	        SanDelegRouteHieList
    public static final String OPERATION_SAN_DELEG_ROUTE_HIE_LIST
        = "sanDelegRouteHieList";
    
    //稟議委任編集初期表示	SanDelegInit
    public static final String OPERATION_SAN_DELEG_INIT  
        = "sanDelegInit";
    
     //設定確認（稟議委任）	DelegConfirm
    public static final String OPERATION_SAN_DELEG_CONFIRM  
        = "sanDelegConfirm";
    
    
    //稟議経路進捗	        SanRouteProgress
    public static final String OPERATION_SAN_ROUTE_PROGRESS  
        = "sanRouteProgress";
    
    
    //一覧（稟議経路決定）	SanTemplateList
    public static final String OPERATION_SAN_TEMPLATE_LIST  
        = "sanTemplateList";
    
    //稟議経路決定	        SanTemplateInit
    public static final String OPERATION_SAN_TEMPLATE_INIT       
    ="sanTemplateInit";
}
