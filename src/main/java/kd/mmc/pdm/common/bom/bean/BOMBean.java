package kd.mmc.pdm.common.bom.bean;

/**
 * A released BOM, by id; its rows are BOMEntryBean.
 */
public class BOMBean {

    private Long id;

    public BOMBean(Long id) {
        this.id = id;
    }
}
