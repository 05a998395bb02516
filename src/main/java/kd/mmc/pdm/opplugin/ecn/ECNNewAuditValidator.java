/*
 * Checks engineering change bills when they are audited, and blocks or warns on problems in their
 * BOM changes. validate returns at once for any operation other than audit. Otherwise it loads the
 * change BOMs and original manufacturing BOMs for the whole batch up front, then walks each bill's
 * product entries and, inside each one, the component rows and the co/by-product rows. The id sets
 * and bill-number maps are created once per validate call and shared by every bill of the batch,
 * so a BOM entry edited by two bills is caught. validatePentryRepeat then checks a bill's new
 * components against the original BOM, and validateInitialBom checks the components of product
 * entries that have no BOM selected against each other.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoCopUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.mmc.pdm.common.util.batchbom.BatchBOMUtils;

/**
 * ECN BOM变更属性的审核校验类
 */
public class ECNNewAuditValidator extends ECNBaseValidatorPlugin {

    private static final Log logger = LogFactory.getLog(ECNNewAuditValidator.class);

    /**
     * Accepts only a non-empty string of decimal digits. validatePentryRepeat uses it to decide
     * whether the change BOM's bomid text can be parsed as a long.
     */
    private static final String LONG_FORMAT = "^\\d+$";

    @Override
    public void validate() {
        // Only the audit operation is validated; for any other key nothing is loaded and no
        // message is added.
        String operate = getOperateKey();
        if (!"audit".equals(operate)) {
            return;
        }

        ExtendedDataEntity[] objs = this.getDataEntities();
        // Component source entry ids already claimed in this batch. A failed add means an earlier
        // row, in this bill or another, used the same manufacturing BOM entry.
        Set<Long> bomentryIdSet = new HashSet<>(16);
        // The same record for co/by-product source entries. It is kept apart from the component
        // set, so equal ids in the two kinds of rows never count as a clash.
        Set<Long> bomCopEntryIdSet = new HashSet<Long>(16);
        // 记录<bomentryid,ecobillno>
        Map<Long, String> bomEntryEcoBillMap = new HashMap<>(16);
        // 记录<bomcopentryid,ecobillno>
        Map<Long, String> bomCopEntryEcoBillMap = new HashMap<>(16);
        // Taken once, so every bill and row in the batch is compared against the same instant when
        // invalid dates are checked.
        Date neweffectdate = new Date();
        // Holds the orgs that have passed the BOM add permission check, so a successful org is not
        // checked again for later rows or bills.
        Set<Object> orgIdSet = new HashSet<>(16);

        // The change BOM ids of all bills are gathered first, so the change BOMs load in one call.
        // They are then looked up by ecobomid here and in validateInitialBom and
        // validatePentryRepeat.
        Set<Long> ecoBomIdSet = getEcoBomIdSet(objs);
        Map<Long, DynamicObject> ecoBomDataMap = getEcoBomDatas(ecoBomIdSet);
        // Original manufacturing BOMs keyed by id. Only validatePentryRepeat reads this map.
        Map<Long, DynamicObject> bomDataMap = getBomDatas(objs);
        // Read once for the batch. When it is on, a component act-time error can be waived row by
        // row, as described below.
        boolean isOpenCP = PdmParamSetHelper.getBooleanParamValue("ECNOpeContinuesPoint");
        // The component act-time checks compare formatted strings. This pattern orders the same
        // way as the times it formats, so string order matches time order, but only to the second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (ExtendedDataEntity obj : objs) {
            DynamicObject dObject = obj.getDataEntity();
            // Bills for which isBomChange is false get none of the checks below and are not passed
            // to validatePentryRepeat.
            if (isBomChange(dObject)) {
                String ecoBillNo = dObject.getString("billno");

                DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
                DynamicObject ecnorg = dObject.getDynamicObject("org");
                String changeType = dObject.getString("changetype");
                int psize = pentrys.size();
                // k + 1 is the product row number shown in every message below.
                for (int k = 0; k < psize; k++) {
                    DynamicObject pentry = pentrys.get(k);
                    // 校验BOM新增权限
                    String entryversioncontrol = pentry.getString("entryversioncontrol");
                    // orgIdSet holds the orgs whose permission has passed, so an org that failed is
                    // checked again, and reported, for every bill of the batch.
                    if (StringUtils.equals(entryversioncontrol, "D") && !orgIdSet.contains(ecnorg.getPkValue())) {
                        // Only rows whose version control is D need this check. When it fails, the
                        // break skips the bill's remaining product entries, but
                        // validatePentryRepeat still runs for the bill.
                        boolean hasAddAuth = checkAddAuth(ecnorg, "pdm_mftbom");
                        if (!hasAddAuth) {
                            this.addErrorMessage(obj,
                                    String.format(
                                            ResManager.loadKDString("您没有组织:“%s”的bom新增权限。",
                                                    "ECNNewAuditValidator_4", "mmc-pdm-opplugin",
                                                    new Object[0]),
                                            ecnorg.getString("name")));
                            break;
                        }
                        orgIdSet.add(ecnorg.getPkValue());

                    }
                    // A selected BOM sends the row through the row-by-row change checks. Without
                    // one, the row goes to validateInitialBom instead.
                    DynamicObject pbom = pentry.getDynamicObject("pentrybom");
                    if (pbom != null) {
                        Long ecobomid = pentry.getLong("ecobomid");

                        // A product entry with a selected BOM must have a change BOM. Without one,
                        // the error is added and the break skips this bill's later product
                        // entries.
                        if (PlatformUtils.isNullLong(ecobomid)) {
                            this.addErrorMessage(obj,
                                    String.format(
                                            ResManager.loadKDString("第%s行产品分录，工程变更BOM为空，不允许变更。",
                                                    "ECNNewAuditValidator_10", "mmc-pdm-opplugin",
                                                    new Object[0]),
                                            k + 1));
                            break;
                        }
                        DynamicObject pEntryBOMDO = ecoBomDataMap.get(ecobomid);
                        DynamicObjectCollection entrys =
                                pEntryBOMDO.getDynamicObjectCollection("entry");
                        DynamicObjectCollection copentrys =
                                pEntryBOMDO.getDynamicObjectCollection("copentry");

                        // 组件分录及联副产品分录均为空时不允许变更
                        if (PlatformUtils.isNullCollection(entrys)
                                && PlatformUtils.isNullCollection(copentrys)) {
                            // The break stops the product loop for this bill, so later product
                            // entries are not checked.
                            this.addErrorMessage(obj,
                                    String.format(ResManager
                                            .loadKDString(
                                                    "第%s行产品分录，组件分录及联副产品分录的变更信息均为空，不允许变更。",
                                                    "ECNNewAuditValidator_0",
                                                    "mmc-pdm-opplugin",
                                                    new Object[0]),
                                            k + 1));
                            break;
                        }

                        // entrys can still be empty here when only co/by-product rows exist; the
                        // loop below then does nothing.
                        int entrySize = entrys.size();

                        // The current manufacturing BOM entries for all E rows of this change BOM
                        // are fetched in one call before the loop and then looked up per row.
                        Map<Long, DynamicObject> mftBomEntryDataMap =
                                this.getMftBomEntryData(entrys);

                        for (int i = 0; i < entrySize; i++) {
                            DynamicObject entry = entrys.get(i);

                            String entrymode = entry.getString("entrymode");
                            Long entrybomentryid = entry.getLong("entrybomentryid");
                            // Rows with no source BOM entry (null or 0) skip the cross-bill check.
                            // Only the first bill to use an entry is stored in the map. For
                            // example, if bill X and then bill Y both edit entry 100, the error
                            // goes to Y and names X. Using entry 100 twice within X raises
                            // nothing, because the stored bill number equals its own.
                            if (entrybomentryid != null && !entrybomentryid.equals(0L)) {
                                if (!bomentryIdSet.add(entrybomentryid)) {
                                    String otherEcoBillNo = bomEntryEcoBillMap.get(entrybomentryid);
                                    if (otherEcoBillNo != null
                                            && !ecoBillNo.equals(otherEcoBillNo)) {
                                        String msg = String.format(
                                                ResManager
                                                        .loadKDString(
                                                                "变更单%1$s与变更单%2$s的组件分录中存在相同的BOM分录，不允许同时进行审核处理。",
                                                                "ECNNewAuditValidator_2",
                                                                "mmc-pdm-opplugin",
                                                                new Object[0]),
                                                ecoBillNo, otherEcoBillNo);
                                        this.addErrorMessage(obj, msg);
                                        // This break leaves only the component loop. The
                                        // co/by-product rows of the same product entry are still
                                        // checked below.
                                        break;
                                    }
                                } else {
                                    bomEntryEcoBillMap.put(entrybomentryid, ecoBillNo);
                                }
                            }

                            // Added (A) and changed (C) rows must not be expired already. An
                            // invalid date earlier than neweffectdate fails; one equal to it, or a
                            // null date, passes.
                            if (StringUtils.equals("A", entrymode)
                                    || StringUtils.equals("C", entrymode)) {
                                Date invaliddate =
                                        entry.getDate("entryinvaliddate");
                                if (invaliddate != null && invaliddate.compareTo(neweffectdate) < 0) {
                                    String msg = String.format(
                                            ResManager
                                                    .loadKDString(
                                                            "第%1$s条产品分录，第%2$s条组件分录，“失效日期”＜“当前日期”，不允许审核。",
                                                            "ECNNewAuditValidator_1",
                                                            "mmc-pdm-opplugin",
                                                            new Object[0]),
                                            k + 1, i + 1);
                                    this.addErrorMessage(obj, msg);
                                    break;
                                }
                            }

                            Long ecoBomEntryId = entry.getLong("id");

                            boolean isExistsECN = false;

                            // isExistsECN stays false when the parameter is off, so the two
                            // act-time conditions below always report. When the parameter is on
                            // and chekIsExistsContinuesEcn returns true for this change row, both
                            // are waived.
                            if (isOpenCP) {
                                isExistsECN = this.chekIsExistsContinuesEcn(ecoBomEntryId);
                            }

                            // E rows are compared with the current manufacturing entry they edit.
                            // Rows without a source id, or whose entry was not returned by the
                            // lookup, are not time-checked.
                            if (StringUtils.equals("E", entrymode)) {
                                Long bomentryId = entry.getLong("entrybomentryid");
                                if (!PlatformUtils.isNullLong(bomentryId)) {
                                    DynamicObject mftentry = mftBomEntryDataMap == null ? null
                                            : mftBomEntryDataMap.get(bomentryId);

                                    if (mftentry != null) {
                                        Date acttime = entry.getDate("acttime");
                                        Date entryvaliddate = mftentry
                                                .getDate("entryvaliddate");
                                        Date entryinvaliddate = mftentry
                                                .getDate("entryinvaliddate");
                                        // The act time must be strictly later than the entry's
                                        // valid date, at second precision. Two times within the
                                        // same second format identically, compare as equal and
                                        // fail this test.
                                        if (acttime != null && sdf.format(acttime)
                                                .compareTo(sdf.format(entryvaliddate)) <= 0) {
                                            if (!isOpenCP || !isExistsECN) {
                                                this.addErrorMessage(obj,
                                                        String.format(
                                                                ResManager.loadKDString(
                                                                        "第%1$s条产品分录，第%2$s条组件分录，实施时间不能小于等于BOM分录最新组件生效时间。",
                                                                        "ECNNewAuditValidator_5",
                                                                        "mmc-pdm-opplugin",
                                                                        new Object[0]),
                                                                k + 1, i + 1));
                                                break;
                                            }
                                        }
                                        // The act time must also be no later than the entry's
                                        // invalid date. A time equal to it, to the second, passes.
                                        if (acttime != null
                                                && sdf.format(acttime).compareTo(
                                                        sdf.format(entryinvaliddate)) > 0) {
                                            if (!isOpenCP || !isExistsECN) {
                                                this.addErrorMessage(obj,
                                                        String.format(
                                                                ResManager.loadKDString(
                                                                        "第%1$s条产品分录，第%2$s条组件分录，实施时间不能大于BOM分录最新组件失效时间。",
                                                                        "ECNNewAuditValidator_6",
                                                                        "mmc-pdm-opplugin",
                                                                        new Object[0]),
                                                                k + 1, i + 1));
                                                break;
                                            }

                                        }
                                    }

                                }
                            }

                        }

                        int copentrySize = copentrys.size();

                        // Fetched in one call, like the component lookup above, and keyed by
                        // oldcopentryid.
                        Map<Long, DynamicObject> mftBomCopEntryDataMap =
                                this.getMftBomCopEntryData(copentrys);

                        for (int i = 0; i < copentrySize; i++) {
                            DynamicObject entry = copentrys.get(i);

                            String entrymode = entry.getString("copentrymode");
                            Long oldCopEntryId = entry.getLong("oldcopentryid");
                            // Same cross-bill rule as for components, using the co/by-product set
                            // and map. The first bill to use an entry is stored, and a later bill
                            // reusing it gets the error naming that first bill.
                            if (oldCopEntryId != null && !oldCopEntryId.equals(0L)) {
                                if (!bomCopEntryIdSet.add(oldCopEntryId)) {
                                    String otherEcoBillNo = bomCopEntryEcoBillMap.get(oldCopEntryId);
                                    if (otherEcoBillNo != null
                                            && !ecoBillNo.equals(otherEcoBillNo)) {
                                        String msg = String
                                                .format(ResManager
                                                        .loadKDString(
                                                                "变更单%1$s与变更单%2$s的联副产品分录中存在相同的BOM联副产品分录，不允许同时进行审核处理。",
                                                                "ECNNewAuditValidator_3",
                                                                "mmc-pdm-opplugin",
                                                                new Object[0]),
                                                        ecoBillNo,
                                                        otherEcoBillNo);
                                        this.addErrorMessage(obj, msg);
                                        break;
                                    }
                                } else {
                                    bomCopEntryEcoBillMap.put(oldCopEntryId, ecoBillNo);
                                }
                            }

                            // Added and changed co/by-product rows are rejected when their invalid
                            // date is already earlier than neweffectdate.
                            if (StringUtils.equals("A", entrymode)
                                    || StringUtils.equals("C", entrymode)) {
                                Date invaliddate = entry
                                        .getDate("copentryinvaliddate");
                                if (invaliddate != null && invaliddate.compareTo(neweffectdate) < 0) {
                                    String msg = String.format(
                                            ResManager
                                                    .loadKDString(
                                                            "第%1$s条产品分录，第%2$s条联副产品分录，“失效日期”＜“当前日期”，不允许审核。",
                                                            "ECNNewAuditValidator_7",
                                                            "mmc-pdm-opplugin",
                                                            new Object[0]),
                                            k + 1, i + 1);
                                    this.addErrorMessage(obj, msg);
                                    break;
                                }
                            }

                            // E rows are checked against the current co/by-product entry they
                            // edit, when the lookup returned it.
                            if (StringUtils.equals("E", entrymode)) {
                                Long bomCopEntryId = entry.getLong("oldcopentryid");
                                if (!PlatformUtils.isNullLong(bomCopEntryId)) {
                                    DynamicObject mftCopEntry =
                                            mftBomCopEntryDataMap == null ? null
                                                    : mftBomCopEntryDataMap.get(bomCopEntryId);

                                    if (mftCopEntry != null) {
                                        Date acttime = entry.getDate("copacttime");
                                        Date entryvaliddate = mftCopEntry
                                                .getDate("copentryvaliddate");
                                        Date entryinvaliddate = mftCopEntry
                                                .getDate("copentryinvaliddate");

                                        // Unlike the component rows, these compare Date values
                                        // directly, to the millisecond, and have no
                                        // continuous-point exemption, so they report even when
                                        // isOpenCP is on.
                                        if (acttime != null
                                                && acttime.compareTo(entryvaliddate) <= 0) {
                                            this.addErrorMessage(obj,
                                                    String.format(ResManager.loadKDString(
                                                            "第%1$s条产品分录，第%2$s条联副产品分录，实施时间不能小于等于BOM联副产品分录最新联副产品生效时间。",
                                                            "ECNNewAuditValidator_8",
                                                            "mmc-pdm-opplugin",
                                                            new Object[0]), k + 1, i + 1));
                                            break;
                                        }
                                        // An act time later than the entry's invalid date fails;
                                        // one equal to it passes.
                                        if (acttime != null
                                                && acttime.compareTo(entryinvaliddate) > 0) {
                                            this.addErrorMessage(obj,
                                                    String.format(ResManager.loadKDString(
                                                            "第%1$s条产品分录，第%2$s条联副产品分录，实施时间不能大于BOM联副产品分录最新联副产品失效时间。",
                                                            "ECNNewAuditValidator_9",
                                                            "mmc-pdm-opplugin",
                                                            new Object[0]), k + 1, i + 1));
                                            break;
                                        }
                                    }

                                }
                            }

                        }
                    } else {
                        // 未选择BOM时，校验初始化组件是否存在重复数据
                        this.validateInitialBom(obj, changeType, pentry, ecoBomDataMap);
                    }

                }
                // Runs once per bill after its product entries, even when a break above ended the
                // product loop early.
                this.validatePentryRepeat(obj, pentrys, ecoBomDataMap, bomDataMap, changeType);
            }
        }
    }

    /**
     * 判断新增组件中是否存在重复的物料
     * 
     * @param obj 工程变更单
     * @param pentrys 产品分录
     * @param ecoBomDataMap 工程变更BOM
     * @param bomDataMap 引用的BOM
     * @param changeType 变更类型
     */
    private void validatePentryRepeat(ExtendedDataEntity obj, DynamicObjectCollection pentrys,
            Map<Long, DynamicObject> ecoBomDataMap, Map<Long, DynamicObject> bomDataMap,
            String changeType) {

        // Only change type A is checked; any other type returns at once.
        if (!"A".equals(changeType)) {
            return;
        }
        // 循环产品分录变更的bom，校验组件
        for (DynamicObject pentry : pentrys) {
            // 工程变更BOM
            Long ecobomid = pentry.getLong("ecobomid");
            // Product entries without a change BOM are skipped here, since they were already
            // reported in validate when a BOM was selected.
            if (PlatformUtils.isNullLong(ecobomid)) {
                continue;
            }
            DynamicObject ecoBom = ecoBomDataMap.get(ecobomid);

            // 原始bom
            String bomPkValue = ecoBom.getString("bomid");
            // The change BOM stores the original BOM id as text. For example, "12345" becomes
            // 12345, while an empty value or "12a" becomes 0. Entries with no loaded BOM under
            // that key are skipped.
            long bomPk = StringUtils.isNotEmpty(bomPkValue)
                    && Pattern.matches(LONG_FORMAT, bomPkValue) ? Long.parseLong(bomPkValue) : 0L;
            DynamicObject bom = bomDataMap.get(bomPk);
            if (bom == null) {
                continue;
            }
            DynamicObjectCollection bomEntryDOC = bom.getDynamicObjectCollection("entry");
            // 工程变更组件
            DynamicObjectCollection ecoBomEntryDoc = ecoBom.getDynamicObjectCollection("entry");
            // BOM类型
            DynamicObject bomType = bom.getDynamicObject("type");
            // The original BOM's type sets the policy. A skips the check, B turns a reported
            // repeat into a warning, C turns it into an error, and any other value reports
            // nothing.
            String checkRepeat = bomType.getString("checkrepeat");
            String verifyDimension = bomType.getString("verifydimension");

            // 不控制重复，不校验重复，不做提示
            if ("A".equals(checkRepeat) || "A".equals(checkRepeat)) {
                continue;
            }
            // 校验是否存在重复
            String infoMsg = BatchBOMUtils.repeatAddEcoEntrys(ecoBomEntryDoc, bomEntryDOC,
                    checkRepeat, verifyDimension, changeType);
            // 重复警告
            if (StringUtils.isNotEmpty(infoMsg) && "B".equals(checkRepeat)) {
                this.addWarningMessage(obj, infoMsg);

                // 重复不允许
            } else if (StringUtils.isNotEmpty(infoMsg) && "C".equals(checkRepeat)) {
                this.addErrorMessage(obj, infoMsg);
            }
        }

    }

    /**
     * 校验初始化组件中的组件是否重复
     * 
     * @param obj 工程变更单
     * @param changeType 变更类型
     * @param pentry 产品分录
     * @param ecoBomDataMap 工程变更BOM
     */
    private void validateInitialBom(ExtendedDataEntity obj, String changeType, DynamicObject pentry,
            Map<Long, DynamicObject> ecoBomDataMap) {
        // Entries without a change BOM have nothing to compare and return quietly.
        Long ecobomid = pentry.getLong("ecobomid");
        if (PlatformUtils.isNullLong(ecobomid)) {
            return;
        }

        DynamicObject pEntryBOMDO = ecoBomDataMap.get(ecobomid);
        DynamicObjectCollection entrys = pEntryBOMDO.getDynamicObjectCollection("entry");
        // An empty component collection means there are no rows to compare.
        if (PlatformUtils.isNullCollection(entrys)) {
            return;
        }
        // 校验bom中重复的物料维度数据
        Map<String, List<DynamicObject>> repeatEntryDataMap = new HashMap<>(16);

        DynamicObject bomType = pentry.getDynamicObject("bomtype");
        // The BOM type reference may arrive without checkrepeat. It is then reloaded from cache
        // with only the two fields read below.
        if (!bomType.containsProperty("checkrepeat")) {
            bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(),
                    bomType.getDynamicObjectType().getName(),
                    "checkrepeat,verifydimension");
        }
        String checkRepeat = bomType.getString("checkrepeat");
        String verifyDimension = bomType.getString("verifydimension");
        for (int i = 0; i < entrys.size(); i++) {
            // 工程变更组件分录
            DynamicObject entry = entrys.get(i);
            // 变更类型新增校验
            if ("A".equals(changeType) && !"A".equals(checkRepeat)) {
                DynamicObject repeatRow = BatchBOMUtils.repeatEcoEntryValidate(verifyDimension,
                        repeatEntryDataMap, entry);
                // A non-null repeatRow is the row returned as matching the current one. Policy B
                // reports it as a warning and C as an error; any other policy reports nothing.
                if (repeatRow != null && "B".equals(checkRepeat)) {
                    String infoMsg = BatchBOMUtils.buildErrorMessageInfo(verifyDimension, entry, repeatRow,
                            checkRepeat, changeType);
                    this.addWarningMessage(obj, infoMsg);
                } else if (repeatRow != null && "C".equals(checkRepeat)) {
                    String infoMsg = BatchBOMUtils.buildErrorMessageInfo(verifyDimension, entry, repeatRow,
                            checkRepeat, changeType);
                    this.addErrorMessage(obj, infoMsg);
                }
            }
        }
    }

    /**
     * 获取BOM
     * 
     * @param obj 单据数据
     * @return Map<Long,DynamicObject>
     */
    private Map<Long, DynamicObject> getBomDatas(ExtendedDataEntity[] obj) {
        // Only BOMs selected on product entries of bills with a BOM change are collected. With
        // none, an empty map is returned and no query is made.
        Set<Long> bomIdSet = this.getBomIdSet(obj);
        if (PlatformUtils.isNullSet(bomIdSet)) {
            return new HashMap<>(16);
        }
        String selectProperties = this.getBomSelectProperties();
        // One query loads every selected BOM, limited to the fields listed in
        // getBomSelectProperties.
        DynamicObject[] datas = BusinessDataServiceHelper.load("pdm_mftbom",
                selectProperties, new QFilter[] {new QFilter("id", "in", bomIdSet)});
        // The result is keyed by each BOM's id. A load that returns no rows gives an empty map, so
        // validatePentryRepeat skips every entry.
        if (datas != null && datas.length >= 1) {
            Map<Long, DynamicObject> map = new HashMap<>(16);
            for (DynamicObject dy : datas) {
                map.put(dy.getLong("id"), dy);
            }
            return map;
        }
        return new HashMap<>(16);
    }

    /**
     * Uses the same isBomChange filter as validate, so ids come only from bills that validate
     * actually checks.
     */
    public Set<Long> getBomIdSet(ExtendedDataEntity[] objs) {
        Set<Long> bomIdSet = new HashSet<>(16);
        for (ExtendedDataEntity obj : objs) {
            DynamicObject dObject = obj.getDataEntity();
            if (this.isBomChange(dObject)) {
                DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
                if (!pentrys.isEmpty()) {
                    for (int i = 0; i < pentrys.size(); i++) {
                        DynamicObject entry = pentrys.get(i);
                        DynamicObject bom = entry.getDynamicObject("pentrybom");
                        if (bom != null) {
                            bomIdSet.add(bom.getLong("id"));
                        }
                    }
                }
            }
        }
        return bomIdSet;
    }

    /**
     * Only these fields are loaded for the original BOMs. validatePentryRepeat reads type and
     * entry from them and hands the entry rows to BatchBOMUtils, so a field read later but missing
     * from this list is not loaded.
     */
    private String getBomSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",number");
        sb.append(",type");
        sb.append(",materialid");
        sb.append(",entry");
        sb.append(",entry.id");
        sb.append(",entry.entrytype");
        sb.append(",entry.entrymaterial");
        sb.append(",entry.entrymaterialid");
        sb.append(",entry.entryversion");
        sb.append(",entry.entryauxproperty");
        sb.append(",entry.featuretype");
        sb.append(",entry.entryvaliddate");
        sb.append(",entry.entryinvaliddate");
        sb.append(",entry.entryreplacegroup");
        sb.append(",entry.entryreplaceplan");
        sb.append(",entry.entryisreplace");
        sb.append(",entry.seq");
        sb.append(",entry.entryoperationnumber");
        sb.append(",entry.entryconfiguredcode");
        return sb.toString();
    }

    /**
     * Only E rows need the current manufacturing entry, so only their entrybomentryid values are
     * collected and fetched in one EcoUtils call. validate looks the result up by those ids.
     */
    private Map<Long, DynamicObject> getMftBomEntryData(DynamicObjectCollection entrys) {
        int entrySize = entrys.size();
        Set<Long> mftBomEntryIdSet = new HashSet<Long>(16);
        for (int i = 0; i < entrySize; i++) {
            DynamicObject entry = entrys.get(i);
            String entrymode = entry.getString("entrymode");
            if (StringUtils.equals("E", entrymode)) {
                Long entrybomentryid = entry.getLong("entrybomentryid");
                mftBomEntryIdSet.add(entrybomentryid);
            }
        }
        return EcoUtils.getMftBomEntryData(mftBomEntryIdSet);
    }

    /**
     * Same pattern for co/by-product rows. The oldcopentryid values of E rows are fetched in one
     * EcoCopUtils call, and validate looks the result up by those ids.
     */
    private Map<Long, DynamicObject> getMftBomCopEntryData(DynamicObjectCollection copEntrys) {
        int entrySize = copEntrys.size();
        Set<Long> mftBomCopEntryIdSet = new HashSet<Long>(16);
        for (int i = 0; i < entrySize; i++) {
            DynamicObject entry = copEntrys.get(i);
            String entrymode = entry.getString("copentrymode");
            if (StringUtils.equals("E", entrymode)) {
                Long copEntryId = entry.getLong("oldcopentryid");
                mftBomCopEntryIdSet.add(copEntryId);
            }
        }
        return EcoCopUtils.getMftBomCopEntryData(mftBomCopEntryIdSet);
    }

}
