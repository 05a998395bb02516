/*
 * Validates change bills on save or submit and reports errors against each bill. A BOM change bill
 * with no product entries, or one that fails the organisation permission check, stops at that
 * error. Otherwise every entry is checked in turn for its product and BOM type. Unless version
 * control is D, the entry also needs an existing BOM that passes checkExistsEcnBill, and entries
 * with version control B must each name a different product. Finally the BOM and route audit
 * status check runs over the whole bill.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.mmc.pdm.common.util.ECNUtil;

/**
 * @desc 工程变更单-单据保存校验插件
 *
 */
public class ECNNewSaveValidator extends ECNBaseValidatorPlugin {
	
	public static final String SAVE = "save";
	
	public static final String SUBMIT = "submit";
	
    @Override
    public void validate() {
    	
    	// Any other operation key passes with no checks at all.
    	String operate = getOperateKey();
    	
    	// 只处理【保存/提交】操作
		if (!SAVE.equals(operate) && !SUBMIT.equals(operate)) {
			return;
		}
		
		ExtendedDataEntity[] objs = getDataEntities();
		if (null == objs || objs.length == 0) {
			return;
		}
		
		for(ExtendedDataEntity obj : objs) {
			
			DynamicObject dObject = obj.getDataEntity();
			
			// Bills that isBomChange rejects are not validated here.
			if(!this.isBomChange(dObject)) {
				continue;
			}
			
			String billno = dObject.getString("billno");
			DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
			if (pentrys.isEmpty()) {
				this.addErrorMessage(obj, String.format(ResManager.loadKDString("变更单号%s的产品分录为空，不允许进行保存。", "ECNNewSaveValidator_1", 
						"mmc-pdm-opplugin", new Object[0]), billno));
				continue;
			}
			
			// 校验变更单的组织与数据权限
			String checkOrgMsg = checkOrgPermItem(dObject);
			if(!isNullString(checkOrgMsg)) {
				this.addErrorMessage(obj, checkOrgMsg);
				continue;
			}
			
			List<Integer> idxs = new ArrayList<Integer>(16);
			Map<String, Integer> check = new HashMap<String, Integer>(16);
			// flag turns false on any entry error. Errors are collected across all entries instead
			// of stopping at the first one, so one save can list every bad row.
			boolean flag = true;
			
			int pSize = pentrys.size();
			for (int i = 0; i < pSize; i++) {
				DynamicObject entry = pentrys.get(i);
				
				DynamicObject bom = entry.getDynamicObject("pentrybom");
				String versionCtr = entry.getString("entryversioncontrol");
				
				//产品
	            DynamicObject mater = getMaterialMasterObj(entry);
	            
	            // Called for every entry before its checks, so even an entry that later fails gets
	            // its default change type.
	            setDefaultEcoType(dObject, entry);
	            
	            if (mater == null) {
                    flag = false;
                    this.addErrorMessage(obj,
                        String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，产品编码不存在。",
                            "ECNNewSaveValidator_3", "mmc-pdm-opplugin", new Object[0]),
                            i + 1));
                } else {
                	DynamicObject bomType = entry.getDynamicObject("bomtype");
                    if (bomType == null) {
                        flag = false;
                        this.addErrorMessage(obj,
                            String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，BOM类型不存在。",
                                "ECNNewSaveValidator_4", "mmc-pdm-opplugin", new Object[0]),
                                i + 1));
                    } else {
                    	String pMaterPK = mater.getString("id");
                    	String materialNum = mater.getString("number");
                    	
                    	// Entries with version control D need no BOM, so they skip the BOM,
                    	// existing-change and duplicate-product checks.
                    	if(!"D".equals(versionCtr)) {
                    		Long pbomPK = ECNUtil.getDynamicObjectId(bom);
                    		if(pbomPK <= 0) {
                    			flag = false;
                    			this.addErrorMessage(obj,
                                        String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，BOM编码不存在。",
                                            "ECNNewSaveValidator_0", "mmc-pdm-opplugin", new Object[0]),
                                            i + 1));
                    		} else {
                    			//校验所有分录中是否存在生效已变更的BOM
                    			String chkExistsEcnMsg = this.checkExistsEcnBill(dObject, bom);
                    			if(!isNullString(chkExistsEcnMsg)) {
                    				this.setAddBillNoForContent(false);
                    				flag = false;
                                    this.addErrorMessage(obj, chkExistsEcnMsg);
                    			} else {
                    				if("B".equals(versionCtr)) {
                            			// 判断同一产品版本升级是否只针对一个产品
                            			String key = pMaterPK +  "+" + materialNum;
                            			Object value = check.get(key);
                            			if (value != null) {
                                            flag = false;
                                            this.addErrorMessage(obj,
                                                String.format(ResManager.loadKDString("第%1$s条产品分录、第%2$s条产品分录“%3$s”产品编码相同，不能同时进行顺延版本变更。",
                                                    "ECNNewSaveValidator_2", "mmc-pdm-opplugin", new Object[0]),
                                                    check.get(key), Integer.valueOf(i + 1), materialNum));
                                        } else {
                                            check.put(key, Integer.valueOf(i + 1));
                                            idxs.add(i);
                                        }
                            		}
                    			}
                    		}
                    	}
                    }
                }
			}
			
			// Runs even after entry errors, so one save can report both entry messages and status
			// messages. A null or empty message means the status check passed.
			String statusMsg = this.checkBomRtIsAuditStatus(dObject);
			if(statusMsg != null && !"".equals(statusMsg)) {
				this.addErrorMessage(obj, statusMsg);
			} else if (!idxs.isEmpty() && flag) {
			}
		}
    }
}
