/*
 * Shared helpers for change-bill operation plugins, whose bills carry a header change type and a
 * "pentry" list of rows that point at ECO records. The change type picks the target: an empty type
 * or "A" means the BOM side (pdm_ecobom, ids in ecobomid, rows in "entry" plus copy rows in
 * "copentry"), and "B" means the route side (pdm_ecoroute, ids in ecorouteid, rows in
 * "processentry"). The helpers collect ECO ids from the rows, load those records, set status or
 * evaluation fields and save them. They can also run platform operations on the records and turn
 * the results into messages or a KDBizException. On unsubmit, the linked ECO records are set back
 * to status "A".
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 变更单基本操作插件
 */
public class ECNBaseOpPlugin extends AbstractOperationServicePlugIn
{
    private static final Log logger = LogFactory.getLog(ECNBaseOpPlugin.class);

    /**
     * 单据成功数量
     */
    public static final String SUCCESSFUL_COUNT = "successful_count";
    
    /**
     * 单据失败数量
     */
    public static final String FAILED_COUNT = "failed_count";
    
    /**
     *判断是否是物料变更单 
     * @param obj
     * @return boolean
     */
    public boolean isBomChange(DynamicObject obj){
        String changeType = obj.getString("changetype");
        // An empty or missing change type counts as a BOM change, so bills without a type follow
        // the pdm_ecobom path. Example: "" gives true, "A" gives true, "B" gives false.
        if(StringUtils.isEmpty(changeType) || "A".equals(changeType)){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     *判断是否是工艺路线变更单 
     * @param obj
     * @return boolean
     */
    public boolean isRouteChange(DynamicObject obj){
        String changeType = obj.getString("changetype");
        // Only "B" counts as a route change. A type that is not empty, "A" or "B" makes both
        // isBomChange and isRouteChange return false.
        if("B".equals(changeType)){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * 
     * 预处理属性字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        super.onPreparePropertys(e);
        // Registering these keys makes the framework load these fields onto the data entities, so
        // later events of the operation can read them.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("changetype");
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("errormsg");
        e.getFieldKeys().add("pentry.seq");
        e.getFieldKeys().add("pentry.entryversioncontrol");
        e.getFieldKeys().add("pentry.pentryvaliddate");
        e.getFieldKeys().add("pentry.pentryinvaliddate");
        e.getFieldKeys().add("pentry.proentrymaterial");
        e.getFieldKeys().add("pentry.proentrymaterialid");
        e.getFieldKeys().add("pentry.pentryexecmode");   
        e.getFieldKeys().add("pentry.pentryexecdate");
        e.getFieldKeys().add("pentry.pentryexecstatus");
        e.getFieldKeys().add("pentry.pentryreplaceno");
        e.getFieldKeys().add("pentry.pentryecreason");
        e.getFieldKeys().add("pentry.bomauxproperty");
        e.getFieldKeys().add("pentry.ecotype");
    }

    /**
     * after事物执行方法
     */
    @Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    	String key = e.getOperationKey();
    	//反提交的时候，需要将关联的ECOBOM和ECOROUTE状态改为暂存。
    	if("unsubmit".equals(key)){
    		List<Long> listBom = new ArrayList<Long>(16);
            List<Long> listRoute = new ArrayList<Long>(16);
	    	for (DynamicObject data : e.getDataEntities())
	    	{
	    	    // Both flags are worked out for each bill, so one batch can mix BOM and route
	    	    // bills, and each bill feeds its own id list.
	    	    boolean isBomChange = isBomChange(data);
	    	    boolean isRouteChange = isRouteChange(data);
				DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
	            for (DynamicObject pentry : pentrys)
	            {
	                if(isBomChange){
	                    String ecobomid = pentry.getString("ecobomid");
	                    // The id is read as a string and parsed with Long.parseLong, which throws
	                    // NumberFormatException on a non-numeric value and stops the whole loop.
	                    listBom.add(Long.parseLong(ecobomid));
	                }
                    if(isRouteChange){
                        String ecorouteid = pentry.getString("ecorouteid");
                        listRoute.add(Long.parseLong(ecorouteid));
                    }
	            }
	    	}
	    	// Both updates run after the loop, each with one load and one save for the whole
	    	// batch; setStatus skips an empty list.
	    	setStatus(listBom,"pdm_ecobom","A");
	    	setStatus(listRoute,"pdm_ecoroute","A");
    	}
    }
    
    /**
     * 根据传入的数据对象集合，更新数据对象的状态
     * @param idList   数据id集合
     * @param entityNumber  数据表编码
     * @param status 待更新的数据状态
     */
    public void setStatus(List<Long> idList,String entityNumber,String status){
        // Nothing is loaded or saved when PlatformUtils.isNullList reports the list as empty. Only
        // id and status are loaded, and every record found gets the new status. Ids with no record
        // are simply missing from the loaded array.
        if(!PlatformUtils.isNullList(idList)){
            QFilter qfilter=new QFilter("id","in",idList);
            DynamicObject[] col = BusinessDataServiceHelper.load(entityNumber, "id,status",
                    new QFilter[]{qfilter});
            for (DynamicObject sub : col)
            {
                sub.set("status", status);
            }
            SaveServiceHelper.save(col);
        }
    }
    

    /**
     * 获取记录对象下所有分录的ECOBOM对象ID,包含BOM变更信息和工艺变更信息
     * @param dObject
     * @return 返回ECOBOM对象Id
     */
    public Set<Long> getAllEcoObjIds(DynamicObject dObject)
    {
        Set<Long>  idSet = new HashSet<>(16);

        DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
        boolean isBomChange = isBomChange(dObject);
        // Rows without an ecotype are skipped. The set removes duplicates, so two rows pointing at
        // the same ECO give one id. The bill's type picks ecobomid for a BOM change and ecorouteid
        // for any other type.
        for (DynamicObject obj : pentrys)
        {
            DynamicObject ecoType = obj.getDynamicObject("ecotype");
            if (ecoType == null)
            {
                continue;
            }
            Long ecoBomId = isBomChange?obj.getLong("ecobomid"):obj.getLong("ecorouteid");
            idSet.add(ecoBomId);
        }

        return idSet;
    }
    
    /**
     * 获取记录对象下所有分录的版本控制为初始版本的ECOBOM的ID集合
     * @param dObject
     * @return 返回ECOBOM对象Id
     */
    public Set<Long> getAllInitVersionEcoObjIds(DynamicObject dObject)
    {
        Set<Long> idSet = new HashSet<>(16);

        DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
        boolean isBomChange = isBomChange(dObject);
        for (DynamicObject obj : pentrys)
        {
            String controlVersion =obj.getString("entryversioncontrol");
            // Only rows whose version control is "D" are kept, and ecotype is not checked here.
            // Example: rows with control "D", "A" and "D" pointing at ECO 10, 11 and 10 give {10}.
            if(!"D".equals(controlVersion)){
                continue;
            }
            Long ecoBomId = isBomChange?obj.getLong("ecobomid"):obj.getLong("ecorouteid");
            idSet.add(ecoBomId);
        }

        return idSet;
    }

    /**
     * 根据物料变更单或工艺变更单对象获得在变更流程启动前产生的ECO对象的表名
     * @param dObject
     * @return 返回生成表名
     */
    public String getEcoEntityNumber(DynamicObject dObject){
        // Only "B" maps to pdm_ecoroute; any other type, including an empty one, maps to
        // pdm_ecobom.
        return  isRouteChange(dObject)? "pdm_ecoroute":"pdm_ecobom";
    }
    
    /**
     * 根据物料变更单或工艺变更单对象获得在变更流程启动前产生的ECO对象的动态对象
     * @param dObject
     * @return 返回生成的ECO的动态对象
     */
    public DynamicObject getEcoEntityDynamicObject(DynamicObject dObject){
       // Creates a blank object only to get the entity's type, which auditInitVersionEcoObj passes
       // to the load by primary key.
       return BusinessDataServiceHelper.newDynamicObject(getEcoEntityNumber(dObject));
    }
    
    /**
     * 审核版本控制为"初始版本"的ECOBOM
     * @param dObject
     */
    public void auditInitVersionEcoObj(DynamicObject dObject)
    {
        Set<Long> ecoBomIdSet = this.getAllInitVersionEcoObjIds(dObject);
        if (!PlatformUtils.isNullSet(ecoBomIdSet))
        {
            DynamicObject ecoDynamicObject = getEcoEntityDynamicObject(dObject);
            String ecoEntityNumber = getEcoEntityNumber(dObject);
            // Loads the full records by primary key, using the type taken from the blank object.
            DynamicObject[] col = BusinessDataServiceHelper.load(ecoBomIdSet.toArray(new Object[ecoBomIdSet.size()]), ecoDynamicObject.getDynamicObjectType());

            // Runs the platform "audit" operation with a null option, not the flags built by
            // getOperateOption.
            OperationResult result = OperationServiceHelper.executeOperate("audit" , ecoEntityNumber, col, null);

            List<IOperateInfo> subInfoList = result.getAllErrorOrValidateInfo();
            // Only the first error or validation entry goes into the message. The throw aborts the
            // caller, and in ECNNewAuditOp that marks the bill's own transaction for rollback.
            if (!subInfoList.isEmpty())
            {
                String msg = String.format(ResManager.loadKDString("审核ECOBOM发生错误：%1$s","ECNBaseOpPlugin_0", "mmc-pdm-opplugin", new Object[0]),subInfoList.get(0).toString());
                throw new KDBizException(new ErrorCode("pdm-bom-eco", msg));
            }
        }
    }

    /**
     * 根据变更单分录信息更新ecobom分录信息
     * 
     * @param dObject
     */
    public void updateEstimateStatus(DynamicObject dObject)
    {
        DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
        List<Long> evaluatedIds = new ArrayList<Long>(16);
        List<Long> resetIds = new ArrayList<Long>(16);
        boolean isRouteChange = isRouteChange(dObject);
        for (DynamicObject obj : pentrys)
        {
            DynamicObject ecoType = obj.getDynamicObject("ecotype");
            if (ecoType == null)
            {
                continue;
            }
            String ecoTypeStatusType = ecoType.getString("statustype");
            // Rows with no ecotype, or with a null or empty statustype, leave their ECO unchanged.
            if (ecoTypeStatusType == null || "".equals(ecoTypeStatusType))
            {
                continue;
            }
            // Here the id column is chosen by isRouteChange, so only type "B" reads ecorouteid.
            Long ecoBomId = isRouteChange?obj.getLong("ecorouteid"):obj.getLong("ecobomid");
            // A statustype of "A" moves the ECO to evaluation status "C" with an automatic remark;
            // any other non-blank value resets it to "A" with an empty remark. Example: a row with
            // "A" for ECO 5 and one with "B" for ECO 6 lead to updateEcoBomEntry([5], remark, "C")
            // and updateEcoBomEntry([6], "", "A").
            if ("A".equals(ecoTypeStatusType))
            {
                evaluatedIds.add(ecoBomId);
            }
            else
            {
                resetIds.add(ecoBomId);
            }
        }
        if (!evaluatedIds.isEmpty())
        {
            String esremark =ResManager.loadKDString("变更单审核时依据变更类型自动完成评估。","ECNBaseOpPlugin_1", "mmc-pdm-opplugin", new Object[0]);
            // The entity number comes from the same change type, which keeps the entity and the id
            // column matched.
            this.updateEcoBomEntry(evaluatedIds, esremark, "C",getEcoEntityNumber(dObject));
        }
        if (!resetIds.isEmpty())
        {
            this.updateEcoBomEntry(resetIds, "", "A",getEcoEntityNumber(dObject));
        }
    }
    
    /**
     * 根据ECO实体设置获取分录实体
     * @param ecoEntity
     * @return entryEntity 分录标识
     */
    public String getEntryEntity(String ecoEntity){
        // Route ECOs keep their rows in "processentry"; every other entity number, including
        // pdm_ecobom, uses "entry".
        return "pdm_ecoroute".equals(ecoEntity)?"processentry":"entry";
    }

    /**
     * 更新ECO的评估信息
     * 
     * @param ecoBomIds
     * @param esremark
     * @param esstatus
     */
    private void updateEcoBomEntry(List<Long> ecoBomIds, String esremark, String esstatus,String entityNumber)
    {
        // The fields written below are the ones requested in the select list from
        // getEcoSelectProperties.
        QFilter qFilter = new QFilter("id", "in", ecoBomIds.toArray());
        String selectProperties = this.getEcoSelectProperties(entityNumber);
        DynamicObject[] col = BusinessDataServiceHelper.load(entityNumber, selectProperties,
                new QFilter[]{qFilter});
        // Every row of every loaded ECO gets the same status and remark; nothing is decided per
        // row.
        for (DynamicObject ecoBom : col)
        {
            //设置评估信息
            DynamicObjectCollection coll = ecoBom.getDynamicObjectCollection(getEntryEntity(entityNumber));
            int collSize = coll.size();
            for (int i = 0; i < collSize; i++)
            {
                DynamicObject ecoBomEntry = coll.get(i);
                ecoBomEntry.set("estimatestatus", esstatus);
                ecoBomEntry.set("esremark", esremark);
                Date acttime = ecoBomEntry.getDate("acttime");
                Date minacttime = ecoBomEntry.getDate("minacttime");
                // Afterwards minacttime equals acttime: it is written when it is missing or
                // differs. Example: with acttime T and minacttime null or some other time,
                // minacttime ends as T.
                if (minacttime == null || minacttime.compareTo(acttime) != 0)
                {
                    ecoBomEntry.set("minacttime", acttime);
                }
            }
            //设置副本评估信息
            if(isEcoBom(entityNumber)){
                DynamicObjectCollection copColl = ecoBom.getDynamicObjectCollection("copentry");
                collSize = copColl.size();
                for (int i = 0; i < collSize; i++)
                {
                    DynamicObject ecoBomCopEntry = copColl.get(i);
                    ecoBomCopEntry.set("copestimatestatus", esstatus);
                    ecoBomCopEntry.set("copesremark", esremark);
                }
            }
        }
        // All loaded records are written back in one update call.
        SaveServiceHelper.update(col);
    }

    /**
     * 获取ECO选择字段
     * @param entityNumber
     * @return 返回ECO选择字段
     */
    private String getEcoSelectProperties(String entityNumber){
        // Builds a comma-separated select list. Example: "pdm_ecoroute" gives
        // "id,processentry,processentry.estimatestatus,processentry.esremark,processentry.acttime,processentry.minacttime".
        // For "pdm_ecobom" the prefix is "entry" instead, and four copentry fields follow.
        String entry = getEntryEntity(entityNumber);
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",").append(entry);
        sb.append(",").append(entry).append(".").append("estimatestatus");
        sb.append(",").append(entry).append(".").append("esremark");
        sb.append(",").append(entry).append(".").append("acttime");
        sb.append(",").append(entry).append(".").append("minacttime");
        if(isEcoBom(entityNumber)){
            sb.append(",copentry");
            sb.append(",copentry.copestimatestatus");
            sb.append(",copentry.copesremark");
            sb.append(",copentry.copacttime");
        }
        return sb.toString();
    }
    
    /**
     * 判断是否为ECOBOM
     * @param entityNumber
     * @return
     */
    private boolean isEcoBom(String entityNumber){
        // This comparison ignores case, while getEntryEntity matches "pdm_ecoroute" exactly.
        return "pdm_ecobom".equalsIgnoreCase(entityNumber);
    }

    /**
     * 批量获取变更单分录下所有ECO对象ID
     * @param datas
     * @param isRouteChange 是否是工艺变更
     * @return 返回ECOBOM对象Id
     */
    public Set<Long> getAllEcoObjIds(DynamicObject[] datas,boolean isRouteChange)
    {
        Set<Long> idSet = new HashSet<>(16);

        for (DynamicObject dObject : datas)
        {
            DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
            for (DynamicObject obj : pentrys)
            {
                // The caller picks the id column. Null and zero ids are dropped, there is no
                // ecotype filter, and the ids from all bills merge into one set.
                Long ecoBomId = isRouteChange?obj.getLong("ecorouteid"):obj.getLong("ecobomid");
                if (ecoBomId != null && !ecoBomId.equals(0L))
                {
                    idSet.add(ecoBomId);
                }
            }
        }
        return idSet;
    }

    /**
     * 获得操作选项
     * @return OperateOption
     */
    public OperateOption getOperateOption()
    {
        // All four variables are set to the string "true" on a new option used by execOperate.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        operateOption.setVariableValue("needlog", String.valueOf(true));
        return operateOption;
    }
    
    /**
     * 执行操作
     * @param idSet   ECO对象
     * @param entityName   实体名称
     * @param operKey     操作键
     * @return 返回操作结果错误提示信息
     */
    public String execOperate(Set<Long> idSet,String entityName,String operKey)
    {
        // Runs operKey on all ids in one call, and PlatformUtils.getErrorMsg turns the result into
        // the returned message.
        OperationResult operationResult = OperationServiceHelper.executeOperate(operKey,entityName, idSet.toArray(),
                getOperateOption());
        return PlatformUtils.getErrorMsg(operationResult);
    }
    
    /**
     * 批量获取ECOBOM数据
     * @param ecoBomIdSet
     * @return 
     */
    public Map<Long, DynamicObject> getEcoBomDatas(Set<Long> ecoBomIdSet){
        // Returns a new empty map, not null, both for an empty id set and when nothing loads, so
        // callers can look up ids without a null check.
        if(PlatformUtils.isNullSet(ecoBomIdSet)){
            return new HashMap<Long, DynamicObject>(16);
        }
        String selectProperties = EcoUtils.getEcoBomSic();
        DynamicObject[] datas =  BusinessDataServiceHelper.load("pdm_ecobom",selectProperties, new QFilter[]{new QFilter("id","in",ecoBomIdSet)});
        if(datas==null || datas.length<1){
            return new HashMap<Long, DynamicObject>(16);
        } else{
            Map<Long, DynamicObject> map=new HashMap<Long, DynamicObject>(16);
            for (DynamicObject dy : datas)
            {
                // Each loaded record is keyed by its own id, using the select list from
                // EcoUtils.getEcoBomSic.
                map.put(dy.getLong("id"), dy);
            }
            return map;
        }
    }
    
    /**
     * 抛出审核报错错误信息
     * @param errorMap
     */
    public void throwAduitErrorMsg(Map<String, String> errorMap) {
    	// With a null or empty map the method returns without throwing.
    	if (errorMap == null || errorMap.isEmpty()) {
            return;
        }
    	
    	String successCount = errorMap.get(SUCCESSFUL_COUNT);
    	String failedCount = errorMap.get(FAILED_COUNT);
    	
		StringBuilder sb = new StringBuilder();
		// Bill entries are joined as "billno:message" with no separator between them, and the two
		// count keys are skipped.
		for (Map.Entry<String, String> entrys : errorMap.entrySet()) {
			String billno = entrys.getKey();
			if (SUCCESSFUL_COUNT.equals(billno) || FAILED_COUNT.equals(billno)) {
				continue;
			}
			sb.append(billno).append(":").append(entrys.getValue());
		}
		
		// Throws only when at least one bill message was added. Example: {successful_count: "2",
		// failed_count: "1", ECN001: "x"} builds "ECN001:x", and the exception reports 2 succeeded
		// and 1 failed with that text.
		if (sb.length() > 1) {
			throw new KDBizException(String.format(ResManager.loadKDString(
					"变更已完成，成功%1$s条，失败%2$s条：%3$s", "ECNNewAuditOp_1", "mmc-pdm-opplugin", new Object[0]),
					successCount, failedCount, sb));
		}
    }
}
