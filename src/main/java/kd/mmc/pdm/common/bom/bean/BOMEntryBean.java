/*
 * Holds one row of a BOMBean: the constructor sets the owning bom and the row id, and the other
 * values start as null until their setters fill them in, one setter per field.
 */
package kd.mmc.pdm.common.bom.bean;

import java.util.Date;

/**
 * One row of a released BOM with the ECN version and date copied onto it.
 */
public class BOMEntryBean {

    /**
     * The owning BOM and the row id below have no setter, so only the constructor sets them.
     */
    private BOMBean bom;

    private Long id;

    private Long seq;

    private Long materialid;

    private Long bomvison;

    private Long materialaux;

    private Date validdate;

    private Date invaliddate;

    private String ecn_vison;

    private Date ecn_validdate;

    /**
     * Seq, material, versions and both date pairs stay null here.
     */
    public BOMEntryBean(BOMBean bom, Long id) {
        this.bom = bom;
        this.id = id;
    }

    public void setSeq(Long seq) {
        this.seq = seq;
    }

    public void setMaterialid(Long materialid) {
        this.materialid = materialid;
    }

    public void setBomvison(Long bomvison) {
        this.bomvison = bomvison;
    }

    public void setMaterialaux(Long materialaux) {
        this.materialaux = materialaux;
    }

    public void setValiddate(Date validdate) {
        this.validdate = validdate;
    }

    public void setInvaliddate(Date invaliddate) {
        this.invaliddate = invaliddate;
    }

    public void setEcn_vison(String ecn_vison) {
        this.ecn_vison = ecn_vison;
    }

    public void setEcn_validdate(Date ecn_validdate) {
        this.ecn_validdate = ecn_validdate;
    }
}
