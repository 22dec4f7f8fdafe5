/*
 * Mutable holder for one sync status entry; SyncDb maps its source, data type, mark and key to the
 * source, data_type, mark and key columns of its table.
 */
package com.motorola.omni.common.sync;

public class SyncStatus {
    private String mSource;
    private String mDataType;
    private String mDataMark;
    private String mDataKey;

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        this.mSource = source;
    }

    public String getDataType() {
        return mDataType;
    }

    public void setDataType(String dataType) {
        this.mDataType = dataType;
    }

    public String getDataMark() {
        return mDataMark;
    }

    public void setDataMark(String dataMark) {
        this.mDataMark = dataMark;
    }

    public String getDataKey() {
        return mDataKey;
    }

    public void setDataKey(String dataKey) {
        this.mDataKey = dataKey;
    }
}
