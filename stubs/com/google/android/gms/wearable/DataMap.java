// Stand-in for Google Play services' DataMap (not served here): a map of String, int, long, boolean, long[],
// ArrayList<Integer>, DataMap and Asset values that converts to and from Bundles and bytes.
package com.google.android.gms.wearable;

import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class DataMap {
    private final Map<String, Object> mMap = new TreeMap<String, Object>();

    public static DataMap fromBundle(Bundle bundle) {
        DataMap map = new DataMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            map.mMap.put(key, value instanceof Bundle ? fromBundle((Bundle) value) : value);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : mMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof DataMap) {
                bundle.putBundle(key, ((DataMap) value).toBundle());
            } else if (value instanceof Asset) {
                bundle.putParcelable(key, (Asset) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof long[]) {
                bundle.putLongArray(key, (long[]) value);
            } else if (value instanceof ArrayList) {
                bundle.putIntegerArrayList(key, (ArrayList<Integer>) value);
            } else {
                // Values of any other type, such as a double taken in by fromBundle, fail this
                // String cast; the public class supports more value types.
                bundle.putString(key, (String) value);
            }
        }
        return bundle;
    }

    /**
     * Writes its own tagged layout: each key as modified UTF-8, a one-byte type tag, then the
     * value, with a length prefix for arrays, lists, nested maps, assets and strings. This is not
     * the public class's encoding, so only fromByteArray here reads it back.
     */
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (Map.Entry<String, Object> entry : mMap.entrySet()) {
                out.writeUTF(entry.getKey());
                Object value = entry.getValue();
                if (value instanceof Integer) {
                    out.writeByte('I');
                    out.writeInt((Integer) value);
                } else if (value instanceof Long) {
                    out.writeByte('J');
                    out.writeLong((Long) value);
                } else if (value instanceof Boolean) {
                    out.writeByte('Z');
                    out.writeBoolean((Boolean) value);
                } else if (value instanceof long[]) {
                    out.writeByte('L');
                    out.writeInt(((long[]) value).length);
                    for (long l : (long[]) value) {
                        out.writeLong(l);
                    }
                } else if (value instanceof ArrayList) {
                    out.writeByte('A');
                    out.writeInt(((ArrayList<?>) value).size());
                    for (Object i : (ArrayList<?>) value) {
                        out.writeInt((Integer) i);
                    }
                } else if (value == null) {
                    out.writeByte('N');
                } else {
                    byte[] data = value instanceof DataMap ? ((DataMap) value).toByteArray()
                            : value instanceof Asset ? ((Asset) value).mData
                            : ((String) value).getBytes(StandardCharsets.UTF_8);
                    out.writeByte(value instanceof DataMap ? 'M' : value instanceof Asset ? 'B' : 'S');
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap map = new DataMap();
        if (bytes == null) {
            return map;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            while (in.available() > 0) {
                String key = in.readUTF();
                char type = (char) in.readByte();
                Object value = null;
                if (type == 'I') {
                    value = in.readInt();
                } else if (type == 'J') {
                    value = in.readLong();
                } else if (type == 'Z') {
                    value = in.readBoolean();
                } else if (type == 'L') {
                    long[] array = new long[in.readInt()];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = in.readLong();
                    }
                    value = array;
                } else if (type == 'A') {
                    ArrayList<Integer> list = new ArrayList<Integer>();
                    for (int i = in.readInt(); i > 0; i--) {
                        list.add(in.readInt());
                    }
                    value = list;
                } else if (type != 'N') {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    value = type == 'M' ? fromByteArray(data) : type == 'B' ? Asset.createFromBytes(data)
                            : new String(data, StandardCharsets.UTF_8);
                }
                map.mMap.put(key, value);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    public Object get(String key) {
        return mMap.get(key);
    }

    public boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    /**
     * Casts directly, so a value of another type throws ClassCastException; the public getter
     * returns null for a wrong type.
     */
    public String getString(String key) {
        return (String) mMap.get(key);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object value = mMap.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public long getLong(String key) {
        Object value = mMap.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(mMap.get(key));
    }

    /**
     * As with getString, a value of another type throws here rather than giving null.
     */
    public DataMap getDataMap(String key) {
        return (DataMap) mMap.get(key);
    }

    public Asset getAsset(String key) {
        return (Asset) mMap.get(key);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Integer> getIntegerArrayList(String key) {
        return (ArrayList<Integer>) mMap.get(key);
    }

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    public void putLong(String key, long value) {
        mMap.put(key, value);
    }

    public void putDataMap(String key, DataMap value) {
        mMap.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        mMap.put(key, value);
    }

    public void putIntegerArrayList(String key, ArrayList<Integer> value) {
        mMap.put(key, value);
    }

    public void putAll(DataMap dataMap) {
        mMap.putAll(dataMap.mMap);
    }
}
