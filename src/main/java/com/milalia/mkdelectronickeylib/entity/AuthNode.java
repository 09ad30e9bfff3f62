package com.milalia.mkdelectronickeylib.entity;

/**
 * 离线授权记录（0x09 / 0x0A）：用户、钥匙、锁、密码与锁密钥（十六进制）及授权规则。
 */
public class AuthNode {
    private String uid;
    private String kid;
    private String lid;
    private String password;
    private String lockSmSecret;
    private RuleNode ruleNode;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public String getLid() {
        return lid;
    }

    public void setLid(String lid) {
        this.lid = lid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLockSmSecret() {
        return lockSmSecret;
    }

    public void setLockSmSecret(String lockSmSecret) {
        this.lockSmSecret = lockSmSecret;
    }

    public RuleNode getRuleNode() {
        return ruleNode;
    }

    public void setRuleNode(RuleNode ruleNode) {
        this.ruleNode = ruleNode;
    }
}
