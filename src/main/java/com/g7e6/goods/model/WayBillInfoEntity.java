package com.g7e6.goods.model;

/**
 * 运单信息：运单号和承运方机构编码
 */
public class WayBillInfoEntity {
    private final String thirdId;
    private final String orgCode;

    public WayBillInfoEntity(String thirdId, String orgCode) {
        this.thirdId = thirdId;
        this.orgCode = orgCode;
    }

    public String getThirdId() {
        return thirdId;
    }

    public String getOrgCode() {
        return orgCode;
    }
}
