package com.milalia.mkdelectronickeylib.entity;

/**
 * 离线授权管理结果（0x0A）。operationType：1 查询，2 查询全部，3 删除，4 删除全部。
 */
public class ManageOfflineAuthResult {
    private int status;
    private int operationType;
    private int currentIndex;
    private int totalCount;
    private boolean success;
    private boolean queryAllFinished;
    private AuthNode authNode;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isQueryAllFinished() {
        return queryAllFinished;
    }

    public void setQueryAllFinished(boolean queryAllFinished) {
        this.queryAllFinished = queryAllFinished;
    }

    public AuthNode getAuthNode() {
        return authNode;
    }

    public void setAuthNode(AuthNode authNode) {
        this.authNode = authNode;
    }

    /** 查询全部（operationType 2）。 */
    public boolean isQueryAllOperation() {
        return operationType == 2;
    }
}
