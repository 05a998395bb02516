/*
 * Validates engineering change bills when they are submitted, then submits the engineering change
 * BOMs of the bills that passed. validate walks each BOM-change bill's product rows and checks
 * each row's header fields and its component rows inline. It then checks each row's groups with
 * groupNoValidate and its co-product rows with copEntryValidate, adding errors to the bill instead
 * of stopping. Reference numbers are collected across all bills into shared sets and maps and
 * checked once by refNoValidate after the loop. After that, getErrorPkSet reads every error
 * recorded so far, so pentrySubmit runs only for bills that have none.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.business.ecoplatform.EcoCopUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.enums.ECOEntryModeEnum;
import kd.mmc.pdm.common.helper.BomMaterialAuxPropHelper;
import kd.mmc.pdm.common.util.BOMVersionUtil;
import kd.mmc.pdm.common.util.ECNNewUtil;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 工程变更-产品分录提交校验：判断所有的组件分录
 */
public class ECNNewSubmitValidator extends ECNBaseValidatorPlugin {

    /**
     * Problems are reported through addErrorMessage rather than thrown, so one bill can collect
     * many messages. Most checks end with continue, which skips only the remaining checks of that
     * row. Failures at the engineering change BOM stage use break instead: they abandon the bill's
     * remaining product rows, while the bill-level checks after the row loop still run.
     */
    @Override
    public void validate() {

        // Any other operation key returns at once, so neither the checks nor the BOM submission at
        // the end run for it.
        String operate = this.getOperateKey();
        if (!"submit".equals(operate)) {
            // 只判断提交
            return;
        }
        ExtendedDataEntity[] objs = this.getDataEntities();
        // sd keeps only the calendar day and sdf keeps the time to the second. Their zero-padded,
        // fixed-width output makes String.compareTo order values by time. Both are local to this
        // call, so no SimpleDateFormat instance is shared.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Holds the reference numbers of component rows whose estimate status is not C, across
        // every bill in this call. refNoSetA and refNoSetB split the same numbers by whether that
        // status is B, and refNoValidate queries each group separately.
        Set<String> refNoSet = new HashSet<>(16);
        Set<String> refNoSetA = new HashSet<>(16);
        Set<String> refNoSetB = new HashSet<>(16);
        // Shared by all bills, so two ticked reference key rows with the same reference number
        // clash even when they sit in different bills.
        Set<String> refNoRepeatSet = new HashSet<>(16);
        // Maps each non-blank reference number to the bill it was last seen in. A later bill
        // overwrites an earlier one, and refNoValidate attaches its messages to the bill stored
        // here.
        Map<String, ExtendedDataEntity> refNoRowMap = new HashMap<String, ExtendedDataEntity>(16);
        // Maps a reference number to engineering change BOM id and then to change type id. A pair
        // is stored only after the number's existing type matched, so within one call all values
        // under one number are equal and reading the first one is enough.
        Map<String, Map<Long, Long>> refNoEcoTypeMap = new HashMap<String, Map<Long, Long>>(16);
        // Read once for the whole batch. When on, the component act time errors are waived for
        // rows that already have a continuous breakpoint bill, and the pending-bill check after
        // the row loop is skipped.
        boolean isOpenCP = PdmParamSetHelper.getBooleanParamValue("ECNOpeContinuesPoint");
        // All engineering change BOMs of the batch are loaded up front, so each product row looks
        // its BOM up by ecobomid. The same id set goes to refNoValidate so the other-BOM lookup
        // can tell this batch's BOMs apart.
        Set<Long> ecoBomIdSet = getEcoBomIdSet(objs);
        Map<Long, DynamicObject> ecoBomDataMap = getEcoBomDatas(ecoBomIdSet);// 工程变更BOM数据
        for (ExtendedDataEntity obj : objs) {
            DynamicObject dObject = obj.getDataEntity();
            // Bills that isBomChange rejects get no checks here and are skipped again by the
            // submit pass at the end.
            if (!isBomChange(dObject)) {
                continue;
            }
            // Product rows are numbered i + 1 in every message, so the first row reads as 1.
            DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");// 产品分录
            String billNo = dObject.getString("billno");
            if (pentrys.isEmpty()) {
                this.addErrorMessage(obj,
                    String.format(ResManager.loadKDString("变更单号%s的产品分录为空，不允许变更。", "ECNNewSubmitValidator_21",
                        "mmc-pdm-opplugin", new Object[0]), billNo));
                continue;
            }
            // 校验组织权限
            String checkOrgMsg = checkOrgPermItem(dObject);
            // A non-empty message from checkOrgPermItem ends the whole bill before any of its
            // product rows is examined, including the bill-level checks after the loop.
            if (!isNullString(checkOrgMsg)) {
                this.addErrorMessage(obj, checkOrgMsg);
                continue;
            }
            // Per-bill state. check maps a material key to the 1-based row that first used it with
            // version control B. judgeSame holds material and new-version pairs of initial-version
            // rows. The two group sets hold group numbers seen and group numbers that have a key
            // row. bomEntryIdSet gathers original BOM entry ids for the pending-bill query.
            Map<String, Integer> check = new HashMap<String, Integer>(16);
            Set<String> judgeSame = new HashSet<>(16);
            Set<String> chkHasKeyGroupNoAllSet = new HashSet<String>(16);
            Set<String> chkHasKeyGroupNoSet = new HashSet<String>(16);
            Set<Long> bomEntryIdSet = new HashSet<Long>(16);
            int pentrySize = pentrys.size();
            DynamicObject org = dObject.getDynamicObject("org");
            for (int i = 0; i < pentrySize; i++) {
                DynamicObject entry = pentrys.get(i);
                DynamicObject bom = entry.getDynamicObject("pentrybom");// BOM
                DynamicObject bomType = entry.getDynamicObject("bomtype");// BOM类型
                String versionCtr = entry.getString("entryversioncontrol");//版本控制
                // The BOM may be missing only when version control is D, the initial version.
                // Every other mode works on an existing BOM and needs it.
                if (!"D".equals(versionCtr) && bom == null) {
                    this.addErrorMessage(obj,
                        String.format(
                            ResManager.loadKDString("第%s条产品分录，数据校验出错，BOM编码不存在。", "ECNNewSubmitValidator_22",
                                "mmc-pdm-opplugin", new Object[0]),
                            i + 1));
                    continue;
                }
                // 产品编码：有可能 只选了物料，没有选物料生产信息
                DynamicObject product = entry.getDynamicObject("proentrymaterial");// 产品编码，为了判断是否是可主产品
                DynamicObject mater = entry.getDynamicObject("proentrymaterialid");// 物料编码

                // 产品编码、物料编码不能同时为空
                if (null == product && null == mater) {
                    this.addErrorMessage(obj, String
                        .format(ResManager.loadKDString("%1$s：第%2$s条产品分录未录入物料信息。",
                            "ECNNewSubmitValidator_23", "mmc-pdm-opplugin", new Object[0]), billNo, i + 1));
                    continue;
                }
                // 物料编码为空时，取产品编码对应的物料
                if (mater == null && product != null) {
                    // When only the product was picked, its masterid supplies the material, so the
                    // later checks that read mater still run.
                    mater = product.getDynamicObject("masterid");
                }

                // BOM类型必填
                if (null == bomType) {
                    this.addErrorMessage(obj,
                        String.format(ResManager.loadKDString("第%s条产品分录，BOM类型必录。", "ECNNewSubmitValidator_54",
                            "mmc-pdm-opplugin", new Object[0]), i + 1));
                    continue;
                }

                // BOM类型与BOM对应的类型一致
                if (null != bom) {
                    // Compares the primary key of the row's BOM type with the type stored on the
                    // chosen BOM. A row whose BOM was changed without its type being updated stops
                    // here.
                    if (!bomType.getPkValue().equals(bom.getDynamicObject("type").getPkValue())) {
                        this.addErrorMessage(obj,
                            String.format(
                                ResManager.loadKDString("第%s条产品分录，BOM类型与BOM对应的类型不一致。",
                                    "ECNNewSubmitValidator_75", "mmc-pdm-opplugin", new Object[0]),
                                i + 1));
                        continue;
                    }
                }

                // 当且仅当【版本控制】为初始版本时，类型的用途必须为制造。
                if ("D".equals(versionCtr) && !"A".equals(bomType.getString("purpose"))) {
                    // Reached only for D rows: an initial version needs a BOM type whose purpose
                    // is A. Rows with other version controls may use any purpose.
                    this.addErrorMessage(obj, String.format(
                        ResManager.loadKDString("第%s条产品分录，初始版本下BOM类型的用途不为【制造】， 不允许。",
                            "ECNNewSubmitValidator_55", "mmc-pdm-opplugin", new Object[0]),
                        i + 1));
                    continue;
                }
                // 产品编码为空时，根据物料编码查询物料生产信息，判断是否是可主产品
                if (product == null && isNeedMaterialMft(bomType)) {
                    // 通过物料编码、组织查询物料生产信息
                    DynamicObject mft = MaterialMftQueryHelper.getDataCacheByMaterial(mater, org);
                    // 是否可主产品
                    if (mft != null && mft.getBoolean("ismainproduct")) {
                        // Applies only when no product was picked and isNeedMaterialMft accepts
                        // the BOM type. The manufacturing info found for this material and org
                        // must be flagged as a main product. It is then written back into
                        // proentrymaterial, so the bill carries it from here on; a missing record
                        // or one without the flag is an error.
                        entry.set("proentrymaterial", mft);
                    } else {
                        this.addErrorMessage(obj, String.format(
                            ResManager.loadKDString(
                                "%1$s:第%2$s条产品分录的产品编码没有对应的物料生产信息，或者物料生产信息不是可主产品。",
                                "ECNNewSubmitValidator_93", "mmc-pdm-opplugin", new Object[0]),
                            billNo, i + 1));
                        continue;
                    }
                }

                // Every remaining row check sits inside this block, including the engineering
                // change BOM, component and co-product checks. A row whose material could not be
                // resolved therefore passes without any further message.
                if (null != mater) {
                    String pMaterPK = mater.getString("id");
                    // 物料编码
                    String materialNum = mater.getString("number");

                    // 生效日期必录
                    Date pentryvaliddate = entry.getDate("pentryvaliddate");
                    // The product row's valid date is required here because the B-row check
                    // further down compares it with the old version's effect date.
                    if (pentryvaliddate == null) {
                        this.addErrorMessage(obj,
                            String.format(
                                ResManager.loadKDString("第%s条产品分录数据校验出错，生效日期为空。",
                                    "ECNNewSubmitValidator_3", "mmc-pdm-opplugin", new Object[0]),
                                i + 1));
                        continue;
                    }

                    // 版本控制为C或初始版本且需要版本时，新版本必录
                    String entryversioncontrol = entry.getString("entryversioncontrol");
                    // 旧版本、新版本
                    DynamicObject pentryoldversion = entry.getDynamicObject("pentryoldversion");
                    DynamicObject pentrynewversion = entry.getDynamicObject("pentrynewversion");
                    // C and D rows need a new version only when BOMVersionUtil.isNeedVersion says
                    // so for this bill and row. B rows are handled separately below and always
                    // need one.
                    if (pentrynewversion == null && (entryversioncontrol.equals("C")
                        || entryversioncontrol.equals("D"))
                        && BOMVersionUtil.isNeedVersion(true, dObject, entry)) {
                        this.addErrorMessage(obj,
                            String.format(ResManager.loadKDString("第%s条产品分录，请填写新版本。",
                                "ECNNewSubmitValidator_4", "mmc-pdm-opplugin", new Object[0]), i + 1));
                        continue;
                    }

                    // 顺延版本：同一产品编码不能重复，且新版本必录
                    if (entryversioncontrol.equals("B")) {
                        // The key is material id plus number: id 100 with number M-01 gives
                        // "100+M-01". The first B row stores its row number. A second B row for
                        // the same material is reported with both row numbers, for example rows 2
                        // and 5.
                        String key = pMaterPK + "+" + materialNum;
                        Object value = check.get(key);
                        if (value != null) {
                            this.addErrorMessage(obj, String.format(
                                ResManager.loadKDString("第%1$s条产品分录、第%2$s条产品分录“%3$s”产品编码相同，不能同时进行顺延版本变更。",
                                    "ECNNewSubmitValidator_24", "mmc-pdm-opplugin", new Object[0]),
                                check.get(key), i + 1, materialNum));
                            continue;
                        }
                        check.put(key, i + 1);

                        // The duplicate check comes first, so a repeated B row that also lacks a
                        // new version reports only the duplicate.
                        if (pentrynewversion == null) {
                            this.addErrorMessage(obj,
                                String.format(
                                    ResManager.loadKDString("第%s条产品分录，请填写新版本。", "ECNNewSubmitValidator_4",
                                        "mmc-pdm-opplugin", new Object[0]),
                                    i + 1));
                            continue;
                        }
                    }
                    // 初始版本/顺延版本：启用辅助属性的，产品辅助属性必录
                    if ("D".equals(versionCtr) || "B".equals(versionCtr)) {
                        // Auxiliary properties are demanded only on rows that create or extend a
                        // version (D or B), and only when BomMaterialAuxPropHelper says the
                        // material requires them in the bill's org.
                        DynamicObject bomauxproperty = entry.getDynamicObject("bomauxproperty");// 产品辅助属性
                        boolean auxIsMustInput =
                            BomMaterialAuxPropHelper.isMustInput(mater.getLong("id"), org.getLong("id"));
                        if (auxIsMustInput && null == bomauxproperty) {
                            this.addErrorMessage(obj,
                                String.format(
                                    ResManager.loadKDString("第%s条产品分录，数据校验出错，辅助属性不存在,请填写。",
                                        "ECNNewSubmitValidator_25", "mmc-pdm-opplugin", new Object[0]),
                                    i + 1));
                            continue;

                        }
                    }
                    // 如果是初始版本，判断产品同一产品编码下,新版本必须是不同的版本号。
                    if ("D".equals(versionCtr) && (null != pentrynewversion)) {
                        // Set.add returns false on a repeat, so two D rows with the same material
                        // and the same new version are caught at the second one.
                        String materialVersionKey = mater.getPkValue() + "_" + pentrynewversion.getPkValue();
                        if (!judgeSame.add(materialVersionKey)) {
                            this.addErrorMessage(obj, String.format(
                                ResManager.loadKDString("第%s条产品分录，存在初始版本，产品编码，新版本相同的分录，请修改。",
                                    "ECNNewSubmitValidator_26", "mmc-pdm-opplugin", new Object[0]),
                                i + 1));
                            continue;
                        }
                    }
                    // 新版本的版本规则需与BOM类型的版本规则一致
                    DynamicObject bomTypeRule = BOMVersionUtil.getBomTypeDefVersionRule(bomType);
                    if (("B".equals(versionCtr) || "D".equals(versionCtr))
                        && pentrynewversion != null && null != bomType
                        && !BOMVersionUtil.checkIsSameRule(bomTypeRule, pentrynewversion)) {
                        DynamicObject versionRule = BOMVersionUtil.getVersionRule(pentrynewversion);
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                            "第%1$s条产品分录，新版本号对应的版本规则“%2$s”与BOM类型的版本规则“%3$s”不一致，请修改。",
                            "ECNNewSubmitValidator_101", "mmc-pdm-opplugin", new Object[0]), i + 1,
                            versionRule.getString("number"), bomTypeRule.getString("number")));
                        continue;
                    }
                    // BOM类型不允许版本同时有效时，生效时间需要大于老版本的生效时间
                    // (D初始版本除外)
                    if (null != bom && !"D".equals(versionCtr)) {
                        // Applies only to non-D rows with an old version, when the BOM type's
                        // isversionvalid flag is off and the row uses B. The new valid date may
                        // not be earlier than the old version's effect date. Equal times pass,
                        // since only a negative compareTo is an error, and the comparison stops at
                        // seconds.
                        DynamicObject bomtype = bom.getDynamicObject("type");// BOMtype
                        if (bomtype != null && pentryoldversion != null) {
                            // Reads just isversionvalid of the BOM's type through the cache rather
                            // than relying on that field being loaded on the BOM object.
                            DynamicObject newtype = BusinessDataServiceHelper.loadSingleFromCache(bomtype.getPkValue(), "mpdm_bomtype",
                                "isversionvalid");
                            if (!newtype.getBoolean("isversionvalid") && entryversioncontrol.equals("B")) {
                                Date oldvaliddate = pentryoldversion.getDate("effectdate");// 生效日期
                                if (sdf.format(pentryvaliddate).compareTo(sdf.format(oldvaliddate)) < 0) {
                                    this.addErrorMessage(obj,
                                        String.format(
                                            ResManager.loadKDString(
                                                "第%s条产品分录，BOM类型不允许版本同时有效，且生效时间应大于旧版本的生效时间，请修改。",
                                                "ECNNewSubmitValidator_7", "mmc-pdm-opplugin", new Object[0]),
                                            i + 1));
                                    continue;
                                }
                            }
                        }
                    }
                    // 校验是否存在其他工程变更单
                    String chkExistsEcnMsg = checkExistsEcnBill(dObject, bom);
                    // Runs per product row with the bill and this row's BOM. Any message from
                    // checkExistsEcnBill becomes the bill's error and ends this row.
                    if (!isNullString(chkExistsEcnMsg)) {
                        this.addErrorMessage(obj, chkExistsEcnMsg);
                        continue;
                    }
                    // 工程变更BOM必须存在
                    Long ecobomid = entry.getLong("ecobomid");// 工程变更BOM
                    // From here on, a failure uses break rather than continue. The bill has a
                    // structural problem, so its later product rows are not checked.
                    if (PlatformUtils.isNullLong(ecobomid)) {
                        this.addErrorMessage(obj,
                            String.format(
                                ResManager.loadKDString("第%s行产品分录，工程变更BOM为空，不允许变更。",
                                    "ECNNewSubmitValidator_10", "mmc-pdm-opplugin", new Object[0]),
                                i + 1));
                        break;
                    }
                    // Taken from the map preloaded by getEcoBomDatas. Its component rows (entry)
                    // and co-product rows (copentry) are what the loops below validate; an
                    // engineering change BOM with neither has nothing to change.
                    DynamicObject pEntryBOMDO = ecoBomDataMap.get(ecobomid);
                    // 工程变更BOM分录为空，且工程变更BOM联产品为空
                    DynamicObjectCollection entrys = pEntryBOMDO.getDynamicObjectCollection("entry");// 工程变更BOM分录
                    DynamicObjectCollection copentrys = pEntryBOMDO.getDynamicObjectCollection("copentry");// 联副产品分录
                    if (PlatformUtils.isNullCollection(entrys) && PlatformUtils.isNullCollection(copentrys)) {
                        this.addErrorMessage(obj,
                            String.format(
                                ResManager.loadKDString("第%s行产品分录，组件分录及联副产品分录的变更信息均为空，不允许变更。",
                                    "ECNNewSubmitValidator_11", "mmc-pdm-opplugin", new Object[0]),
                                i + 1));
                        break;
                    }
                    // The product material of the engineering change BOM. No component or
                    // co-product may use it, and both loops check this.
                    DynamicObject bomMaterialMaster = pEntryBOMDO.getDynamicObject("materialid");// BOM的物料
                    DynamicObject ecoType = entry.getDynamicObject("ecotype");

                    // These flags decide two things: whether a ticked key without a number is an
                    // error or is simply cleared, and whether key rows are checked for duplicates
                    // and group completeness.
                    boolean isEditRefKeyType = EcoUtils.isEditMode(ecoType, "refkeytype");// 是否可以修改关联主键
                    boolean isEditGroupKeyType = EcoUtils.isEditMode(ecoType, "groupkeytype");// 是否可以修改成组主键

                    // 联副产品评估状态类型=审核自动评估完成
                    if (!PlatformUtils.isNullCollection(copentrys)) {
                        // Co-product changes are accepted only when the change type's status type
                        // is A.
                        String ecoTypeStatusType = ecoType.getString("statustype");
                        if (!"A".equals(ecoTypeStatusType)) {
                            this.addErrorMessage(obj,
                                String.format(ResManager.loadKDString(
                                    "第%s行产品分录，存在联副产品变更，但变更类型的评估状态类型不是【审核自动评估完成】，不允许。",
                                    "ECNNewSubmitValidator_12", "mmc-pdm-opplugin", new Object[0]), i + 1));
                            break;
                        }
                    }

                    // 获取原BOM组件及联副产品的物料
                    Set<Long> bomEntryMaterialIdSet = new HashSet<Long>(16);
                    Set<Long> bomCopEntryMaterialIdSet = new HashSet<Long>(16);
                    // The two sets hold material ids of the original BOM's components and
                    // co-products; the queries fill them only when a BOM exists, otherwise they
                    // stay empty. Newly added components and co-products are added to them later,
                    // so each side can refuse a material already used on the other.
                    if (bom != null) {
                        this.queryMftBomCopEntryIdSet(bom.getLong("id"), bomCopEntryMaterialIdSet);
                        this.queryMftBomEntryIdSet(bom.getLong("id"), bomEntryMaterialIdSet);
                    }

                    // 校验组件分录
                    Map<String, Date> replaceGroupMap = new HashMap<String, Date>(16);
                    // Per product row, each replace group number maps to the act time and the
                    // reference number of its first A or E row. Later rows of the same group must
                    // match both.
                    Map<String, String> replaceGroupRefNoMap = new HashMap<String, String>(16);
                    // index always equals j + 1 and is the 1-based component row number printed in
                    // messages.
                    int index = 0;
                    int entrySize = entrys.size();
                    for (int j = 0; j < entrySize; j++) {
                        DynamicObject entryentity = entrys.get(j);
                        index++;
                        // 1、行标识判空
                        String entrymode = entryentity.getString("entrymode");
                        if (StringUtils.isBlank(entrymode)) {
                            this.addErrorMessage(obj,
                                String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，行标识为空。",
                                    "ECNNewSubmitValidator_13", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                            continue;
                        }
                        String entrytype = entryentity.getString("entrytype");
                        String entrymaterialattr = entryentity.getString("entrymaterialattr");
                        // Component type A needs a material on A and C rows. It also needs a
                        // version when the BOM type uses versions and the component is not a
                        // purchased part. Type B needs a feature type instead. Rows in other modes
                        // are not checked here.
                        if ("A".equals(entrytype)) {
                            if ((StringUtils.equals("A", entrymode)
                                || StringUtils.equals("C", entrymode))
                                && entryentity.getDynamicObject("entrymaterial") == null
                                && entryentity.getDynamicObject("entrymaterialid") == null) {
                                this.addErrorMessage(obj,
                                    String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，未录入组件编码。",
                                        "ECNNewSubmitValidator_65", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                continue;
                            }
                            // 2、版本判空 --非外购件并且BOMtype开启了版本
                            if (!MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(entrymaterialattr)) {
                                if (bomType.getBoolean("isversion")
                                    && (StringUtils.equals("A", entrymode)
                                        || StringUtils.equals("C", entrymode))
                                    && entryentity.getDynamicObject("entryversion") == null) {
                                    this.addErrorMessage(obj,
                                        String.format(
                                            ResManager.loadKDString(
                                                "第%1$s条产品分录，第%2$s条组件分录，BOM类型开启版本管理，组件类型为库存时版本号必录。",
                                                "ECNNewSubmitValidator_63", "mmc-pdm-opplugin", new Object[0]),
                                            i + 1, index));
                                    continue;
                                }
                            }
                        } else if ("B".equals(entrytype)
                            && (StringUtils.equals("A", entrymode)
                                || StringUtils.equals("C", entrymode))
                            && entryentity.getDynamicObject("featuretype") == null) {
                            this.addErrorMessage(obj, String.format(
                                ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，未录入特征类。", "ECNNewSubmitValidator_72",
                                    "mmc-pdm-opplugin", new Object[0]),
                                i + 1, index));
                            continue;
                        }

                        // 实施时间判空
                        if (entryentity.getDate("acttime") == null) {
                            // Every component row needs an act time whatever its mode, because the
                            // time comparisons and replace group checks below read it.
                            this.addErrorMessage(obj,
                                String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间为空。",
                                    "ECNNewSubmitValidator_99", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                            continue;
                        }
                        // 关联主键/关联实施号
                        String entryRefNo = entryentity.getString("entryrefno");// 关联实施号
                        String groupNo = entryentity.getString("entrygroupno");// 组件成组号
                        String estimateStatus = entryentity.getString("estimatestatus");// 评估状态
                        // When refkey is ticked but there is no reference number, an editable
                        // reference key type makes this an error. Otherwise the flag is cleared on
                        // the row and validation goes on, so the row no longer carries a key
                        // without a number. The group key check just below follows the same rule.
                        if (entryentity.getBoolean("refkey")
                            && PlatformUtils.isNullString(entryRefNo)) {
                            // 可修改关联主键类型为否-实施号为非必录项
                            if (isEditRefKeyType) {

                                this.addErrorMessage(obj,
                                    String.format(
                                        ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，勾选了关联主键，但未录入关联实施号。",
                                            "ECNNewSubmitValidator_48", "mmc-pdm-opplugin", new Object[0]),
                                        i + 1, index));
                                continue;
                            }
                            entryentity.set("refkey", false);

                        }
                        if (entryentity.getBoolean("groupkey") && PlatformUtils.isNullString(groupNo)) {
                            // 可修改成组主键类型为否 -成组号为非必录项
                            if (isEditGroupKeyType) {
                                this.addErrorMessage(obj,
                                    String.format(
                                        ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，勾选了成组主键，但未录入成组号。",
                                            "ECNNewSubmitValidator_49", "mmc-pdm-opplugin", new Object[0]),
                                        i + 1, index));
                                continue;
                            }
                            entryentity.set("groupkey", false);
                        }

                        // 判断变更类型必须一致 ，而且生成的实施号需要唯一
                        if (!estimateStatus.equals("C") && !PlatformUtils.isNullString(entryRefNo)) {
                            // 供后续校验
                            refNoSet.add(entryRefNo);
                            // Rows reaching here have a non-blank reference number and an estimate
                            // status other than C. Status B goes into refNoSetB and any other
                            // status into refNoSetA; status C rows stay out of all reference
                            // number bookkeeping.
                            if (estimateStatus.equals("B")) {
                                refNoSetB.add(entryRefNo);// 已生效
                            } else {
                                refNoSetA.add(entryRefNo);// 未生效，新增或编辑状态
                            }
                            // 关联主键校验_ refkey
                            if (isEditRefKeyType && entryentity.getBoolean("refkey")) {
                                // 加入重复性判断
                                if (!refNoRepeatSet.add(entryRefNo)) {
                                    // Applies to ticked key rows under an editable reference key
                                    // type. refNoRepeatSet spans every bill, so the second such
                                    // row with the same number is refused, even in another bill.
                                    // The number is recorded before the E-row check, so a rejected
                                    // non-E row still claims it.
                                    this.addErrorMessage(obj,
                                        String.format(
                                            ResManager.loadKDString(
                                                "第%1$s条产品分录，第%2$s条组件分录，关联实施号%3$s，存在多个勾选的关联主键。",
                                                "ECNNewSubmitValidator_47", "mmc-pdm-opplugin", new Object[0]),
                                            i + 1, index, entryRefNo));
                                    continue;
                                }
                                // 勾选了关联主键的行只能是失效行
                                if (!"E".equals(entrymode)) {
                                    this.addErrorMessage(obj,
                                        String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，关联主键只允许存在于失效行上。",
                                            "ECNNewSubmitValidator_73", "mmc-pdm-opplugin", new Object[0]), i + 1,
                                            index));
                                    continue;
                                }
                            }
                            // 判断单个实施号只能存在一个工程变更类型的数据
                            // 供后续校验使用
                            // 按照工程变更BOM ID做一个map 避免组件和联副产品交叉
                            if (ecoType != null) {
                                // The first row with a number stores its change type, and a later
                                // row with a different type id is refused. Example: number R1 is
                                // seen first with type 7 on BOM 11, then with type 9 on BOM 12;
                                // this gives error 70, and BOM 12 is not recorded. Keying by BOM
                                // id lets refNoValidate skip this batch's BOMs when comparing with
                                // other BOMs.
                                Map<Long, Long> oldEcoBomMap = refNoEcoTypeMap.get(entryRefNo);
                                if (oldEcoBomMap == null) {
                                    oldEcoBomMap = new HashMap<Long, Long>(16);
                                }
                                Long oldEcotypeId = PlatformUtils.getFirstLongValueFromMap(oldEcoBomMap);
                                if (!PlatformUtils.isNullLong(oldEcotypeId) && !oldEcotypeId.equals(ecoType.getLong("id"))) {
                                    this.addErrorMessage(obj,
                                        String.format(
                                            ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，不允许实施号“%3$s”存在不同的变更类型。",
                                                "ECNNewSubmitValidator_70", "mmc-pdm-opplugin", new Object[0]),
                                            i + 1, index, entryRefNo));
                                    continue;
                                }
                                oldEcoBomMap.put(ecobomid, ecoType.getLong("id"));
                                refNoEcoTypeMap.put(entryRefNo, oldEcoBomMap);
                            }

                        }
                        // Prefixing the group number with the product row's key keeps group G1 of
                        // product row 1 apart from G1 of product row 2. Every group seen goes into
                        // the all-groups set, and groups with a ticked key row also go into the
                        // second set. Groups in the first set but not the second are reported
                        // after the row loop.
                        if (isEditGroupKeyType && !estimateStatus.equals("C") && !PlatformUtils.isNullString(groupNo)) {
                            chkHasKeyGroupNoAllSet.add(PlatformUtils.getUnionString(entry.getPkValue(), groupNo));
                            if (entryentity.getBoolean("groupkey")) {
                                chkHasKeyGroupNoSet.add(PlatformUtils.getUnionString(entry.getPkValue(), groupNo));
                            }
                        }

                        // Recorded even for status C rows, so refNoValidate can attach its
                        // messages to this bill for any number it returns.
                        if (!PlatformUtils.isNullString(entryRefNo)) {
                            refNoRowMap.put(entryRefNo, obj);// 造一个实施唯一的映射
                        }
                        // The remaining component checks apply only to rows in mode A, C or E.
                        // Rows in other modes go on to the next row from here.
                        if (StringUtils.equals("A", entrymode)
                            || StringUtils.equals("C", entrymode)
                            || StringUtils.equals("E", entrymode)) {
                            DynamicObject entrymaterial = entryentity.getDynamicObject("entrymaterial");// 组件物料
                            DynamicObject entrymaterialid = entryentity.getDynamicObject("entrymaterialid");
                            Date acttime = entryentity.getDate("acttime");
                            if (entrymaterialid != null
                                && entrymaterialid.getPkValue().equals(bomMaterialMaster.getPkValue())) {
                                this.addErrorMessage(obj,
                                    String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，组件编码与BOM表头的产品编码一致，不允许。",
                                        "ECNNewSubmitValidator_92", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                continue;
                            }
                            // 新增行的组件编码不能与原BOM联副产品重复
                            if (entrymaterialid != null && StringUtils.equals("A", entrymode)) {
                                // 对行为A 的新增行，要记录添加的物料内码
                                bomEntryMaterialIdSet.add(entrymaterialid.getLong("id"));
                                // The A row's material has just been added to the component set,
                                // so copEntryValidate will also see new components. This check
                                // sees only the original BOM's co-products, because this product
                                // row's co-product rows are validated afterwards.
                                if (bomCopEntryMaterialIdSet.contains(entrymaterialid.getLong("id"))) {
                                    this.addErrorMessage(obj,
                                        String.format(
                                            ResManager.loadKDString(
                                                "第%1$s条产品分录，第%2$s条组件分录，组件编码%3$s在联副产品分录中已经存在，不允许。",
                                                "ECNNewSubmitValidator_95", "mmc-pdm-opplugin", new Object[0]),
                                            i + 1, index, entrymaterialid.getString("number")));
                                    continue;
                                }
                            }

                            // 版本判断
                            DynamicObject entryversion = entryentity.getDynamicObject("entryversion");// 版本号
                            boolean isversion = bomType.getBoolean("isversion");// 是否开启版本
                            // Two version rules apply. The row needs a version when the BOM type
                            // uses versions and the material's attribute is one of the three codes
                            // the existing comment names. It also needs one when the material
                            // itself enables versions. A missing material is an error only for
                            // type A rows.
                            if (entrymaterialid != null) {
                                boolean materIsVersion = entrymaterialid.getBoolean("isenablematerialversion");
                                if (entrymaterial != null) {
                                    String materialattr = entrymaterial.getString("materialattr"); // 物料属性
                                    // 自制、委外、虚拟 版本不为空
                                    if (isversion && entryversion == null && ("10050"
                                        .equals(materialattr) || "10020".equals(materialattr)
                                        || "10030".equals(materialattr))) {
                                        this.addErrorMessage(obj, String.format(
                                            ResManager.loadKDString(
                                                "第%1$s行产品分录，第%2$s行组件分录，组件“物料属性”为自制|委外|虚拟，请填写“版本号”。",
                                                "ECNNewSubmitValidator_28", "mmc-pdm-opplugin", new Object[0]),
                                            i + 1, index));
                                        continue;
                                    }
                                }
                                if (materIsVersion && entryversion == null) {// 组件物料启用版本，组件版本号不为空
                                    this.addErrorMessage(obj, String.format(
                                        ResManager.loadKDString("第%1$s行产品分录，第%2$s行组件分录，组件物料启用版本管理，请填写“版本号”。",
                                            "ECNNewSubmitValidator_29", "mmc-pdm-opplugin", new Object[0]),
                                        i + 1, index));
                                    continue;
                                }
                            } else { // 组件类型为物料时-组件物料为空-进行判断
                                if ("A".equals(entryentity.getString("entrytype"))) {
                                    this.addErrorMessage(obj,
                                        String.format(ResManager.loadKDString("第%1$s行产品分录，第%2$s行组件分录，组件类型为库存，但未录入组件物料信息。",
                                            "ECNNewSubmitValidator_52", "mmc-pdm-opplugin", new Object[0]), i + 1,
                                            index));
                                    continue;
                                }
                            }
                            // 组件版本号的版本规则校验
                            if ((StringUtils.equals("C", entrymode)
                                || StringUtils.equals("A", entrymode)) && entryversion != null) {
                                // Versions on A and C component rows must follow the BOM type's
                                // version rule, reusing bomTypeRule from the product row.
                                if (!BOMVersionUtil.checkIsSameRule(bomTypeRule, entryversion)) {
                                    DynamicObject versionRule = BOMVersionUtil.getVersionRule(entryversion);
                                    this.addErrorMessage(obj,
                                        String.format(ResManager.loadKDString(
                                            "第%1$s条产品分录，第%2$s行组件分录，版本号对应的版本规则“%3$s”与BOM类型的版本规则“%4$s”不一致，请修改。",
                                            "ECNNewSubmitValidator_102", "mmc-pdm-opplugin", new Object[0]),
                                            i + 1, index, versionRule.getString("number"),
                                            bomTypeRule.getString("number")));
                                    continue;
                                }
                            }
                            // 如果组件类型为选项时，则特征类不能为空。
                            if ("B".equals(entryentity.getString("entrytype"))
                                && entryentity.get("featuretype") == null) {
                                this.addErrorMessage(obj,
                                    String.format(ResManager.loadKDString("第%1$s行产品分录，第%2$s行组件分录，组件类型为选项，但未录入特征类。",
                                        "ECNNewSubmitValidator_53", "mmc-pdm-opplugin", new Object[0]), i + 1,
                                        index));
                                continue;
                            }

                            // 生效时间的判空
                            Date entryvaliddate = entryentity.getDate("entryvaliddate");
                            if (entryvaliddate == null) {
                                this.addErrorMessage(obj,
                                    String.format(
                                        ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，生效日期为空。",
                                            "ECNNewSubmitValidator_30", "mmc-pdm-opplugin", new Object[0]),
                                        i + 1, index));
                                continue;
                            }
                            Date entryinvaliddate = entryentity.getDate("entryinvaliddate");
                            if (entryinvaliddate == null) {
                                this.addErrorMessage(obj,
                                    String.format(
                                        ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，失效日期为空。",
                                            "ECNNewSubmitValidator_15", "mmc-pdm-opplugin", new Object[0]),
                                        i + 1, index));
                                continue;
                            }
                            // 组件生效日期应小于等于失效日期
                            Date entryinvaliddatetrans = null;
                            Date entryvaliddatetrans = null;
                            // Formatting to yyyy-MM-dd and parsing back drops the time of day, so
                            // the order check compares days only. A valid time of 15:00 and an
                            // invalid time of 09:00 on the same day pass; only a valid day later
                            // than the invalid day is an error.
                            try {
                                entryinvaliddatetrans = sd.parse(sd.format(entryinvaliddate));
                                entryvaliddatetrans = sd.parse(sd.format(entryvaliddate));
                            } catch (ParseException e) {
                                this.addErrorMessage(obj,
                                    String.format(
                                        ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，%3$s",
                                            "ECNNewSubmitValidator_31", "mmc-pdm-opplugin", new Object[0]),
                                        i + 1, index, e.getMessage()));
                                continue;
                            }

                            if (entryvaliddatetrans.compareTo(entryinvaliddatetrans) > 0) {
                                this.addErrorMessage(obj, String.format(
                                    ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，组件分录的失效日期应大于等于生效日期。",
                                        "ECNNewSubmitValidator_16", "mmc-pdm-opplugin", new Object[0]),
                                    i + 1, index));
                                continue;
                            }

                            // 如果行标识 为修改，判断生效日期变化后，不能小于变更前的生效日期。
                            // 在同一次工程变更单內发生变化就行了，不需要考虑BOM的
                            if (StringUtils.equals("C", entrymode)) {
                                // 取当前行的原组件分录ID ，找到对应的行，判断生效时间
                                Long entrybomentryid = entryentity.getLong("entrybomentryid");
                                // For a C row, the before-change copy is the B row with the same
                                // entrybomentryid; Objects.equals handles null ids. The new valid
                                // date, after ECNNewUtil.setDateSubOne, must not fall before that
                                // copy's valid date. If no matching B row exists, the check is
                                // skipped.
                                Optional<DynamicObject> optional = entrys.stream()
                                    .filter(f -> "B".equals(f.getString("entrymode"))
                                        && Objects.equals(entrybomentryid, f.getLong("entrybomentryid")))
                                    .findFirst();
                                if (optional.isPresent()) {
                                    DynamicObject dynamicObject = optional.get();
                                    Date entryvaliddateBefore = dynamicObject.getDate("entryvaliddate");
                                    // 变更后时间大于变更前时间 一天及以上
                                    if (entryvaliddateBefore != null && ECNNewUtil.setDateSubOne(entryvaliddate)
                                        .compareTo(entryvaliddateBefore) < 0) {
                                        // 变更后生效时间不能小于变更前生效时间
                                        this.addErrorMessage(obj,
                                            String.format(
                                                ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，变更后生效时间早于变更前组件生效时间。",
                                                    "ECNNewSubmitValidator_34", "mmc-pdm-opplugin", new Object[0]),
                                                i + 1, index));
                                        continue;
                                    }
                                }
                            }
                            Long ecoBomEntryId = entryentity.getLong("id");
                            boolean isExistsECN = false;
                            // 启用连续断点时，判断当前分录是否存在连续断点变更单
                            if (isOpenCP) {
                                // The breakpoint lookup runs only when the parameter is on.
                                // Otherwise isExistsECN stays false and the time rules below
                                // always apply.
                                isExistsECN = chekIsExistsContinuesEcn(ecoBomEntryId);
                            }
                            // 校验实施时间 - 失效、修改行与组件生效、失效时间比较
                            if (StringUtils.equals("E", entrymode)
                                || StringUtils.equals("B", entrymode)
                                || StringUtils.equals("C", entrymode)) {
                                // For B and E rows, the act time must be strictly after the valid
                                // time: valid 08:00:00 and act 08:00:00 on the same day fail. For
                                // B, C and E rows, the act time may not be after the invalid time.
                                // Both errors are waived only when the parameter is on and this
                                // row has a continuous breakpoint bill.
                                if ((StringUtils.equals("B", entrymode)
                                    || StringUtils.equals("E", entrymode)) && acttime != null && (sdf
                                        .format(acttime).compareTo(sdf.format(entryvaliddate)) <= 0)) {
                                    if (!isOpenCP || !isExistsECN) {
                                        this.addErrorMessage(obj,
                                            String.format(
                                                ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能小于等于组件生效时间。",
                                                    "ECNNewSubmitValidator_35", "mmc-pdm-opplugin", new Object[0]),
                                                i + 1, index));
                                        continue;
                                    }
                                }
                                if ((acttime != null)
                                    && (sdf.format(acttime).compareTo(sdf.format(entryinvaliddate)) > 0)) {
                                    if (!isOpenCP || !isExistsECN) {
                                        this.addErrorMessage(obj,
                                            String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能大于组件失效时间。",
                                                "ECNNewSubmitValidator_33", "mmc-pdm-opplugin", new Object[0]),
                                                i + 1, index));
                                        continue;
                                    }
                                }
                            }
                            // 校验后台数据 , 失效行的原分录ID ，要判断mft表中，其他单据，是否已经存在未完成的数据
                            if (StringUtils.equals("E", entrymode)
                                && "A".equals(versionCtr)) {
                                // Applies to E rows under version control A.
                                // EcoUtils.getAduitEcnBill gets this bill's id with the original
                                // BOM entry; a non-empty result names another bill that already
                                // disables the same entry. A reference number shared with a
                                // continuous breakpoint bill for this entry is refused next.
                                Long bomentryId = entryentity.getLong("entrybomentryid");
                                if (!PlatformUtils.isNullLong(bomentryId)) {
                                    Set<Long> mftBomEntryIdSet = new HashSet<Long>(16);
                                    mftBomEntryIdSet.add(bomentryId);
                                    String otherEcnBillNo =
                                        EcoUtils.getAduitEcnBill(mftBomEntryIdSet, dObject.getLong("id"), entrymode);
                                    if (null != otherEcnBillNo && !"".equals(otherEcnBillNo)) {
                                        this.addErrorMessage(obj,
                                            String.format(ResManager.loadKDString(
                                                "第%1$s条产品分录，第%2$s条组件分录,不允许同时存在多张失效的工程变更数据,其他工程变更单号为“%3$s”。",
                                                "ECNNewSubmitValidator_68", "mmc-pdm-opplugin", new Object[0]),
                                                i + 1, index, otherEcnBillNo));
                                        continue;
                                    }
                                    // 校验实施号跨工程变更单，相同的数据校验
                                    if (!PlatformUtils.isNullString(entryRefNo)) {
                                        Map<Long, String> chkRefPointMaps =
                                            EcoUtils.getRefNoContinuPointEcnData(entryRefNo, mftBomEntryIdSet,
                                                dObject.getLong("id"));
                                        // 判断是否存在
                                        if (chkRefPointMaps != null && chkRefPointMaps.get(bomentryId) != null) {
                                            String otherEcnNo = chkRefPointMaps.get(bomentryId);
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                                                "第%1$s条产品分录，第%2$s条组件分录，对应的连续断点变更单%3$s存在相同的关联实施号,不允许。", "ECNNewSubmitValidator_69",
                                                "mmc-pdm-opplugin", new Object[0]), i + 1, index, otherEcnNo));
                                            continue;
                                        }
                                    }
                                    // The act time is checked again, this time against the BOM
                                    // entry's current valid and invalid dates as stored in the
                                    // BOM, with the same waiver as above. The local date variables
                                    // are overwritten only for this comparison.
                                    Map<Long, DynamicObject> mftBomEntryDataMap = EcoUtils.getMftBomEntryData(mftBomEntryIdSet);
                                    DynamicObject mftentry = mftBomEntryDataMap == null ? null : mftBomEntryDataMap.get(bomentryId);
                                    if (mftentry != null) {
                                        entryvaliddate = mftentry.getDate("entryvaliddate");// 生效日期
                                        entryinvaliddate =
                                            mftentry.getDate("entryinvaliddate");// 失效日期
                                        // 校验 - 跨ECN数据校验--与最新分录行生效、失效日期比较--需要提前取出相关数据
                                        if (acttime != null && (sdf.format(acttime)
                                            .compareTo(sdf.format(entryvaliddate)) <= 0)) {
                                            if (!isOpenCP || !isExistsECN) {
                                                this.addErrorMessage(obj,
                                                    String.format(
                                                        ResManager.loadKDString(
                                                            "第%1$s条产品分录，第%2$s条组件分录，实施时间不能小于等于BOM分录最新组件生效时间。",
                                                            "ECNNewSubmitValidator_66", "mmc-pdm-opplugin", new Object[0]),
                                                        i + 1, index));
                                                continue;
                                            }
                                        }
                                        if ((acttime != null)
                                            && (sdf.format(acttime).compareTo(sdf.format(entryinvaliddate)) > 0)) {
                                            if (!isOpenCP || !isExistsECN) {
                                                this.addErrorMessage(obj,
                                                    String.format(ResManager.loadKDString(
                                                        "第%1$s条产品分录，第%2$s条组件分录，实施时间不能大于BOM分录最新组件失效时间。",
                                                        "ECNNewSubmitValidator_67", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                                continue;
                                            }
                                        }

                                    }
                                }
                            }
                            // 如果用量类型为阶梯时，阶梯用量分录必填
                            DynamicObjectCollection qtyentry = entryentity.getDynamicObjectCollection("qtyentry");
                            // Quantity type C needs at least one ladder quantity row; a null
                            // collection counts as empty.
                            String entryqtytype = MMCUtils.getDynamicObjectStringData(entryentity, "entryqtytype");
                            if ("C".equalsIgnoreCase(entryqtytype)
                                && (qtyentry == null || qtyentry.isEmpty())) {
                                this.addErrorMessage(obj,
                                    String.format(ResManager.loadKDString(
                                        "第%1$s行产品分录，第%2$s行组件分录，“用量类型”为阶梯时，阶梯用量分录不能为空。", "ECNNewSubmitValidator_17",
                                        "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                continue;
                            }
                            // 组件在启用辅助属性，辅助属性必填
                            if (null != entrymaterialid
                                && (ECOEntryModeEnum.NEW.getValue().equalsIgnoreCase(entrymode)
                                    || ECOEntryModeEnum.EDIT.getValue().equalsIgnoreCase(entrymode))) {
                                // Uses the ECOEntryModeEnum values for new and edit rows. The
                                // helper decides, per material and org, whether the auxiliary
                                // property must be filled.
                                boolean auxIsMustInput =
                                    BomMaterialAuxPropHelper.isMustInput(entrymaterialid.getLong("id"), org.getLong("id"));// 辅助属性是否必录
                                if (auxIsMustInput
                                    && MMCUtils.getDynamicObjectData(entryentity, "entryauxproperty") == null) {
                                    this.addErrorMessage(obj,
                                        String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件,已启用辅助属性,请填写辅助属性。",
                                            "ECNNewSubmitValidator_32", "mmc-pdm-opplugin", new Object[0]), i + 1, index));
                                    continue;
                                }
                            }
                            // 同一替代组的实施时间、关联实施号必须相同
                            String replaceGroupNo = entryentity.getString("entryreplacegroup");
                            // Only A and E rows with a non-empty replace group take part. The
                            // first row of a group stores its act time and reference number. Each
                            // later row must have the same act time to the second, and a reference
                            // number that PlatformUtils.isDiffString does not call different.
                            if (replaceGroupNo != null && !"".equals(replaceGroupNo)
                                && (StringUtils.equals("A", entrymode)
                                    || StringUtils.equals("E", entrymode))) {
                                Date groupActtime = replaceGroupMap.get(replaceGroupNo);
                                if (groupActtime == null) {
                                    replaceGroupMap.put(replaceGroupNo, acttime);
                                } else {
                                    if (sdf.format(groupActtime).compareTo(sdf.format(acttime)) != 0) {
                                        this.addErrorMessage(obj,
                                            String.format(ResManager.loadKDString(
                                                "第%1$s条产品分录，第%2$s条组件编码%3$s，相同的替代组号对应的实施时间不同。",
                                                "ECNNewSubmitValidator_97", "mmc-pdm-opplugin", new Object[0]),
                                                i + 1, index, entrymaterialid.getString("number")));
                                        continue;
                                    }

                                }
                                // 替代组号 关联实施号校验
                                String oldRefno = replaceGroupRefNoMap.get(replaceGroupNo);
                                if (oldRefno == null) {
                                    // A null reference number is stored as the value. The next row
                                    // of the group then finds null again and becomes the new first
                                    // row instead of being compared.
                                    replaceGroupRefNoMap.put(replaceGroupNo, entryRefNo);// 往map里面存入一个替代组号对应的实施号
                                } else {
                                    if (PlatformUtils.isDiffString(oldRefno, entryRefNo)) {
                                        this.addErrorMessage(obj,
                                            String.format(ResManager.loadKDString(
                                                "第%1$s条产品分录，第%2$s条组件编码%3$s，相同的替代组号对应的关联实施号不同。",
                                                "ECNNewSubmitValidator_98", "mmc-pdm-opplugin", new Object[0]),
                                                i + 1, index, entrymaterialid.getString("number")));
                                        continue;
                                    }
                                }
                            }
                            // Only rows that passed every check above add their original BOM entry
                            // id. These ids feed the pending-bill query after the product loop.
                            Long bomentryId = entryentity.getLong("entrybomentryid");
                            if (!PlatformUtils.isNullLong(bomentryId)) {
                                bomEntryIdSet.add(bomentryId);
                            }
                        }
                    }
                    // Group checks run after all component rows of the product row. Co-product
                    // rows are validated only when the group checks pass, so a group error hides
                    // co-product messages for this product row.
                    if (this.groupNoValidate(entry, entrys, obj)) {
                        // 如果成组分录校验不通过，无须后续校验
                        // 联副产品分录校验逻辑
                        this.copEntryValidate(obj, copentrys, i, bomMaterialMaster, versionCtr, bomEntryMaterialIdSet,
                            bomCopEntryMaterialIdSet, bomTypeRule);
                    }
                }
            }

            // Bill-level check after all product rows, whatever they reported. A message here ends
            // the bill, so the group key and pending-bill checks below are skipped.
            String statusMsg = checkBomRtIsAuditStatus(dObject);
            if (statusMsg != null && !"".equals(statusMsg)) {
                this.addErrorMessage(obj, statusMsg);
                continue;
            }

            // 成组键校验
            if (!chkHasKeyGroupNoAllSet.isEmpty()) {
                // Each group number recorded under an editable group key type that never had a
                // ticked key row gets its own message.
                for (String groups : chkHasKeyGroupNoAllSet) {
                    if (!chkHasKeyGroupNoSet.contains(groups)) {
                        String groupno = PlatformUtils.getGroupNo(groups);
                        this.addErrorMessage(obj, String.format(
                            ResManager.loadKDString("成组号“%1$s”缺少主键。", "ECNNewSubmitValidator_51",
                                "mmc-pdm-opplugin", new Object[0]),
                            groupno));
                    }
                }
            }
            // Applies only without continuous breakpoints. If another bill still has any of this
            // bill's original BOM entries under evaluation, submission is blocked. Only the one
            // bill number and entry description returned are reported.
            if (!isOpenCP && !bomEntryIdSet.isEmpty()) {
                // 未启用连续断点时，校验非当前单据，是否存在未评估完成的变更单据
                Long ecnId = dObject.getLong("id");
                Map<String, Object> otherEcnMap = EcoUtils.getEcnBomEntryNoEnd(bomEntryIdSet, ecnId);
                if (otherEcnMap != null && !otherEcnMap.isEmpty()) {
                    String otherEcnBillNo = (String)otherEcnMap.get("ecobillno");
                    String entrydesc = (String)otherEcnMap.get("entrydesc");
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                        "BOM分录“%1$s”存在未评估完成的其它变更单“%2$s”，请先完成评估后再提交。", "ECNNewSubmitValidator_64",
                        "mmc-pdm-opplugin", new Object[0]), entrydesc, otherEcnBillNo));
                }
            }
        }
        // 关联实施号校验
        this.refNoValidate(refNoSet, refNoSetA, refNoSetB, refNoRowMap, refNoEcoTypeMap, ecoBomIdSet);
        // 处理提交事项
        Set<Long> errorPkSet = this.getErrorPkSet();
        // An empty pdm_ecobom object, used only for its dynamic object type when pentrySubmit
        // loads engineering change BOMs.
        DynamicObject submitObjTem = BusinessDataServiceHelper.newDynamicObject("pdm_ecobom");
        // Second pass. Only BOM-change bills whose primary key has no recorded error, including
        // errors from refNoValidate, submit their engineering change BOMs.
        for (ExtendedDataEntity obj : objs) {
            DynamicObject dObject = obj.getDataEntity();// 工程变更单
            if ((!this.isBomChange(dObject)) || errorPkSet.contains(dObject.getPkValue())) {
                continue;
            }
            DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");// 产品分录
            this.pentrySubmit(pentrys, obj, submitObjTem);

        }
    }

    /**
     * Collects the ecobomid and new version of every initial-version (D) product row and loads
     * those BOMs. A blank number becomes temp_ plus the primary key, then status A and the row's
     * new version are set. The submit operation is run on pdm_ecobom, and failures come back as a
     * message on the bill, not as an exception. Rows with other version controls are not touched.
     */
    private void pentrySubmit(DynamicObjectCollection pentry, ExtendedDataEntity enobj, DynamicObject submitObjTem) {
        // 单据提交处理
        List<Long> list = new ArrayList<Long>(16);
        // 每个工程变更BOM对应的新版本，在提交操作的时候，重新赋值
        Map<Long, DynamicObject> versionMap = new HashMap<Long, DynamicObject>(16);

        for (DynamicObject obj : pentry) {
            String controlVersion = obj.getString("entryversioncontrol");
            // 版本控制为初始版本
            if ("D".equals(controlVersion)) {
                Long ecobomid = obj.getLong("ecobomid");
                list.add(ecobomid);
                // If two D rows share one ecobomid, the later row's new version is the one written
                // to that BOM.
                versionMap.put(ecobomid, obj.getDynamicObject("pentrynewversion"));
            }
        }

        if (!list.isEmpty()) {
            // 取到所有的工程变更BOM
            DynamicObject[] col =
                BusinessDataServiceHelper.load(list.toArray(new Object[list.size()]), submitObjTem.getDynamicObjectType());
            for (DynamicObject dy : col) {
                String number = dy.getString("number");
                if (number == null || "".equals(number)) {
                    dy.set("number", "temp_" + dy.getPkValue());// 编码为空时给临时编码
                }
                // 设置状态和新版本，方便后续提交
                dy.set("status", "A");
                dy.set("version", versionMap.get(dy.getPkValue()));
            }
            // One call submits all loaded BOMs together. PlatformUtils.getErrorMsg turns the
            // result into text, and non-empty text is recorded on the bill even though its own
            // validation already passed.
            OperationResult result = OperationServiceHelper.executeOperate("submit", "pdm_ecobom", col, null);
            String submitErrorMsg = PlatformUtils.getErrorMsg(result);
            if (submitErrorMsg != null && !"".equals(submitErrorMsg)) {
                this.addErrorMessage(enobj, submitErrorMsg);
            }

        }
    }

    /**
     * Checks the reference numbers gathered from all bills. Numbers in refNoSetA and in refNoSetB
     * are each passed to EcoUtils.checkRefnoIsEnd with false. Each returned number adds an error
     * to the bill refNoRowMap holds for it. Then the change types recorded in other engineering
     * change BOMs for these numbers are compared with the type used in this batch.
     */
    public void refNoValidate(Set<String> refNoSet, Set<String> refNoSetA, Set<String> refNoSetB,
        Map<String, ExtendedDataEntity> refNoRowMap, Map<String, Map<Long, Long>> refNoEcoTypeMap, Set<Long> ecoBomIdSet) {
        if (refNoSet.isEmpty()) {
            return;
        }
        // 未生效，在 mft里面查一下，提示存在重复性
        if (!refNoSetA.isEmpty()) {
            // 所有的都需要判断，是否存在同一实施主键重复单据
            Set<String> existEndSet = EcoUtils.checkRefnoIsEnd(refNoSetA, false);

            // The message prints the whole returned set, not just refNo, so every affected bill
            // sees the full list text, for example "[R1, R2]".
            if (!existEndSet.isEmpty()) {
                // 提示
                for (String refNo : existEndSet) {
                    ExtendedDataEntity obj = refNoRowMap.get(refNo);
                    if (obj != null) {
                        this.addErrorMessage(obj,
                            String.format(
                                ResManager.loadKDString("关联实施号“%1$s”已存在评估完成的数据，不允许录入。",
                                    "ECNNewSubmitValidator_74", "mmc-pdm-opplugin", new Object[0]),
                                existEndSet.toString()));
                    }
                }
            }

        }

        // 已生效分支
        if (!refNoSetB.isEmpty()) {
            // 所有的都需要判断，是否存在同一实施主键重复单据
            Set<String> existEndSet = EcoUtils.checkRefnoIsEnd(refNoSetB, false);

            // Same query and same message as the branch above, run separately for numbers whose
            // component rows have estimate status B.
            if (!existEndSet.isEmpty()) {
                // 提示
                for (String refNo : existEndSet) {
                    ExtendedDataEntity obj = refNoRowMap.get(refNo);
                    if (obj != null) {
                        this.addErrorMessage(obj,
                            String.format(
                                ResManager.loadKDString("关联实施号“%1$s”已存在评估完成的数据，不允许录入。",
                                    "ECNNewSubmitValidator_74", "mmc-pdm-opplugin", new Object[0]),
                                existEndSet.toString()));
                    }
                }
            }

        }

        // 校验其他工程变更BOM中已有此实施号的变更类型是否不同
        Map<String, Map<Long, Long>> otherRefNoEcoTypeMap = EcoUtils.getRefnoEcoTypeMap(refNoSet, ecoBomIdSet);
        // The map comes from other engineering change BOMs that hold these numbers, as number to
        // BOM id to change type id. A null or empty result ends the method.
        if ((otherRefNoEcoTypeMap == null) || (otherRefNoEcoTypeMap.isEmpty())) {
            return;
        }
        for (Map.Entry<String, Map<Long, Long>> otherRefNoEntry : otherRefNoEcoTypeMap.entrySet()) {
            String refNo = otherRefNoEntry.getKey();// 实施号
            // Numbers missing from this batch's map, such as those from rows without a change
            // type, are not compared.
            Map<Long, Long> ecoBomRefDataMap = refNoEcoTypeMap.get(refNo);
            if (ecoBomRefDataMap == null) {
                continue;
            }
            Long currentEcoTypeId = PlatformUtils.getFirstLongValueFromMap(ecoBomRefDataMap);
            Map<Long, Long> otherEcoBomTypeMap = otherRefNoEntry.getValue();// 工程变更BOM ID跟变更类型的MAP
            for (Map.Entry<Long, Long> otherEcoBomTypeEntry : otherEcoBomTypeMap.entrySet()) {
                Long ecoBomId = otherEcoBomTypeEntry.getKey();
                Long ecoTypeId = otherEcoBomTypeEntry.getValue();
                // An error needs a non-null, non-zero type that differs from this batch's type, on
                // a BOM not in this batch's map. Example: R1 uses type 7 here on BOM 11. BOM 20
                // with type 9 triggers the error; BOM 11 itself does not, and neither does a BOM
                // with type 0. The loop breaks after recording it, so each number gets at most one
                // message.
                if ((ecoTypeId != null) && (!ecoTypeId.equals(0L)) && (!currentEcoTypeId.equals(ecoTypeId))
                    && (!ecoBomRefDataMap.containsKey(ecoBomId))) {
                    ExtendedDataEntity obj = refNoRowMap.get(refNo);
                    if (obj != null) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                            "关联实施号“%1$s”对应的变更类型不唯一，不允许。", "ECNNewSubmitValidator_71", "mmc-pdm-opplugin",
                            new Object[0]), refNo));
                        break;
                    }
                }
            }
        }



    }

    // 成组校验：成组主键、成组号对应关联实施号的唯一性，以及新增与失效行的配对
    public boolean groupNoValidate(DynamicObject pentry, DynamicObjectCollection entrys, ExtendedDataEntity enobj) {
        // 成组号禁用时不校验
        if (PlatformUtils.isDisableGroupNo()) {
            // With group numbers disabled, all group checks are skipped and the method reports a
            // pass, so co-product validation still runs.
            return true;
        }
        // Checks only component rows with a group number and returns false on any problem. Key-row
        // and reference number problems return before the add/disable pairing checks. Messages
        // name the product material's number, and the caller skips co-product validation on false.
        DynamicObject ecoType = pentry.getDynamicObject("ecotype");// 变更类型
        DynamicObject pmaterialid = pentry.getDynamicObject("proentrymaterialid");// 产品编码
        boolean isEditGroupKeyType = EcoUtils.isEditMode(ecoType, "groupkeytype");// 是否可以修改成组主键
        // Only the keys of these maps are ever read; the act time values stored in them are not
        // used afterwards.
        Map<String, Date> addMap = new HashMap<String, Date>(16);// 新增
        Map<String, Date> disableMap = new HashMap<String, Date>(16);// 失效
        boolean hasError = false;
        Set<String> existMulGroupKey = new HashSet<String>(16);// 处理多个成组主键
        Map<String, String> groupMap = new HashMap<String, String>(16);// 成组号 关联实施号的唯一性
        Map<String, Boolean> hasKeyMap = new HashMap<String, Boolean>(16);// 组是否包含成组主键
        int size = entrys.size();
        for (int j = 0; j < size; j++) {
            DynamicObject entryentity = entrys.get(j);
            String entrygroupno = entryentity.getString("entrygroupno");// 组件成组号
            if (PlatformUtils.isNullString(entrygroupno)) {
                continue;
            }
            String entryrefno = entryentity.getString("entryrefno");// 关联实施号
            String entryMode = entryentity.getString("entrymode");// 行标识
            Date actTime = entryentity.getDate("acttime");// 实施时间
            if ("A".equals(entryMode)) {// 新增
                addMap.put(entrygroupno, actTime);
            } else if ("E".equals(entryMode)) {// 失效
                disableMap.put(entrygroupno, actTime);
            }
            // A key row must be an E row, must be the only key row of its group, and must have an
            // act time. hasKeyMap stores false the first time a group is seen and switches to true
            // on a key row, so later non-key rows do not reset it.
            boolean isGroupKey = entryentity.getBoolean("groupkey");// 是否成组主键
            if (!hasKeyMap.containsKey(entrygroupno)) {
                hasKeyMap.put(entrygroupno, false);
            }
            if (isGroupKey) {
                hasKeyMap.put(entrygroupno, true);
                if (!"E".equals(entryMode)) {
                    this.addErrorMessage(enobj,
                        String.format(
                            ResManager.loadKDString("产品物料“%1$s”下的成组号“%2$s”的成组主键必须在失效行上，请修改。",
                                "ECNNewSubmitValidator_58", "mmc-pdm-opplugin", new Object[0]),
                            pmaterialid.getString("number"), entrygroupno));
                    hasError = true;
                }
                if (!existMulGroupKey.add(entrygroupno)) {
                    // 非唯一主键
                    this.addErrorMessage(enobj,
                        String.format(
                            ResManager.loadKDString("产品物料“%1$s”下的成组号“%2$s”存在多个成组主键，请修改。",
                                "ECNNewSubmitValidator_42", "mmc-pdm-opplugin", new Object[0]),
                            pmaterialid.getString("number"), entrygroupno));
                    hasError = true;
                }
                if (actTime == null) {
                    this.addErrorMessage(enobj,
                        String.format(
                            ResManager.loadKDString("产品物料“%1$s”下的第“%2$s”行数据为成组主键，但是实施时间为空，请修改。",
                                "ECNNewSubmitValidator_45", "mmc-pdm-opplugin", new Object[0]),
                            pmaterialid.getString("number"), j + 1));
                    hasError = true;
                }
            }
            if (PlatformUtils.isNullString(entryrefno)) {
                continue;
            }
            // Each non-blank reference number is compared with the previous non-blank number of
            // the same group and then replaces it. Blank numbers are skipped and never compared.
            if (groupMap.containsKey(entrygroupno)) {
                String oldEntryrefno = groupMap.get(entrygroupno);
                if (!oldEntryrefno.equals(entryrefno)) {
                    this.addErrorMessage(enobj,
                        String.format(ResManager.loadKDString(
                            "产品物料“%1$s”下的第“%2$s”行数据的成组号“%3$s”存在多个关联实施号，请修改。",
                            "ECNNewSubmitValidator_57", "mmc-pdm-opplugin", new Object[0]),
                            pmaterialid.getString("number"), j + 1, entrygroupno));
                    hasError = true;
                }
            }
            groupMap.put(entrygroupno, entryrefno);// 关联实施号
        }
        // Any row-level problem returns here, so a group reports its key or number problem without
        // also reporting missing pairs.
        if (hasError) {
            // 直接返回
            return false;
        }
        // 1.判断每个成组组下有没有成组键
        if (isEditGroupKeyType) {
            // With an editable group key type, every group needs a key row. Otherwise groups
            // without one pass this step.
            for (Map.Entry<String, Boolean> datas : hasKeyMap.entrySet()) {
                if (!Boolean.TRUE.equals(datas.getValue())) {
                    String keyString = datas.getKey();
                    this.addErrorMessage(enobj,
                        String.format(
                            ResManager.loadKDString("产品物料“%1$s”下的成组号“%2$s”没有成组主键行。", "ECNNewSubmitValidator_59",
                                "mmc-pdm-opplugin", new Object[0]),
                            pmaterialid.getString("number"), keyString));
                    hasError = true;
                }
            }
        }

        // Every group with an A row must also have an E row. For example, G1 with only an A row
        // reports error 38, and the method returns before the reverse check, so another group
        // missing its A side is not reported in the same run.
        for (Map.Entry<String, Date> addEntrys : addMap.entrySet()) {
            String keyString = addEntrys.getKey();
            if (!disableMap.containsKey(keyString)) {
                // 存在新增行--不存在失效行
                this.addErrorMessage(enobj,
                    String.format(
                        ResManager.loadKDString("产品物料“%1$s”下的成组号“%2$s”没有同时存在新增与失效的组件数据。",
                            "ECNNewSubmitValidator_38", "mmc-pdm-opplugin", new Object[0]),
                        pmaterialid.getString("number"), keyString));
                hasError = true;
            }

        }
        if (hasError) {
            return false;
        }
        // Reverse pairing: a group with an E row but no A row gets the same message.
        for (Map.Entry<String, Date> disableEntrys : disableMap.entrySet()) {
            String keyString = disableEntrys.getKey();
            if (!addMap.containsKey(keyString)) {
                this.addErrorMessage(enobj,
                    String.format(
                        ResManager.loadKDString("产品物料“%1$s”下的成组号“%2$s”没有同时存在新增与失效的组件数据。",
                            "ECNNewSubmitValidator_38", "mmc-pdm-opplugin", new Object[0]),
                        pmaterialid.getString("number"), keyString));
                hasError = true;
            }

        }

        return !hasError;

    }

    // 获取所有存在错误提示信息的单据主键
    private Set<Long> getErrorPkSet() {
        // Each error's primary key is cast to Long. validate later checks each bill's getPkValue
        // against this set.
        Set<Long> errorSet = new HashSet<Long>(16);
        ValidateResult res = this.getValidateResult();
        List<OperateErrorInfo> errorInfos = res.getAllErrorInfo();
        if (!errorInfos.isEmpty()) {
            for (OperateErrorInfo errorInfo : errorInfos) {
                errorSet.add((Long)errorInfo.getPkValue());
            }
        }
        return errorSet;

    }

    /**
     * Accepts a missing version, and any version whose material pk equals the co-product's master
     * id. Example: master 500 with a version of material 500 passes; material 501, or no material
     * at all, fails.
     */
    public boolean checkCopVersion(DynamicObject version, Long copMaterialMasterId) {
        if (version == null) {
            return true;
        }
        DynamicObject versionMaterial = version.getDynamicObject("material");
        if (versionMaterial != null && copMaterialMasterId.equals(versionMaterial.getPkValue())) {
            return true;
        }
        return false;
    }

    /**
     * Validates the co-product rows of one product row, using pentryRowIndex + 1 as the product
     * row number in messages. The order is: mode and type present; material and a positive
     * quantity on A and C rows; not the header material; version material; valid, invalid and act
     * dates; day order; an edited row's date against its before-change copy; act time against the
     * dates; other-bill checks for E rows under version control A; version rule; auxiliary
     * property; and the clash with component materials.
     */
    public void copEntryValidate(ExtendedDataEntity obj, DynamicObjectCollection copentrys, int pentryRowIndex,
        DynamicObject bomMaterialMaster, String versionCtr, Set<Long> bomEntryMaterialIdSet,
        Set<Long> bomCopEntryMaterialIdSet, DynamicObject bomTypeRule) {
        int entrySize = copentrys.size();
        int index = 0;
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DynamicObject dObject = obj.getDataEntity();
        for (int j = 0; j < entrySize; j++) {
            DynamicObject copEntry = copentrys.get(j);
            index++;
            // 1、行标识判空
            String entrymode = copEntry.getString("copentrymode");
            // Each failure skips only the rest of this co-product row; index is j + 1.
            if (StringUtils.isBlank(entrymode)) {
                this.addErrorMessage(obj,
                    String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，行标识为空。",
                        "ECNNewSubmitValidator_76", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                continue;
            }
            // 2、联副产品分类
            String copentrytype = copEntry.getString("copentrytype");
            if (StringUtils.isBlank(copentrytype)) {
                this.addErrorMessage(obj,
                    String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，产品类型为空。",
                        "ECNNewSubmitValidator_79", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                continue;
            }
            DynamicObject copentrymaterial = copEntry.getDynamicObject("copentrymaterial");
            // 新增/修改时物料必录，数量必须大于0
            if (StringUtils.equals("A", entrymode) || StringUtils.equals("C", entrymode)) {
                if (copentrymaterial == null) {
                    this.addErrorMessage(obj,
                        String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，未录入产品编码。",
                            "ECNNewSubmitValidator_77", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                    continue;
                }
                BigDecimal copQty = copEntry.getBigDecimal("copentryqty");
                // A null quantity and a zero or negative quantity are all rejected; the message
                // text states the allowed range.
                if (copQty == null || copQty.compareTo(BigDecimal.ZERO) <= 0) {
                    this.addErrorMessage(obj,
                        String.format(
                            ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，字段[数量]的值0.0000000000超出限定范围(0,9999999999999]。",
                                "ECNNewSubmitValidator_94", "mmc-pdm-opplugin", new Object[0]),
                            pentryRowIndex + 1, index));
                    continue;
                }
            }
            // Compared by material master: the co-product's masterid pk against the engineering
            // change BOM's header material pk.
            Long copMaterialMasterId = (Long)copentrymaterial.getDynamicObject("masterid").getPkValue();
            if (copMaterialMasterId.equals(bomMaterialMaster.getPkValue())) {
                this.addErrorMessage(obj,
                    String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，联副产品编码与BOM表头的产品编码一致，不允许。",
                        "ECNNewSubmitValidator_80", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                continue;
            }

            // 版本号对应物料校验
            DynamicObject entryversion = copEntry.getDynamicObject("copentryversion");
            if (StringUtils.equals("C", entrymode) || StringUtils.equals("A", entrymode)) {
                if (entryversion != null && !this.checkCopVersion(entryversion, copMaterialMasterId)) {
                    this.addErrorMessage(obj,
                        String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，版本号对应的物料与联副产品物料不一致。",
                            "ECNNewSubmitValidator_78", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                    continue;
                }
            }
            // Both dates and the act time are required for every mode, because the comparisons
            // below use them.
            Date entryvaliddate = copEntry.getDate("copentryvaliddate");
            if (entryvaliddate == null) {
                this.addErrorMessage(obj,
                    String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，生效日期为空。",
                        "ECNNewSubmitValidator_81", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                continue;
            }
            Date entryinvaliddate = copEntry.getDate("copentryinvaliddate");
            if (entryinvaliddate == null) {
                this.addErrorMessage(obj,
                    String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，失效日期为空。",
                        "ECNNewSubmitValidator_82", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                continue;
            }
            // 实施时间判空
            if (copEntry.getDate("copacttime") == null) {
                this.addErrorMessage(obj,
                    String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，实施时间为空。",
                        "ECNNewSubmitValidator_100", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                continue;
            }

            // 联副产品生效日期应小于等于失效日期
            Date entryinvaliddatetrans = null;
            Date entryvaliddatetrans = null;
            // Same day-only truncation as for components: only a valid day later than the invalid
            // day is an error.
            try {
                entryinvaliddatetrans = sd.parse(sd.format(entryinvaliddate));
                entryvaliddatetrans = sd.parse(sd.format(entryvaliddate));
            } catch (ParseException e) {
                this.addErrorMessage(obj, String.format(
                    ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，%3$s", "ECNNewSubmitValidator_83",
                        "mmc-pdm-opplugin", new Object[0]),
                    pentryRowIndex + 1, index, e.getMessage()));
                continue;
            }

            if (entryvaliddatetrans.compareTo(entryinvaliddatetrans) > 0) {
                this.addErrorMessage(obj, String.format(
                    ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，其“失效日期”＜“生效日期”",
                        "ECNNewSubmitValidator_84", "mmc-pdm-opplugin", new Object[0]),
                    pentryRowIndex + 1, index));
                continue;
            }

            // 如果行标识 为修改，判断生效日期变化后，不能小于变更前的生效日期
            if (StringUtils.equals("C", entrymode)) {
                // 取当前行的原联副产品分录ID ，找到对应的行，判断生效时间
                Long entrybomCopEntryid = copEntry.getLong("oldcopentryid");
                // The before-change copy is the B row with the same oldcopentryid, and the same
                // shifted-date rule as for components applies. Without a matching row the check is
                // skipped.
                Optional<DynamicObject> optional = copentrys.stream()
                    .filter(f -> "B".equals(f.getString("copentrymode"))
                        && Objects.equals(entrybomCopEntryid, f.getLong("oldcopentryid")))
                    .findFirst();
                if (optional.isPresent()) {
                    DynamicObject dynamicObject = optional.get();
                    Date entryvaliddateBefore = dynamicObject.getDate("copentryvaliddate");
                    // 变更后时间大于变更前时间 一天及以上
                    if (entryvaliddateBefore != null
                        && ECNNewUtil.setDateSubOne(entryvaliddate).compareTo(entryvaliddateBefore) < 0) {
                        // 变更后生效时间不能小于变更前生效时间
                        this.addErrorMessage(obj,
                            String.format(
                                ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，变更后生效时间早于变更前联副产品生效时间。",
                                    "ECNNewSubmitValidator_85", "mmc-pdm-opplugin", new Object[0]),
                                pentryRowIndex + 1, index));
                        continue;
                    }
                }
            }
            // 校验实施时间 - 失效、修改行与联副产品生效、失效时间比较
            if (StringUtils.equals("E", entrymode) || StringUtils.equals("B", entrymode)
                || StringUtils.equals("C", entrymode)) {
                Date acttime = copEntry.getDate("copacttime");
                // Unlike the component loop, these act time errors have no continuous breakpoint
                // waiver. Because of the else-if, a row that fails the valid-time check is not
                // also tested against the invalid time.
                if ((StringUtils.equals("B", entrymode)
                    || StringUtils.equals("E", entrymode)) && (acttime != null)
                    && (sdf.format(acttime).compareTo(sdf.format(entryvaliddate)) <= 0)) {
                    this.addErrorMessage(obj,
                        String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，实施时间不能小于等于联副产品生效时间。",
                            "ECNNewSubmitValidator_86", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                    continue;
                } else if ((acttime != null)
                    && (sdf.format(acttime).compareTo(sdf.format(entryinvaliddate)) > 0)) {
                    this.addErrorMessage(obj,
                        String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，实施时间不能大于联副产品失效时间。",
                            "ECNNewSubmitValidator_87", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                    continue;
                }
            }
            // 校验后台数据 , 失效行的原分录ID ，要判断mft表中，其他单据，是否已经存在未完成的数据
            if (StringUtils.equals("E", entrymode) && "A".equals(versionCtr)) {
                Long bomCopEntryId = copEntry.getLong("oldcopentryid");
                if (!PlatformUtils.isNullLong(bomCopEntryId)) {
                    Set<Long> mftBomCopEntryIdSet = new HashSet<Long>(16);
                    mftBomCopEntryIdSet.add(bomCopEntryId);
                    String otherEcnBillNo =
                        EcoCopUtils.getAduitEcnBill(mftBomCopEntryIdSet, dObject.getLong("id"), entrymode);
                    if (null != otherEcnBillNo && !"".equals(otherEcnBillNo)) {
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                            "第%1$s条产品分录，第%2$s条联副产品分录,不允许同时存在多张失效的工程变更数据,其他工程变更单号为[%3$s]。",
                            "ECNNewSubmitValidator_88", "mmc-pdm-opplugin", new Object[0]),
                            pentryRowIndex + 1, index, otherEcnBillNo));
                        continue;
                    }
                    Map<Long, DynamicObject> mftBomCopEntryDataMap = EcoCopUtils.getMftBomCopEntryData(mftBomCopEntryIdSet);
                    DynamicObject mftCopEntry =
                        mftBomCopEntryDataMap == null ? null : mftBomCopEntryDataMap.get(bomCopEntryId);
                    if (mftCopEntry != null) {
                        Date acttime = copEntry.getDate("copacttime");
                        entryvaliddate = mftCopEntry.getDate("copentryvaliddate");// 生效日期
                        entryinvaliddate = mftCopEntry.getDate("copentryinvaliddate");// 失效日期
                        // 校验 - 跨ECN数据校验--与最新分录行生效、失效日期比较--需要提前取出相关数据
                        if (acttime != null
                            && (sdf.format(acttime).compareTo(sdf.format(entryvaliddate)) <= 0)) {
                            this.addErrorMessage(obj,
                                String.format(ResManager.loadKDString(
                                    "第%1$s条产品分录，第%2$s条联副产品分录，实施时间不能小于等于BOM联副产品分录最新生效时间。",
                                    "ECNNewSubmitValidator_89", "mmc-pdm-opplugin", new Object[0]),
                                    pentryRowIndex + 1, index));
                            continue;
                        } else if ((acttime != null)
                            && (sdf.format(acttime).compareTo(sdf.format(entryinvaliddate)) > 0)) {
                            this.addErrorMessage(obj, String.format(
                                ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，实施时间不能大于BOM联副产品分录最新失效时间。",
                                    "ECNNewSubmitValidator_90", "mmc-pdm-opplugin", new Object[0]),
                                pentryRowIndex + 1, index));
                            continue;
                        }

                    }
                }
            }
            // 校验版本规则
            if ((StringUtils.equals("C", entrymode) || StringUtils.equals("A", entrymode))
                && entryversion != null && !BOMVersionUtil.checkIsSameRule(bomTypeRule, entryversion)) {
                // Reached when an A or C row's version follows a different rule from the BOM
                // type's rule passed in from the product row. The message names both rule numbers.
                DynamicObject versionRule = BOMVersionUtil.getVersionRule(entryversion);
                this.addErrorMessage(obj,
                    String.format(ResManager.loadKDString(
                        "第%1$s条产品分录，第%2$s条联副产品分录，版本号对应的版本规则“%3$s”与BOM类型的版本规则“%4$s”不一致，请修改。",
                        "ECNNewSubmitValidator_103", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index,
                        versionRule.getString("number"), bomTypeRule.getString("number")));
                continue;
            }

            // 联副产品辅助属性
            DynamicObject copentrymaterialId = copEntry.getDynamicObject("copentrymaterialid");
            // The material here is read from copentrymaterialid, not from the copentrymaterial
            // used for the master id. The auxiliary property rule matches the component one and
            // uses the bill's org.
            if (null != copentrymaterialId && (ECOEntryModeEnum.NEW.getValue().equalsIgnoreCase(entrymode)
                || ECOEntryModeEnum.EDIT.getValue().equalsIgnoreCase(entrymode))) {
                boolean auxIsMustInput =
                    BomMaterialAuxPropHelper.isMustInput(copentrymaterialId.getLong("id"), dObject.getDynamicObject("org").getLong("id"));// 辅助属性是否必录
                if (auxIsMustInput && MMCUtils.getDynamicObjectData(copEntry, "copentryauxproperty") == null) {
                    this.addErrorMessage(obj,
                        String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录,已启用辅助属性,请填写辅助属性。",
                            "ECNNewSubmitValidator_91", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index));
                    continue;
                }
            }

            // New co-products record their material, and are refused when the product row's
            // component set already holds it. That set covers the original BOM components and this
            // product row's A component rows.
            if (copentrymaterialId != null && StringUtils.equals("A", entrymode)) {
                bomCopEntryMaterialIdSet.add(copentrymaterialId.getLong("id"));
                if (bomEntryMaterialIdSet.contains(copentrymaterialId.getLong("id"))) {
                    this.addErrorMessage(obj,
                        String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条联副产品分录，联副产品编码%3$s在组件分录中已经存在，不允许。",
                            "ECNNewSubmitValidator_96", "mmc-pdm-opplugin", new Object[0]), pentryRowIndex + 1, index,
                            copentrymaterialId.getString("number")));
                    continue;
                }
            }

        }

    }

}
