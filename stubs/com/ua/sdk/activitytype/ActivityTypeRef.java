// Stand-in for the Under Armour SDK's ActivityTypeRef (not served here): a reference to an activity type by id.
package com.ua.sdk.activitytype;

public class ActivityTypeRef {
    private final String mId;

    private ActivityTypeRef(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mId;

        public Builder setActivityTypeId(String id) {
            mId = id;
            return this;
        }

        public ActivityTypeRef build() {
            return new ActivityTypeRef(mId);
        }
    }
}
