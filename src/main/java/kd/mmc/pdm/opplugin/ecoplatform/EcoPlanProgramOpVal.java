/*
 * On audit and enable, rejects plan programs of estimatetype "B" when one of their demand
 * organizations is already claimed. A claim comes either from an earlier entry in the same batch
 * or from another stored program that is type "B", has enable "1" and has status "C". validate()
 * screens each entity by operation and state. For each organization row it checks the batch-wide
 * set repeatSet, then the database through isExists. Both checks attach the same resource message
 * to the offending entity.
 */
package kd.mmc.pdm.opplugin.ecoplatform;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工程变更方案操作规则校验：同一组织只允许存在一个审核可用的配置
 *
 */
public class EcoPlanProgramOpVal extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(EcoPlanProgramOpVal.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String opKey = this.getOperateKey();
        // 只对审核、启用操作生效
        if (!("audit".equals(opKey) || "enable".equals(opKey))) {
            // Any other operation passes with no checks.
            return;
        }
        // 记录已出现的组织，用于检查本批数据中的重复
        Set<String> repeatSet = new HashSet<String>(16);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject obj = data.getDataEntity();
            String number = obj.getString("number");
            DynamicObjectCollection coll = obj.getDynamicObjectCollection("orgentryentity");
            // An entity with no organization rows cannot conflict, so it is skipped.
            if (coll == null || coll.isEmpty()) {
                continue;
            }
            // The check runs only on the operation that leaves the record both audited and
            // enabled. For example, enabling an entity whose status is not "C" skips it.
            boolean condition = ("enable".equals(opKey) && "C".equals(obj.getString("status")))
                    || ("audit".equals(opKey) && "1".equals(obj.getString("enable")));
            if (!condition) {
                // 启用时需已审核，审核时需已启用
                continue;
            }
            // Only type "B" programs are constrained, which matches the estimatetype filter in
            // isExists.
            if (!"B".equals(obj.getString("estimatetype"))) {
                continue;
            }
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject entry = coll.get(i);
                DynamicObject org = entry.getDynamicObject("entrydemandorg");
                if (org == null) {
                    continue;
                }
                // The key is the organization's primary key as text. The set spans every entity
                // and row, so an organization repeated within one program's own rows is also
                // caught.
                String keyString = org.getPkValue() + "";
                // add returns false only on a repeat, so the first holder is not flagged. If
                // entities 1 and 2 both list organization X, only entity 2 gets this error.
                if (!repeatSet.add(keyString)) {
                    // The row number is getRowIndex() + 1, which makes it 1-based. The format
                    // arguments are the row, the program number and the organization name.
                    addErrorMessage(data, String.format(ResManager.loadKDString(
                            "\u7b2c%1$s\u884c\uff1a\u7f16\u7801\u4e3a%2$s\u7684\u65b9\u6848\u5bf9\u5e94\u7684\u7ec4\u7ec7\u53c2\u6570\u4e2d\uff0c\u7ec4\u7ec7\u201c%3$s\u201d\u53ea\u5141\u8bb8\u5b58\u5728\u4e00\u4e2a\u5ba1\u6838\u53ef\u7528\u7684\u914d\u7f6e\u3002",
                            "EcoPlanProgramOpVal_01", "mmc-pdm-opplugin"), data.getRowIndex() + 1, number,
                            org.getString("name")));
                }
                // This runs whether or not the batch check fired, so one row can receive two
                // identical messages. The entity's own primary key, cast to Long, is passed so
                // that its stored copy is not counted against it.
                if (isExists(org.getLong("id"), (Long) obj.getPkValue())) {
                    addErrorMessage(data, String.format(ResManager.loadKDString(
                            "\u7b2c%1$s\u884c\uff1a\u7f16\u7801\u4e3a%2$s\u7684\u65b9\u6848\u5bf9\u5e94\u7684\u7ec4\u7ec7\u53c2\u6570\u4e2d\uff0c\u7ec4\u7ec7\u201c%3$s\u201d\u53ea\u5141\u8bb8\u5b58\u5728\u4e00\u4e2a\u5ba1\u6838\u53ef\u7528\u7684\u914d\u7f6e\u3002",
                            "EcoPlanProgramOpVal_01", "mmc-pdm-opplugin"), data.getRowIndex() + 1, number,
                            org.getString("name")));
                }
            }
        }
    }

    /**
     * 检验数据库中是否存在审核可用的配置
     */
    private boolean isExists(Long orgId, Long id) {
        // Matches stored programs that have orgId in an organization entry, are type "B", enabled
        // and in status "C", and are not this record. exists only reports whether any such row is
        // present.
        QFilter qfilter = new QFilter("orgentryentity.entrydemandorg", "=", orgId);
        qfilter.and(new QFilter("estimatetype", "=", "B"));
        qfilter.and(new QFilter("enable", "=", "1"));
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("id", "<>", id));
        return QueryServiceHelper.exists("pdm_planprogram_eco", new QFilter[] { qfilter });
    }
}
