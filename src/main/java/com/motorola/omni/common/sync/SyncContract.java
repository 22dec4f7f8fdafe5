package com.motorola.omni.common.sync;

import android.os.Bundle;

/**
 * Message parameter types for sync, each backed by a Bundle under fixed "data.*" keys.
 */
public class SyncContract {

    /**
     * Every field lives in mBundle, so getAsBundle gives the full wire form. Extras are held
     * apart: they are not in that bundle and no cloneFrom copies them.
     */
    public static abstract class SyncParams {

        protected Bundle mBundle = new Bundle();
        protected Bundle mExtras;

        /**
         * Copies the keys a subtype carries from b into this object. b must not be null.
         */
        public abstract void cloneFrom(final Bundle b);

        /**
         * Returns the id which identifies the subscriber.
         *
         * @see #setId(String)
         *
         * @return the string which stores the id of the subscriber
         */
        public String getId() {
            return mBundle.getString("data.id");
        }

        /**
         * Sets the id which identifies the subscriber.
         *
         * @param id the string which stores the id of the subscriber
         */
        public void setId(final String id) {
            mBundle.putString("data.id", id);
        }



        /** See {@link #setSyncMark(String) setSyncMark} for details
         *
         * @return String sync mark
         * @see #setSyncMark(String)
         */
        public String getSyncMark() {
            return mBundle.getString("data.sync.mark");
        }

        /**
         * Sets the sync mark of the subscribed data type.
         *
         * @param mark String to be set as sync mark
         */
        public void setSyncMark(final String mark) {
            mBundle.putString("data.sync.mark", mark);
        }


        /** See {@link #setSyncKey(String) setSyncKey} for details
         *
         * @return String sync key
         * @see #setSyncKey(String)
         */
        public String getSyncKey() {
            return mBundle.getString("data.sync.key");
        }

        /**
         * Sets the sync key of the data.
         *
         * @param syncKey String to be set as sync key
         */
        public void setSyncKey(final String syncKey) {
            mBundle.putString("data.sync.key", syncKey);
        }


        /** See {@link #setSource(String) setSource} for details
         *
         * @return String source of the data
         * @see #setSource(String)
         */
        public String getSource() {
            return mBundle.getString("data.source");
        }

        /**
         * Set the source or origin of the data.
         *
         * @param source String to be set as source
         */
        public void setSource(final String source) {
            mBundle.putString("data.source", source);
        }


        /** See {@link #setDestination(String) setDestination} for details
         *
         * @return String destination of the data
         * @see #setDestination(String)
         */
        public String getDestination() {
            return mBundle.getString("data.destination");
        }

        /**
         * Set the destination of the data.
         *
         * @param destination String to be set as destination
         */
        public void setDestination(final String destination) {
            mBundle.putString("data.destination", destination);
        }

        /** See {@link #setExtras(Bundle) setExtras} for details
         *
         * @return Bundle extras
         * @see #setExtras(Bundle)
         */
        public Bundle getExtras() {
            return mExtras;
        }

        /**
         * Additional params kept apart from the main bundle.
         *
         * @param extras additional params
         */
        public void setExtras(final Bundle extras) {
            mExtras = extras;
        }



        /** See {@link #setIsUrgent(boolean) setIsUrgent} for details
         *
         * @return Boolean True=urgent request, False=non urgent request
         * @see #setIsUrgent(boolean)
         */
        public boolean getIsUrgent() {
            // false when the key was never set.
            return mBundle.getBoolean("data.send.urgent", false);
        }


        /** Value indicating if it is a urgent request or not.
         * If not set, assumed non urgent.
         *
         * @param isUrgent Boolean to indicate a urgent request.
         * True = Urgent
         * False = Non Urgent
         */
        public void setIsUrgent(final boolean isUrgent) {
            mBundle.putBoolean("data.send.urgent", isUrgent);
        }

        /**
         * Convert the SyncParams to bundle
         *
         * @return The bundle representation of the object
         */
        public Bundle getAsBundle() {
            // Returns the backing bundle itself, so writes to it change this object.
            return mBundle;
        }
    }

    public static class SyncRequest extends SyncParams {

        public static SyncRequest fromBundle(final Bundle b) {
            SyncRequest s = new SyncRequest();
            s.cloneFrom(b);
            return s;
        }

        /**
         * Copies id, mark, key, urgency, source and destination; extras are not copied.
         */
        @Override
        public void cloneFrom(final Bundle b) {
            setId(b.getString("data.id"));
            setSyncMark(b.getString("data.sync.mark"));
            setSyncKey(b.getString("data.sync.key"));
            setIsUrgent(b.getBoolean("data.send.urgent", false));
            setSource(b.getString("data.source"));
            setDestination(b.getString("data.destination"));
        }

    }

    public static class SyncResponse extends SyncParams {

        public static SyncResponse fromBundle(final Bundle b) {
            SyncResponse s = new SyncResponse();
            s.cloneFrom(b);
            return s;
        }

        @Override
        public void cloneFrom(final Bundle b) {
            // Same key set as SyncRequest.cloneFrom.
            setId(b.getString("data.id"));
            setSyncMark(b.getString("data.sync.mark"));
            setSyncKey(b.getString("data.sync.key"));
            setSource(b.getString("data.source"));
            setIsUrgent(b.getBoolean("data.send.urgent", false));
            setDestination(b.getString("data.destination"));
        }
    }

    public static class SyncDataUpdate extends SyncParams {

        public static SyncDataUpdate fromBundle(Bundle b) {
            SyncDataUpdate s = new SyncDataUpdate();
            s.cloneFrom(b);
            return s;
        }

        /**
         * Get the type of update, 1 if not set.
         *
         * @return Integer update type
         */
        public int getUpdateType() {
            // 1 when the key is absent.
            return mBundle.getInt("update.type", 0x1);
        }

        /**
         * Set the type of update
         *
         * @param updateType Integer value to indicate update type
         */
        public void setUpdateType(int updateType) {
            mBundle.putInt("update.type", updateType);
        }

        @Override
        public void cloneFrom(Bundle b) {
            setId(b.getString("data.id"));
            setSyncMark(b.getString("data.sync.mark"));
            setSyncKey(b.getString("data.sync.key"));
            setIsUrgent(b.getBoolean("data.send.urgent", false));
            setSource(b.getString("data.source"));
            setDestination(b.getString("data.destination"));
            // A missing update type is written here as an explicit 1.
            setUpdateType(b.getInt("update.type", 0x01));
        }

    }

    public static class SyncStatusRequest extends SyncParams {

        public static SyncStatusRequest fromBundle(final Bundle b) {
            SyncStatusRequest s = new SyncStatusRequest();
            s.cloneFrom(b);
            return s;
        }

        /**
         * Carries only id, source, destination and urgency; any sync mark or key in b is dropped.
         */
        @Override
        public void cloneFrom(final Bundle b) {
            setId(b.getString("data.id"));
            setSource(b.getString("data.source"));
            setDestination(b.getString("data.destination"));
            setIsUrgent(b.getBoolean("data.send.urgent", false));
        }

    }

}
