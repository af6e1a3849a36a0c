/*
 * Maps photos and documents to files in the app's private files or cache folders and downloads
 * missing ones in fixed-size parts. download reserves the target name in loading and clears any
 * old .temp sibling. requestPart then sends one request per part, appending each response from its
 * callback and chaining the next request. A short part ends the download, and finish renames the
 * temp file, frees the name and posts fileLoaded or fileLoadFailed.
 */
package org.telegram.messenger;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where the account's media files live on disk, and their download from the server in parts
 * (upload.getFile). A finished file is announced with fileLoaded (file name, file), a failed one
 * with fileLoadFailed (file name).
 */
public class FileLoader extends BaseController {

    /**
     * Folder kinds for getDirectory. Every value other than 4 that matches no named case,
     * including MEDIA_DIR_FILES, lands in the Files folder.
     */
    public static final int MEDIA_DIR_IMAGE = 0;
    public static final int MEDIA_DIR_AUDIO = 1;
    public static final int MEDIA_DIR_VIDEO = 2;
    public static final int MEDIA_DIR_DOCUMENT = 3;
    public static final int MEDIA_DIR_CACHE = 4;
    public static final int MEDIA_DIR_FILES = 5;

    /**
     * 128 KiB per request. A response of exactly this size means more may follow, so another part
     * is asked for.
     */
    private static final int PART_SIZE = 128 * 1024;
    private static final FileLoader[] instances = new FileLoader[UserConfig.MAX_ACCOUNT_COUNT];

    /**
     * Names of files being downloaded. putIfAbsent in download keeps a second call from starting a
     * parallel download of the same name, and finish removes the entry.
     */
    private final ConcurrentHashMap<String, Boolean> loading = new ConcurrentHashMap<>();

    public static FileLoader getInstance(int num) {
        // Same lazy per-account creation as the other controllers: an unlocked read, then a locked
        // re-check before building.
        FileLoader local = instances[num];
        if (local == null) {
            synchronized (FileLoader.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new FileLoader(num);
                }
            }
        }
        return local;
    }

    public FileLoader(int num) {
        super(num);
    }

    /** The folder for one kind of media (MEDIA_DIR_*), created when missing. */
    public static File getDirectory(int type) {
        File dir;
        // Only the cache kind maps to the system cache dir. Every other kind is a named subfolder
        // of the private files dir, made on first use.
        if (type == MEDIA_DIR_CACHE) {
            dir = AppContext.applicationContext.getCacheDir();
        } else {
            String name;
            switch (type) {
                case MEDIA_DIR_IMAGE: name = "Images"; break;
                case MEDIA_DIR_AUDIO: name = "Audio"; break;
                case MEDIA_DIR_VIDEO: name = "Video"; break;
                case MEDIA_DIR_DOCUMENT: name = "Documents"; break;
                default: name = "Files"; break;
            }
            dir = new File(AppContext.applicationContext.getFilesDir(), name);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The file name a document or photo is stored under: its id and an extension. */
    public static String getAttachFileName(TLObject attach) {
        if (attach instanceof TLRPC.Document) {
            TLRPC.Document document = (TLRPC.Document) attach;
            // For example, a document from dc 2 with id 555 and file name report.pdf is stored as
            // 2_555.pdf.
            return document.dc_id + "_" + document.id + getDocumentExtension(document);
        }
        if (attach instanceof TLRPC.Photo) {
            return ((TLRPC.Photo) attach).dc_id + "_" + ((TLRPC.Photo) attach).id + ".jpg";
        }
        return "";
    }

    private static String getDocumentExtension(TLRPC.Document document) {
        // The first filename attribute containing a dot wins, and everything from its last dot is
        // kept, so archive.tar.gz gives .gz. Names without a dot fall through to later attributes,
        // then to the mime type.
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeFilename) {
                String fileName = ((TLRPC.TL_documentAttributeFilename) attribute).file_name;
                int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
                if (dot >= 0) {
                    return fileName.substring(dot);
                }
            }
        }
        // MimeTypeMap turns, say, image/png into png. A missing or unknown type gives no extension
        // at all.
        String ext = document.mime_type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(document.mime_type) : null;
        return TextUtils.isEmpty(ext) ? "" : "." + ext;
    }

    private static int getMediaDirType(TLObject attach) {
        if (attach instanceof TLRPC.Photo) {
            return MEDIA_DIR_IMAGE;
        }
        if (attach instanceof TLRPC.Document) {
            // The first audio or video attribute in list order decides. A document with neither
            // goes to Documents.
            for (TLRPC.DocumentAttribute attribute : ((TLRPC.Document) attach).attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeAudio) {
                    return MEDIA_DIR_AUDIO;
                }
                if (attribute instanceof TLRPC.TL_documentAttributeVideo) {
                    return MEDIA_DIR_VIDEO;
                }
            }
        }
        return MEDIA_DIR_DOCUMENT;
    }

    /** Where a document or photo is (or will be) stored: the cache folder with forceCache. */
    public File getPathToAttach(TLObject attach, boolean forceCache) {
        if (attach == null) {
            return null;
        }
        // forceCache replaces the kind-based folder, so the same document has one path in its
        // media folder and another in the cache.
        return new File(getDirectory(forceCache ? MEDIA_DIR_CACHE : getMediaDirType(attach)), getAttachFileName(attach));
    }

    /** Where the media of a message is stored, or null for a message without a file. */
    public File getPathToMessage(TLRPC.Message message) {
        if (message == null || message.media == null) {
            return null;
        }
        // When media carries both, the document is chosen over the photo.
        if (message.media.document != null) {
            return getPathToAttach(message.media.document, false);
        }
        if (message.media.photo != null) {
            return getPathToAttach(message.media.photo, false);
        }
        return null;
    }

    /** The file an image location is read from: its own path, or its place in the cache. */
    public File getPathToLocation(ImageLocation location) {
        // An explicit path is returned as given. Documents use the cache path, which matches where
        // loadLocation downloads them, and anything else is named by the location key inside the
        // cache.
        if (location.path != null) {
            return new File(location.path);
        }
        if (location.document != null) {
            return getPathToAttach(location.document, true);
        }
        return new File(getDirectory(MEDIA_DIR_CACHE), location.getKey());
    }

    /**
     * Downloads a document from the server into its place (the cache folder when cacheType is not
     * 0) unless it is there or already loading. priority and parent order nothing here: parts are
     * fetched one after another on the network thread.
     */
    public void loadFile(TLRPC.Document document, Object parent, int priority, int cacheType) {
        if (document == null) {
            return;
        }
        // Asks for the whole document by id, access hash and file reference. The empty thumb_size
        // selects no thumbnail size.
        TLRPC.TL_inputDocumentFileLocation location = new TLRPC.TL_inputDocumentFileLocation();
        location.id = document.id;
        location.access_hash = document.access_hash;
        location.file_reference = document.file_reference;
        location.thumb_size = "";
        download(location, getPathToAttach(document, cacheType != 0));
    }

    /** Downloads the file of an image location (document, profile photo or web file) into the cache. */
    public void loadLocation(ImageLocation location) {
        // Documents go through loadFile with cacheType 1, so they land in the cache. A location
        // with none of the three fields starts nothing.
        if (location.document != null) {
            loadFile(location.document, null, 1, 1);
        } else if (location.webFile != null) {
            download(location.webFile.getLocation(), getPathToLocation(location));
        } else if (location.photoPeer != null) {
            TLRPC.TL_inputPeerPhotoFileLocation photo = new TLRPC.TL_inputPeerPhotoFileLocation();
            // The peer comes from MessagesController, looked up by the photo peer's id.
            photo.peer = getMessagesController().getInputPeer(location.photoPeer.id);
            photo.photo_id = location.photoId;
            photo.big = location.photoBig;
            download(photo, getPathToLocation(location));
        }
    }

    private void download(TLObject location, File target) {
        String fileName = target.getName();
        // An existing target or an already reserved name returns at once without any notification,
        // so no fileLoaded arrives for a file that is already on disk.
        if (target.exists() || loading.putIfAbsent(fileName, true) != null) {
            return;
        }
        // Parts are appended to the temp file, so a leftover from an earlier attempt is deleted
        // first. Otherwise its bytes would come before the new ones.
        File temp = new File(target.getParentFile(), fileName + ".temp");
        temp.delete();
        requestPart(location, temp, target, 0);
    }

    private void requestPart(TLObject location, File temp, File target, long offset) {
        TLObject req;
        // Web files use getWebFile, whose offset field is an int, so the running offset is cast
        // down. Other locations use getFile with the full long offset.
        if (location instanceof TLRPC.InputWebFileLocation) {
            TLRPC.TL_upload_getWebFile request = new TLRPC.TL_upload_getWebFile();
            request.location = (TLRPC.InputWebFileLocation) location;
            request.offset = (int) offset;
            request.limit = PART_SIZE;
            req = request;
        } else {
            TLRPC.TL_upload_getFile request = new TLRPC.TL_upload_getFile();
            request.location = (TLRPC.InputFileLocation) location;
            request.offset = offset;
            request.limit = PART_SIZE;
            req = request;
        }
        // The next part is requested only from this callback. Parts therefore reach the temp file
        // in order, and one download never has two requests pending.
        getConnectionsManager().sendRequest(req, (response, error) -> {
            String fileName = target.getName();
            byte[] bytes;
            if (response instanceof TLRPC.TL_upload_file) {
                bytes = ((TLRPC.TL_upload_file) response).bytes;
            } else if (response instanceof TLRPC.TL_upload_webFile) {
                bytes = ((TLRPC.TL_upload_webFile) response).bytes;
            } else {
                finish(fileName, null, temp);
                return;
            }
            int length = bytes != null ? bytes.length : 0;
            // The stream opens in append mode, so each part goes after the earlier ones. An empty
            // part writes nothing but still counts as the last one.
            try (FileOutputStream out = new FileOutputStream(temp, true)) {
                if (length > 0) {
                    out.write(bytes);
                }
            } catch (Exception e) {
                FileLog.e(e);
                finish(fileName, null, temp);
                return;
            }
            // For example, a 300 KiB file arrives as 128, 128 and 44 KiB parts, requested at
            // offsets 0, 131072 and 262144. The 44 KiB part ends the chain. A size that is an
            // exact multiple of 128 KiB ends with one extra request that returns zero bytes.
            if (length == PART_SIZE) {
                requestPart(location, temp, target, offset + length);
            } else {
                // A failed rename is reported as a failed download, and the temp file is deleted.
                finish(fileName, temp.renameTo(target) ? target : null, temp);
            }
        });
    }

    private void finish(String fileName, File file, File temp) {
        // The name is freed before anything is posted, so a listener reacting to either
        // notification can request the same file again right away.
        loading.remove(fileName);
        if (file == null) {
            temp.delete();
            getNotificationCenter().postNotificationName(NotificationCenter.fileLoadFailed, fileName, 0);
        } else {
            getNotificationCenter().postNotificationName(NotificationCenter.fileLoaded, fileName, file);
        }
    }
}
