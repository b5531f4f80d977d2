// Part of the backend stand-in (see Backend): pictures. The image host the app builds its picture addresses on
// (Utils.getImageUrl: http://img.petclinic.example/<key>; answered by path like every host) serves each picture
// the stand-in holds at its key's path: the files the OSS stand-in uploaded (FileStore, by bucket and key:
// NetUtil.UploadFileToOSS) and the pictures the app posts to the upload paths or a run publishes.
package ddoctor.backend;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

public final class Pictures {
    /** Where the app's Utils.getImageUrl finds a picture by its key. */
    public static final String IMAGE_HOST = "http://img.petclinic.example/";
    // the stand-in's own bucket, for the pictures posted to it (the app's OSS uploads are in the app's bucket)
    private static final String BUCKET = "img";
    private static final AtomicLong ids = new AtomicLong();

    private Pictures() {
    }

    static void register() {
        // the app's default picture upload (ImageUploadActivity): the picture's key is its pid
        Backend.route("/question/v1/upload", call -> {
            Backend.requireUser(call);
            return Backend.ok(new JSONObject().put("pid", upload(call, "upload")));
        });
    }

    /** Keeps the picture a request posted as "upfile" (an upload screen's file field) in folder; its key. */
    static String upload(Call call, String folder) throws Backend.Refusal {
        byte[] file = call.files.get("upfile");
        if (file == null || file.length == 0) {
            throw new Backend.Refusal(200007, "请选择图片");
        }
        return store(folder, file);
    }

    /** Keeps a picture under a new key in folder; it is served at the image host's path of the key. */
    static String store(String folder, byte[] data) {
        boolean jpeg = data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
        String key = folder + "/" + ids.incrementAndGet() + (jpeg ? ".jpg" : ".png");
        FileStore.put(BUCKET, key, data);
        return key;
    }

    /** The address a picture's key is served at; a full address (another service's avatar) or none stays as it is. */
    static String url(String key) {
        return key.isEmpty() || key.contains("://") ? key : IMAGE_HOST + key;
    }

    /** The picture whose key is a request's path, whichever bucket holds it; null when none does. */
    static byte[] at(String path) {
        return path.length() > 1 ? FileStore.find(path.substring(1)) : null;
    }
}
