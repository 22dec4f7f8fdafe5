// Stand-in for Google Play services' wearable data layer (not served here). Each run is one node, named by the system
// property omni.wear.node (default "phone"); nodes, data items and messages are files in a folder shared by the runs on
// this machine (omni.wear.dir, default ${java.io.tmpdir}/omni-wear): nodes/<node> (its capabilities from omni.wear.capabilities,
// comma separated), items/<writer node>/<encoded path>, messages/<to node>/<file>, seen/<node>. Whenever this run connects a
// client with Wearable.API, puts or deletes an item, or sends a message, everything new for this node (items written,
// changed or deleted by any node since this node last looked, messages sent to it) goes to the app's BIND_LISTENER services
// and to the MessageApi listeners.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.common.api.Api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Wearable {
    public static final Api API = new Api() {
        @Override
        protected void onConnect(Context context) {
            write(new File(dir("nodes"), localNode()),
                    System.getProperty("omni.wear.capabilities", "").getBytes(StandardCharsets.UTF_8));
            deliver(context);
        }
    };
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();
    public static final CapabilityApi CapabilityApi = new CapabilityApi();

    private static final Map<String, WearableListenerService> sServices = new HashMap<String, WearableListenerService>();
    private static int sSequence;

    static String localNode() {
        return System.getProperty("omni.wear.node", "phone");
    }

    private static File dir(String name) {
        File dir = new File(System.getProperty("omni.wear.dir",
                new File(System.getProperty("java.io.tmpdir"), "omni-wear").getPath()), name);
        dir.mkdirs();
        return dir;
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(File file, byte[] data) {
        try {
            File tmp = File.createTempFile("put", null, dir("tmp"));
            Files.write(tmp.toPath(), data);
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File itemFile(String node, String path) {
        return new File(dir("items/" + node), URLEncoder.encode(path, StandardCharsets.UTF_8));
    }

    static DataItem put(PutDataRequest request) {
        write(itemFile(localNode(), request.mPath), request.mData);
        return new DataItem(localNode(), request.mPath, request.mData);
    }

    /** The items at uri's path, written by its host node ("local" = this node, "*" = any node). */
    static List<DataItem> items(Uri uri) {
        List<DataItem> items = new ArrayList<DataItem>();
        String host = "local".equals(uri.getHost()) ? localNode() : uri.getHost();
        for (File writer : list(dir("items"))) {
            if ("*".equals(host) || writer.getName().equals(host)) {
                byte[] data = read(itemFile(writer.getName(), uri.getPath()));
                if (data != null) {
                    items.add(new DataItem(writer.getName(), uri.getPath(), data));
                }
            }
        }
        return items;
    }

    static void delete(Uri uri) {
        for (DataItem item : items(uri)) {
            itemFile(item.mNode, item.mPath).delete();
        }
    }

    /** Other registered nodes (capability null), or all registered nodes that declared the capability. */
    static ArrayList<Node> nodes(String capability) {
        ArrayList<Node> nodes = new ArrayList<Node>();
        for (File file : list(dir("nodes"))) {
            if (capability == null ? !file.getName().equals(localNode()) : Arrays.asList(
                    new String(read(file), StandardCharsets.UTF_8).split(",")).contains(capability)) {
                nodes.add(new Node(file.getName()));
            }
        }
        return nodes;
    }

    static synchronized boolean send(String node, String path, byte[] data) {
        if (!new File(dir("nodes"), node).exists()) {
            return false;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(localNode());
            out.writeUTF(path);
            out.writeInt(data == null ? 0 : data.length);
            out.write(data == null ? new byte[0] : data);
            write(new File(dir("messages/" + node), String.format("%013d-%s-%06d",
                    System.currentTimeMillis(), localNode(), ++sSequence)), bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    static void deliver(Context context) {
        List<DataEvent> events = new ArrayList<DataEvent>();
        List<MessageEvent> messages = new ArrayList<MessageEvent>();
        synchronized (Wearable.class) {
            try {
                File seenFile = new File(dir("seen"), localNode());
                Properties seen = new Properties();
                byte[] old = read(seenFile);
                if (old != null) {
                    seen.load(new ByteArrayInputStream(old));
                }
                Properties now = new Properties();
                for (File writer : list(dir("items"))) {
                    for (File file : list(writer)) {
                        byte[] data = read(file);
                        if (data == null) {
                            continue;
                        }
                        String key = writer.getName() + "/" + file.getName();
                        String hash = data.length + ":" + Arrays.hashCode(data);
                        now.setProperty(key, hash);
                        if (!hash.equals(seen.getProperty(key))) {
                            events.add(new DataEvent(DataEvent.TYPE_CHANGED, new DataItem(writer.getName(),
                                    URLDecoder.decode(file.getName(), StandardCharsets.UTF_8), data)));
                        }
                    }
                }
                for (String key : seen.stringPropertyNames()) {
                    if (now.getProperty(key) == null) {
                        int slash = key.indexOf('/');
                        events.add(new DataEvent(DataEvent.TYPE_DELETED, new DataItem(key.substring(0, slash),
                                URLDecoder.decode(key.substring(slash + 1), StandardCharsets.UTF_8), new byte[0])));
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                now.store(out, null);
                write(seenFile, out.toByteArray());

                for (File file : list(dir("messages/" + localNode()))) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(read(file)));
                    String source = in.readUTF();
                    String path = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    messages.add(new MessageEvent(source, path, data));
                    file.delete();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (events.isEmpty() && messages.isEmpty()) {
            return;
        }
        // The services are called one after another on the caller's thread, whereas Play services
        // calls WearableListenerService on a background thread.
        for (WearableListenerService service : services(context)) {
            if (!events.isEmpty()) {
                service.onDataChanged(new DataEventBuffer(events));
            }
            for (MessageEvent message : messages) {
                service.onMessageReceived(message);
            }
        }
        for (MessageEvent message : messages) {
            for (MessageApi.MessageListener listener : MessageApi.mListeners) {
                listener.onMessageReceived(message);
            }
        }
    }

    /** The app's WearableListenerService subclasses registered for BIND_LISTENER, each created once. */
    private static synchronized List<WearableListenerService> services(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        List<WearableListenerService> services = new ArrayList<WearableListenerService>();
        Intent intent = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
            WearableListenerService service = sServices.get(info.serviceInfo.name);
            if (service == null || service.getBaseContext() != app) {
                try {
                    // Here the class is built by reflection, attached to the application context
                    // and given onCreate directly, instead of the Android system creating and
                    // binding it as it does with Play services.
                    service = (WearableListenerService) Class.forName(info.serviceInfo.name, true,
                            app.getClassLoader()).newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                service.attach(app);
                service.onCreate();
                sServices.put(info.serviceInfo.name, service);
            }
            services.add(service);
        }
        return services;
    }
}
